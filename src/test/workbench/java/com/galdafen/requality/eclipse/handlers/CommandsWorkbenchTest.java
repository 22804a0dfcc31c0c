package com.galdafen.requality.eclipse.handlers;

import static com.galdafen.requality.tests.Workbench.answer;
import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.dep;
import static com.galdafen.requality.tests.Workbench.document;
import static com.galdafen.requality.tests.Workbench.errorsLogged;
import static com.galdafen.requality.tests.Workbench.execute;
import static com.galdafen.requality.tests.Workbench.explorer;
import static com.galdafen.requality.tests.Workbench.explorerSelection;
import static com.galdafen.requality.tests.Workbench.find;
import static com.galdafen.requality.tests.Workbench.links;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.onShell;
import static com.galdafen.requality.tests.Workbench.page;
import static com.galdafen.requality.tests.Workbench.press;
import static com.galdafen.requality.tests.Workbench.select;
import static com.galdafen.requality.tests.Workbench.settle;
import static com.galdafen.requality.tests.Workbench.shell;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.ui.cnf.RequalityCNF;
import com.galdafen.requality.eclipse.ui.editors.UniEditor;
import com.galdafen.requality.eclipse.views.RequalityPreferences;
import com.galdafen.requality.eclipse.views.actions.BatchDynamics;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.decorators.DecoratorManager;
import org.eclipse.ui.navigator.CommonDropAdapterAssistant;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node operations of the Requality explorer: commands run through the handler service with
 * the ids plugin.xml gives them, on nodes selected in the explorer, and a drop as its drop adapter
 * hands it on.
 */
public class CommandsWorkbenchTest {

	private static final String NEW_REQUIREMENT = "com.galdafen.requality.commands.NewRequirement";
	private static TreeDB db;

	@BeforeClass
	public static void project() {
		db = newProject("commands");
	}

	@Test
	public void newRequirementIsCreatedSavedAndSelected() throws Exception {
		TreeNode reqs = node(db, "/Requirements");
		TreeNode req = create(reqs, NEW_REQUIREMENT);
		assertEquals("Requirement", req.getType());
		assertEquals(reqs, req.getWorkParent());
		assertEquals(req, db.getNode(req.getQualifiedId()));
		assertTrue(EclipseTracker.getResourceByNode(req).exists());
		assertEquals(Collections.singletonList(req), SelectionManager.getOne().getSelectedNodes());
		// the next one gets the next id
		assertNotEquals(req.getId(), create(reqs, NEW_REQUIREMENT).getId());
	}

	@Test
	public void deleteAsksThenRemovesNodeAndFileAndSelectsTheParent() throws Exception {
		TreeNode reqs = node(db, "/Requirements");
		TreeNode req = create(reqs, NEW_REQUIREMENT);
		String qid = req.getQualifiedId();
		IResource file = EclipseTracker.getResourceByNode(req);
		select(req);
		answer("Delete", "OK");
		execute("org.eclipse.ui.edit.delete");
		assertTrue(req.isDisposed());
		assertNull(db.getNode(qid));
		assertFalse(file.exists());
		assertEquals(Collections.singletonList(reqs), SelectionManager.getOne().getSelectedNodes());
	}

	@Test
	public void copyPasteCopiesIntoTheSelectedNode() throws Exception {
		TreeNode reqs = node(db, "/Requirements");
		TreeNode source = create(reqs, NEW_REQUIREMENT);
		create(source, NEW_REQUIREMENT);
		TreeNode target = create(reqs, NEW_REQUIREMENT);
		select(source);
		execute("org.eclipse.ui.edit.copy");
		select(target);
		execute("org.eclipse.ui.edit.paste");
		TreeNode[] pasted = target.getWorkChildren();
		assertEquals(1, pasted.length);
		TreeNode copy = pasted[0];
		assertEquals(source.getType(), copy.getType());
		assertNotEquals(source.getUUId(), copy.getUUId());
		assertEquals("the copy takes the children along", 1, copy.getWorkChildren().length);
		assertEquals("the source stays", 1, source.getWorkChildren().length);
		assertTrue(EclipseTracker.getResourceByNode(copy).exists());
	}

	@Test
	public void renameDocumentFolderThroughItsDialog() throws Exception {
		answer("New Document Folder", "OK");
		TreeNode folder = create(node(db, "/Documents"), "com.galdafen.requality.commands.NewDocFolder");
		String oldQid = folder.getQualifiedId();
		select(folder);
		onShell("Change name of Document Folder", s -> {
			find(s, Text.class, null).setText("Renamed");
			press(s, "OK");
		});
		execute("org.eclipse.ui.edit.rename");
		assertEquals("Renamed", folder.getId());
		assertEquals(folder, db.getNode("/Documents/Renamed"));
		assertNull(db.getNode(oldQid));
	}

	@Test
	public void findElementSelectsTheMatch() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		select(node(db, "/Requirements"));
		execute("com.galdafen.requality.commands.FindNode");
		onShell("Search Node", s -> {
			find(s, Text.class, null).setText(req.getQualifiedId());
			press(s, ">>");
		});
		waitFor("the match to be selected", 30,
				() -> SelectionManager.getOne().getSelectedNodes().equals(Collections.singletonList(req)));
		waitFor("the explorer to show it", 30, () -> explorerSelection().equals(Collections.singletonList(req)));
		press(shell("Search Node"), "Close");
	}

	/**
	 * Alt + drag of a requirement with a child onto another: a virtual node under the target
	 * reuses it, and the clone lists the clone of the child.
	 */
	@Test
	public void reuseDropMakesAVirtualNodeWithTheClonedSubtree() throws Exception {
		TreeNode reqs = node(db, "/Requirements");
		TreeNode source = create(reqs, NEW_REQUIREMENT);
		TreeNode child = create(source, NEW_REQUIREMENT);
		TreeNode target = create(reqs, NEW_REQUIREMENT);
		RequalityCNF explorer = explorer();
		select(source);
		LocalSelectionTransfer.getTransfer().setSelection(explorer.getCommonViewer().getSelection());
		TransferData type = LocalSelectionTransfer.getTransfer().getSupportedTypes()[0];
		CommonDropAdapterAssistant drop = explorer.getNavigatorContentService().getDnDService()
				.findCommonDropAdapterAssistants(target, type)[0];
		RequalityCNF.ctrlPressed = true;
		try {
			assertTrue(drop.validateDrop(target, DND.DROP_COPY, type).isOK());
			assertTrue(drop.handleDrop(null, null, target).isOK());
		} finally {
			RequalityCNF.ctrlPressed = false;
		}
		settle();
		TreeNode[] made = target.getWorkChildren();
		assertEquals(1, made.length);
		VirtualNode vn = (VirtualNode) made[0];
		TreeNode clone = vn.getWorkChild(0);
		assertEquals(source.getId(), clone.getId());
		assertEquals(1, clone.getWorkChildren().length);
		assertEquals(child.getId(), clone.getWorkChildren()[0].getId());
		assertEquals("the source keeps its child", 1, source.getWorkChildren().length);
	}

	/**
	 * An entry of Batch Operations runs its operation as the Mass Operations wizard does: the kind
	 * fixer defines on the project's root the values it gives.
	 */
	@Test
	public void batchKindFixerDefinesItsValuesOnTheRoot() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		select(req);
		for (IContributionItem item : new BatchDynamics() {
			IContributionItem[] items() {
				return getContributionItems();
			}
		}.items()) {
			IAction action = ((ActionContributionItem) item).getAction();
			if (action.getText().equals("Mass 'Вид' fixer"))
				action.runWithEvent(new Event());
		}
		settle();
		assertTrue(db.getRootNode().attrs().getAttribute("Вид").getGValue() instanceof EnumDefinitionValue);
	}

	/**
	 * Open (a double-click) on a row of the Requality Links view opens the linked node as Open in
	 * the explorer does: a document in its page editor.
	 */
	@Test
	public void openOnALinksViewRowOpensTheLinkedNode() throws Exception {
		Document doc = document(db, "linked.xhtml", "<html><body><p>Linked.</p></body></html>");
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		dep(req, doc.getUUId().toString());
		page().closeAllEditors(false);
		Tree tree = links(req).getCommonViewer().getTree();
		Event click = new Event();
		click.item = tree.getItem(0).getItem(0);
		tree.setSelection((TreeItem) click.item);
		tree.notifyListeners(SWT.Selection, click);
		tree.notifyListeners(SWT.DefaultSelection, click);
		settle();
		assertEquals(doc, ((ReqMarker) page().getActiveEditor()).getDocument());
	}

	/**
	 * Highlight Links, pressed on a row of the Requality Links view, colours the linked node in the
	 * explorer, where the requirement stays selected (a selected row shows the selection colour); the
	 * second press takes the colour away.
	 */
	@Test
	public void highlightLinksColoursTheLinkedNodeInTheExplorer() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		TreeNode linked = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		dep(req, linked.getUUId().toString());
		Tree tree = links(req).getCommonViewer().getTree();
		tree.setSelection(tree.getItem(0).getItem(0));
		tree.notifyListeners(SWT.Selection, new Event());
		settle();
		// the decorations still pending (their job may sleep) are done, as they are when one gets to the button
		waitFor("the decorations", 30, () -> Job.getJobManager().find(DecoratorManager.FAMILY_DECORATE).length == 0);
		execute("com.galdafen.requality.commands.LightLinks");
		TreeItem item = (TreeItem) RequalityCNF.activeNavigator.getCommonViewer().testFindItem(linked);
		RGB pink = new RGB(255, 129, 163);
		waitFor("the linked node to be coloured", 30, () -> item.getBackground(0).getRGB().equals(pink));
		assertEquals(Collections.singletonList(req), explorerSelection());
		execute("com.galdafen.requality.commands.LightLinks");
		waitFor("the colour to go", 30, () -> !item.getBackground(0).getRGB().equals(pink));
	}

	/**
	 * A requirement whose one REFERENCE value does not resolve: the Requality Links view lists the link
	 * with the reference's text.
	 */
	@Test
	public void linksViewListsAnUnresolvedReference() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		dep(req, "x");
		Tree tree = links(req).getCommonViewer().getTree();
		assertEquals(1, tree.getItemCount());
		assertEquals("dep", tree.getItem(0).getItem(0).getText());
		assertEquals("*Missing: 'x'", tree.getItem(0).getItem(0).getItem(0).getText());
	}

	/** the node editor on node, once its page shows the node */
	private static Browser nodeEditor(TreeNode node) throws Exception {
		Browser b = ((UniEditor) IDE.openEditor(page(), new NodeEditorInput(node), UniEditor.ID)).getBrowser();
		waitFor("the node editor's page", 60, () -> Boolean.TRUE.equals(
				b.evaluate("return document.querySelector('[data-uuid=\"" + node.getUUId() + "\"]') != null;")));
		return b;
	}

	/** The node editor's page asks which type may hold which by their names. */
	@Test
	public void nodeEditorPageAsksWhichTypeMayHoldAnother() throws Exception {
		Browser b = nodeEditor(create(node(db, "/Requirements"), NEW_REQUIREMENT));
		assertEquals(Boolean.TRUE, b.evaluate("return canBeChildTypeOf('TestPurpose', 'Requirement');"));
		assertEquals(Boolean.FALSE, b.evaluate("return canBeChildTypeOf('Requirement', 'TestPurpose');"));
	}

	/** A batch of tree changes with a children-order change of the node an open node editor shows. */
	@Test
	public void nodeEditorTakesABatchedChildrenOrderChange() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		nodeEditor(req);
		db.startChangeRow();
		db.fireNodeChildrenOrderChange(req);
		db.stopChangeRow();
		settle();
	}

	/** A value with a backslash, set while a node editor shows the node, reaches the page. */
	@Test
	public void nodeEditorTakesAValueWithABackslash() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		Browser b = nodeEditor(req);
		b.evaluate("window.alert = function(m) { window.alerted = '' + m; };");
		req.setName("C:\\x");
		req.commitAttributes();
		waitFor("the page to show the value", 30, () -> "C:\\x".equals(
				b.evaluate("return editValue(attr(nodes['" + req.getUUId() + "'], '_name'));")));
		assertNull(b.evaluate("return window.alerted;"));
	}

	/** A reference to a document, clicked in the node editor, opens the document in its page editor. */
	@Test
	public void documentReferenceOpensTheDocumentFromTheNodeEditor() throws Exception {
		Document doc = document(db, "referenced.xhtml", "<html><body><p>Referenced.</p></body></html>");
		nodeEditor(create(node(db, "/Requirements"), NEW_REQUIREMENT)).evaluate("openEditorForNode('" + doc.getUUId() + "');");
		settle();
		assertEquals(doc, ((ReqMarker) page().getActiveEditor()).getDocument());
	}

	/** The document editor, opened on a requirement that has no locations, says so. */
	@Test
	public void documentEditorRefusesARequirementWithoutLocations() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		String errors = errorsLogged(() -> IDE.openEditor(page(), new NodeEditorInput(req), ReqMarker.ID)).toString();
		assertTrue(errors, errors.contains("Requirement without locations: " + req.getQualifiedId()));
	}

	/**
	 * A WebKit marker left at the last start (the WebKit probe broke off then), while the user chose
	 * Mozilla: the probes at this start keep the stored choice.
	 */
	@Test
	public void leftoverWebkitMarkerKeepsTheChosenBrowserEngine() throws Exception {
		File marker = new File("./webkit");
		Field initiated = RequalityPlugin.class.getDeclaredField("enginesInitiated");
		initiated.setAccessible(true);
		int chosen = RequalityPreferences.getSelectedBrowserEngine();
		try {
			assertTrue(marker.createNewFile());
			RequalityPreferences.setSelectedBrowserEngine(SWT.MOZILLA);
			initiated.setBoolean(null, false);
			RequalityPlugin.getBrowserType();
			assertEquals(SWT.MOZILLA, RequalityPreferences.getSelectedBrowserEngine());
		} finally {
			marker.delete();
			RequalityPreferences.setSelectedBrowserEngine(chosen);
			initiated.setBoolean(null, false);
			RequalityPlugin.getBrowserType();
		}
	}
}

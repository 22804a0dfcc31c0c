package com.galdafen.requality.eclipse.views.documents;

import static com.galdafen.requality.tests.Workbench.answer;
import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.document;
import static com.galdafen.requality.tests.Workbench.errorsLogged;
import static com.galdafen.requality.tests.Workbench.execute;
import static com.galdafen.requality.tests.Workbench.explorer;
import static com.galdafen.requality.tests.Workbench.field;
import static com.galdafen.requality.tests.Workbench.find;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.onShell;
import static com.galdafen.requality.tests.Workbench.page;
import static com.galdafen.requality.tests.Workbench.press;
import static com.galdafen.requality.tests.Workbench.select;
import static com.galdafen.requality.tests.Workbench.settle;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.views.actions.documents.DocumentProcessorAction;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDelayedLabelDecorator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBookView;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The to-do list that "New Specification Version..." fills, the problem decorator of the explorer's
 * labels, and the report settings section of the Properties view.
 */
public class ToDoListWorkbenchTest {

	private static final String NEW_REQUIREMENT = "com.galdafen.requality.commands.NewRequirement";
	private static TreeDB db;

	@BeforeClass
	public static void project() {
		db = newProject("todo");
	}

	/**
	 * A requirement marked in v1 whose text v2 keeps: the processor run on v2 against v1 (picked in
	 * its dialog) leaves a "Verify" item, which the list shows, opens in both versions, completes,
	 * and drops when the item is deleted.
	 */
	@Test
	public void newSpecificationVersionFillsTheToDoList() throws Exception {
		Document v1 = document(db, "v1.xhtml", "<html><body/></html>");
		Location mark = v1.createLocation();
		String loc = mark.getId();
		v1.setResourceContent("v1.xhtml", new ByteArrayInputStream(("<html><body><p>Intro. <span class=\"requality_text id_"
				+ loc + "\"><a name=\"" + loc + "\" id=\"id_" + loc + "\" class=\"requality_id\"></a>The pump shall stop.</span></p>"
				+ "</body></html>").getBytes(StandardCharsets.UTF_8)));
		v1.resetUTI();
		Requirement req = (Requirement) create(node(db, "/Requirements"), NEW_REQUIREMENT);
		req.addLocation(mark.getUUId());
		req.commitAttributes();
		Document v2 = document(db, "v2.xhtml", "<html><body><p>New intro. The pump shall stop.</p></body></html>");
		select(v2);
		onShell("Document Selection", s -> {
			((SelectNodeDialog) s.getData()).select(v1);
			press(s, "OK");
		});
		answer("Document Processor", "OK");
		new DocumentProcessorAction(Activator.getDefault().getProcessors().stream()
				.filter(d -> d.getId().equals("com.galdafen.requality.processors.newversion")).findFirst().get(),
				explorer().getSite().getSelectionProvider(), System.out).run();
		waitFor("the to-do list", 60, () -> page().findView(ToDoList.ID) != null);
		ToDoList view = (ToDoList) page().findView(ToDoList.ID);
		Table table = find((Composite) view.getControl(), Table.class, null);
		waitFor("the task", 60, () -> table.getItemCount() == 1);
		assertEquals(Arrays.asList(req.getNameOrId(), "Verify", "CHECK"),
				Arrays.asList(table.getItem(0).getText(1), table.getItem(0).getText(2), table.getItem(0).getText(3)));

		page().closeAllEditors(false);
		// the first click reloads the list that the new items made stale, the second one selects
		click(table);
		click(table);
		table.notifyListeners(SWT.DefaultSelection, new Event());
		settle();
		HashSet<Object> open = new HashSet<Object>();
		for (IEditorReference e : page().getEditorReferences())
			open.add(((ReqMarker) e.getEditor(true)).getDocument());
		assertEquals(new HashSet<Object>(Arrays.asList(v1, v2)), open);
		page().closeAllEditors(false);

		// opening makes the opened requirement the active node, which reloads the list
		click(table);
		press((Composite) view.getControl(), "Complete");
		TreeNode item = node(db, "/ToDoLinks").getWorkChildren()[0];
		assertEquals("COMPLETED", item.attrs().getStringAttributeValue("_itemStatus"));
		assertEquals("COMPLETED", table.getItem(0).getText(3));

		select(item);
		answer("Delete", "OK");
		execute("org.eclipse.ui.edit.delete");
		waitFor("the row to go", 30, () -> table.getItemCount() == 0);
	}

	private static void click(Table table) {
		table.setSelection(0);
		table.notifyListeners(SWT.Selection, new Event());
		settle();
	}

	/**
	 * The problem decorator, as the explorer's label decorator applies it: the error overlay while
	 * the node's file has a problem marker, none once it is gone.
	 */
	@Test
	public void problemDecoratorMarksANodeWithAProblem() throws Exception {
		String id = "com.galdafen.requality.decorators.problems";
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		IDecoratorManager dm = PlatformUI.getWorkbench().getDecoratorManager();
		assertTrue(dm.getEnabled(id));
		IDelayedLabelDecorator labels = (IDelayedLabelDecorator) dm.getLabelDecorator();
		Image base = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
		Image expected = new DecorationOverlayIcon(base,
				Activator.getImageDescriptor("org.eclipse.ui", "icons/full/ovr16/error_ovr.png"), IDecoration.BOTTOM_RIGHT)
				.createImage();
		try {
			IMarker marker = EclipseTracker.getResourceByNode(req).createMarker(IMarker.PROBLEM);
			dm.update(id);
			waitFor("the error overlay", 30, () -> same(labels.decorateImage(base, req), expected));
			marker.delete();
			dm.update(id);
			waitFor("no overlay", 30, () -> {
				Image i = labels.prepareDecoration(req, "") ? labels.decorateImage(base, req) : expected;
				return i == null || i == base;
			});
		} finally {
			expected.dispose();
			labels.dispose();
		}
	}

	private static boolean same(Image a, Image b) {
		if (a == null)
			return false;
		ImageData x = a.getImageData(), y = b.getImageData();
		return Arrays.equals(x.data, y.data) && Arrays.equals(x.alphaData, y.alphaData);
	}

	/**
	 * The template picked in the report settings section of the Properties view is stored on the
	 * node.
	 */
	@Test
	public void templatePickedInThePropertiesViewIsStored() throws Exception {
		ReportSettings settings = (ReportSettings) create(node(db, "/Reports"), "com.galdafen.requality.commands.NewReportSettings");
		// in the Requality perspective, where the Properties view stands beside the explorer
		IPerspectiveDescriptor before = page().getPerspective();
		PlatformUI.getWorkbench().showPerspective("com.galdafen.requality.main.perspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		try {
			PageBookView sheet = (PageBookView) page().showView(IPageLayout.ID_PROP_SHEET);
			select(settings);
			Composite[] panel = { null };
			waitFor("the report settings section", 30,
					() -> (panel[0] = field((Composite) sheet.getCurrentPage().getControl(), "Template:")) != null);
			Combo templates = find(panel[0], Combo.class, null);
			assertEquals("Requirements", templates.getText());
			templates.select(Arrays.asList(templates.getItems()).indexOf("Progress"));
			templates.notifyListeners(SWT.Selection, new Event());
			settle();
			assertEquals("com.galdafen.requality.reports.progress", settings.getTemplateId());
		} finally {
			page().setPerspective(before);
		}
	}

	/**
	 * Once the list is closed, a deletion in the tree it showed reaches no table of it.
	 */
	@Test
	public void deletionAfterTheListIsClosedRaisesNoError() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		IViewPart list = page().showView(ToDoList.ID);
		// the list follows the tree of the node selected
		select(req);
		page().hideView(list);
		select(req);
		answer("Delete", "OK");
		assertEquals("[]", errorsLogged(() -> execute("org.eclipse.ui.edit.delete")).toString());
	}
}

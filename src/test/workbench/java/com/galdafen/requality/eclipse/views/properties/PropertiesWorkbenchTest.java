package com.galdafen.requality.eclipse.views.properties;

import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.field;
import static com.galdafen.requality.tests.Workbench.find;
import static com.galdafen.requality.tests.Workbench.importDocuments;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.page;
import static com.galdafen.requality.tests.Workbench.press;
import static com.galdafen.requality.tests.Workbench.select;
import static com.galdafen.requality.tests.Workbench.settle;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.ui.editors.UniEditor;
import com.galdafen.requality.nodetypes.TestPurpose;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.views.properties.PropertySheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A requirement edited where a user edits it: in the tabbed sections of the Properties view that
 * follow the explorer's selection, and in its node editor (UniEditor), reached from a link in a
 * document page.
 */
public class PropertiesWorkbenchTest {

	private static final String NEW_REQUIREMENT = "com.galdafen.requality.commands.NewRequirement";
	private static TreeDB db;
	private static IPerspectiveDescriptor before;

	@BeforeClass
	public static void project() {
		db = newProject("properties");
		before = page().getPerspective();
	}

	@AfterClass
	public static void perspectiveBack() {
		page().setPerspective(before);
	}

	/** What the node's file holds. */
	private static String stored(TreeNode n) throws Exception {
		return new String(Files.readAllBytes(EclipseTracker.getResourceByNode(n).getLocation().toFile().toPath()),
				StandardCharsets.UTF_8);
	}

	/** Types into the text and leaves it, as a user does. */
	private static void type(Text t, String value) {
		t.setText(value);
		t.notifyListeners(SWT.KeyUp, new Event());
		t.notifyListeners(SWT.FocusOut, new Event());
		settle();
	}

	/** The page of the Properties view showing node, in the main perspective. */
	private static IPage properties(TreeNode node) throws Exception {
		// the perspective the new project wizard opens: the explorer and the Properties view side by side
		PlatformUI.getWorkbench().showPerspective("com.galdafen.requality.main.perspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		PropertySheet sheet = (PropertySheet) page().showView(IPageLayout.ID_PROP_SHEET);
		select(node);
		return sheet.getCurrentPage();
	}

	@Test
	public void mainSectionStoresTheTypedNameAndId() throws Exception {
		page().closeAllEditors(false);
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		Composite sections = (Composite) properties(req).getControl();
		waitFor("the main section of " + req, 30, () -> {
			Text id = field(sections, "Id:");
			return id != null && req.getId().equals(id.getText());
		});
		type(field(sections, "Name:"), "Pump stop");
		assertEquals("Pump stop", req.getName());
		assertTrue(stored(req), stored(req).contains("Pump stop"));
		type(field(sections, "Id:"), "PUMP-1");
		assertEquals(req, db.getNode("/Requirements/PUMP-1"));
		assertTrue(stored(req), stored(req).contains("Pump stop"));
	}

	/** A test purpose without expected results shows in its Description tab, and a typed description is saved. */
	@Test
	public void descriptionOfATestPurposeWithoutExpectedResultsIsStored() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		db.startTransaction("Add test purpose", true);
		TreeNode test = db.createChildNode(req.getUUId(), "TP1", TestPurpose.TYPE_NAME);
		db.commit();
		IPage tabs = properties(test);
		// the test bundle does not see the tabbed page's class: its tab is chosen by name
		tabs.getClass().getMethod("setSelectedTab", String.class).invoke(tabs, "com.galdafen.requality.tabs.description");
		settle();
		Text description = field((Composite) tabs.getControl(), "Test purpose description:");
		type(description, "Pump stops at low level");
		assertTrue(test.getDescription(), String.valueOf(test.getDescription()).contains("Pump stops at low level"));
	}

	/** The Status of a test purpose without one is empty, not the status of the test purpose shown before. */
	@Test
	public void statusOfATestPurposeWithoutOneIsEmpty() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		db.startTransaction("Add test purposes", true);
		TreeNode done = db.createChildNode(req.getUUId(), "TP1", TestPurpose.TYPE_NAME);
		TreeNode fresh = db.createChildNode(req.getUUId(), "TP2", TestPurpose.TYPE_NAME);
		done.attrs().setConstAttribute("_status", "complete", 0);
		done.commitAttributes();
		db.commit();
		IPage tabs = properties(done);
		tabs.getClass().getMethod("setSelectedTab", String.class).invoke(tabs, "com.galdafen.requality.tabs.main");
		Combo[] status = { null };
		waitFor("the status of TP1", 30, () -> (status[0] = field((Composite) tabs.getControl(), "Status:")) != null
				&& "complete".equals(status[0].getText()));
		select(fresh);
		waitFor("the main section of TP2", 30, () -> "TP2".equals(((Text) field(status[0].getParent(), "Id:")).getText()));
		assertEquals("", status[0].getText());
	}

	@Test
	public void linkInADocumentOpensTheRequirementInItsNodeEditor() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		Path dir = Files.createTempDirectory("wbprops");
		Files.write(dir.resolve("links.html"), ("<html><head><title>Links</title></head><body>\n<p>\nSee <a href=\""
				+ req.getQualifiedId() + "\">the requirement</a>.\n</p>\n</body></html>").getBytes(StandardCharsets.UTF_8));
		WizardDialog dialog = importDocuments(dir);
		((Text) field(dialog.getShell(), "Into folder:")).setText("properties/Documents");
		press(dialog.getShell(), "Finish");
		settle();
		ReqMarker doc = (ReqMarker) page().getActiveEditor();
		waitFor("the document page", 60, () -> doc.getBrowser().isReady());
		// clicked once the script has returned, as a user's click comes
		doc.getBrowser().getWebBrowser().execute("setTimeout(function() { document.querySelector('a[href]').click(); }, 0);");
		waitFor("the node editor", 60, () -> page().getActiveEditor() instanceof UniEditor);
		UniEditor editor = (UniEditor) page().getActiveEditor();
		assertEquals(req, ((NodeEditorInput) editor.getEditorInput()).getStorage().getNode());
		waitFor("the title", 30, () -> editor.getTitle().contains(req.getId()));
		typeInPage(editor.getBrowser(), req, "_name", "Valve open");
		waitFor("the name", 30, () -> "Valve open".equals(req.getName()));
		settle();
		assertTrue(stored(req), stored(req).contains("Valve open"));
	}

	/**
	 * Project properties > Editors Profiles: an attribute moved into the <default> profile shown
	 * when the page opens is stored with the project, and the node editor shows and saves it.
	 */
	@Test
	public void nodeEditorShowsAndSavesTheAttributesOfItsDefaultProfile() throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		req.attrs().setConstAttribute("effort", "5", 0);
		req.attrs().setConstAttribute("owner", "bob", 0);
		req.commitAttributes();
		PreferenceDialog d = editorsProfiles();
		List attributes = listWith(d.getShell(), "effort");
		attributes.setSelection(attributes.indexOf("effort"));
		press(d.getShell(), "->");
		press(d.getShell(), "Apply and Close");
		settle();
		assertTrue(stored(db.getRootNode()), stored(db.getRootNode()).matches("(?s).*<default>.*effort.*"));
		// opened again, the page reads what it stored and keeps it
		d = editorsProfiles();
		List profiles = listWith(d.getShell(), "<default>");
		profiles.select(0);
		profiles.notifyListeners(SWT.Selection, new Event());
		assertNull("effort is in the <default> profile, not among the others", listWith(d.getShell(), "effort"));
		press(d.getShell(), "Apply and Close");
		settle();

		UniEditor editor = (UniEditor) IDE.openEditor(page(), new NodeEditorInput(req), UniEditor.ID);
		typeInPage(editor.getBrowser(), req, "effort", "8");
		waitFor("the effort", 30, () -> "8".equals(req.attrs().getAttributeValue("effort")));
		settle();
		assertTrue(stored(req), stored(req).contains("\"value\": \"8\""));
		assertEquals(Boolean.FALSE, editor.getBrowser().evaluate("return document.querySelector('[data-key=\"owner\"]') != null;"));
	}

	/** Editors Profiles: an attribute moved back out of the <default> profile is no longer stored in it. */
	@Test
	public void attributeMovedBackOutOfTheDefaultProfileIsNotStored() throws Exception {
		PreferenceDialog d = movedToTheDefaultProfile("shelf", "A3");
		press(d.getShell(), "Apply and Close");
		settle();
		assertTrue(defaultProfile().containsKey("shelf"));
		d = editorsProfiles();
		selectShown(d, "shelf");
		press(d.getShell(), "<-");
		press(d.getShell(), "Apply and Close");
		settle();
		assertFalse(defaultProfile().containsKey("shelf"));
	}

	/** Editors Profiles: the default value typed for a shown attribute is stored with the profile. */
	@Test
	public void defaultValueTypedForAShownAttributeIsStored() throws Exception {
		PreferenceDialog d = movedToTheDefaultProfile("bay", "B1");
		selectShown(d, "bay");
		((Text) field(d.getShell(), "Default value")).setText("B7");
		press(d.getShell(), "Apply and Close");
		settle();
		assertEquals("B7", defaultProfile().get("bay"));
	}

	/** Project properties > Requality: Cancel after Restore Defaults keeps the stored default reference name. */
	@Test
	public void cancelAfterRestoreDefaultsKeepsTheDefaultReferenceName() throws Exception {
		TreeNode root = db.getRootNode();
		root.attrs().setConstAttribute("_defRefName", "refines", Flag.HIDDEN);
		root.commitAttributes();
		PreferenceDialog d = PreferencesUtil.createPropertyDialogOn(page().getWorkbenchWindow().getShell(),
				EclipseTracker.getTracker().getProject(db), "com.galdafen.requality.properties.project", null, null);
		d.setBlockOnOpen(false);
		d.open();
		press(d.getShell(), "Restore Defaults");
		press(d.getShell(), "Cancel");
		settle();
		assertEquals("refines", db.getDefReferenceName());
		assertTrue(stored(root), stored(root).contains("refines"));
		root.attrs().removeAttribute("_defRefName");
		root.commitAttributes();
	}

	/** A new requirement gets attribute key; Editors Profiles opens and moves key into <default>. */
	private static PreferenceDialog movedToTheDefaultProfile(String key, String value) throws Exception {
		TreeNode req = create(node(db, "/Requirements"), NEW_REQUIREMENT);
		req.attrs().setConstAttribute(key, value, 0);
		req.commitAttributes();
		PreferenceDialog d = editorsProfiles();
		List attributes = listWith(d.getShell(), key);
		attributes.setSelection(attributes.indexOf(key));
		press(d.getShell(), "->");
		return d;
	}

	private static void selectShown(PreferenceDialog d, String key) {
		Table shown = find(d.getShell(), Table.class, null);
		for (TableItem item : shown.getItems())
			if (item.getText().startsWith(key))
				shown.setSelection(item);
	}

	/** The attributes and their defaults stored for the <default> profile of the Unieditor. */
	private static Map<String, String> defaultProfile() {
		Map<String, Map<String, Map<String, String>>> selected = new HashMap<>();
		EditorsProps.loadProfilesDescription(db.getRootNode(), selected, new HashMap<>());
		return selected.getOrDefault("Unieditor", new HashMap<>()).getOrDefault("<default>", new HashMap<>());
	}

	/** Project properties > Editors Profiles of the project, open without blocking. */
	private static PreferenceDialog editorsProfiles() {
		PreferenceDialog d = PreferencesUtil.createPropertyDialogOn(page().getWorkbenchWindow().getShell(),
				EclipseTracker.getTracker().getProject(db), "com.galdafen.requality.properties.editors", null, null);
		d.setBlockOnOpen(false);
		d.open();
		return d;
	}

	/** Types the value into the node's field of the page and leaves it: the page's own focusout handler sends it. */
	private static void typeInPage(Browser b, TreeNode n, String key, String value) {
		String input = "document.querySelector('input[data-key=\"" + key + "\"][data-uuid=\"" + n.getUUId() + "\"]')";
		waitFor("the " + key + " field", 60, () -> Boolean.TRUE.equals(b.evaluate("return " + input + " != null;")));
		b.execute("var f = " + input + "; f.value = '" + value + "';"
				+ " setTimeout(function() { f.dispatchEvent(new FocusEvent('focusout', {bubbles: true})); }, 0);");
	}

	/** The list under c that holds the item. */
	private static List listWith(Composite c, String item) {
		for (Control child : c.getChildren()) {
			if (child instanceof List && ((List) child).indexOf(item) >= 0)
				return (List) child;
			if (child instanceof Composite && listWith((Composite) child, item) != null)
				return listWith((Composite) child, item);
		}
		return null;
	}
}

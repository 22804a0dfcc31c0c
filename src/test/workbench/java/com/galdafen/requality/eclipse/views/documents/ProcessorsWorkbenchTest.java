package com.galdafen.requality.eclipse.views.documents;

import static com.galdafen.requality.tests.Workbench.answer;
import static com.galdafen.requality.tests.Workbench.dep;
import static com.galdafen.requality.tests.Workbench.document;
import static com.galdafen.requality.tests.Workbench.explorer;
import static com.galdafen.requality.tests.Workbench.field;
import static com.galdafen.requality.tests.Workbench.find;
import static com.galdafen.requality.tests.Workbench.links;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.onShell;
import static com.galdafen.requality.tests.Workbench.page;
import static com.galdafen.requality.tests.Workbench.press;
import static com.galdafen.requality.tests.Workbench.select;
import static com.galdafen.requality.tests.Workbench.settle;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.dialogs.SelectNodeDialog;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.views.actions.documents.DocumentProcessorAction;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tests.Workbench;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The document processors of a document's context menu, run through DocumentProcessorAction on an
 * HTML document imported through the import wizard.
 */
public class ProcessorsWorkbenchTest {

	private static TreeDB db;

	@BeforeClass
	public static void importDocuments() throws Exception {
		db = newProject("processors");
		Path dir = Files.createTempDirectory("wbproc");
		String html = "<html><head><title>Spec</title></head><body><h1>Pump</h1><h2>Stop</h2><p>The pump shall stop when the tank is full.</p><h2>Start</h2>"
				+ "<p>The pump shall start when the tank is empty.</p></body></html>";
		for (String name : new String[] { "head", "dummy", "old", "new", "stop", "start", "closed", "click" })
			Files.write(dir.resolve(name + ".html"), html.getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("before.html"), html.replace("<h2>Stop</h2>", "<h2>Stop the pump</h2>").getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("after.html"), html.replace("<h2>Stop</h2>", "<h2>Stop the big pump</h2>").getBytes(StandardCharsets.UTF_8));
		WizardDialog dialog = Workbench.importDocuments(dir);
		((Text) field(dialog.getShell(), "Into folder:")).setText("processors/Documents");
		press(dialog.getShell(), "Finish");
		settle();
	}

	/** Runs the processor on the document as its item of the document's context menu does. */
	private static void run(String id, Document doc) throws Exception {
		select(doc);
		new DocumentProcessorAction(Activator.getDefault().getProcessors().stream().filter(d -> d.getId().equals(id)).findFirst().get(),
				explorer().getSite().getSelectionProvider(), System.out).run();
		settle();
	}

	private static Document doc(String name) {
		return (Document) node(db, "/Documents/" + name + ".xhtml");
	}

	/** Requirements from Headers with the document open in its editor, the outline showing it. */
	@Test
	public void headersOfAnOpenDocument() throws Exception {
		page().openEditor(new NodeEditorInput(doc("head")), "com.galdafen.requality.editors.browser.ReqMarker");
		page().showView(IPageLayout.ID_OUTLINE);
		settle();
		run("com.galdafen.requality.processors.headers", doc("head"));
		Requirement pump = (Requirement) node(db, "/Requirements/1");
		assertEquals("Pump", pump.getName());
		assertEquals("Start", node(db, "/Requirements/1/2").getName());
		assertEquals(3, doc("head").getLocations().size());
		page().closeAllEditors(false);
	}

	/** A document whose editor was closed is processed without the editor hearing of it. */
	@Test
	public void processingADocumentWhoseEditorWasClosed() throws Exception {
		page().openEditor(new NodeEditorInput(doc("closed")), "com.galdafen.requality.editors.browser.ReqMarker");
		settle();
		page().closeAllEditors(false);
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			run("com.galdafen.requality.processors.saxheaders", doc("closed"));
		} finally {
			System.setErr(err);
		}
		assertFalse(printed.toString(), printed.toString().contains("ReqMarker"));
	}

	/** Each run of the Custom Text Parser uses the patterns typed into its settings wizard then. */
	@Test
	public void customTextParserUsesWhatIsTypedOnEachRun() throws Exception {
		for (String word : new String[] { "stop", "start" }) {
			onShell("", s -> {
				((Text) field(s, "Parse section start pattern:")).setText("Pump");
				((Text) field(s, "Requirement id pattern:")).setText("((" + word + ")[^\\n]*)");
				press(s, "Finish");
			});
			answer("Document Processing Error", "OK");
			run("com.galdafen.requality.processors.customtext", doc(word));
			assertTrue(node(db, "/Requirements/" + word).getName().startsWith(word + " when the tank is"));
		}
	}

	/** Generate Test Requirements asks for its limit and makes that many requirements and one more. */
	@Test
	public void generateTestRequirements() throws Exception {
		int before = node(db, "/Requirements").getWorkChildren().length;
		onShell("Location limit", s -> {
			find(s, Text.class, null).setText("2");
			press(s, "OK");
		});
		run("com.galdafen.requality.processors.dummy", doc("dummy"));
		assertEquals(before + 3, node(db, "/Requirements").getWorkChildren().length);
	}

	/** Generate Test Requirements cancelled in its limit dialog makes nothing and reports no error. */
	@Test
	public void generateTestRequirementsCancelled() throws Exception {
		int before = node(db, "/Requirements").getWorkChildren().length;
		boolean[] error = { false };
		onShell("Location limit", s -> press(s, "Cancel"));
		onShell("Document Processing Error", s -> {
			error[0] = true;
			press(s, "OK");
		});
		run("com.galdafen.requality.processors.dummy", doc("dummy"));
		assertFalse(error[0]);
		assertEquals(before, node(db, "/Requirements").getWorkChildren().length);
	}

	/** Generate Test Requirements on a text that starts with a blank run writes the anchor of a location. */
	@Test
	public void generateTestRequirementsAnchorsAfterABlankFirstRun() throws Exception {
		Document doc = document(db, "blank.xhtml", "<html>\n<body><p>Pump</p></body></html>");
		onShell("Location limit", s -> {
			find(s, Text.class, null).setText("2");
			press(s, "OK");
		});
		run("com.galdafen.requality.processors.dummy", doc);
		String text = new String(doc.getResourceContent("blank.xhtml").readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("class=\"requality_id\""));
	}

	/**
	 * Track Locations asks for the older document and carries its locations over: the new
	 * document's marks name its new locations, which its editor's outline lists.
	 */
	@Test
	public void trackLocationsFromOlderDocument() throws Exception {
		Document old = doc("old"), doc = doc("new");
		run("com.galdafen.requality.processors.saxheaders", old);
		assertEquals(3, old.getLocations().size());
		trackFrom(old, doc);
		assertEquals(3, doc.getLocations().size());
		for (UUID id : doc.getLocations())
			assertEquals(1, ((Location) db.getNode(id)).getRequirements().length);
		page().openEditor(new NodeEditorInput(doc), "com.galdafen.requality.editors.browser.ReqMarker");
		Tree outline = (Tree) ((ContentOutline) page().showView(IPageLayout.ID_OUTLINE)).getCurrentPage().getControl();
		settle();
		assertEquals(3, outline.getItemCount());
		for (TreeItem item : outline.getItems())
			assertTrue(item.getText(), item.getData() instanceof Location && doc.equals(((Location) item.getData()).getWorkParent()));
		page().closeAllEditors(false);
	}

	/** Runs Track Locations on doc, choosing old as the older document and closing its report. */
	private static void trackFrom(Document old, Document doc) throws Exception {
		onShell("Document Selection", s -> {
			((SelectNodeDialog) s.getData()).select(old);
			press(s, "OK");
		});
		onShell("Document processing report", s -> press(s, "OK"));
		run("com.galdafen.requality.processors.locationtracker", doc);
	}

	/** Track Locations keeps the mark of a heading edited inside whose last word is unchanged. */
	@Test
	public void trackLocationsIntoAnEditedHeading() throws Exception {
		Document old = doc("before"), doc = doc("after");
		run("com.galdafen.requality.processors.saxheaders", old);
		trackFrom(old, doc);
		assertEquals(3, doc.getLocations().size());
	}

	/**
	 * A click on a marked heading shows its requirement's links in the Requality Links view, also
	 * when that requirement is the node of the row selected there (a link followed).
	 */
	@Test
	public void clickOnAMarkedHeadingShowsItsRequirementsLinks() throws Exception {
		Document doc = doc("click");
		run("com.galdafen.requality.processors.saxheaders", doc);
		Location a = (Location) db.getNode(doc.getLocations().get(1)), b = (Location) db.getNode(doc.getLocations().get(2));
		Requirement req = a.getRequirements()[0], linked = b.getRequirements()[0];
		dep(req, linked.getUUId().toString());
		Tree tree = links(req).getCommonViewer().getTree();
		tree.setSelection(tree.getItem(0).getItem(0));
		tree.notifyListeners(SWT.Selection, new Event());
		ReqMarker marker = (ReqMarker) page().openEditor(new NodeEditorInput(doc), "com.galdafen.requality.editors.browser.ReqMarker");
		page().showView(IPageLayout.ID_OUTLINE);
		waitFor("the document page", 60, () -> marker.getBrowser().isReady());
		// a mouse-down on the mark activates it, the mouse-up calls the editor's click handler
		marker.getBrowser().activateLocation(b.getUUId().toString());
		marker.onSelectedLocationChangeByClick();
		settle();
		assertEquals("Incoming", tree.getItem(0).getText());
		assertEquals("dep: " + req.getName(), tree.getItem(0).getItem(0).getText());
		page().closeAllEditors(false);
	}
}

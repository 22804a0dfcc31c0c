/*
 * Checks the document workflow end to end on one project that a single setup builds: it adds a Sub
 * folder under /Documents, writes a temporary HTML file, and imports that file through the import
 * wizard. During the import it first types a path that is not a document folder and records the
 * wizard's complaint, then types the Sub folder and finishes. The imported node and the editor
 * active afterwards go into static fields that the tests read. The tests then run the custom text
 * parser on that document and reopen it with the Open command, so each test reselects the node and
 * closes editors itself.
 */
package com.galdafen.requality.eclipse.wizards;

import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.execute;
import static com.galdafen.requality.tests.Workbench.explorer;
import static com.galdafen.requality.tests.Workbench.field;
import static com.galdafen.requality.tests.Workbench.find;
import static com.galdafen.requality.tests.Workbench.importDocuments;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.descriptors.DocumentProcessorDescriptor;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.views.actions.documents.DocumentProcessorAction;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Requirement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A document imported through the import wizard the plug-in registers (DocumentImportWizard, its
 * page driven as a user does: source folder, files, the target folder typed), processed by a
 * document processor through its settings wizard, and opened in the document editor through the
 * Open command.
 */
public class DocumentsWorkbenchTest {

	private static TreeDB db;
	private static Document doc;
	private static IEditorPart editorAfterImport;
	private static String notAFolder;
	private static boolean finishWithoutFolder;

	@BeforeClass
	public static void importDocument() throws Exception {
		db = newProject("documents");
		// The answer must be registered before the command runs, because the command opens a modal
		// dialog. The poll then finds that shell, types the folder name and presses OK.
		onShell("New Document Folder", s -> {
			find(s, Text.class, null).setText("Sub");
			press(s, "OK");
		});
		// This selects /Documents in the explorer, runs the command and asserts that it returned a
		// node, which is the new Sub folder.
		create(node(db, "/Documents"), "com.galdafen.requality.commands.NewDocFolder");
		Path dir = Files.createTempDirectory("wbdoc");
		// There is one HTML file with two "RA-n" paragraphs and a sentence between them. The
		// parser test later expects RA-1 to take that sentence as its description.
		Files.write(dir.resolve("spec.html"), ("<html><head><title>Spec</title></head><body><p>Title Page 2</p>"
				+ "<p>RA-1 Pump stop</p><p>The pump shall stop when the tank is full.</p><p>RA-2 Pump start</p>"
				+ "</body></html>")
				.getBytes(StandardCharsets.UTF_8));
		// The wizard opens without blocking, with the temporary folder as its source and every
		// file in it selected.
		WizardDialog dialog = importDocuments(dir);
		// the target folder typed, first one that is no document folder
		Text into = field(dialog.getShell(), "Into folder:");
		// "documents" is the project name, so this path names the project's root rather than a
		// document folder. The error message expected for it is "'/documents/root' is not a
		// document folder".
		into.setText("documents/root");
		notAFolder = dialog.getCurrentPage().getErrorMessage();
		// This is read while the invalid target is still typed, so the first test can check that
		// Finish is disabled.
		finishWithoutFolder = dialog.getCurrentPage().getWizard().canFinish();
		into.setText("documents/Documents/Sub");
		press(dialog.getShell(), "Finish");
		settle();
		// The node is looked up as spec.xhtml under Sub, not under the source name spec.html.
		doc = (Document) db.getNode("/Documents/Sub/spec.xhtml");
		// The editor is captured straight after the import. The first test expects it to be a
		// ReqMarker showing this document.
		editorAfterImport = page().getActiveEditor();
	}

	@Test
	public void importMakesTheDocumentInTheTypedFolderAndOpensIt() throws Exception {
		assertEquals("'/documents/root' is not a document folder", notAFolder);
		assertFalse(finishWithoutFolder);
		assertNotNull("imported document node", doc);
		// This reads the HTML file the node points to and checks that the body text survived the
		// import.
		File html = Paths.get(doc.getHTMLPath()).toFile();
		String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("The pump shall stop when the tank is full."));
		assertTrue(String.valueOf(editorAfterImport), editorAfterImport instanceof ReqMarker);
		assertEquals(doc, ((ReqMarker) editorAfterImport).getDocument());
	}

	/**
	 * A document processor with a settings wizard (a DocWizard), run as the explorer's menu runs it:
	 * the custom text parser with its default patterns.
	 */
	@Test
	public void customTextParserTakesItsSettingsFromItsDocWizard() throws Exception {
		// Passing false closes the editors without saving, so no save prompt appears.
		page().closeAllEditors(false);
		select(doc);
		DocumentProcessorDescriptor parser = Activator.getDefault().getProcessors().stream()
				.filter(d -> d.getId().equals("com.galdafen.requality.processors.customtext")).findFirst().get();
		assertTrue(parser.getWizard() instanceof CustomTextParserSettings);
		// An empty title matches any visible shell other than the workbench window, so this
		// answers the parser's settings wizard with Finish and keeps its default patterns.
		onShell("", s -> press(s, "Finish"));
		// The action reads the explorer's selection, which select(doc) has just set to the
		// document.
		new DocumentProcessorAction(parser, explorer().getSite().getSelectionProvider(), System.out).run();
		// The requirement can appear after the action returns, so this polls for up to 60 s before
		// reading it.
		waitFor("the requirement", 60, () -> db.getNode("/Requirements/RA-1") != null);
		settle();
		Requirement req = (Requirement) db.getNode("/Requirements/RA-1");
		assertEquals("RA-1 Pump stop", req.getName());
		assertTrue(req.getDescription(), req.getDescription().contains("tank is full"));
		// Exactly one location is expected, since the HTML mentions RA-1 once.
		assertEquals(1, req.getLocationQIds().size());
	}

	@Test
	public void openCommandShowsTheDocumentInItsEditor() throws Exception {
		// JUnit does not fix the order of tests, so this test does not rely on editors or
		// selection left by another.
		assertNotNull("imported document node", doc);
		page().closeAllEditors(false);
		select(doc);
		execute("com.galdafen.requality.commands.OpenNode");
		assertTrue(page().getActiveEditor() instanceof ReqMarker);
		ReqMarker editor = (ReqMarker) page().getActiveEditor();
		assertEquals(doc, editor.getDocument());
		// The browser loads the page after the editor opens, so its text is polled for up to 60 s.
		waitFor("the document in the browser", 60,
				() -> String.valueOf(editor.getBrowser().getWebBrowser().getText()).contains("tank is full"));
	}
}

/*
 * All tests share one report, made once in generate and kept in the static fields. Tests that need
 * another report create sibling settings nodes, so the shared report and its files stay as
 * generate left them. selectionBlue checks what the report viewer actually draws by capturing its
 * browser's pixels and counting strong blue ones inside the text selection's bounds.
 */
package com.galdafen.requality.eclipse.handlers.report;

import static com.galdafen.requality.tests.Workbench.answer;
import static com.galdafen.requality.tests.Workbench.create;
import static com.galdafen.requality.tests.Workbench.execute;
import static com.galdafen.requality.tests.Workbench.find;
import static com.galdafen.requality.tests.Workbench.newProject;
import static com.galdafen.requality.tests.Workbench.node;
import static com.galdafen.requality.tests.Workbench.onShell;
import static com.galdafen.requality.tests.Workbench.page;
import static com.galdafen.requality.tests.Workbench.press;
import static com.galdafen.requality.tests.Workbench.select;
import static com.galdafen.requality.tests.Workbench.settle;
import static com.galdafen.requality.tests.Workbench.shell;
import static com.galdafen.requality.tests.Workbench.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.ui.editors.JSEditor;
import com.galdafen.requality.eclipse.ui.editors.ReportViewer;
import com.galdafen.requality.eclipse.ui.editors.UniEditor;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.nodetypes.ReportSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A report generated from new report settings (the bundled requirements template) through the
 * Generate Report command, then searched in its viewer and exported.
 */
public class ReportsWorkbenchTest {

	/**
	 * Set once by generate and only read by the tests.
	 */
	private static TreeNode req;
	private static TreeNode settings;
	private static ReportData report;
	private static IEditorPart viewer;

	@BeforeClass
	public static void generate() throws Exception {
		TreeDB db = newProject("reports");
		req = create(node(db, "/Requirements"), "com.galdafen.requality.commands.NewRequirement");
		TreeNode reports = node(db, "/Reports");
		settings = create(reports, "com.galdafen.requality.commands.NewReportSettings");
		select(settings);
		answer("Report Generator", "OK");
		execute("com.galdafen.requality.commands.GenerateReport");
		// Generation finishes after execute returns, so the test polls until a ReportData child
		// appears under /Reports.
		waitFor("the report", 120, () -> Arrays.stream(reports.getWorkChildren()).anyMatch(n -> n instanceof ReportData));
		// Before this only the settings node lives under /Reports, so the first ReportData is the
		// one just generated.
		report = (ReportData) Arrays.stream(reports.getWorkChildren()).filter(n -> n instanceof ReportData).findFirst().get();
		// The viewer can open after the report node appears, so it gets its own wait.
		waitFor("the report viewer", 60, () -> page().getActiveEditor() instanceof ReportViewer);
		viewer = page().getActiveEditor();
	}

	private static Path html() {
		// The report's page file inside the report node's resource directory;
		// generatedReportListsTheRequirements and exportCopiesTheReportFiles both read it.
		return Paths.get(report.getNodeResourcesPath()).resolve("requirements.html");
	}

	@Test
	public void generatedReportListsTheRequirements() throws Exception {
		// A report id is its settings id followed by "(", for example "S(…)" for settings "S".
		assertTrue(report.getId(), report.getId().startsWith(settings.getId() + "("));
		String html = new String(Files.readAllBytes(html()), StandardCharsets.UTF_8);
		// The trailing "<" makes the id end there, so "/Requirements/1" cannot match inside
		// "/Requirements/10".
		assertTrue(html, html.contains("/Requirements/" + req.getId() + "<"));
		// The viewer title is "Report: " plus the report id.
		assertEquals(report.getId(), ((ReportViewer) viewer).getTitle().replaceFirst("^Report: ", ""));
	}

	@Test
	public void findInTheReportViewerSelectsTheText() throws Exception {
		// The find/replace command acts on the active part, so the viewer is activated first.
		page().activate(viewer);
		execute("org.eclipse.ui.edit.findReplace");
		Shell find = shell("Find");
		find(find, Combo.class, null).setText("Requirements of");
		press(find, ">>");
		waitFor("the found text to be selected", 30, () -> "Requirements of".equals(((ReportViewer) viewer).getSelectionText()));
		// the Find dialog stays in front for the next search, and the page shows the found text selected
		settle();
		// The Find dialog must still be the active shell after the search.
		assertSame(find, Display.getCurrent().getActiveShell());
		// The highlight may be painted after the selection text changes, so the pixel check is
		// polled. Any exception from the capture fails the test as an AssertionError.
		waitFor("the found text drawn selected", 10, () -> {
			try {
				return selectionBlue() > 100;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		press(find, "Close");
	}

	/** the strong blue pixels the page shows within its selection's bounds */
	private static int selectionBlue() throws Exception {
		// The viewer's browser is a private field, read through reflection.
		Field field = ReportViewer.class.getDeclaredField("browser");
		field.setAccessible(true);
		Browser b = (Browser) field.get(viewer);
		// evaluate returns JavaScript numbers as Double; the array is the selection's left, top,
		// width and height.
		Object[] r = (Object[]) b.evaluate("var r = window.getSelection().getRangeAt(0).getBoundingClientRect();"
				+ " return [r.left, r.top, r.width, r.height];");
		// Copies what the browser shows into an image of the browser's size.
		Image image = new Image(b.getDisplay(), b.getSize().x, b.getSize().y);
		GC gc = new GC(b);
		gc.copyArea(image, 0, 0);
		// The GC and the Image are disposed as soon as the ImageData has been taken.
		gc.dispose();
		ImageData d = image.getImageData();
		image.dispose();
		int n = 0;
		// The bounds are truncated to int: left 10.7 with width 40.5 scans x from 10 to 49.
		for (int x = ((Double) r[0]).intValue(); x < ((Double) r[0]).intValue() + ((Double) r[2]).intValue(); x++)
			for (int y = ((Double) r[1]).intValue(); y < ((Double) r[1]).intValue() + ((Double) r[3]).intValue(); y++) {
				// The palette maps the pixel value to an RGB for both direct and indexed image
				// data.
				RGB c = d.palette.getRGB(d.getPixel(x, y));
				// A pixel counts as strong blue when red is under 128 and blue over 180;
				// (51,153,255) counts, (200,200,255) does not.
				if (c.red < 128 && c.blue > 180)
					n++;
			}
		return n;
	}

	@Test
	public void exportCopiesTheReportFiles() throws Exception {
		// A fresh directory, so after the export listFiles holds only what the export made.
		File to = Files.createTempDirectory("wbexport").toFile();
		byte[] before = Files.readAllBytes(html());
		ExportReportHandler.exportReport(report, null, to);
		File[] made = to.listFiles();
		// The export makes one entry: a directory named with the report id and "-", holding copies
		// of the report files.
		assertEquals(1, made.length);
		assertTrue(made[0].getName(), made[0].getName().startsWith(report.getId() + "-"));
		assertArrayEquals(before, Files.readAllBytes(new File(made[0], "requirements.html").toPath()));
		// Exporting copies the file; the source is left unchanged.
		assertArrayEquals("the source stays as it was", before, Files.readAllBytes(html()));
	}

	/**
	 * A progress report whose settings name a coverage file (coverageFilePath) counts the
	 * requirement the file covers as covered.
	 */
	@Test
	public void progressReportCountsTheRequirementsOfTheCoverageFile() throws Exception {
		// The coverage file records one requirement, the shared req, as covered by "t1" with one
		// hit.
		Path coverage = Files.createTempFile("wbcoverage", ".xml");
		Files.write(coverage, ("<coverageInfo><reqcoverage qid=\"" + req.getQualifiedId()
				+ "\"><covered_by uri=\"t1\" hits=\"1\"/></reqcoverage></coverageInfo>").getBytes(StandardCharsets.UTF_8));
		// Created beside the shared settings, so the shared report is left as it was.
		TreeNode reports = settings.getWorkParent();
		TreeNode progress = create(reports, "com.galdafen.requality.commands.NewReportSettings");
		// Switches the new settings to the progress template; the attribute is stored as hidden.
		progress.attrs().setConstAttribute(ReportSettings.ATTR_TEMPLATE, "com.galdafen.requality.reports.progress", Flag.HIDDEN);
		progress.attrs().setConstAttribute("coverageFilePath", coverage.toString(), 0);
		// Committed before generation, so the generator sees the template and coverage path.
		progress.commitAttributes();
		select(progress);
		answer("Report Generator", "OK");
		execute("com.galdafen.requality.commands.GenerateReport");
		// /Reports also holds earlier reports, so the match goes by the id prefix of these
		// settings.
		waitFor("the progress report", 120, () -> Arrays.stream(reports.getWorkChildren())
				.anyMatch(n -> n instanceof ReportData && n.getId().startsWith(progress.getId() + "(")));
		TreeNode made = Arrays.stream(reports.getWorkChildren())
				.filter(n -> n instanceof ReportData && n.getId().startsWith(progress.getId() + "(")).findFirst().get();
		String html = new String(Files.readAllBytes(Paths.get(made.getNodeResourcesPath()).resolve("progress.html")),
				StandardCharsets.UTF_8);
		// One requirement has green coverage status: the one the file covers.
		assertTrue(html, html.contains("<td>number coverage (green status)</td><td>1</td>"));
	}

	/** Generate Report while the node editor of a requirement is open: no "Report generation error". */
	@Test
	public void generateWithTheNodeEditorOpenShowsNoError() throws Exception {
		TreeNode reports = settings.getWorkParent();
		TreeNode other = create(reports, "com.galdafen.requality.commands.NewReportSettings");
		// The node editor stays open while the report is generated; the finally block closes it
		// without saving, even when the test fails.
		IEditorPart editor = IDE.openEditor(page(), new NodeEditorInput(req), UniEditor.ID);
		try {
			// once loaded, the page sends its node (JSEditor setRequalityFocus) and the explorer, linked
			// with the editor, follows: only then may the test select other
			Field field = JSEditor.class.getDeclaredField("browser");
			field.setAccessible(true);
			Browser browser = (Browser) field.get(editor);
			waitFor("the node editor's page to start", 60, () -> Boolean.TRUE.equals(browser.evaluate("return window.started === true;")));
			settle();
			select(other);
			answer("Report Generator", "OK");
			// Registered before execute, so an error dialog fails the test with the text of all
			// its labels joined.
			onShell("Report generation error", s -> fail(Arrays.stream(s.getChildren())
					.filter(c -> c instanceof Label).map(c -> ((Label) c).getText()).reduce("", String::concat)));
			execute("com.galdafen.requality.commands.GenerateReport");
			waitFor("the report", 120, () -> Arrays.stream(reports.getWorkChildren())
					.anyMatch(n -> n instanceof ReportData && n.getId().startsWith(other.getId() + "(")));
			settle();
		} finally {
			page().closeEditor(editor, false);
		}
	}
}

/*
 * Runs the command-line commands through RequalityCLIHelpTest.run on projects built in a
 * TemporaryFolder, then reloads each project from disk and checks its nodes and files. project
 * builds the fixture tree and closes it, load reopens it with FSStorage and registers the node
 * types the checks use, and htmlDoc writes an HTML spec with two marked requirements and a PNG
 * picture. Most tests follow the order build, run the command, reload, assert, close. The test
 * command runs in a child process, and the progress check calls Progress directly.
 */
package com.galdafen.requality.tools;

import static com.galdafen.requality.tools.RequalityCLIHelpTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galdafen.requality.core.FSStorage;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.report.Progress;

/**
 * The commands of RequalityCLI (and convert of the older main Requality), run through main on projects in temp folders.
 */
public class RequalityCLITest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so every project and
	 * output path lives under tmp.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two spans of class req mark requirements, r1 and grp.r3; after conversion the dotted id
	 * gives the nested node /Requirements/grp/r3, and the second span holds a relative image link.
	 */
	private static final String HTML = "<html><head><title>Spec</title></head><body>"
			+ "<p><span class=\"req\" id=\"r1\">The system shall start.</span></p>"
			+ "<p><span class=\"req\" id=\"grp.r3\">The system shall stop. <img src=\"img/red.png\" alt=\"red\"/></span></p>"
			+ "</body></html>";

	/** A project with /Requirements/r1 and /Requirements/r2 and the folder /Documents/sub. */
	private File project() throws Exception {
		// The first path is a fresh workspace folder and the second is the temp root.
		ResManager rm = ResManager.getManager(new String[] { tmp.newFolder().getPath(), tmp.getRoot().getPath() });
		TreeDB db = rm.createProject("p");
		TreeNode r1 = db.getNode("/Requirements").createChild("r1", "Requirement");
		r1.setDescription("First requirement");
		r1.commitAttributes();
		db.getNode("/Requirements").createChild("r2", "Requirement");
		db.getNode("/Documents").createChild("sub", "DocFolder");
		// getLocation returns a URI string, turned into a File so that commands get a plain path.
		File location = new File(URI.create(rm.getLocation(db)));
		db.close();
		return location;
	}

	/**
	 * Registers the classes for Requirement, Location, DocFolder and Document after loading; the
	 * tests cast nodes to Requirement and Document.
	 */
	private static TreeDB load(File project) {
		TreeDB db = TreeDB.load(new FSStorage(project.toURI().toString()));
		db.addNodeType("Requirement", Requirement.class);
		db.addNodeType("Location", Location.class);
		db.addNodeType("DocFolder", DocFolder.class);
		db.addNodeType("Document", Document.class);
		return db;
	}

	private File htmlDoc(String name) throws Exception {
		File dir = tmp.newFolder();
		// The image goes to img/red.png, the relative path that the HTML's img tag points to.
		new File(dir, "img").mkdir();
		Files.write(new File(dir, "img/red.png").toPath(), png());
		File html = new File(dir, name);
		Files.write(html.toPath(), HTML.getBytes(StandardCharsets.UTF_8));
		return html;
	}

	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 1 by 1 RGB image encoded as PNG; it is made again in tests to compare its bytes with
		// copied files.
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void convertHtmlMakesDocumentWithLocationsAndCopiesItsImages() throws Exception {
		File proj = project();
		// convert with no target folder places the document directly under /Documents, and the
		// next lines find it as spec.xhtml.
		assertTrue(run("convert", proj.getPath(), htmlDoc("spec.html").getPath()).contains("OK"));

		TreeDB db = load(proj);
		TreeNode doc = db.getNode("/Documents/spec.xhtml");
		assertEquals("Document", doc.getType());
		// Two work children under the document, matching the two marked spans.
		assertEquals(2, doc.sizeWorkChildren());
		assertEquals(1, ((Requirement) db.getNode("/Requirements/grp/r3")).getLocations().size());
		File res = new File(doc.getNodeResourcesPath());
		assertTrue(new String(Files.readAllBytes(new File(res, "spec.xhtml").toPath()), StandardCharsets.UTF_8)
				.contains("requality_text"));
		// The picture is copied byte for byte into the document's resources under its original
		// relative path.
		assertArrayEquals(png(), Files.readAllBytes(new File(res, "img/red.png").toPath()));
		// the location's picture link resolves to the copied file
		Location loc = ((Requirement) db.getNode("/Requirements/grp/r3")).getLocations().get(0);
		String descr = loc.getDescription();
		// Resolving the relative image paths must change the description, so the location's text
		// carries an image link that gets rewritten.
		assertNotEquals(descr, RequalityCLI.resolveRelativeImagesPath(descr, loc));
		db.close();
	}

	@Test
	public void convertDocxGoesThroughTheImporters() throws Exception {
		File proj = project();
		File docx = new File(tmp.newFolder(), "word.docx");
		XWPFDocument word = new XWPFDocument();
		word.createParagraph().createRun().setText("The device shall beep.");
		XWPFParagraph p = word.createParagraph();
		// 9525 by 9525 EMU is one pixel at 96 dpi, since 914400 EMU per inch divided by 96 gives
		// 9525.
		p.createRun().addPicture(new ByteArrayInputStream(png()), XWPFDocument.PICTURE_TYPE_PNG, "red.png", 9525, 9525);
		try (OutputStream out = new FileOutputStream(docx)) {
			word.write(out);
		}
		// The fourth argument names the target folder, so the document lands under /Documents/sub
		// and keeps its .docx name.
		run("convert", proj.getPath(), docx.getPath(), "/Documents/sub");

		TreeDB db = load(proj);
		TreeNode doc = db.getNode("/Documents/sub/word.docx");
		assertEquals("Document", doc.getType());
		File res = new File(doc.getNodeResourcesPath());
		String xhtml = new String(Files.readAllBytes(new File(res, "word.xhtml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xhtml.contains("<p>The device shall beep.</p>"));
		// The embedded picture comes out as image1.png in the document's resources folder.
		assertTrue(new File(res, "image1.png").isFile());
		db.close();
	}

	@Test
	public void reportWritesTheShippedTemplateOrPrintsUsage() throws Exception {
		File proj = project();
		// Templates are looked up under the basedir system property, falling back to the current
		// folder.
		File templates = new File(System.getProperty("basedir", "."), "templates");
		File out = new File(tmp.getRoot(), "out");
		run("report", new File(templates, "requirements").getPath(), proj.getPath(), out.getPath());
		String html = new String(Files.readAllBytes(new File(out, "requirements.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("<td>/Requirements/r1</td>") && html.contains("First requirement") && html.contains("<td>/Requirements/r2</td>"));

		File out2 = new File(tmp.getRoot(), "out2");
		// A template folder that does not exist makes the command print its usage and write
		// nothing, so out2 is never created.
		String usage = run("report", new File(tmp.getRoot(), "none").getPath(), proj.getPath(), out2.getPath());
		assertTrue(usage.contains("Usage: requality report <template>"));
		assertFalse(out2.exists());
	}

	@Test
	public void reportTemplateCanCallTheGenerator() throws Exception {
		File proj = project();
		File templ = tmp.newFolder();
		Files.write(new File(templ, "template.xml").toPath(), ("<report id=\"g\" name=\"G\"><template source=\"g.ftl\""
				+ " location=\"g.html\" class=\"\"/></report>").getBytes(StandardCharsets.UTF_8));
		// registers a file and runs the report nested for the first requirement, then goes on
		Files.write(new File(templ, "g.ftl").toPath(), ("<#if rootReq.getId() == \"Requirements\">${generator.registerFile(\"x.html\")!}"
				+ "${generator.generate(rootReq.getWorkChildren()[0])!}</#if>[${rootReq.getId()}]").getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "out");
		// For /Requirements the template registers x.html and runs a nested report for the first
		// child, which prints [r1] or [r2]; the ! defaults make both calls print nothing, and the
		// outer run then prints [Requirements].
		run("report", templ.getPath(), proj.getPath(), out.getPath());
		String html = new String(Files.readAllBytes(new File(out, "g.html").toPath()), StandardCharsets.UTF_8);
		// g.html must hold exactly the nested output followed by the outer one, such as
		// [r1][Requirements]; either child id is accepted.
		assertTrue(html, html.matches("\\[r[12]\\]\\[Requirements\\]"));
	}

	@Test
	public void removeDeletesTheNamedNodesOnly() throws Exception {
		File proj = project();
		// Two paths are given in one call; r2 is not named and must survive.
		run("remove", proj.getPath(), "/Requirements/r1", "/Documents/sub");
		TreeDB db = load(proj);
		assertNull(db.getNode("/Requirements/r1"));
		assertNull(db.getNode("/Documents/sub"));
		assertNotNull(db.getNode("/Requirements/r2"));
		db.close();
	}

	@Test
	public void removeOfADocumentTakesItsLocationsOffTheRequirements() throws Exception {
		File proj = project();
		run("convert", proj.getPath(), htmlDoc("spec.html").getPath());
		// the locations go before their document, so no deletion fails and prints its trace
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// stderr is captured into a UTF-8 buffer and restored in finally, so output after this
		// call goes to the real stream again.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			run("remove", proj.getPath(), "/Documents/spec.xhtml");
		} finally {
			System.setErr(old);
		}
		assertFalse(err.toString("UTF-8"), err.toString("UTF-8").contains("Exception"));
		TreeDB db = load(proj);
		assertNull(db.getNode("/Documents/spec.xhtml"));
		// The requirement itself stays but no longer has a _locations attribute once its document
		// is removed.
		assertNull(db.getNode("/Requirements/grp/r3").getAttribute("_locations"));
		db.close();
	}

	@Test
	public void olderMainConvertWritesTheDocumentContent() throws Exception {
		File proj = project();
		// The older entry point keeps the .html name for the node and gives the converted file
		// through getHTMLPath.
		Requality.main(new String[] { "convert", proj.getPath(), htmlDoc("spec.html").getPath() });
		TreeDB db = load(proj);
		Document doc = (Document) db.getNode("/Documents/spec.html");
		assertTrue(new String(Files.readAllBytes(new File(doc.getHTMLPath()).toPath()), StandardCharsets.UTF_8)
				.contains("requality_text"));
		// r1 gets exactly one location from the converted spec.
		assertEquals(1, ((Requirement) db.getNode("/Requirements/r1")).getLocations().size());
		db.close();
	}

	@Test
	public void fixdocsConvertsTheDocumentsTheProjectLacks() throws Exception {
		File proj = project();
		File spec = htmlDoc("spec.html");
		run("convert", proj.getPath(), spec.getPath());
		// other.html repeats the spec with its ids renamed to r5 and r6, so it is the only
		// document in the folder that the project lacks.
		Files.write(new File(spec.getParentFile(), "other.html").toPath(),
				HTML.replace("r1", "r5").replace("grp.r3", "r6").getBytes(StandardCharsets.UTF_8));
		// fixdocs scans the spec's folder: other.html must be converted and create r6, while the
		// already converted spec keeps its two children.
		run("fixdocs", proj.getPath(), spec.getParent());

		TreeDB db = load(proj);
		assertEquals("Document", db.getNode("/Documents/other.xhtml").getType());
		assertNotNull(db.getNode("/Requirements/r6"));
		assertEquals(2, db.getNode("/Documents/spec.xhtml").sizeWorkChildren());
		db.close();
	}

	@Test
	public void fixdocscontentMovesResourcesBackToTheirDocument() throws Exception {
		File proj = project();
		run("convert", proj.getPath(), htmlDoc("spec.html").getPath(), "/Documents/sub");
		// On disk the tree sits under root, so the node /Documents/sub is the folder
		// root/Documents/sub, which holds the document's spec.xhtml_resources folder.
		File sub = new File(proj, "root/Documents/sub");
		File moved = new File(sub.getParentFile(), "spec.xhtml_resources");
		// Moves the resources folder up one level; fixdocscontent must move it back beside its
		// document and leave nothing at the moved place.
		Files.move(new File(sub, "spec.xhtml_resources").toPath(), moved.toPath());
		run("fixdocscontent", proj.getPath());
		assertTrue(new File(sub, "spec.xhtml_resources/spec.xhtml").isFile());
		assertTrue(new File(sub, "spec.xhtml_resources/img/red.png").isFile());
		assertFalse(moved.exists());
	}

	@Test
	public void testCreatesAndRemovesAProjectInTheWorkingFolder() throws Exception {
		// the command works in ./workspace, so it runs in a process of its own in a temp folder
		File dir = tmp.newFolder();
		// Starts the running JVM's java binary with the same class path and RequalityCLI as main
		// class, passing test and merging stderr into stdout.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), RequalityCLI.class.getName(), "test").directory(dir)
				.redirectErrorStream(true).start();
		// The output is read to the end before waiting, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, out.contains("test found"));
		// The command must remove the project it made, so workspace/test is gone afterwards.
		assertFalse(new File(dir, "workspace/test").exists());
	}

	/** The progress report's step setting: a number without a unit, or a step of 0, gives the error text. */
	@Test(timeout = 60000)
	public void progressStepWithoutUnitOrOfZeroGivesTheErrorMessage() throws Exception {
		File dir = tmp.newFolder();
		// Two statistic entries from two revisions give the progress report a time range to divide
		// into steps.
		Files.write(new File(dir, "statistics_t.xml").toPath(), ("<statistics>"
				+ "<statistic time=\"Mon Jan 01 10:00:00 UTC 2024\" author=\"a\" numRevision=\"1\"/>"
				+ "<statistic time=\"Wed Jan 31 10:00:00 UTC 2024\" author=\"a\" numRevision=\"2\"/>"
				+ "</statistics>").getBytes(StandardCharsets.UTF_8));
		// Progress gets a file URI of the folder's .requality subfolder and the folder itself;
		// readReport is called with t, the suffix of statistics_t.xml.
		Progress progress = new Progress("file:" + dir.getPath() + "/.requality/", dir.getPath());
		progress.readReport("t");
		// A step of 5 has no unit and 0 day is a zero step; both must return text beginning with
		// the error message, and the test timeout stops a call that never returns.
		assertTrue(progress.generateGraphicSpecial("count", "", "", "5", "", "", "true").startsWith("Wrong peroid"));
		assertTrue(progress.generateGraphicSpecial("count", "", "", "0 day", "", "", "true").startsWith("Wrong peroid"));
	}
}

/*
 * Runs document import processors on small XHTML documents in fresh temporary projects, then
 * checks the requirement tree they build and the anchors they write back into the text. The static
 * helpers are shared with the other document tests. project and addDocument build the store. run
 * drives a processor through the same sequence a job uses: load saved settings, showWizard,
 * configure, process; it also captures what the processor prints. text and location read the
 * marked document back. Each test builds its own project, so no state passes between tests.
 */
package com.galdafen.requality.eclipse.views.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;

import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.documents.IDocumentProcessor;
import com.galdafen.requality.eclipse.core.ReqSettings;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

public class ImportProcessorsTest {

	/**
	 * Shared input: two h1 sections, an h2 whose text spans a newline plus indentation, and an h2
	 * holding only a space. The processors differ in how they name the multi-line heading and in
	 * whether the blank heading gets a requirement.
	 */
	static final String HTML = "<html><body><h1>Scope</h1><p>intro</p><h2>Inputs\n  and outputs</h2><h2> </h2><h1>Limits</h1></body></html>";

	/** A new project holding the document /Documents/name with the given text. */
	static Document document(String name, String html) throws Exception {
		return addDocument(project(), name, html);
	}

	/**
	 * Each call creates a new temporary directory and passes its path twice to
	 * ResManager.getManager, so every project named docs lives in its own workspace.
	 */
	static TreeDB project() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		return ResManager.getManager(new String[] { ws.getPath(), ws.getPath() }).createProject("docs");
	}

	static Document addDocument(TreeDB db, String name, String html) {
		// The Document node is created under the document type root, which is looked up by its
		// qualified id.
		Document doc = (Document) db.getNode(Document.getTypeRootQId(), Path.QID).createChild(name, "Document");
		// The resource name is set and committed before content is written under that same name;
		// text later reads the content back through getResourceName.
		doc.setResourceName(name);
		doc.commitAttributes();
		// The content is encoded as UTF-8, the charset text decodes it with.
		doc.setResourceContent(name, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
		return doc;
	}

	/**
	 * Runs the processor on doc the way DocumentProcessorAction's job does, with the settings saved
	 * for it (none in a new project) or the given ones; returns what it printed.
	 */
	static String run(IDocumentProcessor proc, Document doc, String... settings) throws Exception {
		// The settings object and the load both use the processor's canonical class name as their
		// key.
		ReqSettings rs = new ReqSettings(proc.getClass().getCanonicalName());
		rs.load(proc.getClass().getCanonicalName(), doc.getTreeDB());
		// The wizard must return null, so the test runs with no UI; a non-null result fails here.
		assertNull(proc.showWizard(doc));
		// Extra settings come as key, value pairs: settings[0] is a key, settings[1] its value,
		// and so on, so the array length must be even.
		for (int i = 0; i < settings.length; i += 2)
			rs.put(settings[i], settings[i + 1]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream writes UTF-8, the same charset used to decode the captured output on return.
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		// New requirements from the import are placed under the requirement type root.
		Requirement rootReq = (Requirement) doc.getTreeDB().getNode(Requirement.getTypeRootQId(), Path.QID);
		// configure must accept the loaded settings map before process runs; either step returning
		// false fails the test.
		assertTrue(proc.configure(doc, rs.getMap(), ps));
		assertTrue(proc.process(doc.getQualifiedId(), rootReq, ps, null));
		return out.toString("UTF-8");
	}

	static String text(Document doc) {
		// The \A delimiter matches only at the start of input, so next() returns the whole
		// resource as one token; an empty resource would make next() throw NoSuchElementException.
		try (Scanner s = new Scanner(doc.getResourceContent(doc.getResourceName()), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** The requirement's single location, which must be marked in the document's text. */
	static Location location(Document doc, Requirement req) {
		// A requirement with zero locations, or with several, fails here, as does a location the
		// document does not list by UUID.
		assertEquals(1, req.getLocations().size());
		Location loc = req.getLocations().get(0);
		assertTrue(doc.getLocations().contains(loc.getUUId()));
		return loc;
	}

	@Test
	public void headersBecomeRequirementsWithLocations() throws Exception {
		Document doc = document("spec.xhtml", HTML);
		TreeDB db = doc.getTreeDB();
		run(new HeadersDocumentProcessor(), doc);

		// The headers processor numbers by position: the two h1 headings become /1 and /2, and the
		// h2 headings under the first h1 become /1/1 and /1/2.
		Requirement scope = (Requirement) db.getNode("/Requirements/1", Path.QID);
		Requirement inputs = (Requirement) db.getNode("/Requirements/1/1", Path.QID);
		assertEquals("Scope", scope.getName());
		// The newline and indentation inside the h2 collapse to a single space in the name.
		assertEquals("Inputs and outputs", inputs.getName());
		assertEquals("Limits", db.getNode("/Requirements/2", Path.QID).getName());
		// a heading with no text still gets its requirement, under the next number
		assertNull(db.getNode("/Requirements/1/2", Path.QID).getName());
		Location loc = location(doc, inputs);
		assertTrue(loc.isHidden());
		// The hidden location is marked by an empty anchor: its name is the location id, and its
		// id is that same id prefixed with id_.
		assertTrue(text(doc).contains("<a name=\"" + loc.getId() + "\" id=\"id_" + loc.getId() + "\" class=\"requality_id\"></a>"));
	}

	@Test
	public void htmlStructureProcessorMarksNestedAndIndentedBlocks() throws Exception {
		// Input: an h1, a ul whose li holds a p, and a p that starts with a space before a bold
		// element.
		Document doc = document("blocks.xhtml", "<html><body><h1>Scope</h1><ul><li><p>first</p></li></ul><p> <b>bold</b> text</p></body></html>");
		TreeDB db = doc.getTreeDB();
		run(new HTMLStructureDocumentProcessor(), doc);

		// the list with a paragraph inside is one block; the paragraph opening with a blank run keeps its anchor
		Location list = location(doc, (Requirement) db.getNode("/Requirements/1/1", Path.QID));
		Location para = location(doc, (Requirement) db.getNode("/Requirements/1/2", Path.QID));
		// Scope gets exactly two blocks, so no third child exists.
		assertNull(db.getNode("/Requirements/1/3", Path.QID));
		assertTrue(text(doc).contains("<a name=\"" + list.getId() + "\""));
		assertTrue(text(doc).contains("<a name=\"" + para.getId() + "\""));
		// The rewritten text still ends with the closing html tag, so inserting the anchors left
		// the end of the document intact.
		assertTrue(text(doc).trim().endsWith("</html>"));
	}

	@Test
	public void saxHeaderProcessorNamesAndDropsRequirements() throws Exception {
		// The last h1 is replaced by an h3 that holds an li with listText 1., followed by heading
		// text longer than fifty characters.
		Document doc = document("spec.xhtml", HTML.replace("<h1>Limits</h1>", "<h3><li listText=\"1.\"/>Very long heading that is cut after fifty characters of text</h3>"));
		TreeDB db = doc.getTreeDB();
		run(new SAXHeaderProcessor(), doc);

		// This processor gives the first heading the id 001 rather than 1.
		Requirement scope = (Requirement) db.getNode("/Requirements/001", Path.QID);
		assertEquals("Scope", scope.getName());
		// The child is reached by position through getWorkChildren, not by a fixed id.
		Requirement inputs = (Requirement) scope.getWorkChildren()[0];
		// Two spaces stay between Inputs and and, where the source had a newline and two spaces of
		// indentation.
		assertEquals("Inputs  and outputs", inputs.getName());
		location(doc, inputs);
		// the empty h2 leaves no requirement; the h3 goes under the last open h2, its name cut to 50
		assertEquals(1, scope.getWorkChildren().length);
		Requirement longReq = (Requirement) inputs.getWorkChildren()[0];
		// The listText and a space lead the name, and the 50-character cut applies to the whole
		// name: the three characters of 1. plus a space, then the first 47 characters of the
		// heading text.
		assertEquals("1. Very long heading that is cut after fifty chara", longReq.getName());
		// This processor marks the location with a span whose class holds requality_text and id_
		// followed by the location id.
		assertTrue(text(doc).contains("class=\"requality_text id_" + location(doc, longReq).getId() + "\""));
	}

	@Test
	public void customTextParserFollowsIdLevelsAndAttributes() throws Exception {
		// Each paragraph puts its text on its own line, between newlines.
		String p = "<p>\n%s\n</p>\n";
		// Paragraph sequence: a title line, the RA-1 heading, an attribute line then description,
		// RA-1.1 with its text, RA-2, and RA-2.1.1 with no RA-2.1 before it.
		String html = "<html>\n<body>\n" + String.format(p, "Title Page 2") + String.format(p, "RA-1 Main")
				+ String.format(p, "priority: high\nMain text") + String.format(p, "RA-1.1 Sub") + String.format(p, "Sub text")
				+ String.format(p, "RA-2 Next") + String.format(p, "RA-2.1.1 Deep") + "</body>\n</html>\n";
		Document doc = document("custom.xhtml", html);
		TreeDB db = doc.getTreeDB();
		// A second document in the same project is used only to check that configure refuses an
		// empty settings map.
		Document other = addDocument(db, "other.xhtml", html);
		CustomTextParser proc = new CustomTextParser();
		// without a level pattern the document is not processed
		assertFalse(proc.configure(other, Collections.emptyMap(), null));
		// Eight slots hold four key, value pairs, so filling them relies on defaultSettings having
		// four entries.
		String[] setts = new String[8];
		int i = 0;
		for (String key : CustomTextParser.defaultSettings.keySet()) {
			setts[i++] = key;
			setts[i++] = CustomTextParser.defaultSettings.get(key).toString();
		}
		// With the default settings passed in, the processor prints only Processing completed.
		assertEquals("Processing completed", run(proc, doc, setts));

		Requirement main = (Requirement) db.getNode("/Requirements/RA-1", Path.QID);
		assertEquals("RA-1 Main", main.getName());
		// The priority: high line becomes an attribute, and the rest of that paragraph becomes the
		// description.
		assertEquals("high", main.attrs().getAttributeValue("priority"));
		assertEquals("Main text", main.getDescription().trim());
		// Ids come from the RA-n.m text, and requirements nest by the number of levels.
		assertEquals("Sub text", db.getNode("/Requirements/RA-1/RA-1.1", Path.QID).getDescription());
		// a level with no requirement above it falls back to the nearest lower one
		assertEquals("RA-2.1.1 Deep", db.getNode("/Requirements/RA-2/RA-2.1.1", Path.QID).getName());
		Location loc = location(doc, main);
		// Here the span class and the anchor name use the location UUID rather than getId.
		assertTrue(text(doc).contains("<span class=\"requality_text id_" + loc.getUUId() + "\"><a name=\"" + loc.getUUId() + "\""));
	}

	@Test
	public void customTextParserKeepsHeadingsAndDescriptionAroundMultiLineAttributes() throws Exception {
		// paragraphs without line breaks between them, as the import writes them
		String html = "<html>\n<body>\n<p>Title Page 2</p>\n<p>RA-1 Main</p><p>RA-2 Next</p><p>Some text\npriority:\nhigh\nowner: bob</p>"
				+ "<p>RA-3 Last</p><p>Last text\nnote:\nline</p></body>\n</html>\n";
		Document doc = document("custom2.xhtml", html);
		TreeDB db = doc.getTreeDB();
		// The same four default settings as in the previous test, passed to run as pairs.
		String[] setts = new String[8];
		int i = 0;
		for (String key : CustomTextParser.defaultSettings.keySet()) {
			setts[i++] = key;
			setts[i++] = CustomTextParser.defaultSettings.get(key).toString();
		}
		assertEquals("Processing completed", run(new CustomTextParser(), doc, setts));

		// RA-1 Main is followed directly by RA-2, so the paragraph holding Some text belongs to
		// RA-2.
		Requirement next = (Requirement) db.getNode("/Requirements/RA-2", Path.QID);
		assertEquals("RA-2 Next", next.getName());
		assertEquals("high", next.attrs().getAttributeValue("priority"));
		// A value on the line after its key (priority:, then high) is read the same way as a
		// single-line key: value (owner: bob).
		assertEquals("bob", next.attrs().getAttributeValue("owner"));
		assertEquals("Some text", next.getDescription().trim());
		Requirement last = (Requirement) db.getNode("/Requirements/RA-3", Path.QID);
		// The note:/line pair at the end of the last paragraph is read as an attribute and kept
		// out of the description.
		assertEquals("line", last.attrs().getAttributeValue("note"));
		assertEquals("Last text", last.getDescription().trim());
	}

	@Test
	public void addLocationMarksOnlyTheGivenRange() throws Exception {
		// A plain two-paragraph document parsed with the JDK DOM parser, with no project involved.
		org.w3c.dom.Document dom = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream("<html><body><p>one</p><p>two</p></body></html>".getBytes(StandardCharsets.UTF_8)));
		org.w3c.dom.Node one = dom.getElementsByTagName("p").item(0).getFirstChild();
		// The range starts before and ends after the same node, the text of the first paragraph.
		DOMDocumentUpdateProcessor.addLocation(dom, one, DOMDocumentUpdateProcessor.POSITION_BEFORE, one,
				DOMDocumentUpdateProcessor.POSITION_AFTER, "loc");
		assertEquals("span", dom.getElementsByTagName("p").item(0).getFirstChild().getNodeName());
		assertEquals(1, dom.getElementsByTagName("span").getLength());
		// The span wraps only the first paragraph's text; the second paragraph still starts with
		// its own text node.
		assertEquals("#text", dom.getElementsByTagName("p").item(1).getFirstChild().getNodeName());
	}
}

/*
 * Drives the REST server started by ServicesMain.main end to end over HTTP on the loopback
 * interface. start runs once: it writes a report template into a temp templates folder, picks free
 * ports, passes folders and ports through system properties, starts the server and clears the
 * properties. reopen runs before each test. Each test then works on a project of its own name.
 * call asserts the status of every request and parses JSON answers, and tests also check files
 * written under the projects folder.
 */
package com.galdafen.requality.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.attribute.AttributeStorage;

/**
 * The REST resources as ServicesMain serves them, called over HTTP on 127.0.0.1. ResManager is
 * one per JVM, so ServicesMain opens a temp folder of its own and each test uses its own project.
 */
public class ServicesMainTest {

	/**
	 * The report id written into template.xml. The report test later stores this same value in the
	 * _template_id attribute of a ReportSettings node, which is how generation finds this
	 * template.
	 */
	static final String SPEC = "com.galdafen.requality.reports.reqSpecification";
	/**
	 * One mapper and one client are shared by all tests; neither holds per-test state.
	 */
	static final ObjectMapper JSON = new ObjectMapper();
	static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Set once by start and read by every test: the projects folder, the templates folder and the
	 * URL prefix with the chosen port.
	 */
	static File ws;
	static File templates;
	static String base;

	/**
	 * Binding port 0 on the loopback address lets the system pick an unused port. The socket is
	 * closed by try-with-resources before returning, so the server can bind that port next.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		ws = Files.createTempDirectory("rq-svc").toFile();
		templates = Files.createTempDirectory("rq-tpl").toFile();
		File spec = new File(templates, "spec");
		spec.mkdirs();
		// template.xml names the report by SPEC and points at spec.ftl as its source and spec.html
		// as its output location.
		Files.writeString(spec.toPath().resolve("template.xml"), "<report id=\"" + SPEC + "\" name=\"Spec\">"
				+ "<template source=\"spec.ftl\" location=\"spec.html\" class=\"\"/></report>");
		// The FreeMarker template prints the root requirement's id, then each work child's id
		// after a bar, all inside brackets. A root R1 with child R1.1 gives "[R1|R1.1]", which the
		// export check expects. The Requirements root with child R1 gives "[Requirements|R1]",
		// which the report check expects.
		Files.writeString(spec.toPath().resolve("spec.ftl"),
				"[${rootReq.getId()}<#list rootReq.getWorkChildren() as c>|${c.getId()}</#list>]");
		// The REST port is taken first; the SOAP port is picked by a second freePort call so the
		// two differ.
		int port = freePort();
		System.setProperty("requality.projects", ws.getPath());
		System.setProperty("requality.templates", templates.getPath());
		System.setProperty("requality.port", "" + port);
		System.setProperty("requality.soap.port", "" + freePort());
		// main gets no arguments and reads folders and ports from the properties set just above.
		// The tests rely on the server still answering after main returns.
		ServicesMain.main(new String[0]);
		// The four properties are removed once the server is up, so later code in the same JVM
		// does not see them.
		for (String key : new String[] { "requality.projects", "requality.templates", "requality.port", "requality.soap.port" })
			System.clearProperty(key);
		base = "http://127.0.0.1:" + port;
	}

	/** Other test classes may have pointed the shared ResManager at their folders meanwhile. */
	@Before
	public void reopen() {
		// getManager with a folder array re-targets the JVM-wide ResManager: projects folder
		// first, templates folder second. Without this, a test might run against another class's
		// folders.
		ResManager.getManager(new String[] { ws.getPath(), templates.getPath() });
	}

	/** Sends the request, checks the status and gives the JSON answer (null when there is none). */
	static JsonNode call(int status, String method, String path, String body) throws Exception {
		// A null body is sent as noBody, so GET and DELETE carry no content.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).method(method,
				body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		// Bodies starting with "{" go out as JSON. Anything else goes out as plain text, as with
		// the bare qualified ids sent to /node and move-rename.
		if (body != null)
			b.header("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		HttpResponse<String> r = HTTP.send(b.build(), BodyHandlers.ofString());
		// The failure message holds the method, the path and the server's body, so a wrong status
		// shows the server's own error.
		assertEquals(method + " " + path + " -> " + r.body(), status, r.statusCode());
		// An answer is parsed only when its Content-Type mentions json; otherwise null is
		// returned. A caller chaining .get on such an answer fails with a NullPointerException
		// rather than a clear assertion.
		return r.headers().firstValue("Content-Type").orElse("").contains("json") ? JSON.readTree(r.body()) : null;
	}

	/**
	 * Error answers name their cause in an "error" field, for example project_not_found.
	 */
	static void assertError(String error, JsonNode answer) {
		assertEquals(error, answer.get("error").asText());
	}

	/** Creates a node through the create call and gives its uuid. */
	static String create(String p, String parent, String type, String id) throws Exception {
		// With no id the body has no id field at all, so the server chooses a free one.
		String idField = id == null ? "" : ",\"id\":\"" + id + "\"";
		return call(200, "PUT", "/projects/" + p + "/create",
				"{\"parent\":\"" + parent + "\",\"type\":\"" + type + "\"" + idField + "}").get("uuid").asText();
	}

	@Test
	public void pingAnswersAndEchoes() throws Exception {
		// GET answers the JSON string "pong". POST echoes its JSON body. The echo is compared as
		// trees, so spacing and formatting of the echo do not matter.
		assertEquals("pong", call(200, "GET", "/misc/ping", null).asText());
		assertEquals(JSON.readTree("{\"a\":[1,{\"b\":\"x\"}]}"), call(200, "POST", "/misc/ping", "{\"a\":[1,{\"b\":\"x\"}]}"));
	}

	@Test
	public void projectsAreCreatedListedAndRemoved() throws Exception {
		// Creating a project writes root.json inside a folder named after it.
		call(200, "PUT", "/projects/svcProj", null);
		assertTrue(new File(ws, "svcProj/root.json").exists());
		// A second PUT with the same name is refused with 400 and project_exists.
		assertError("project_exists", call(400, "PUT", "/projects/svcProj", null));
		// The name is searched with its quotes, so a longer name such as svcProj2 would not
		// satisfy the check.
		assertTrue(call(200, "GET", "/projects", null).get("projects").toString().contains("\"svcProj\""));
		// The project's root node has the qualified id "/".
		assertEquals("/", call(200, "GET", "/projects/svcProj", null).get("root").get("qid").asText());
		call(200, "DELETE", "/projects/svcProj", null);
		// Deleting removes the whole folder. Both the project and any resource below it then
		// answer 404 project_not_found.
		assertFalse(new File(ws, "svcProj").exists());
		assertError("project_not_found", call(404, "GET", "/projects/svcProj", null));
		assertError("project_not_found", call(404, "GET", "/projects/svcProj/requirements", null));
	}

	@Test
	public void nodesAreCreatedResolvedAndMoved() throws Exception {
		call(200, "PUT", "/projects/svcNodes", null);
		String p = "/projects/svcNodes";
		String r1 = create("svcNodes", "/Requirements", "Requirement", "R1");
		// without an id the next free one is given
		String r2 = create("svcNodes", "/Requirements", "Requirement", null);
		// R1 already exists under /Requirements, so the id chosen for the id-less node is R2.
		assertEquals("R2", call(200, "GET", p + "/nodes/" + r2 + "/id", null).get("id").asText());
		// An id already taken under the same parent gives 400 node_already_exists. A missing
		// parent gives 404 parent_not_found.
		assertError("node_already_exists", call(400, "PUT", p + "/create", "{\"parent\":\"/Requirements\",\"type\":\"Requirement\",\"id\":\"R1\"}"));
		assertError("parent_not_found", call(404, "PUT", p + "/create", "{\"parent\":\"/Nope\",\"type\":\"Requirement\"}"));
		// qid-resolve takes the qualified id in a JSON body and answers with the node's
		// identifiers and type. /node takes the bare qid as plain text and answers with the
		// identifiers only.
		JsonNode resolved = call(200, "POST", p + "/qid-resolve", "{\"qid\":\"/Requirements/R1\"}");
		assertEquals(r1, resolved.get("node").get("uuid").asText());
		assertEquals("Requirement", resolved.get("type").asText());
		assertError("qid_not_found", call(404, "POST", p + "/qid-resolve", "{\"qid\":\"/Requirements/Nope\"}"));
		assertEquals(r1, call(200, "POST", p + "/node", "/Requirements/R1").get("uuid").asText());
		assertError("qid_not_found", call(404, "POST", p + "/node", "/Requirements/Nope"));

		// The move body names the new parent by uuid. Afterwards r2 is found under R1, so its
		// qualified id follows the new parent.
		call(200, "POST", p + "/nodes/" + r2 + "/move", "{\"parent\":\"" + r1 + "\",\"position\":-1}");
		assertEquals(r2, call(200, "POST", p + "/qid-resolve", "{\"qid\":\"/Requirements/R1/R2\"}").get("node").get("uuid").asText());
		// into itself or below itself is refused
		call(500, "POST", p + "/nodes/" + r1 + "/move", "{\"parent\":\"" + r2 + "\",\"position\":-1}");
		// a clashing id is renamed on move-rename
		String other = create("svcNodes", "/Requirements", "Requirement", "R2");
		// move-rename takes the target parent as a plain-text qid. r2, whose id is R2, returns to
		// /Requirements, where other already holds R2. The moving node gets a new id and other
		// keeps R2.
		call(200, "POST", p + "/nodes/" + r2 + "/move-rename", "/Requirements");
		assertEquals(other, call(200, "POST", p + "/node", "/Requirements/R2").get("uuid").asText());
		JsonNode moved = call(200, "GET", p + "/nodes/" + r2 + "/id", null);
		assertFalse("R2".equals(moved.get("id").asText()));
		// The qualified id is rebuilt from the new id under /Requirements.
		assertEquals("/Requirements/" + moved.get("id").asText(), moved.get("qid").asText());
		// both keep their files, the renamed one under its new id
		assertTrue(new File(ws, "svcNodes/root/Requirements/" + moved.get("id").asText() + ".json").exists());
		// to the first place among siblings that have no index yet
		String reqs = call(200, "POST", p + "/node", "/Requirements").get("uuid").asText();
		// Position 0 puts other first among the children of /Requirements; the tree's first child
		// confirms it.
		call(200, "POST", p + "/nodes/" + other + "/move", "{\"parent\":\"" + reqs + "\",\"position\":0}");
		assertEquals(other, call(200, "GET", p + "/requirements/tree", null).get("children").get(0).get("uuid").asText());

		// A random uuid that names no node gives 404 node_not_found.
		String none = UUID.randomUUID().toString();
		assertError("node_not_found", call(404, "GET", p + "/nodes/" + none + "/type", null));
		// A path segment that is not a uuid also gives 404; no error code is checked here.
		call(404, "GET", p + "/nodes/not-a-uuid/type", null);
	}

	@Test
	public void attributesAreSetReadAndRemoved() throws Exception {
		call(200, "PUT", "/projects/svcAttrs", null);
		String p = "/projects/svcAttrs";
		// Attributes can be set at creation. Each attribute is an object with a type and a value.
		String r1 = call(200, "PUT", p + "/create", "{\"parent\":\"/Requirements\",\"type\":\"Requirement\",\"id\":\"R1\","
				+ "\"attributes\":{\"status\":{\"type\":\"STRING\",\"value\":\"draft\"}}}").get("uuid").asText();
		String r2 = create("svcAttrs", "/Requirements", "Requirement", "R2");
		String n = p + "/nodes/" + r1 + "/attributes";
		// The whole answer is compared as text, so the key list must hold exactly status.
		assertEquals("{\"attributes\":[\"status\"]}", call(200, "GET", n, null).toString());
		// PUT on /<key>/int with the plain body 3 sets an INT attribute, and the answer reports
		// its type.
		assertEquals("INT", call(200, "PUT", n + "/prio/int", "3").get("type").asText());
		// PUT on attributes/ adds several attributes at once. A REFERENCE holds a target uuid. A
		// LIST names its valuesType and holds {value} entries.
		call(200, "PUT", n + "/", "{\"attributes\":{\"dep\":{\"type\":\"REFERENCE\",\"value\":\"" + r2 + "\"},"
				+ "\"tags\":{\"type\":\"LIST\",\"valuesType\":\"STRING\",\"value\":[{\"value\":\"a\"},{\"value\":\"b\"}]}}}");
		// Reading a reference gives the target's id, R2, as value and the target uuids under
		// nodes.
		JsonNode dep = call(200, "GET", n + "/dep", null);
		assertEquals("R2", dep.get("value").asText());
		assertEquals(r2, dep.get("nodes").get(0).asText());

		// enumDefs on the project defines the enum Prio with the values high, commented H, and
		// low.
		call(200, "PUT", p + "/enumDefs", "{\"attributes\":{\"Prio\":{\"type\":\"ENUM_DEFINITION\",\"valuesType\":\"STRING\","
				+ "\"value\":[{\"value\":\"high\",\"comment\":\"H\"},{\"value\":\"low\"}]}}}");
		// An ENUM attribute names its definition. The answer echoes the attributes, with level's
		// comment copied from the matching definition entry.
		JsonNode level = call(200, "PUT", n + "/", "{\"attributes\":{\"level\":{\"type\":\"ENUM\",\"enumName\":\"Prio\",\"value\":\"high\"}}}");
		assertEquals("H", level.get("attributes").get("level").get("comment").asText());
		// the text that reports and the export print, as the property view shows the values
		AttributeStorage as = ResManager.getManager().getTreeDB("svcAttrs").getNode(UUID.fromString(r1)).attrs();
		// String forms per type: ENUM prints its value (high), REFERENCE prints the target's id
		// (R2), and LIST prints its value type and bracketed items (STRING=[a,b]).
		assertEquals("high|R2|STRING=[a,b]", as.getStringAttributeValue("level", "") + "|" + as.getStringAttributeValue("dep", "")
				+ "|" + as.getStringAttributeValue("tags", ""));
		// a value outside the definition and an unknown definition are refused and nothing is stored
		call(500, "PUT", n + "/", "{\"attributes\":{\"l2\":{\"type\":\"ENUM\",\"enumName\":\"Prio\",\"value\":\"mid\"}}}");
		call(500, "PUT", n + "/", "{\"attributes\":{\"l2\":{\"type\":\"ENUM\",\"enumName\":\"Nope\",\"value\":\"high\"}}}");
		// l2 was not stored by either failed call.
		assertError("attribute_not_found", call(404, "GET", n + "/l2", null));
		// Malformed JSON is refused with 400 before any attribute handling.
		call(400, "PUT", n + "/", "{bad json");

		call(200, "DELETE", n + "/status", null);
		assertError("attribute_not_found", call(404, "GET", n + "/status", null));
		// POST replaces the user attributes
		call(200, "POST", n + "/", "{\"attributes\":{\"only\":{\"type\":\"STRING\",\"value\":\"x\"}}}");
		// After POST only the posted key remains; status, prio, dep, tags and level are all gone.
		assertEquals("{\"attributes\":[\"only\"]}", call(200, "GET", n, null).toString());
	}

	/**
	 * A replace that holds one valid and one invalid attribute fails with 500. The existing status
	 * value stays draft, so the old attributes are not dropped before the failure.
	 */
	@Test
	public void failedReplaceKeepsTheAttributes() throws Exception {
		call(200, "PUT", "/projects/svcReplace", null);
		String r1 = call(200, "PUT", "/projects/svcReplace/create", "{\"parent\":\"/Requirements\",\"type\":\"Requirement\",\"id\":\"R1\","
				+ "\"attributes\":{\"status\":{\"type\":\"STRING\",\"value\":\"draft\"}}}").get("uuid").asText();
		String n = "/projects/svcReplace/nodes/" + r1 + "/attributes";
		call(500, "POST", n + "/", "{\"attributes\":{\"only\":{\"type\":\"STRING\",\"value\":\"x\"},"
				+ "\"l\":{\"type\":\"ENUM\",\"enumName\":\"Nope\",\"value\":\"a\"}}}");
		assertEquals("draft", call(200, "GET", n + "/status", null).get("value").asText());
	}

	@Test
	public void requirementsAreListedExportedAndDeleted() throws Exception {
		call(200, "PUT", "/projects/svcReqs", null);
		String p = "/projects/svcReqs";
		String r1 = create("svcReqs", "/Requirements", "Requirement", "R1");
		create("svcReqs", "/Requirements/R1", "Requirement", "R1.1");
		String doc = create("svcReqs", "/Documents", "Document", "d.xhtml");
		// Three ids before the delete and one after, so deleting R1 also removes its child R1.1.
		assertEquals(3, call(200, "GET", p + "/requirements", null).get("ids").size());
		JsonNode tree = call(200, "GET", p + "/requirements/tree", null);
		// The tree nests R1.1 as the first child of R1.
		assertEquals("R1.1", tree.get("children").get(0).get("children").get(0).get("id").asText());
		assertEquals("/Requirements", call(200, "GET", p + "/requirements/root", null).get("qid").asText());

		// Export runs the SPEC template with R1 as root, giving "[R1|R1.1]".
		assertEquals("[R1|R1.1]", call(200, "GET", p + "/requirements/" + r1 + "/export", null).asText());
		// another node type is no requirement
		assertError("requirement_not_found", call(404, "GET", p + "/requirements/" + doc + "/export", null));
		// A second delete of the same uuid finds nothing and answers 404.
		call(200, "DELETE", p + "/requirements/" + r1, null);
		assertError("requirement_not_found", call(404, "DELETE", p + "/requirements/" + r1, null));
		assertEquals(1, call(200, "GET", p + "/requirements", null).get("ids").size());
	}

	@Test
	public void htmlIsImportedAsRequirements() throws Exception {
		call(200, "PUT", "/projects/svcImport", null);
		String p = "/projects/svcImport";
		// The HTML travels as a JSON string with its inner quotes escaped. Its h1 heading becomes
		// a requirement with the id Intro.
		call(200, "POST", p + "/import", "{\"html\":\"<html><head><meta charset=\\\"utf-8\\\"/><title>Spec</title></head>"
				+ "<body><h1>Intro</h1><p>The system shall start.</p></body></html>\"}");
		JsonNode tree = call(200, "GET", p + "/requirements/tree", null);
		assertEquals("Intro", tree.get("children").get(0).get("id").asText());
		// the imported document is not kept
		assertEquals(0, call(200, "GET", p + "/documents", null).get("ids").size());
	}

	@Test
	public void documentsAreListedReadAndDeleted() throws Exception {
		call(200, "PUT", "/projects/svcDocs", null);
		String p = "/projects/svcDocs";
		String d = create("svcDocs", "/Documents", "Document", "d.xhtml");
		String r = create("svcDocs", "/Requirements", "Requirement", "R1");
		// The document's content is written straight into the tree through the same ResManager the
		// server uses.
		ResManager.getManager().getTreeDB("svcDocs").getNode(UUID.fromString(d)).setResourceContent("d.xhtml",
				new ByteArrayInputStream("<html><body><p>text</p></body></html>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(d, call(200, "GET", p + "/documents", null).get("ids").get(0).get("uuid").asText());
		// The document body comes back as a JSON string holding the HTML.
		assertTrue(call(200, "GET", p + "/documents/" + d, null).asText().contains("<p>text</p>"));
		// A requirement's uuid is refused on the documents path with document_not_found.
		assertError("document_not_found", call(404, "GET", p + "/documents/" + r, null));
		call(200, "DELETE", p + "/documents/" + d, null);
		assertError("document_not_found", call(404, "DELETE", p + "/documents/" + d, null));
	}

	@Test
	public void reportsAreGeneratedReadAndDeleted() throws Exception {
		call(200, "PUT", "/projects/svcReps", null);
		String p = "/projects/svcReps";
		String r1 = create("svcReps", "/Requirements", "Requirement", "R1");
		// The ReportSettings node links to the template through _template_id set to SPEC.
		String rs = call(200, "PUT", p + "/create", "{\"parent\":\"/Reports\",\"type\":\"ReportSettings\",\"id\":\"rep\","
				+ "\"attributes\":{\"_template_id\":{\"type\":\"STRING\",\"value\":\"" + SPEC + "\"}}}").get("uuid").asText();
		assertEquals(rs, call(200, "GET", p + "/reportSettings", null).get("ids").get(0).get("uuid").asText());
		// A requirement's uuid is not report settings, so generation answers 404.
		assertError("report_settings_not_found", call(404, "POST", p + "/reportSettings/" + r1 + "/generate", null));
		// Generation answers 204 with no body and creates one report node.
		call(204, "POST", p + "/reportSettings/" + rs + "/generate", null);
		JsonNode reports = call(200, "GET", p + "/reports", null).get("ids");
		assertEquals(1, reports.size());
		String rd = reports.get(0).get("uuid").asText();
		// The report comes from the SPEC template with /Requirements as root and R1 as its child:
		// "[Requirements|R1]".
		assertEquals("[Requirements|R1]", call(200, "GET", p + "/reports/" + rd, null).asText());
		// The settings uuid is not itself a report.
		assertError("report_not_found", call(404, "GET", p + "/reports/" + rs, null));
		call(200, "DELETE", p + "/reports/" + rd, null);
		assertEquals(0, call(200, "GET", p + "/reports", null).get("ids").size());
	}
}

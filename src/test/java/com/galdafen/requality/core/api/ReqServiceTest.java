/*
 * Tests the SOAP ReqService and the ReqRESTMethods facade against one ResManager. folders runs
 * once and writes a report template that lists the ids of the root requirement's work children.
 * open runs before each test, re-targets the JVM-wide ResManager at this class's folders and wraps
 * it in a new facade. Facade calls answer true or false for edits and null for missing data. The
 * tests check both for present and absent projects, paths and keys.
 */
package com.galdafen.requality.core.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.ws.Endpoint;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galdafen.requality.core.ResManager;

/**
 * The SOAP ReqService and the ReqRESTMethods facade over one ResManager. ResManager is one per JVM: this class opens temp folders of its own before each test.
 */
public class ReqServiceTest {

	static File ws;
	static File templates;
	/**
	 * Set anew by open before every test.
	 */
	ResManager rm;
	ReqRESTMethods m;

	@BeforeClass
	public static void folders() throws Exception {
		ws = Files.createTempDirectory("rq-api").toFile();
		templates = Files.createTempDirectory("rq-tpl").toFile();
		File t = new File(templates, "list");
		t.mkdirs();
		Files.writeString(t.toPath().resolve("template.xml"), "<report id=\"test.list\" name=\"List\">"
				+ "<template source=\"list.ftl\" location=\"list.html\" class=\"\"/></report>");
		// The template prints "[", then each work child's id followed by ";", then "]". With R1 as
		// the only child this gives "[R1;]", and the stored report ends with a newline.
		Files.writeString(t.toPath().resolve("list.ftl"),
				"[<#list rootReq.getWorkChildren() as c>${c.getId()};</#list>]");
	}

	@Before
	public void open() {
		rm = ResManager.getManager(new String[] { ws.getPath(), templates.getPath() });
		m = new ReqRESTMethods(rm);
	}

	/**
	 * Builds a SOAP 1.1 envelope by hand, with the operation element in the service's namespace
	 * and its arguments as arg0, arg1 and so on. It posts the envelope with an empty SOAPAction
	 * and returns the raw body, which tests search by substring.
	 */
	static String soap(String url, String op, String args) throws Exception {
		String env = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + op
				+ " xmlns:ns=\"http://api.core.requality.galdafen.com/\">" + args + "</ns:" + op + "></S:Body></S:Envelope>";
		HttpRequest req = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml; charset=utf-8")
				.header("SOAPAction", "\"\"").POST(BodyPublishers.ofString(env)).build();
		return HttpClient.newHttpClient().send(req, BodyHandlers.ofString()).body();
	}

	@Test
	public void soapAnswersOverTheFacadesProjects() throws Exception {
		assertTrue(m.createProject("soapP"));
		assertTrue(m.createRequirement("soapP", "/Requirements", "S1"));
		int port;
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/ReqService";
		// Endpoint.publish serves ReqService at the URL. The finally block stops it so the port is
		// released even when an assertion fails.
		Endpoint endpoint = Endpoint.publish(url, new ReqService(rm));
		try {
			assertTrue(soap(url, "getProjectNames", "").contains("<item>soapP</item>"));
			// The ids come back as items in order, ending with S1.
			assertTrue(soap(url, "getIds", "<arg0>soapP</arg0>").contains("<item>Requirements</item><item>S1</item></return>"));
			assertTrue(soap(url, "isCorrect", "<arg0>soapP</arg0><arg1>/Requirements/S1</arg1>").contains("<return>true</return>"));
			// isCorrect answers false, not a fault, both for an unknown path and for an unknown
			// project.
			assertTrue(soap(url, "isCorrect", "<arg0>soapP</arg0><arg1>/Requirements/S2</arg1>").contains("<return>false</return>"));
			assertTrue(soap(url, "isCorrect", "<arg0>nope</arg0><arg1>/Requirements/S1</arg1>").contains("<return>false</return>"));
		} finally {
			endpoint.stop();
		}
	}

	@Test
	public void facadeEditsProjectsRequirementsAndAttributes() throws Exception {
		assertTrue(m.createProject("facP"));
		// Creating an existing project answers false.
		assertFalse(m.createProject("facP"));
		assertTrue(Arrays.asList(m.getProjectNames()).contains("facP"));
		assertTrue(m.createRequirement("facP", "/Requirements", "R1"));
		assertFalse(m.createRequirement("facP", "/Requirements", "R1"));
		assertTrue(m.createRequirement("facP", "/Requirements/R1", "C"));
		// A null id lets the facade choose a free one: R2, as the list below shows.
		assertTrue(m.createRequirement("facP", "/Requirements", null));
		assertFalse(m.createRequirement("facP", "/Nope", "R9"));
		assertFalse(m.createRequirement("nope", "/Requirements", "R9"));
		// The list holds the /Requirements root itself, with each child right after its parent.
		assertArrayEquals(new String[] { "/Requirements", "/Requirements/R1", "/Requirements/R1/C", "/Requirements/R2" },
				m.listRequirements("facP"));
		// An unknown project gives null, not an empty array.
		assertNull(m.listRequirements("nope"));

		String uuid = rm.getTreeDB("facP").getNode("/Requirements/R1").getUUId().toString();
		// getType takes a uuid string here.
		assertEquals("Requirement", m.getType("facP", uuid));
		// getUVId gives the path below the requirements root: /Requirements/R1/C becomes R1/C.
		assertEquals("R1/C", m.getUVId("facP", "/Requirements/R1/C"));
		// setAttributeValue addresses the node by qualified id, while the reads and the removal
		// below use its uuid.
		assertTrue(m.setAttributeValue("facP", "/Requirements/R1", "owner", "alice"));
		assertEquals("alice", m.getAttributeValue("facP", uuid, "owner"));
		assertArrayEquals(new String[] { "owner" }, m.listAttributeKeys("facP", uuid));
		assertNull(m.getAttributeValue("facP", uuid, "none"));
		assertTrue(m.removeAttribute("facP", uuid, "owner"));
		// A second removal of the same key answers false.
		assertFalse(m.removeAttribute("facP", uuid, "owner"));
		assertFalse(m.setAttributeValue("facP", "/Requirements/Nope", "owner", "bob"));

		assertTrue(m.removeRequirement("facP", "/Requirements/R1"));
		assertNull(m.getType("facP", "/Requirements/R1"));
		assertTrue(m.removeProject("facP"));
		assertFalse(m.removeProject("facP"));
		// Removing a project deletes its folder.
		assertFalse(new File(ws, "facP").exists());
	}

	@Test
	public void facadeReadsDocumentsAndGeneratesReports() throws Exception {
		assertTrue(m.createProject("facR"));
		assertTrue(m.createRequirement("facR", "/Requirements", "R1"));
		// The document node and its content are made directly on the tree.
		rm.getTreeDB("facR").getNode("/Documents").createChild("d.xhtml", "Document").setResourceContent("d.xhtml",
				new ByteArrayInputStream("<html><body><p>text</p></body></html>".getBytes(StandardCharsets.UTF_8)));
		assertArrayEquals(new String[] { "/Documents/d.xhtml" }, m.listDocuments("facR"));
		assertTrue(m.getDocumentContents("facR", "/Documents/d.xhtml").contains("<p>text</p>"));
		// A requirement's path has no document content and gives null; removing it as a document
		// answers false.
		assertNull(m.getDocumentContents("facR", "/Requirements/R1"));
		assertFalse(m.removeDocument("facR", "/Requirements/R1"));
		assertTrue(m.removeDocument("facR", "/Documents/d.xhtml"));

		// The settings node gets its template id and is committed so the attribute is stored.
		rm.getTreeDB("facR").getNode("/Reports").createChild("rep", "ReportSettings").attrs().setConstAttribute("_template_id", "test.list", 0);
		rm.getTreeDB("facR").getNode("/Reports/rep").commitAttributes();
		assertArrayEquals(new String[] { "/Reports/rep" }, m.listReportSettings("facR"));
		// Generation on a path that is not report settings answers false.
		assertFalse(m.generateReport("facR", "/Requirements/R1"));
		assertTrue(m.generateReport("facR", "/Reports/rep"));
		String[] reports = m.listReports("facR");
		assertEquals(1, reports.length);
		assertEquals("[R1;]\n", m.getReportContents("facR", reports[0]));
		// A settings path is not a report, so removing it as one fails.
		assertFalse(m.removeReport("facR", "/Reports/rep"));
		assertTrue(m.removeReport("facR", reports[0]));
		assertEquals(0, m.listReports("facR").length);
	}
}

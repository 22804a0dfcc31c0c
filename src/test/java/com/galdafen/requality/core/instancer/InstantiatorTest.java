package com.galdafen.requality.core.instancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.operations.GenerateReportHandler;
import com.galdafen.requality.core.operations.ReportGenResult;
import com.galdafen.requality.nodetypes.ReportSettings;

public class InstantiatorTest {

	/**
	 * Report settings "rep" on /Requirements in a new project in ws, whose templates folder holds
	 * template t.reqs: ftl rendered to r.txt.
	 */
	private static TreeNode reportSettings(File ws, String project, String ftl) throws Exception {
		File tpl = new File(Files.createTempDirectory("rq-tpl").toFile(), "reqs");
		tpl.mkdirs();
		Files.write(new File(tpl, "template.xml").toPath(), ("<report id=\"t.reqs\" name=\"Reqs\">"
				+ "<template source=\"r.ftl\" location=\"r.txt\" class=\"\"/></report>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(tpl, "r.ftl").toPath(), ftl.getBytes(StandardCharsets.UTF_8));
		TreeDB db = ResManager.getManager(new String[] { ws.getPath(), tpl.getParent() }).createProject(project);
		TreeNode rs = db.getNode("/Reports").createChild("rep", "ReportSettings");
		rs.attrs().setConstAttribute(ReportSettings.ATTR_TEMPLATE, "t.reqs", Flag.HIDDEN);
		rs.attrs().setConstAttribute(ReportSettings.ATTR_ROOT_REQUIREMENT, "/Requirements", Flag.HIDDEN);
		rs.commitAttributes();
		return rs;
	}

	/**
	 * GenerateReportHandler renders the report on the instance tree, whose copy of /Requirements
	 * must hold copies of the whole subtree.
	 */
	@Test
	public void generatedReportListsTheRequirements() throws Exception {
		TreeNode rs = reportSettings(Files.createTempDirectory("rq-ws").toFile(), "report",
				"<#macro req n>${n.getId()} <#list n.getWorkChildren() as c><@req c/></#list></#macro>"
						+ "<#list rootReq.getWorkChildren() as c><@req c/></#list>");
		TreeDB db = rs.getTreeDB();
		TreeNode reqs = db.getNode("/Requirements");
		reqs.createChild("R1", "Requirement").createChild("R11", "Requirement");
		reqs.createChild("R2", "Requirement");

		ReportGenResult r = GenerateReportHandler.getOne().generateReport((ReportSettings) rs, null);
		String[] ids = new String(Files.readAllBytes(new File(r.href).toPath()), StandardCharsets.UTF_8).trim().split(" ");
		Arrays.sort(ids);
		assertEquals(Arrays.asList("R1", "R11", "R2"), Arrays.asList(ids));

		db.close();
	}

	/** Every top-level requirement of the project gets its copy in the instance tree. */
	@Test
	public void instanceTreeHoldsEveryTopLevelRequirement() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		TreeDB db = ResManager.getManager(new String[] { ws.getPath(), ws.getPath() }).createProject("tops");
		db.getRootNode().createChild("Extra", "Requirement");
		TreeDB inst = Instantiator.initVirtualTreeDB(db, "inst", null, new HashMap<String, Object>(), true);
		assertNotNull(inst.getNode("/Requirements"));
		assertNotNull(inst.getNode("/Extra"));
		db.close();
	}

	/** The command gives the report settings node in its parameters when no nodes are passed. */
	@Test
	public void reportIsGeneratedForTheTargetParameter() throws Exception {
		File ws = Files.createTempDirectory("rq-ws").toFile();
		TreeNode rs = reportSettings(ws, "param", "reqs");

		new GenerateReportHandler().execute(null, Collections.singletonMap("target", rs), null);
		assertTrue(Files.walk(ws.toPath()).anyMatch(f -> f.getFileName().toString().equals("r.txt")));
		rs.getTreeDB().close();
	}

	/** A template that fails to render fails the generation instead of giving a result. */
	@Test
	public void failingTemplateFailsTheGeneration() throws Exception {
		TreeNode rs = reportSettings(Files.createTempDirectory("rq-ws").toFile(), "failing", "${nosuch.value}");
		try {
			GenerateReportHandler.getOne().generateReport((ReportSettings) rs, null);
			fail("generation succeeded");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
		rs.getTreeDB().close();
	}
}

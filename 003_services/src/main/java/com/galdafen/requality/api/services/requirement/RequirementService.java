/*
 * Serves the requirement tree of a project over HTTP. It offers a flat list, a nested tree and the
 * root mapping of the requirement subtree, deletes a single requirement, and exports one
 * requirement as text. Each endpoint resolves the project through ProjectService and finds the
 * subtree through Requirement.getTypeRootQId(). Export renders the requirement with the
 * reqSpecification template into a folder created for that call under the project's resource path.
 * It reads the first output file as UTF-8 and deletes the folder before it answers.
 */
package com.galdafen.requality.api.services.requirement;

import com.fasterxml.jackson.databind.node.TextNode;
import com.galdafen.requality.api.BaseService;
import com.galdafen.requality.api.Utils;
import com.galdafen.requality.api.models.IDList;
import com.galdafen.requality.api.models.IDMapping;
import com.galdafen.requality.api.models.IDTree;
import com.galdafen.requality.api.models.JsonEmpty;
import com.galdafen.requality.api.models.JsonError;
import com.galdafen.requality.api.models.JsonException;
import com.galdafen.requality.api.services.project.ProjectService;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.api.API;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.report.ReportGenerator;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TemplateFile;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Path("/projects/{p}/requirements")
public class RequirementService extends BaseService {

	public static final JsonError PARENT_NOT_FOUND = (new JsonError(Response.Status.NOT_FOUND, "parent_not_found",
			"Parent node does not exists"));

	public static final JsonError REQUIREMENT_EXISTS = (new JsonError(Response.Status.BAD_REQUEST,
			"requirement_already_exists", "Specified requirement already exists"));
	/**
	 * 404 error raised by getRequirement for an unknown id or for a node of another type.
	 */
	public static final JsonError REQUIREMENT_NOT_FOUND = (new JsonError(Response.Status.NOT_FOUND,
			"requirement_not_found", "Specified requirement does not exists"));

	@GET
	public IDList httpList(@PathParam("p") String project) throws JsonException {
		TreeDB db = ProjectService.getProject(project);

		TreeNode reqRoot = db.getNode(Requirement.getTypeRootQId());

		// Unlike the report lists, no type filter is applied here, so every node the walker yields
		// under the requirement root is listed.
		return IDList.fromIterator(new DeepFirstTreeWalker(reqRoot, false, true, true).iterator());
	}

	@GET
	@Path("/tree")
	public IDTree httpTree(@PathParam("p") String project) throws JsonException {
		TreeDB db = ProjectService.getProject(project);

		// Returns the whole subtree nested as an IDTree, where the list endpoint flattens it.
		return IDTree.fromNode(db.getNode(Requirement.getTypeRootQId()));
	}

	@GET
	@Path("/root")
	public IDMapping httpRoot(@PathParam("p") String project) throws JsonException {
		TreeDB db = ProjectService.getProject(project);

		return IDMapping.fromNode(db.getNode(Requirement.getTypeRootQId()));
	}

	@DELETE
	@Path("/{r}")
	public JsonEmpty httpDelete(@PathParam("p") String project, @PathParam("r") UUID req) throws JsonException {

		TreeDB db = ProjectService.getProject(project);

		// getRequirement throws requirement_not_found first, so this endpoint deletes only
		// Requirement nodes.
		getRequirement(db, req).delete();

		return JsonEmpty.INSTANCE;
	}

	@GET
	@Path("/{r}/export")
	public TextNode httpExport(@PathParam("p") String project, @PathParam("r") UUID req) throws Exception {
		TreeDB db = ProjectService.getProject(project);
		Requirement r = getRequirement(db, req);

		// The resource path of the project's root node is the base for the temporary export
		// folder.
		File resRoot = new File(db.getRootNode().getNodeResourcesPath());
		// temporary output folder, removed after the report is read
		File reportRoot = new File(resRoot, "tempDir/" + System.currentTimeMillis());
		// Two exports that start in the same millisecond get the same folder name, so any folder
		// already present is removed first to keep stale files out.
		if (reportRoot.exists()) {
			Utils.deleteDirectory(reportRoot);
		}
		// If mkdirs fails, an IOException is raised, and the endpoint passes it on because it
		// declares throws Exception.
		if (!reportRoot.exists() && !reportRoot.mkdirs()) {
			throw new IOException("Failed to mkdirs " + reportRoot);
		}
		Template t = API.getReportTemplates()
				.get("com.galdafen.requality.reports.reqSpecification");

		// Any output file left over for this template is deleted first, so the read below sees
		// only output from this generation; a file that cannot be deleted aborts the export with
		// an IOException.
		for (TemplateFile tf : t.getTemplates()) {
			File tff = new File(reportRoot, tf.getOutputFileName(db));
			if (tff.exists() && !tff.delete()) {
				throw new IOException("Failed to delete " + tff);
			}
		}

		// The user data map stays empty, so the generator receives no extra values.
		Map<String, Object> userData = new HashMap<>();

		// The output location is given as the folder's file: URI string, not as a plain path.
		ReportGenerator.generateReport(r, t, reportRoot.toURI().toString(), userData);

		// Only the output of the first template file is returned; the outputs of any further
		// template files are discarded along with the folder.
		File ret = new File(reportRoot, t.getTemplates().get(0).getOutputFileName(db));
		String content = new String(Files.readAllBytes(ret.toPath()), StandardCharsets.UTF_8);
		Utils.deleteDirectory(reportRoot);

		return new TextNode(content);
	}

	/**
	 * The type check guards the cast, so a UUID of any other node type yields
	 * requirement_not_found.
	 */
	public static Requirement getRequirement(TreeDB db, UUID uuid) throws JsonException {
		TreeNode node = db.getNode(uuid);

		if (node != null && node.getType().equals("Requirement"))
			return (Requirement) node;

		throw REQUIREMENT_NOT_FOUND.exception();
	}
}

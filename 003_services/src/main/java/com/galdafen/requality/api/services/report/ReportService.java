/*
 * Serves the report nodes of a project over HTTP. It lists the ReportData nodes found under the
 * "/Reports" subtree, returns the text of a report's generated output file, and deletes a report
 * node. Every endpoint resolves the project through ProjectService and the report through
 * getReport, so an unknown id, or the id of a node of another type, ends in a 404 report_not_found
 * error. The contents endpoint picks the output file name from the report's template or from its
 * recorded last generated name. It then reads that file from the report's save directory and
 * returns it as one JSON string.
 */
package com.galdafen.requality.api.services.report;

import com.fasterxml.jackson.databind.node.TextNode;
import com.galdafen.requality.api.BaseService;
import com.galdafen.requality.api.Utils;
import com.galdafen.requality.api.models.IDList;
import com.galdafen.requality.api.models.IDMapping;
import com.galdafen.requality.api.models.JsonEmpty;
import com.galdafen.requality.api.models.JsonError;
import com.galdafen.requality.api.models.JsonException;
import com.galdafen.requality.api.services.project.ProjectService;
import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.api.API;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TemplateFile;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Path("/projects/{p}/reports")
public class ReportService extends BaseService {

	/**
	 * Shared 404 error; each failed lookup raises a new exception from it through exception().
	 */
	public static final JsonError REPORT_NOT_FOUND = (new JsonError(Response.Status.NOT_FOUND, "report_not_found",
			"Specified report does not exists"));

	@GET
	public IDList httpList(@PathParam("p") String project) throws JsonException {
		TreeDB db = ProjectService.getProject(project);

		TreeNode docRoot = db.getNode("/Reports");

		// Only nodes whose type is exactly "ReportData" are kept, so other nodes in the subtree
		// are skipped; each kept node becomes an IDMapping in walk order.
		return new IDList(Utils.stream(new DeepFirstTreeWalker(docRoot,
				false, true, true).iterator()).filter(x -> x.getType().equals("ReportData"))
						.map(IDMapping::fromNode).collect(Collectors.toList()));
	}

	@GET
	@Path("/{r}")
	public TextNode httpContents(@PathParam("p") String project, @PathParam("r") UUID repId) throws JsonException {
		ReportData report = ReportService.getReport(project, repId);

		// A null template means either that the report's template id is unknown to the registry or
		// that the report has no template id; the branches below tell these two cases apart.
		Template tpl = API.getReportTemplates().get(report.getTemplateId());

		final URI savePath = report.getSaveDir();

		String href = null;
		// There are three cases: a known template takes the file name from its first template
		// file; an unknown template id falls back to the "_last_generated" attribute; a missing
		// template id uses the requirements template as the default.
		if (tpl == null) {
			if (report.getTemplateId() != null) {
				final String lastGen = report.attrs().getStringAttributeValue("_last_generated");
				if (lastGen != null) {
					try {
						// The encoded file name is appended to the save directory URI after a
						// separator.
						href = new URI(savePath + "/" + CoreUtils.URLEncode(lastGen)).toString();
					} catch (URISyntaxException e) {
						// A malformed URI leaves href null, and the check below turns that into an
						// internal error.
						e.printStackTrace();
					}
				}
			} else {
				tpl = API.getReportTemplates().get("com.galdafen.requality.reports.requirements");
			}
		}
		// This block also runs for the default template chosen above, because tpl was reassigned
		// in that branch.
		if (tpl != null) {
			href = savePath + "/" + CoreUtils.URLEncode(tpl.getTemplates().get(0).getOutputFileName(report.getTreeDB()));
		}
		if (href == null) {
			throw JsonError.INTERNAL_ERROR.exception();
		}

		String r;
		try {
			File f = new File(URI.create(href));

			// A missing file, a path that is not a regular file, or an unreadable file is reported
			// as an internal error rather than as a 404.
			if (!f.exists() || !f.isFile() || !f.canRead())
				throw JsonError.INTERNAL_ERROR.exception();

			// The whole file is loaded into memory and decoded as UTF-8.
			r = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			throw JsonError.INTERNAL_ERROR.exception();
		}

		return new TextNode(r);
	}

	@DELETE
	@Path("/{r}")
	public JsonEmpty httpDelete(@PathParam("p") String project, @PathParam("r") UUID repId) throws JsonException {
		// The lookup throws report_not_found before delete is reached, so an unknown id never
		// touches the tree.
		ReportService.getReport(project, repId).delete();

		return JsonEmpty.INSTANCE;
	}

	/**
	 * The type check guards the cast, so a UUID that names a node of any other type yields a 404
	 * instead of a ClassCastException.
	 */
	public static ReportData getReport(TreeDB db, UUID uuid) throws JsonException {
		TreeNode node = db.getNode(uuid);

		if (node != null && node.getType().equals("ReportData"))
			return (ReportData) node;

		throw REPORT_NOT_FOUND.exception();
	}

	/**
	 * Resolves the project name first; ProjectService decides what happens for an unknown project.
	 */
	public static ReportData getReport(String project, UUID repId) throws JsonException {
		return getReport(ProjectService.getProject(project), repId);
	}
}

/*
 * Exposes the report settings of a project over HTTP. It lists the ReportSettings nodes in the
 * "/Reports" subtree and starts report generation for one of them. The list and the lookup use the
 * same subtree walk and type check as the report endpoints, but filter on "ReportSettings" instead
 * of "ReportData". Generation is passed to the handler returned by GenerateReportHandler.getOne(),
 * and the href of the result is written to the info log.
 */
package com.galdafen.requality.api.services.report;

import com.galdafen.requality.api.BaseService;
import com.galdafen.requality.api.Utils;
import com.galdafen.requality.api.models.IDList;
import com.galdafen.requality.api.models.IDMapping;
import com.galdafen.requality.api.models.JsonError;
import com.galdafen.requality.api.models.JsonException;
import com.galdafen.requality.api.services.project.ProjectService;
import com.galdafen.requality.api.services.report.output.GeneratedReport;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.operations.GenerateReportHandler;
import com.galdafen.requality.core.operations.IGenerateReportHandler;
import com.galdafen.requality.core.operations.ReportGenResult;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Path("/projects/{p}/reportSettings")
public class ReportSettingsService extends BaseService {

	/**
	 * 404 error raised when a UUID does not name a ReportSettings node.
	 */
	public static final JsonError REPORT_SETTINGS_NOT_FOUND = (new JsonError(Response.Status.NOT_FOUND, "report_settings_not_found",
			"Specified report settings does not exists"));

	@GET
	public IDList httpList(@PathParam("p") String project) throws JsonException {
		TreeDB db = ProjectService.getProject(project);

		TreeNode docRoot = db.getNode("/Reports");

		// This is the same depth-first walk as the report list, but only nodes of type
		// "ReportSettings" are mapped to IDMappings.
		return new IDList(Utils.stream(new DeepFirstTreeWalker(docRoot,
				false, true, true).iterator()).filter(x -> x.getType().equals("ReportSettings"))
						.map(IDMapping::fromNode).collect(Collectors.toList()));
	}

	@POST
	@Path("/{r}/generate")
	public GeneratedReport httpGen(@PathParam("p") String project, @PathParam("r") UUID repId) throws JsonException {
		ReportSettings setts = getReportSettings(project, repId);

		// The handler is fetched from GenerateReportHandler.getOne() on each call; it is not held
		// in a field.
		IGenerateReportHandler grh = GenerateReportHandler.getOne();

		ReportGenResult r = grh.generateReport(setts, null);

		// The href of the generated output is only logged; none of the result is placed in the
		// HTTP response.
		RLogger.logInfo("returned from generate: '" + r.href + "'");

		return null;
	}

	public static ReportSettings getReportSettings(TreeDB db, UUID uuid) throws JsonException {
		TreeNode node = db.getNode(uuid);

		// Checking the type before the cast turns a UUID of any other node type into
		// report_settings_not_found.
		if (node != null && node.getType().equals("ReportSettings"))
			return (ReportSettings) node;

		throw REPORT_SETTINGS_NOT_FOUND.exception();
	}

	/**
	 * Resolves the project name through ProjectService, then performs the same typed lookup.
	 */
	public static ReportSettings getReportSettings(String project, UUID repId) throws JsonException {
		return getReportSettings(ProjectService.getProject(project), repId);
	}
}

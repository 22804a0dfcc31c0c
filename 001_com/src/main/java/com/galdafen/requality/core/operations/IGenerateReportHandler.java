/*
 * Contract for report generation: run a command over nodes or parameters, generate one report from
 * its settings, check a selection, and clear stale report images.
 */
package com.galdafen.requality.core.operations;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.documents.IProgressMonitor;
import com.galdafen.requality.nodetypes.ReportSettings;

import java.util.List;
import java.util.Map;

public interface IGenerateReportHandler{

	Object execute(List<TreeNode> res, Map<?, ?> p, IProgressMonitor monitor)
			throws Exception;

	ReportGenResult generateReport(ReportSettings reportS, IProgressMonitor monitor);

	boolean isEnabled(List<TreeNode> ns);

	void clearOldImages(ReportSettings nde);

}

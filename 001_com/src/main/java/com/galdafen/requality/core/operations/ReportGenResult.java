/*
 * Bundles generated report data with its link URI and save location, as public fields set by the
 * constructor.
 */
package com.galdafen.requality.core.operations;

import com.galdafen.requality.nodetypes.ReportData;

import java.net.URI;

public class ReportGenResult {
	public URI href;
	public ReportData report;
	public URI savePath;
	
	
	public ReportGenResult(URI href, ReportData report, URI savePath) {
		this.href = href;
		this.report = report;
		this.savePath = savePath;
	}
	
}

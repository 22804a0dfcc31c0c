package com.galdafen.requality.report;

import java.util.HashMap;
import java.util.Map;

/**
 * The default "report" object of a template file that names no data class of its own; it adds no
 * data to the template model.
 */
public class ReportTools implements IReportDataSource {

	@Override
	public Map<String, Object> getData() {
		// A new empty map on every call, so a caller may change it freely.
		return new HashMap<String, Object>();
	}
}

package com.galdafen.requality.report;

import java.util.Map;

/**
 * Data object of a report template file. It is put into the template model as "report", and the
 * entries of getData() are added to the model as well.
 */
public interface IReportDataSource {

	/**
	 * Gets the data this source adds to the template model.
	 */
	public Map<String, Object> getData();
}

/*
 * Supplies the requirements report template: the plugin-relative template path, and a data map
 * holding this object under the key "report" for the template to use.
 */
package com.galdafen.requality.eclipse.reports;

import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.report.IReportTemplate;
import com.galdafen.requality.tools.Requality;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RequirementsReport implements IReportTemplate {
	@Override
	public String getTemplatePath() {
		try {
			return Activator.getPath("templates/requirements/template.xml");
		} catch (IOException e) {
			e.printStackTrace();
			// A null path is returned when the template cannot be resolved.
			return null;
		}
	}

	@Override
	public Map<String, Object> getData() {
		Map<String, Object> data = new HashMap<>();
		data.put("report", this);
		return data;
	}

	public static String htmlEscape(String str) {
		return Requality.htmlEscape(str);
	}
}

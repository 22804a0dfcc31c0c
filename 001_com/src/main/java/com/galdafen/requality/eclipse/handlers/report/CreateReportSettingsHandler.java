/*
 * Creates ReportSettings elements and stamps each new node with a hidden constant _template_id
 * that names the requirements report template.
 */
package com.galdafen.requality.eclipse.handlers.report;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;

public class CreateReportSettingsHandler extends NewElementHandler {

	@Override
	public String[] getElementTypes() {
		return new String[] { "ReportSettings" };
	}

	@Override
	protected void setElementSpecificAttributes(TreeNode node) {
		node.attrs().setConstAttribute("_template_id",
		    "com.galdafen.requality.reports.requirements", Flag.HIDDEN);
	}

}

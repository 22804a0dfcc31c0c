/*
 * Hides nodes typed "ReportData" or "ReportFolder"; others stay visible.
 */
package com.galdafen.requality.eclipse.ui.cnf.filters;

public class ReportDataFilter extends AbstractNodeFilter
{
	@Override
    public String[] getFilterTypes()
	{
		return new String[] { "ReportData", "ReportFolder" };
	}
}

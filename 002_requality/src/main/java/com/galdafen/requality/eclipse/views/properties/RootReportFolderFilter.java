/*
 * Accepts only ReportFolder objects whose parent is not itself a ReportFolder, so only top-level
 * report folders qualify.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.nodetypes.ReportFolder;

import org.eclipse.jface.viewers.IFilter;

public class RootReportFolderFilter implements IFilter {

	public boolean select(Object toTest) {
		if (!(toTest instanceof ReportFolder)) return false;
		ReportFolder reportFolder=(ReportFolder)toTest;
		return !reportFolder.getParent().getType().equals("ReportFolder");
	}

}

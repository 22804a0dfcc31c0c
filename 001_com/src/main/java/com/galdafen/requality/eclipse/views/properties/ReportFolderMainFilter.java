/*
 * Accepts only ReportFolder objects whose work parent is itself of type "ReportFolder" and rejects
 * everything else.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.nodetypes.ReportFolder;

import org.eclipse.jface.viewers.IFilter;

public class ReportFolderMainFilter implements IFilter {
	@Override
	public boolean select(Object toTest) {
		if (!(toTest instanceof ReportFolder))
			return false;
		ReportFolder rf = (ReportFolder) toTest;
		return rf.getWorkParent().getType().equals("ReportFolder");
	}

}

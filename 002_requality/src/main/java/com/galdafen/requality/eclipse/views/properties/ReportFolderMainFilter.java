/*
 * Accepts only ReportFolder objects whose parent node is also of type "ReportFolder", that is,
 * folders nested in another folder.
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
		return rf.getParent().getType().equals("ReportFolder");
	}

}

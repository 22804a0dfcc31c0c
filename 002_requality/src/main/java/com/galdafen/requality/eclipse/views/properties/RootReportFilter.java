/*
 * Accepts a tree node unless its parent, as returned by getParent(true), is a ReportFolder; null
 * is rejected.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.TreeNode;

import org.eclipse.jface.viewers.IFilter;

public class RootReportFilter implements IFilter {

	public boolean select(Object toTest) {
		TreeNode node=(TreeNode)toTest;
		if(node!=null){
			return !node.getParent(true).getType().equals("ReportFolder");
		}
		return false;
	}

}

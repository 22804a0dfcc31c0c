/*
 * Contract for report wizard pages: bind to a report TreeNode, return it, and save edits.
 */
package com.galdafen.requality.eclipse.wizards.report;

import com.galdafen.requality.core.TreeNode;

public interface IReportWizardPage {

	public void init(TreeNode selection);

	public TreeNode getReportNode();

	public void saveChanges();
}

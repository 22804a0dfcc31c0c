/*
 * Base for report wizard pages that keeps the report TreeNode given to the constructor, or later
 * to init, and returns it through getReportNode, leaving saveChanges to subclasses.
 */
package com.galdafen.requality.eclipse.wizards.report;

import com.galdafen.requality.core.TreeNode;

import org.eclipse.jface.wizard.WizardPage;

public abstract class AbstractReportWizardPage extends WizardPage implements IReportWizardPage {

	private TreeNode report;

	@Override
	public void init(TreeNode selection) {
		report = selection;
	}

	protected AbstractReportWizardPage(String pageName, TreeNode init) {
		super(pageName);
		init(init);
	}

	public TreeNode getReportNode() {
		return report;
	}

	public abstract void saveChanges();

}

/*
 * Abstract sequence of report wizard pages that is set up with the workbench, a structured
 * selection and a report TreeNode, stepped through forwards and backwards, and saved as a whole.
 */
package com.galdafen.requality.eclipse.wizards.report;

import com.galdafen.requality.core.TreeNode;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public abstract class ReportWizardPagesSet {

	public abstract void saveChanges();

	public abstract void initPages(IWorkbench workbench, IStructuredSelection sel, TreeNode selection);

	public abstract IReportWizardPage getNextPage();

	public abstract IReportWizardPage getPreviousPage();

}

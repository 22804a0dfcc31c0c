/*
 * An import wizard with one document selection page. init builds that page from the workbench and
 * selection, falling back to the active window's selection when none is given. performFinish
 * delegates to the page's finish, so init must run before addPages.
 */
package com.galdafen.requality.eclipse.wizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class DocumentImportWizard extends Wizard implements IImportWizard {

	private DocumentImportWizardPage mainPage;

	@Override
	public boolean performFinish() {
		return mainPage.finish();
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.setWindowTitle("Document Import Wizard");
		this.setNeedsProgressMonitor(false);

		// With no selection passed, the active window's current selection is cast to
		// IStructuredSelection.
		if (selection == null) {
			selection = (IStructuredSelection) PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getSelectionService()
					.getSelection();
		}

		mainPage = new DocumentImportWizardPage(workbench, selection);
		mainPage.setTitle("Document Import");
		mainPage.setDescription("Select documents to import");
	}

	@Override
	public void addPages() {
		super.addPages();
		addPage(mainPage);
	}

	public boolean canFinish() {
		return super.canFinish();
	}

}

/*
 * Import wizard that loads saved dialog settings from a fixed-name file in the system temporary
 * directory and passes them to a single DocumentImportWizardPage; that page's finish method
 * decides the result of performFinish.
 */
package com.galdafen.requality.eclipse.wizards;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class DocumentImportWizard extends Wizard implements IImportWizard {
	static final String SETTS_FILE_NAME= "dimwiz";

	private DocumentImportWizardPage mainPage;

	DialogSettings ds= new DialogSettings("com.galdafen.requality.importdocwizard");

	public boolean performFinish() {
		return mainPage.finish();
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Document Import Wizard");
		setNeedsProgressMonitor(false);
		// With no selection given, the active window's selection is used, and the cast assumes it
		// is a structured selection.
		if (selection == null)
			selection= (IStructuredSelection) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getSelectionService().getSelection();

		try {
			// settings file lives in the system temp directory
			File f= File.createTempFile(UUID.randomUUID().toString(), "");
			f= f.getParentFile().toPath().resolve(SETTS_FILE_NAME).toFile();
			if (!f.exists()) {
				f.createNewFile();
			}
			FileReader fr= new FileReader(f);
			ds.load(fr);
			fr.close();
		} catch (IOException e) {
			// If reading fails, the settings stay empty and the wizard still opens.
			e.printStackTrace();
		}

		mainPage= new DocumentImportWizardPage(workbench, selection, ds);
		mainPage.setTitle("Document Import");
		mainPage.setDescription("Select documents to import");

	}

	@Override
	public void addPages() {
		super.addPages();
		addPage(mainPage);
	}

	@Override
	public boolean canFinish() {
		return super.canFinish();
	}
}

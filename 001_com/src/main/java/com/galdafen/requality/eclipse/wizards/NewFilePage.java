/*
 * A new-file wizard page that creates a .reqif file holding the constructor's text, encoded with
 * the platform default charset.
 */
package com.galdafen.requality.eclipse.wizards;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class NewFilePage extends WizardNewFileCreationPage {

	String text;
	public NewFilePage(IStructuredSelection selection,String text) {
		super("chooseTestFileName", selection);
		this.text = text;
		// The title and the reqif extension are set in the constructor, before any control is
		// created.
		updateSettings();
	}

	protected InputStream getInitialContents() {
		return new ByteArrayInputStream(text.getBytes());
	}

	public void updateSettings() {

		this.setTitle("Export to RegIF file");
		this.setFileExtension("reqif");
	}
}

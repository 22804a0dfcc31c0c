/*
 * Stores dialog settings in a hidden file inside an Eclipse workspace project. The constructor
 * fixes the file name and initOverProject ties it to a project. Until that call, loadSettings and
 * saveSettings return without doing anything.
 */
package com.galdafen.requality.tests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.DialogSettings;

public class ProjectDialogSettingsHandler {

	private IFile settingsFile;
	private String filename;

	public ProjectDialogSettingsHandler(String name) {
		// For a name such as "gen", the file is ".gensettings".
		filename = "." + name + "settings";
	}

	public void initOverProject(IProject project) {
		settingsFile = project.getFile(filename);
	}

	public void loadSettings(DialogSettings settings) {
		if (settingsFile == null) return;

		try {
			// A CoreException from reading the file, for example when it does not exist yet, is
			// ignored.
			settings.load(new InputStreamReader(settingsFile.getContents()));
		} catch (CoreException e) {
		}
	}

	public void saveSettings(DialogSettings settings) {
		if (settingsFile == null) return;
		try {
			// Settings are first written to memory, so the workspace API receives a complete input
			// stream.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			settings.save(new OutputStreamWriter(baos));
			baos.close();
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			// The file is created if missing and replaced otherwise; force=true writes even when
			// the workspace is out of sync with disk.
			if (!settingsFile.exists())
				settingsFile.create(bais, true, null);
			else
				settingsFile.setContents(bais, true, false, null);
			
		} catch (CoreException e) {
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
	}

}

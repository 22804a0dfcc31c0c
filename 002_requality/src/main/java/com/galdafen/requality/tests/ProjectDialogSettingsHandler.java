/*
 * Loads and saves JFace dialog settings in a per-project file named from a prefix; until
 * initOverProject binds that file, loading and saving do nothing.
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
	
	public ProjectDialogSettingsHandler(String prefix) {
		// Prefix "x" gives ".xsettings", resolved against the project root.
		filename = "." +prefix+ "settings";
	}
	
	public void initOverProject(IProject project) {
		settingsFile = project.getFile(filename);
	}
	
	public void loadSettings(DialogSettings settings) {
		if(settingsFile==null)
			return;
		try {
			settings.load(new InputStreamReader(settingsFile.getContents()));
		} catch (CoreException e) {
		}
	}
	
	public void saveSettings(DialogSettings settings) {
		if(settingsFile==null)
			return;
		try {
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 settings.save(new OutputStreamWriter(baos));
			 baos.close();
			 // Settings are written to memory first, since IFile takes its new contents as an
			 // input stream.
			 ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			 // Creates the file on first save, otherwise overwrites it; the forcing flag writes
			 // even if the resource is out of sync.
			 if(!settingsFile.exists())
				 settingsFile.create(bais, true, null);
			 else
				 settingsFile.setContents(bais, true, false, null);
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
	}
}

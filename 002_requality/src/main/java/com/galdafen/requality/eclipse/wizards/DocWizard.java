/*
 * A base wizard that keeps caller-supplied dialog settings in its own field, plus a
 * default-settings map that is empty unless a subclass overrides it.
 */
package com.galdafen.requality.eclipse.wizards;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.Wizard;

public abstract class DocWizard extends Wizard {

	private IDialogSettings ds = null;

	public void setDialogSettings(IDialogSettings ds){
		this.ds = ds;
	}
	public IDialogSettings getDialogSettings(){
		return ds;
	}

	public Map<String, String> getDefaultSettings(){
		return Collections.EMPTY_MAP;
	}
}

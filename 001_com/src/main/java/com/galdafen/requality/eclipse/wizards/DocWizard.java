/*
 * Base wizard that holds a ReqSettings object, supplied from outside, for subclasses to read and
 * fill; it has no default settings unless a subclass overrides getDefaultSettings.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.eclipse.core.ReqSettings;

import java.util.Collections;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;

public abstract class DocWizard extends Wizard {

	private ReqSettings rs= null;

	public void setReqSettings(ReqSettings rs) {
		this.rs= rs;
	}

	public ReqSettings getReqSettings() {
		return rs;
	}

	public Map<String, Object> getDefaultSettings() {
		return Collections.emptyMap();
	}

}

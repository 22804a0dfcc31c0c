package com.galdafen.requality.tests;

import com.galdafen.requality.core.TreeNode;

import org.eclipse.jface.wizard.IWizard;

/**
 * The server connector should provide a wizard for setting up the
 * connection by implementing this interface.
 */
public interface ICoverageSourceWizard extends IWizard{
		
	/** Sets up the storage according to the settings specified in the dialog. */
	void setCoverageStorageSettings(TreeNode repository,String[] settings);
	
}

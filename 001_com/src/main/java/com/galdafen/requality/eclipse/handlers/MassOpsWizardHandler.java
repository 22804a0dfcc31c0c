/*
 * Runs the mass-operations wizard on the selected node with every descriptor from
 * API.getMassOppDescriptors. The wizard's settings live in one static DialogSettings section
 * shared by all runs. They are loaded from dialogSettings.xml in the JVM's working directory when
 * that file exists and is readable. The outcome of the dialog is only logged, and execute returns
 * true.
 */
package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.api.API;
import com.galdafen.requality.core.api.MassOppDescriptor;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.wizards.massops.MassOppsWizard;

import java.io.File;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class MassOpsWizardHandler extends AbstractHandler {
	
	private final static String SECTION_NAME = "MassOppWizard's Settings";
	/**
	 * Static, so the values the wizard writes persist between invocations within a session.
	 */
	private static DialogSettings dialogSettings = new DialogSettings(SECTION_NAME);
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		MassOppDescriptor[] objs= API.getMassOppDescriptors();
		
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// Uses only the first node; isEnabled allows the command only when exactly one node is
		// selected.
		TreeNode root = SelectionManager.getOne().getSelectedNodes().get(0);
		
		MassOppsWizard wizard = new MassOppsWizard(root, objs);
		wizard.setForcePreviousAndNextButtons(true);
		wizard.setHelpAvailable(false);
		
		
		try {
			
			// A relative path, resolved against the JVM's working directory.
			File file = new File("dialogSettings.xml");
			if(file.exists() && file.canRead()) {
				dialogSettings.load("dialogSettings.xml");
			}
			
			wizard.setDialogSettings(dialogSettings);
			WizardDialog wizardDialog = new WizardDialog(shell, wizard);
			WizardDialog.setDialogHelpAvailable(false);
			
			if(wizardDialog.open() == Window.OK){
				RLogger.logInfo("OK pressed");
			} else {
				RLogger.logInfo("Cancel pressed");
			}
		} catch (Exception e){
			// Any exception, from loading the file or from the dialog, is logged at info level as
			// a settings-file error, and execute still returns true.
			RLogger.logInfo("File Exception in DialogSettings: " + e);
		}
		
		return true;
	}

	
	/**
	 * The command is only active when exactly one node is selected
	 */	 
	@Override
	public boolean isEnabled()
	{
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if(nodes == null)
			return false;
		
		return (nodes.size() == 1);
	}


}

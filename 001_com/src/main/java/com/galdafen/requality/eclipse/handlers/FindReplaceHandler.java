/*
 * Opens a non-blocking find/replace dialog bound to the active editor when that editor is a
 * ReqMarker (through its browser), a JSEditor or a ReportViewer. For any other editor, or when
 * there is no active editor, nothing opens.
 */
package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.eclipse.editors.browser.ReqDocBrowser;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.eclipse.ui.dialogs.FindDialog;
import com.galdafen.requality.eclipse.ui.editors.JSEditor;
import com.galdafen.requality.eclipse.ui.editors.ReportViewer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Handler for Find Replace
 */
public class FindReplaceHandler extends AbstractHandler
{
	/**
	 * Run Find/Replace
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		// Check editors is open	
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference[] editorReferences = page.getEditorReferences();
		if (editorReferences == null)
	    	return null;
		
	    // A null active editor fails every instanceof test below, so dialog stays null.
	    IEditorPart activeEditor = page.getActiveEditor();
		
	    // Show find/replace dialog for text view/edit
		FindDialog dialog = null;
		// The three checks are separate ifs, so an editor that matched more than one type would
		// get its dialog from the last matching check.
		if (activeEditor instanceof ReqMarker)
		{
			ReqDocBrowser reqBrowser = ((ReqMarker)activeEditor).getBrowser();
			dialog = new FindDialog( PlatformUI.getWorkbench().
					getActiveWorkbenchWindow().getShell(), reqBrowser );
		}
		if (activeEditor instanceof JSEditor)
		{
			JSEditor jse = (JSEditor)activeEditor;
			dialog = new FindDialog( PlatformUI.getWorkbench().
					getActiveWorkbenchWindow().getShell(), jse );
		}
		if (activeEditor instanceof ReportViewer)
		{
			ReportViewer reportViewer = (ReportViewer)activeEditor;
			dialog = new FindDialog( PlatformUI.getWorkbench().
					getActiveWorkbenchWindow().getShell(), reportViewer );
		}
		// Non-blocking, so the user can keep editing while the dialog is open.
		if (dialog != null)
		{
	  		dialog.setBlockOnOpen(false);
	  		dialog.open();
		}
		return null;
	}
}

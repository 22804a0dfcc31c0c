package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.checkers.DocumentRefsChecker;
import com.galdafen.requality.eclipse.core.EclipseChecker;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.natures.ReqCatalogue;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Forced run all checkers
 */
public class ForceCheckersHandler extends AbstractHandler
{
	/**
	 * Run all checkers
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		IStructuredSelection sel = (IStructuredSelection) 
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		// Only the first selected element counts. The command does nothing unless it is an
		// IProject.
		if(!(sel.getFirstElement() instanceof IProject))
		{
			return null;
		}
		final IProject project = (IProject)sel.getFirstElement();
		TreeDB db = EclipseTracker.getTracker().getTree(project);
		
		if(db == null)
		{
			return null;
		}
		
		try
		{
			// Order matters: caches are cleared, the project is closed and reopened, and only then
			// is the check run. Files changed on disk are then refreshed into the workspace.
			db.clearAllCaches(false);
			project.close(null);
			project.open(null);
			// The tracker loads the reopened project's tree in a runnable it queued on the display
			// while the project opened; the check is queued after it and looks the tree up again.
			// The other checkers run in the checkers' builder, built in full once the tree is there
			// (the build that the reopening starts may come before the tree).
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						EclipseChecker ecc = new EclipseChecker(true);
						ecc.runCheck(EclipseTracker.getTracker().getTree(project), new DocumentRefsChecker());
						project.build(IncrementalProjectBuilder.FULL_BUILD, EclipseChecker.BUILDER_ID, null, null);
						project.refreshLocal(IResource.DEPTH_INFINITE, null);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The command is only active when a project is selected
	 */	 
	@Override
	public boolean isEnabled()
	{
		ISelection current = 
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		if(!(current instanceof IStructuredSelection))
		{
			return false;
		}
		IStructuredSelection sel = (IStructuredSelection) current;
		
		if(sel.getFirstElement() instanceof IProject)
		{
			IProject project = (IProject)sel.getFirstElement();
			
			try {
				// A closed project, a project without the ReqCatalogue nature, or a CoreException
				// while checking the nature all disable the command.
				if(!project.isAccessible())
				{
					return false;
				}
				
				if(!project.hasNature(ReqCatalogue.ID))
				{
					return false;
				}
				
			} catch (CoreException e) {
				e.printStackTrace();
				return false;
			}
		}
		else
			return false;
		
		return true;
	}


}

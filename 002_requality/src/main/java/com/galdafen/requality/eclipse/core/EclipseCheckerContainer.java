/*
 * Runs a node's checks and turns their results into error markers of the plugin's marker type on
 * node resources. Batch checks run at once, while other checks are queued as jobs.
 * applyProblemsInfo clears the checked node's old markers before adding one marker per found
 * problem and then has the decorated viewers refresh.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.checkers.CheckerContainer;
import com.galdafen.requality.core.checkers.IMark;
import com.galdafen.requality.marker.RequalityDecorator;

import java.util.ArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class EclipseCheckerContainer extends CheckerContainer
{
	/**
	 * Marker type created and cleared here, so other markers on the resources are left alone.
	 */
	private static final String REQUALITY_MARKER_TYPE = "com.galdafen.requality.marker";

	/**
	 * Batch checks run on the caller's thread and return their marks. Other checks are queued as
	 * one long job per node, where a failure cancels only that job, and return null.
	 */
	@Override
	public IMark[] check(final TreeNode node, final boolean batch)
	{
		if (batch)
		{
			return doCheck(node, batch);
		}
		else
		{
			WorkspaceJob checkNode = new WorkspaceJob("Check Node " + node.getId())
			{
				@Override
				public IStatus runInWorkspace(IProgressMonitor monitor)
				{
					try
					{
						doCheck(node, batch);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return Status.CANCEL_STATUS;
					}
					return Status.OK_STATUS;
				}
			};
			checkNode.setPriority(Job.LONG);
			checkNode.schedule();
			return null;
		}
	}

	@Override
	protected void applyProblemsInfo(ArrayList<IMark> result)
	{
		// With no resource, or one that does not exist, old markers stay and no new markers are
		// made.
		IResource res = EclipseTracker.getResourceByNode(getNode());
		if (res == null) return;
		if (!res.exists()) return;
		try
		{
			// Removes markers of this type and its subtypes from the resource and its direct
			// members.
			res.deleteMarkers(REQUALITY_MARKER_TYPE, true, IResource.DEPTH_ONE);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}

		// Holds the checked node plus each mark's target, with repeats, so every one of them is
		// redrawn.
		ArrayList<TreeNode> marked = new ArrayList<TreeNode>();
		marked.add(getNode());
		for (IMark problem : result)
		{
			// Mark targets are cast to TreeNode, so a target of another type throws here.
			TreeNode node = (TreeNode) problem.getTarget();
			marked.add(node);
			IResource resource = EclipseTracker.getResourceByNode(node);
			// Marks whose node has no existing resource are still listed for redrawing, but get no
			// marker.
			if (resource == null) continue;
			if (!resource.exists()) continue;

			try
			{
				IMarker marker = resource.createMarker(REQUALITY_MARKER_TYPE);
				marker.setAttribute(IMarker.MESSAGE, problem.getDescription());
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				// The marker's location shows the node's string form.
				marker.setAttribute(IMarker.LOCATION, node.toString());
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
		}
		// the viewers decorated with the markers show them anew
		RequalityDecorator.markersChanged(marked.toArray());
	}
}

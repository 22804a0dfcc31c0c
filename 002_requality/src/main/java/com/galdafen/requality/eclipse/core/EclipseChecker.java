/*
 * Checks the nodes of a project's tree and lets the checker container mark the problems on their
 * resources. A full build waits for the storage's project lock, then schedules one cancellable
 * background job that checks every node with the plugin's checkers. Other builds visit the
 * project's delta and check only the nodes of changed files, one job per node. runCheck offers the
 * same walk for checkers passed in by the caller.
 */
package com.galdafen.requality.eclipse.core;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.checkers.IChecker;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class EclipseChecker extends IncrementalProjectBuilder
{

	/**
	 * Identifier under which this builder is registered.
	 */
	public static final String BUILDER_ID = "com.galdafen.requality.checkers";

	/**
	 * Passed to the checks of runCheck: true checks every node in the caller's thread, false
	 * queues one job per node.
	 */
	private boolean batch = false;

	public EclipseChecker()
	{
	}

	public EclipseChecker(boolean batch)
	{
		this.batch = batch;
	}

	/**
	 * Runs the given checkers over every node of the tree and marks the problems they find on the
	 * nodes' resources.
	 */
	public void runCheck(TreeDB db, IChecker... checkers)
	{
		EclipseCheckerContainer container = new EclipseCheckerContainer();
		for (IChecker checker : checkers)
		{
			container.addChecker(checker);
		}
		TreeNode root = db.getRootNode();
		if (root == null) return;
		// The walk is fully collected before any check runs; the set drops duplicates and does not
		// keep the walk order.
		Set<TreeNode> nodes = new HashSet<>();
		for (TreeNode node : new DeepFirstTreeWalker(root))
		{
			nodes.add(node);
		}
		for (TreeNode node : nodes)
		{
			// Disposed nodes are skipped, including those disposed during earlier checks.
			if (!node.isDisposed())
			{
				container.check(node, batch);
			}
		}
	}

	@Override
	protected IProject[] build(int kind, Map<String, String> args, final IProgressMonitor monitor) throws CoreException
	{

		// Any build kind other than a full build checks only the resources in the delta.
		if (kind == FULL_BUILD)
		{
			IProject proj = getProject();
			if (proj == null) return null;
			TreeDB db = EclipseTracker.getTracker().getTree(proj);
			if (db == null)
			{
				return null;
			}
			ResourceStorage rs = null;
			if (db.getStorage() instanceof ResourceStorage)
			{
				rs = (ResourceStorage) db.getStorage();

				// Polls for the project lock every 400 ms; a join on the current thread just waits
				// out its timeout, and an interruption is printed before the loop tries again.
				while (!rs.lockProject())
				{
					try
					{
						Thread.currentThread().join(400);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			final TreeNode root = db.getRootNode();
			if (root != null)
			{

				final DeepFirstTreeWalker tree = new DeepFirstTreeWalker(root);

				WorkspaceJob checkNode = new WorkspaceJob("Check Project " + proj.getName())
				{

					@Override
					public IStatus runInWorkspace(IProgressMonitor monitor)
					{
						Set<TreeNode> nodes = new HashSet<>();
						for (TreeNode node : tree)
						{
							// Cancellation is checked for every node, both while collecting and
							// while checking.
							if (monitor.isCanceled()) return Status.CANCEL_STATUS;
							nodes.add(node);
						}
						for (TreeNode node : nodes)
						{
							if (monitor.isCanceled()) return Status.CANCEL_STATUS;
							if (!node.isDisposed())
							{
								// true makes each check run inside this job instead of queuing one
								// job per node.
								RequalityPlugin.getCheckers().check(node, true);
							}
						}
						return Status.OK_STATUS;
					}

				};
				checkNode.setPriority(Job.LONG);
				checkNode.schedule();
			}
			// The lock is released once the job is scheduled, not when it finishes.
			if (rs != null) rs.unLockProject();
		}
		else
		{
			// getDelta gives null when no earlier build state exists, and then nothing is checked.
			if (getDelta(getProject()) != null) getDelta(getProject()).accept(visitor, false);
		}
		return null;
	}

	/**
	 * Removed resources are not descended into, containers are, and each file that maps to a node
	 * has that node checked in its own job.
	 */
	private IResourceDeltaVisitor visitor = new IResourceDeltaVisitor()
	{

		@Override
		public boolean visit(IResourceDelta delta) throws CoreException
		{
			if (delta.getKind() == IResourceDelta.REMOVED) return false;
			if (delta.getResource().getType() != IResource.FILE) return true;

			TreeNode node = EclipseTracker.getNodeByResource((IFile) delta.getResource());
			if (node != null)
			{
				RequalityPlugin.getCheckers().check(node, false);
			}
			return false;
		}

	};
}

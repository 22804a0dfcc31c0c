/*
 * Eclipse front end for report generation that hands the actual work to a core
 * GenerateReportHandler instance. That instance is given SWT dialogs and the report viewer for
 * user feedback. The command path takes the selected nodes and names a workspace job after the
 * selected ReportSettings. It then runs the core execute inside that job under the workspace-root
 * rule. The interface methods forward to the same core instance, and generateReport also refreshes
 * the output folder so the workspace sees new files.
 */
package com.galdafen.requality.eclipse.handlers.report;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.operations.IGenerateReportHandler;
import com.galdafen.requality.core.operations.ReportGenResult;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.documents.IProgressMonitor;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.nodetypes.ReportSettings;
import com.galdafen.requality.report.Template;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;

public class GenerateReportHandler extends AbstractHandler implements IHandler, IGenerateReportHandler {

	public static IContainer getReportFolder(TreeNode node) {
		IFile nodeFile = (IFile)EclipseTracker.getResourceByNode(node);
		return nodeFile.getParent().getFolder(Path.fromOSString(node.getId() + "_resources"));
	}

	/**
	 * Adapts an Eclipse progress monitor to the project's own IProgressMonitor by forwarding each
	 * call. A null monitor yields null rather than a no-op wrapper, so code receiving the result
	 * must accept null.
	 */
	public static IProgressMonitor wrapMonitor(final org.eclipse.core.runtime.IProgressMonitor monitor) {
		if (monitor != null) {
			return new IProgressMonitor() {
				public void worked(int val) {
					monitor.worked(val);
				}

				public void done() {
					monitor.done();
				}

				public void beginTask(String string, int sumCountersMax) {
					monitor.beginTask(string, sumCountersMax);
				}

				public boolean isCanceled() {
					return monitor.isCanceled();
				}
			};
		}
		return null;
	}

	/**
	 * Core generator with its UI hooks overridden. Messages go to dialogs on the active workbench
	 * window's shell and are dropped when no shell is found. Finished reports are opened through
	 * OpenReportHandler.
	 */
	private com.galdafen.requality.core.operations.GenerateReportHandler base = new com.galdafen.requality.core.operations.GenerateReportHandler() {

		@Override
		protected void openInformation(String title, String message) {
			Shell s = GenerateReportHandler.getShell();
			if (s == null) {
				return;
			}
			MessageDialog.openInformation(s, title, message);
		}

		@Override
		protected void openError(String title, String message) {
			Shell s = GenerateReportHandler.getShell();
			if (s == null) {
				return;
			}
			MessageDialog.openError(s, title, message);
		}

		@Override
		protected void openReport(ReportData res) {
			OpenReportHandler.openReport(res);
		}

	};

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		// The job title lists each selected ReportSettings as "(resource) name", comma-separated.
		// For example, settings A and B in resource p give "Generate report (p) A, (p) B".
		StringBuilder sb = new StringBuilder("Generate report ");
		for (TreeNode node : nodes) {
			if (node.getType().equals("ReportSettings")) {
				if (sb.length() > "Generate report ".length()) {
					sb.append(", ");
				}
				sb.append("(");
				sb.append(node.getTreeDB().getResName());
				sb.append(") ");
				sb.append(node.getUserVisibleName());
			}
		}
		WorkspaceJob wj = new WorkspaceJob(sb.toString()) {
			@SuppressWarnings("rawtypes")
			@Override
			public IStatus runInWorkspace(org.eclipse.core.runtime.IProgressMonitor monitor) throws CoreException {
				// The job runs off the UI thread, so errors are shown in a dialog posted with
				// asyncExec. The job returns OK_STATUS whether or not generation failed.
				Map par = event.getParameters();
				try {
					base.execute(nodes, par, wrapMonitor(monitor));
				} catch (final Exception e) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(Display.getDefault().getActiveShell(), "Report generation error",
							    "Cannot generate report: " + e.getMessage());
						}
					});
				}
				return Status.OK_STATUS;
			}
		};
		// The workspace root rule keeps the build (the checkers) from running alongside: it would
		// wait for the instancer's lock that the generation holds while it waits for a resource rule.
		wj.setRule(ResourcesPlugin.getWorkspace().getRoot());
		wj.schedule();
		return null;
	}

	/**
	 * Walks plugin, workbench and active window, returning null at the first missing link.
	 * getActiveWorkbenchWindow returns null when called from a non-UI thread, so dialogs raised
	 * from the job may be dropped.
	 */
	private static Shell getShell() {
		if (Activator.getDefault() == null) {
			return null;
		}
		IWorkbench w = Activator.getDefault().getWorkbench();
		if (w == null) {
			return null;
		}
		IWorkbenchWindow win = w.getActiveWorkbenchWindow();
		if (win == null) {
			return null;
		}
		return win.getShell();
	}

	@Override
	public ReportGenResult generateReport(ReportSettings reportS, IProgressMonitor mon) {
		// When the core run gives a save path, that path is made relative to the project location
		// and the matching project folder is refreshed to infinite depth. This relies on the save
		// path lying under the project. A refresh failure is only printed.
		ReportGenResult res = base.generateReport(reportS, mon);
		if (res == null) {
			return null;
		}
		if (res.savePath != null) {
			IProject project = EclipseTracker.getTracker().getProject(reportS.getTreeDB());
			IPath path = Path.fromOSString(res.savePath.toString()).makeRelativeTo(project.getLocation());
			IFolder folder = project.getFolder(path);
			try {
				folder.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public Template getTemplate(ReportSettings report) {
		return com.galdafen.requality.core.operations.GenerateReportHandler.getTemplate(report);
	}

	public Template getTemplate(String tid) {
		return com.galdafen.requality.core.operations.GenerateReportHandler.getTemplate(tid);
	}

	@Override
	public void clearOldImages(ReportSettings report) {
		base.clearOldImages(report);
	}

	@Override
	public boolean isEnabled() {
		// Enablement is decided by the core handler for the current selection.
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		return base.isEnabled(nodes);
	}

	@Override
	public Object execute(List<TreeNode> nodes, Map<?, ?> par, IProgressMonitor monitor) throws Exception {
		return base.execute(nodes, par, monitor);
	}

	@Override
	public boolean isEnabled(List<TreeNode> nodes) {
		return base.isEnabled(nodes);
	}

}

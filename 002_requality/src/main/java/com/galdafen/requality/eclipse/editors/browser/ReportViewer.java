/*
 * Shows a generated report file in an embedded browser and keeps the editor in step with the node
 * tree. init takes the ReportData node from the editor input. It builds the file path from the
 * node's save directory and the first output file of its template, using whichever template the
 * registry yields first when the id is unknown. createPartControl loads that path and registers
 * two listeners, which dispose removes again. The listeners close the editor when the project, the
 * tree or the report node goes away, and refresh or close it when a node changes.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.handlers.report.OpenReportHandler;
import com.galdafen.requality.eclipse.tools.ITreeStateListener;
import com.galdafen.requality.eclipse.tools.TreesTracker;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TemplateFile;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class ReportViewer extends EditorPart {
	
	public static String ID = "com.galdafen.requality.editors.browser.ReportViewer";
	private ReportData rdata;
	private Browser browser;
	private String href;
	
	/**
	 * Closes the editor when the project holding the report node's resource is deleted or when the
	 * tree database holding the node is closed; opening a tree is ignored.
	 */
	ITreeStateListener treeStateListener = new ITreeStateListener() {
		@Override
		public void open(TreeDB db) {}
		
		@Override
		public void delete(IProject proj) {
			if (TreesTracker.getResourceByNode(rdata).getProject().equals(proj)) {
				// syncExec runs the close on the display thread and blocks the caller until it is
				// done; false skips any save prompt, which fits an editor that is never dirty.
				getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						getEditorSite().getPage().closeEditor(ReportViewer.this, false);
					}
				});
			}
		}
		
		@Override
		public void close(TreeDB db) {
			if (rdata.getTreeDB().equals(db)) {
				getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						getEditorSite().getPage().closeEditor(ReportViewer.this, false);
					}
				});
			}
		}
	};
	
	ITreeChangeListener treeChangeListener = new ITreeChangeListener() {

		@Override
		public void added(TreeNode node) {}

		@Override
		public void moved(TreeNode node, TreeNode oldParent) {}

		@Override
		public void deleted(TreeNode node) {
			if (node.equals(rdata)) {
				getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						getEditorSite().getPage().closeEditor(ReportViewer.this, false);
					}
				});
			}
		}

		// Fires for any node change in the tree, not only the report node. It checks whether the
		// report's output file still exists in the report folder, refreshing the browser if so and
		// closing the editor otherwise.
		@Override
		public void changed(TreeNode node) {
			// Same template lookup and fallback as in init, so both resolve the same output file
			// name.
			Template tpl = Activator.getDefault().getReportTemplates().get(rdata.getTemplateId());
		    if (tpl == null)
		    	tpl = Activator.getDefault().getReportTemplates().values().iterator().next();
			IResource res = OpenReportHandler.getReportFolder().getFile(Path.fromOSString(tpl.getTemplates().get(0).getOutputFileName()));
			if (res.exists())
				getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {browser.refresh();}
				});
			else //If report was deleted - close Report Editor
				getSite().getShell().getDisplay().syncExec(new Runnable() {
					public void run() {getEditorSite().getPage().closeEditor(ReportViewer.this, false);}
				});
		}
	};
	
	@Override
	public void doSave(IProgressMonitor monitor) {}

	@Override
	public void doSaveAs() {}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		try {
			// The input must be a NodeEditorInput whose storage node is a ReportData, or the casts
			// throw. On CoreException the trace is printed and init returns normally, leaving the
			// fields unset.
			rdata = (ReportData) ((NodeEditorInput) input).getStorage().getNode();
			Template tpl = Activator.getDefault().getReportTemplates().get(rdata.getTemplateId());
	        if (tpl == null)
	        	tpl = Activator.getDefault().getReportTemplates().values().iterator().next();
	        String savePath = rdata.getSaveDir();
	        // For example, save dir "/out" and output name "index.html" give "/out/index.html"
	        // where the separator is "/".
	        href = savePath + File.separator + tpl.getTemplates().get(0).getOutputFileName();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		browser = new Browser(parent, SWT.MOZILLA);
        browser.setUrl(href);
        // The listeners are registered only after the browser exists, because changed() refreshes
        // it.
        rdata.getTreeDB().addListener(treeChangeListener);
		TreesTracker.getTracker().addListener(treeStateListener);
	}

	@Override
	public void dispose() {
		// Both listeners are unregistered before the part is disposed, so no close or refresh
		// reaches a dead editor.
		rdata.getTreeDB().removeListener(treeChangeListener);
		TreesTracker.getTracker().removeListener(treeStateListener);
		super.dispose();
	}
	
	@Override
	public void setFocus() {
		browser.setFocus();
	}
}

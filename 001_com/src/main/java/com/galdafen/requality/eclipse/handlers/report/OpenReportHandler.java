/*
 * Opens ReportData nodes in the report viewer editor, either for the selected nodes or through the
 * static openReport that generation calls. The work is posted to the UI thread. A node with no
 * template id gets the requirements template assigned and committed. A viewer already open on the
 * same node is closed without saving before a new one is opened and activated.
 */
package com.galdafen.requality.eclipse.handlers.report;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.handlers.OpenEditorHandler;
import com.galdafen.requality.eclipse.ui.editors.ReportViewer;
import com.galdafen.requality.eclipse.views.RequalityPreferences;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TemplateFile;

import java.net.URI;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class OpenReportHandler extends OpenEditorHandler {

	@Override
	public Object openOperation(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();

		if (nodes == null)
			return null;
		for (TreeNode node : nodes) {
			if (node instanceof ReportData) {
				ReportData rdata = (ReportData)node;
				openReport(rdata);
			}
		}
		return null;
	}
	
	/**
	 * asyncExec lets callers on non-UI threads, such as the generation job, use this method.
	 */
	public static void openReport(final ReportData rdata) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				Activator a = Activator.getDefault();
				// Nothing opens when the preference to not open editors is set and the browser
				// type is 0. Without an Activator this check is skipped.
				if ((a != null)
					&& a.getPreferenceStore().getBoolean(
							RequalityPreferences.NOT_OPEN_EDITORS)&& (RequalityPlugin
							.getBrowserType() == 0)) {
					return;
				}
		
				String templateId = rdata.getTemplateId();
				Template tpl = null;
				// The default template is stored on the node and committed, so the node keeps it
				// afterwards. This relies on the requirements template being registered.
				if (templateId == null) {
					tpl = Activator.getDefault().getReportTemplates()
					.get("com.galdafen.requality.reports.requirements");
					rdata.attrs()
							.setConstAttribute("_template_id", tpl.getId(), Flag.HIDDEN);
					rdata.commitAttributes();
				} else {
					tpl = Activator.getDefault().getReportTemplates()
							.get(templateId);
				}
				URI savePath = rdata.getSaveDir();
		
				if (tpl != null) {
					String href = savePath
							+ "/"
							+ tpl.getTemplates().get(0)
									.getOutputFileName(rdata.getTreeDB());
					if (href.length() == 0) {
						return;
					}
				}
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				if (page != null) {
					try {
						NodeEditorInput input = new NodeEditorInput(rdata);
						try {
							// An editor found for an equal input is closed only if it shows this
							// very node instance, so the openEditor call below creates a fresh
							// viewer for it.
							IEditorPart e = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findEditor(input);
							if (e!=null && ((NodeEditorInput)e.getEditorInput()).getStorage().getNode() == rdata) {
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(e, false);
							}
						} catch (CoreException e) {
							e.printStackTrace();
						}
						IDE.openEditor(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getActivePage(),
								input, ReportViewer.ID, true);
					} catch (PartInitException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
		
	/**
	 * Resolves the folder "<id>_resources" next to the IFile that stores the report node.
	 */
	public static IContainer getReportFolder(ReportData rdata) {
		IFile nodeFile = (IFile)EclipseTracker.getResourceByNode(rdata);
		return nodeFile.getParent().getFolder(Path.fromOSString(rdata.getId() + "_resources"));
	}

	@Override
	public String getEditorId() {
		return ReportViewer.ID;
	}

}

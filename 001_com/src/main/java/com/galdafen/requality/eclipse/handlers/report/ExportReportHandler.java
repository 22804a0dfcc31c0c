/*
 * Copies the last generated output file of each selected ReportData node into a new time-stamped
 * folder under a directory the user picks, together with the image and object files that the
 * output references. Every selected node must carry _last_generated, and every ReportData must
 * report that its output exists. isEnabled applies the same checks to decide when the command is
 * available. Referenced files are copied from the node's save directory. When a copy lands under a
 * different name, the exported copy of the output is rewritten to point at it.
 */
package com.galdafen.requality.eclipse.handlers.report;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.nodetypes.ReportData;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.httpclient.util.URIUtil;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.PlatformUI;

public class ExportReportHandler extends AbstractHandler implements IHandler {

	private static String DIALOG_TITLE = "Report Export";
	private static String DIALOG_MESSAGE = "Select folder for report(s) to be exported to";

	/**
	 * Resolves the folder "<id>_resources" beside the file that stores the node; the cast requires
	 * the node to be backed by an IFile.
	 */
	public static IContainer getReportFolder(TreeNode node) {
		IFile nodeFile = (IFile)EclipseTracker.getResourceByNode(node);
		return nodeFile.getParent().getFolder(Path.fromOSString(node.getId() + "_resources"));
	}
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if (nodes == null) {
			return null;
		}
		boolean manyNodes = (nodes.size() != 1);
		DirectoryDialog dd = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		dd.setText(DIALOG_TITLE);
		dd.setMessage(DIALOG_MESSAGE);
		String exportDir = dd.open();
		if (exportDir == null) {
			return null;
		}
		File f = new File(exportDir);
		if (!f.exists()) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Report export", "Target folder does not exists.");
			return null;
		}
		// Any node failing these checks silently aborts the whole export, even though the
		// directory has already been chosen.
		for (TreeNode node : nodes) {
			if (node.attrs().getAttribute("_last_generated") == null) {
				return null;
			}
			if (node.getType().equals("ReportData") 
					&& !((ReportData)node).reportExists()) {
				return null;
			}
		}
		for (TreeNode node : nodes) {
			ReportData report = null;
			if (node instanceof ReportData) {
				report = (ReportData)node;					
				exportReport(report, (manyNodes? node.getId():null), f);			
			}
		}
		return null;
	}	
	
	/**
	 * Builds folder suffixes such as "<id>-yyyy.MM.dd HH-mm-ss", using hyphens instead of colons
	 * in the time part.
	 */
	private static SimpleDateFormat ft = new SimpleDateFormat("yyyy.MM.dd HH-mm-ss");	

	/**
	 * The file name is query-encoded before it is joined to the save directory URI, so names with
	 * spaces still form a valid URI. References are scanned in the source file, and only img src
	 * and object data are copied; inline data:image values are skipped. A failed copy of one
	 * referenced file is ignored so the rest still export. A failure on the main file shows an
	 * error dialog.
	 */
	public static void exportReport(ReportData node, String folder, File exportFolder) {
		URI href = null;
		try {
			URI savePath = node.getSaveDir();
			String filename = node.attrs().getStringAttributeValue("_last_generated");
			href = URI.create(savePath.toString() + "/" + URIUtil.encodeQuery(filename));
			Date dNow = new Date( );
			File repfolder = new File(exportFolder.getAbsolutePath()+'/'+node.getId() +"-"+ft.format( dNow ));
			try {
				RequalityCLI.copyfile(null, href, URI.create(repfolder.toURI().toURL() + "/" + URIUtil.encodeQuery(filename)), true);
				String content = RequalityCLI.getFileContent(new File(href));
				boolean changes = false;
				Matcher imgs = RequalityCLI.getImagePattern().matcher(content);
				while (imgs.find()) {
					if ((imgs.group(1).equals("img") 
							&& imgs.group(2).equals("src")) || 
							(imgs.group(1).equals("object") 
									&& imgs.group(2).equals("data"))) {
						String src = CoreUtils.URLEncode(imgs.group(4));
						if (src.startsWith("data:image"))continue;
						try {
							File f2 = new File(repfolder.getAbsolutePath()+'/'+src);
							File f = RequalityCLI.copyfile(null, new URI(savePath+"/"+URIUtil.encodeQuery(src)), new URI(repfolder.toURI().toURL()+"/"+URIUtil.encodeQuery(src)), true);
							// the copy may have been stored under another name; update the reference
							if (!f.getName().equals(f2.getName())) {
								// The whole matched tag gets the expected file name swapped for
								// the actual one. The rewritten content is written over the
								// exported copy only if at least one such swap happened.
								content = content.replace(imgs.group(0), imgs.group(0).replace(f2.getName(),f.getName()));
								changes = true;
							}
						} catch (IOException ioe) {
						}
					}
				}
				if (changes) {
					RequalityCLI.setFileContent(new File(repfolder, filename), content);
				}
			} catch (IOException ioe) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Report export", "File access error appears. Export is aborted.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}	
 
	
	/**
	 * Looks up a report template by id in the plugin's template registry.
	 */
	public static Template getTemplate(String tid) {
		return Activator.getDefault().getReportTemplates().get(tid);
	}
	
	@Override
	public boolean isEnabled() {
		List<TreeNode> selected = SelectionManager.getOne().getSelectedNodes();
		if (selected == null || selected.size() == 0) {
			return false;
		}
		for (TreeNode node : selected) {
			if (node.attrs().getAttribute("_last_generated") == null) {
				return false;
			}
			if (node.getType().equals("ReportData") 
					&& !((ReportData)node).reportExists()) {
				return false;
			}
		}
		return super.isEnabled();
	}	
	

}

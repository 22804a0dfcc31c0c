/*
 * Generates a requirements-specification report from the first selected node into a new
 * timestamped folder under the tree root's resource folder, copies the first output file under a
 * date-prefixed name and opens that copy in LibreOffice. The LibreOffice path comes from
 * LibreCLI's stored settings, or from an input dialog when none is stored; cancelling the dialog
 * ends execute before any report is made. The path is given to LibreCLI as its temp path only for
 * the launch and cleared before execute returns.
 */
package com.galdafen.requality.eclipse.handlers;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.report.ReportGenerator;
import com.galdafen.requality.report.Template;
import com.galdafen.requality.report.TemplateFile;
import com.galdafen.requality.tools.LibreCLI;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Handler for Edit with LibreOffice
 */
public class EditInLibreOffice extends AbstractHandler
{
	/**
	 * Set by the dialog runnable when the user cancels and reset at the start of each execute; it
	 * is a field because an anonymous Runnable cannot assign a local variable.
	 */
	boolean cnsl = false;
	/**
	 * A field for the same reason, so the dialog runnable can write back the entered path.
	 */
	String librepath;
	
	// Recursively delete the files inside a folder (the folders themselves are kept)
	private static void recDelete(File f, boolean force) {
		if (f.isDirectory()) {
			for (File c : f.listFiles())
				recDelete(c, force);
		} else {
			// With force the file is removed at once; otherwise it is only removed when the JVM
			// exits.
			if (force) {
				f.delete();
			}
			else {
				f.deleteOnExit();
		    }
		}
	}
	
	/**
	 * Generate the requirements specification and open it in LibreOffice
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{	
		// Get selected items
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if(nodes == null || nodes.size() == 0)
			return null;
		
		// Get result destination path
		ResourceStorage resourceStorage = EclipseTracker.getResourceStorage(nodes.get(0).getTreeDB());
		IFolder tempFolder = resourceStorage.getResourceFolder(nodes.get(0).getTreeDB().getRootNode().getUUId());
		// A folder that the workspace does not show is first refreshed from disk, and it is
		// created only if it is still missing after that.
		if (!tempFolder.exists()) 
		{
			try { tempFolder.refreshLocal(IResource.DEPTH_INFINITE, null); } catch (Exception ex) {}
			if (!tempFolder.exists())
				try { tempFolder.create(false, true, null); } catch (CoreException e) { e.printStackTrace(); }
		}

		// Get path to LibreOffice, ask the user if it is not set
		final IWorkbench workbench = PlatformUI.getWorkbench();
		cnsl = false;
		librepath = LibreCLI.getDefault().getPath();
		if (librepath == null || librepath.isEmpty()) {
			// syncExec blocks until the dialog closes, so librepath and cnsl are settled before
			// the cancel check below reads them.
			workbench.getDisplay().syncExec(new Runnable() {
				public void run() {
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					InputDialog inputDialog = new InputDialog(shell,
					"Enter path to libreoffice", "Please enter path to libreoffice to corresponding field.", librepath, null);
					if (inputDialog.open() == Window.OK)
					{
						librepath = inputDialog.getValue();
						// Surrounding quotes from a pasted path are stripped one end at a time, so
						// "\"/opt/lo/soffice\"" becomes /opt/lo/soffice.
						if (librepath.startsWith("\"")) librepath = librepath.substring(1);
						if (librepath.endsWith("\"")) librepath = librepath.substring(0, librepath.length()-1);
					}
					else
						cnsl = true;
				}
			});
		}
		
		if (cnsl) return null;
		
		// Generate Req Specification document
		Map<String, Object> map = new HashMap<String, Object>();
		// Report options passed to generateReport: attrFilter is a list holding only "Ref", built
		// as an anonymous ArrayList with an instance initialiser, and _hiddenstate is true.
		map.put("attrFilter", new ArrayList<String>(){
			private static final long serialVersionUID = 5462662775364582819L;
			{
				add("Ref");
			} 
		});
		map.put("_hiddenstate", true);
		
		try{
			// Create temp Folder
			File tempfl = new File(EclipseTracker
					.getResourceStorage(nodes.get(0).getTreeDB())
					.getResourceFolder(nodes.get(0).getTreeDB().getRootNode().getUUId())
					.getLocationURI().toURL().getPath() + '/' + "tempFolder" 
					+ new Long(System.currentTimeMillis()).toString());
			// The folder name ends in the current time in milliseconds, so each run gets its own
			// folder; recDelete then empties any files already in it but keeps the folder.
			tempfl.mkdirs();
			if (tempfl.exists())
				recDelete(tempfl, true);
			
			// Get Template 
			Template reportTemplate = Activator.getDefault().getReportTemplates().get("com.galdafen.requality.reports.reqSpecification");

			try {
				TreeDB db = nodes.get(0).getTreeDB();
				for(TemplateFile templateFile : reportTemplate.getTemplates()) {
					// Any output file of the template that is already in the folder is deleted
					// before generation.
					File f = new File(tempfl.getAbsolutePath() + '/' + templateFile.getOutputFileName(db));
					if (f.exists())
						f.delete();
				}
				// Only the first selected node is reported on; an exception from generation is
				// printed, and the launch below still runs.
				ReportGenerator.generateReport((Requirement)nodes.get(0),reportTemplate,tempfl.toURI().toString(),map);					
			} catch (Exception ex){
				ex.printStackTrace();
			}
			
			// Run Libreoffice
			try {			
				TreeDB db = nodes.get(0).getTreeDB();
				// Only the output of the template's first file is opened.
				String name = reportTemplate.getTemplates().get(0).getOutputFileName(db);
				Date date = new Date();
			    DateFormat dft = SimpleDateFormat.getDateInstance();
			    // the date text holds spaces and commas ("Dec 12, 2026"): the copy is named as a file
			    String path = new File(tempfl, dft.format(date) + name).getAbsolutePath();
			    RequalityCLI.copyfile(new File(tempfl, name).toURI(), new File(path).toURI());
			    
				LibreCLI.getDefault().setTempPath(librepath);
				LibreCLI.getDefault().handleCommand(false, false, path);

				if (cnsl) {
					LibreCLI.getDefault().setTempPath(null);
					return null;
				}
				// After the launch, the folder's files are only marked for deletion when the JVM
				// exits.
				if (tempfl.exists())
					recDelete(tempfl, false);
			}
			catch (IOException e) { }
		} catch (Exception e1){
			e1.printStackTrace();
		}				
		// Also reached after the generation and launch errors above, because both are caught; the
		// settings are saved before the temp path is cleared.
		LibreCLI.getDefault().saveSettings();
		LibreCLI.getDefault().setTempPath(null);
		return null;
	}
	
	/**
	 * Enabled only when requirements or text nodes are selected
	 */
	@Override
	public boolean isEnabled()
	{
		List<TreeNode> nodes = SelectionManager.getOne().getSelectedNodes();
		if(nodes == null || nodes.size() == 0)
			return false;
		
		for(TreeNode node : nodes)
			if(!"Requirement".equals(node.getType()) && !"TextNode".equals(node.getType()))
				return false;
		
		return true;
	}
}

/*
 * Shows a property tab for managing report templates: a list of template names, read-only name and
 * path fields, and add and delete buttons. The list rows follow the iteration order of the
 * id-to-template map, so a row index is turned into an id by walking the map's keys that many
 * steps. Adding copies a chosen folder into the plugin's templates directory and reloads the map.
 * Deleting removes the template's folder and reloads. createControls must run before setTreeNode,
 * because setTreeNode uses the list widget and the map that createControls sets up.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.report.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class ReportTemplatesPropertySection extends TreeNodePropertiesTab {
	
	/**
	 * Rows hold template names in the same order as the keys of tpls, which is what lets a row
	 * index stand for a map position.
	 */
	private List templates;
    private Text namepan;
    private Text pathpan;
    private Button deletetemplate;
    /**
     * Maps template id to template; it is replaced wholesale on each reload rather than edited in
     * place.
     */
    private LinkedHashMap<String, Template> tpls = new LinkedHashMap<String, Template>();
    
    /**
     * Key of the template shown in the name and path fields; getTemplate looks it up here.
     */
    private String selectedTemplateId;
    
	protected void setTreeNode(TreeNode node) {
		if (!node.getType().equals("ReportFolder")) return;
		
		// Takes the first key and then searches for its position, so the list always ends up on
		// row 0.
		selectedTemplateId = tpls.keySet().iterator().next();
		Iterator<String> it = tpls.keySet().iterator();
		String curId = "";
		int i;
		for (i = 0; (i < tpls.size()) && !selectedTemplateId.equals(curId); i++) {
			curId = it.next();
		}
		templates.select(i - 1);
	}
	
	// Returns false if a target directory already exists
	protected boolean copyDirectory(File sourceLocation , File targetLocation)
	        throws IOException {
			
	        // Copies recursively. A regular file is streamed in 1 KB chunks, and an existing
	        // target file is overwritten. An existing target directory stops the copy at that
	        // point, and whatever was already copied stays in place.
	        if (sourceLocation.isDirectory()) {
	            if (!targetLocation.exists()) {
	                targetLocation.mkdir();
	            }
	            else {
	            	return false;
	            }
	            
	            String[] children = sourceLocation.list();
	            for (int i=0; i<children.length; i++) {
	                boolean res = copyDirectory(new File(sourceLocation, children[i]),
	                        new File(targetLocation, children[i]));
	            	if (res == false) {
	            		return false;
	            	}
	            }
	        } else {
	            InputStream in = new FileInputStream(sourceLocation);
	            OutputStream out = new FileOutputStream(targetLocation); 
	
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0){
	                out.write(buf, 0, len);
	            }
	            in.close();
	            out.close();
	        }
	        return true;
	    }
	
	/**
	 * Deletes depth-first, children before their directory, because File.delete fails on a
	 * non-empty directory; the first failure throws and stops the removal.
	 */
	protected void removeFile(File file) throws IOException {
		if (file.isDirectory()) {
	        for (File child : file.listFiles()) {
	            removeFile(child);
	        }
	    }
	    if(!file.delete()) {
	        throw new FileNotFoundException("Failed to delete file: " + file);
	    }
	}
	
    public void createControls(final Composite parent, final TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);
        
        // Two columns, so each label sits to the left of its text field.
        parent.setLayout(new GridLayout(2, false));
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        TabbedPropertySheetWidgetFactory wf = tabbedPropertySheetPage.getWidgetFactory();

        wf.createLabel(parent, "Name:");
        namepan = wf.createText(parent, "", SWT.NONE);
        namepan.setEditable(false);
        namepan.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        wf.createLabel(parent, "Path:");
        pathpan = wf.createText(parent, "", SWT.NONE);
        pathpan.setEditable(false);
        pathpan.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Composite pbuttons = wf.createComposite(parent);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // The button row spans both columns.
        gd.horizontalSpan = 2;
        pbuttons.setLayoutData(gd);
        pbuttons.setLayout(new GridLayout(2, false));
        
        Button addtemplate = wf.createButton(pbuttons, "Add new template", SWT.NONE);
        addtemplate.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) 
			{
				try {
					DirectoryDialog dd = new DirectoryDialog(parent.getShell());
					dd.setMessage("Select folder which contains template files");
					String path = dd.open();
					// open returns null when the dialog is cancelled.
					if (path == null || path.equals("")) return;
					File from = new File(path);
					// The copy lands in the plugin's templates folder under the source folder's
					// own name.
					File to = new File(Activator.getPath("templates") + File.separatorChar + from.getName());

					// A folder already inside the templates folder would be copied onto itself, so
					// nothing is done.
					if (from.getAbsolutePath().equals(to.getAbsolutePath())) return;
					if (!(new File(from + File.separator + "template.xml")).exists()) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Add template", "Target folder is not a template folder or requality already contains added template!");
						return;
					}

					// Recorded before copying so that the cleanup below only deletes a folder this
					// handler created.
					boolean existed = to.exists();
					try { copyDirectory(from, to); } catch (IOException e) {}

					// Reloads and selects the template whose report path equals the chosen folder
					// path; a non-null answer means the set of template ids did not change.
					String answer = updateTemplates(path);
					if (answer == null) {
						Template tmpl = getTemplate();
						if (tmpl != null) { 
							namepan.setText(tmpl.getName());
							pathpan.setText(to.getPath());
						}
						else { 
							namepan.setText(""); 
							pathpan.setText(""); 
						}
					}
					else {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Add template", answer);
						if (!existed) removeFile(to);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
        
        deletetemplate = wf.createButton(pbuttons, "Delete template", SWT.NONE);
        deletetemplate.setEnabled(false);
        deletetemplate.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) 
			{
				Template t = getTemplate();
				if (t == null) return;
				// Read-only templates are refused before anything is deleted.
				if (t.getReadOnly()) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Add template", "Cannot delete read-only template");
					return;
				}
				try {
					// Removes the template's whole folder, then reloads the map so that the list
					// drops it.
					removeFile(new File(t.getReportPath()));
					updateTemplates(t.getReportPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				namepan.setText("");
				pathpan.setText("");
			}
		});
        
        Composite panel = createSelectTemplatePanel(parent);
        panel.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {}
		});
    }
    
    public Template getTemplate() {
    	return tpls.get(selectedTemplateId);
    }
    
    /**
     * Returns null on success, or a message when the reload yields exactly the same ids as before;
     * with no templates loaded it returns null without touching the list.
     */
    private String updateTemplates(String path) {
    	LinkedHashMap<String, Template> oldTemplates = tpls;
    	int i = 0;
    	
    	tpls = new LinkedHashMap<String, Template>(Activator.getDefault().getRenewedReportTemplates());
    	if (tpls.size() == 0) return null;
		templates.removeAll();		    	
		
		for (Template tpl : tpls.values()) {
			templates.add(tpl.getName());
			// Counts the ids present both before and after. Old {a, b} and new {a, b} give 2,
			// equal to both sizes, so nothing was added. New {a, b, c} gives 2 against size 3 and
			// passes.
			if (oldTemplates.containsKey(tpl.getId())) i++;
		}
		
		if (i == oldTemplates.size() && tpls.values().size() == i) 
			return "Target folder is not a template folder or requality already contains added template!";
		
		Iterator<Template> titer = tpls.values().iterator();
		Iterator<String> kiter = tpls.keySet().iterator();
		// Both iterators walk the same map in step, pairing each key with its template; if several
		// templates match, the last one wins.
		while (titer.hasNext()) {
			String id = kiter.next();
			Template t = titer.next();
			if (t.getReportPath().equals(path)) selectedTemplateId = id;
		}
			
		templates.setSelection(new String[] {selectedTemplateId});
		templates.redraw();
		templates.update();
		return null;
    }
    
    private Composite createSelectTemplatePanel(Composite parent) {
    	Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new FillLayout());
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        panel.setLayoutData(gd);
		
    	// Created before the early return below, so the list widget exists even when no templates
    	// are loaded.
    	templates = new List(panel, SWT.BORDER | SWT.H_SCROLL | SWT.READ_ONLY);
    	
    	tpls = new LinkedHashMap<String, Template>(Activator.getDefault().getReportTemplates());
        if (tpls.size() == 0) return panel;
    	
    	// Falls back to a fixed template id when none has been chosen yet.
    	if (selectedTemplateId == null) selectedTemplateId = "com.galdafen.requality.reports.requirements";
    	
		for (Template tpl : tpls.values()) {
			templates.add(tpl.getName());
		}
		
		Iterator<String> it = tpls.keySet().iterator();
		String curId = "";
		int i;
		// After the loop, i is one past the matching key's position. Keys [a, b, c] with b
		// selected stop at i = 2, which gives row 1. With no match the loop ends at i = size, and
		// the last row is selected.
		for (i = 0; (i < tpls.size()) && !selectedTemplateId.equals(curId); i++) {
			curId = it.next();
		}
		templates.select(i - 1);
		
		templates.addMouseListener(new MouseListener() {

			public void mouseUp(MouseEvent e) {}
			
			public void mouseDown(MouseEvent e) {
				Iterator<String> it = tpls.keySet().iterator();
				// Advances the key iterator (selection index + 1) times, so row 2 takes three
				// steps and ends on the third key. With no selection (index -1) the loop does not
				// run and the previous id stays.
				for (int i = 0; i < templates.getSelectionIndex() + 1; i++) {
					selectedTemplateId = it.next();
				}
				Template t = getTemplate();
				if (t != null) {
					namepan.setText(t.getName() == null ? "" : t.getName());
					pathpan.setText(t.getReportPath() == null ? "" : t.getReportPath());
					// Delete is only offered for writable templates.
					deletetemplate.setEnabled(!t.getReadOnly());
				} else {
					namepan.setText("");
					pathpan.setText("");
				}
			}

			public void mouseDoubleClick(MouseEvent e) {}	
		});
		
	    return panel;
    }
}

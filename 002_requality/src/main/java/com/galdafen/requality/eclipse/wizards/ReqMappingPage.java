/*
 * Wizard page that lets the user pair class names read from a ReqIF file with Requality types.
 * Class names come from the file chosen in the owning import wizard, and types come from the
 * plugin's additional types. Each refresh drops entries that have vanished and auto-links new
 * names that match exactly. mapping holds class to type and mappingIndex holds class to the row
 * text shown in result, so every add or remove must update both maps and that list together.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.tools.ReqIFConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.w3c.dom.Document;

public class ReqMappingPage extends WizardPage {

	/**
	 * Settings passed in by the wizard; getDialogSettings returns these instead of doing its
	 * default lookup.
	 */
	DialogSettings ds = null;
	
	@Override
	protected IDialogSettings getDialogSettings() {
		return ds;
	}
	
	/**
	 * True while Ctrl is held with focus on the type list. The key listeners below set and clear
	 * it, and the type list's mouse handler reads it.
	 */
	private boolean pressed = false;
	
	List type;
	List reqtype;
	List result;
	
	Control con;

	public ReqMappingPage(DialogSettings dialogSettings) {
		super("MapReqIFTypes");
		setTitle("Types mapping");
		setDescription("Map Requality types to ReqIF elements to be imported");   
		ds = dialogSettings;
	}

	/**
	 * Class name to its chosen Requality type. There is one entry per class, so mapping a class
	 * again replaces its type.
	 */
	private Map<String, String> mapping = new HashMap<String, String>();
	
	/**
	 * Class name to its row text in result, e.g. "Foo -> Bar"; used to find the row to remove.
	 */
	private Map<String, String> mappingIndex = new HashMap<String, String>();
	
	public void createControl(Composite parent) {
		con = parent = new Composite(parent, SWT.NONE);
		con.setLayoutData(new GridData(1808));
		
		parent.setLayout(new GridLayout(1, true));
		
        GridLayout gl = new GridLayout(2, true);
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginBottom = 0;
		
        Composite lists = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(1808);
        gd.verticalIndent = 0;
        gd.horizontalIndent = 0;
        lists.setLayoutData(gd);
		lists.setLayout(gl);
		
        Composite sublist = new Composite(lists, SWT.NONE);        
        gd = new GridData(1808);
        gd.verticalIndent = 0;
        gd.horizontalIndent = 0;
        sublist.setLayoutData(gd);
		
        gl = new GridLayout(2, true);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
    	gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginBottom = 0;
		sublist.setLayout(gl);
        
        type = new List(sublist, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        gd = new GridData(1808);
        gd.verticalIndent = 0;
        gd.horizontalIndent = 0;
        type.setLayoutData(gd);
        
        reqtype = new List(sublist, SWT.H_SCROLL | SWT.V_SCROLL);  
        gd = new GridData(1808);
        gd.verticalIndent = 0;
        gd.horizontalIndent = 0;
        reqtype.setLayoutData(gd);
        
        // This runs before result exists. No link is attempted because the type list is still
        // empty, so initSecondField never touches result here.
        this.updateSecondField();
              
        result = new List(lists, SWT.H_SCROLL | SWT.V_SCROLL);   
        gd = new GridData(1808);
        gd.verticalIndent = 0;
        gd.horizontalIndent = 0;
        result.setLayoutData(gd);
		
        Composite buttons = new Composite(parent, SWT.NONE);        
        buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buttons.setLayout(new RowLayout());
		
        final Button addLink = new Button(buttons, SWT.NONE);
        addLink.setText("Add mapping");
        final Button removeLink = new Button(buttons, SWT.NONE);
        removeLink.setText("Remove mapping");

        addLink.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				int reqIndex = reqtype.getSelectionIndex();
				int[] typeIndices = type.getSelectionIndices();
				String[] sels = type.getSelection();
				// Requires one Requality type and at least one class to be selected. Any selected
				// class that is already mapped has its old row removed first, so a class never
				// shows two rows.
				if (reqIndex > -1 && typeIndices.length > 0) {
					for (String typeName : sels) {
						if (mapping.containsKey(typeName)) {
							mapping.remove(typeName);
							String index = mappingIndex.get(typeName);
							mappingIndex.remove(typeName);
							result.remove(index);
						}
						addLink(typeName, reqtype.getSelection()[0]);
					}
				}
			}        	
        });
        removeLink.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				int sel = result.getSelectionIndex();
				// Removal works by row text. The text contains the class name, so at most one
				// mappingIndex value matches, and that key is dropped from both maps.
				if (sel > -1) {
					String val = result.getSelection()[0];
					result.remove(val);
					String mi = null;
					for (String key : mappingIndex.keySet()) {
						if (mappingIndex.get(key).equals(val))
							mi = key;
					}
					mappingIndex.remove(mi);
					mapping.remove(mi);
				}		
			}        	
        });
        
        type.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				if (event.keyCode == SWT.CTRL)
					pressed = true;
			}
        });
        type.addListener(SWT.KeyUp, new Listener() {
			public void handleEvent(Event event) {
				if (event.keyCode == SWT.CTRL)
					pressed = false;
			}
        });
        
        // With Ctrl held, clicking a single type selects every type sharing its suffix after the first dot
        type.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				result.deselectAll();
				removeLink.setEnabled(false);
				if (type.getSelectionCount() == 1 && pressed) {
					String sel = type.getSelection()[0];
					ArrayList<String> tosel = new ArrayList<String>();
					for (String s : type.getItems()) {
						if (isFirstColumnSame(s, sel)) {
							tosel.add(s);
						}
					}
					type.setSelection(tosel.toArray(new String[0]));
				} 		
			}
        });
        reqtype.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				result.deselectAll();
				removeLink.setEnabled(false);
			}
        });
        // Selecting a result row clears the other two selections and enables removal; clicks in
        // the other lists disable it again.
        result.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				reqtype.deselectAll();
				type.deselectAll();
				removeLink.setEnabled(true);			
			}
        });
        
        // Stays disabled until a result row is clicked.
        removeLink.setEnabled(false);
        setControl(con);
        // Classes are loaded last, once result exists, so auto-links can add rows.
        this.updateFirstField();
	}
	
	/**
	 * Classes missing from the new set are removed along with their mapping and row. Each class
	 * not yet listed is then added and linked to every Requality type that isClose accepts.
	 */
	public void initFirstField(Set<String> classes) {
		for (String s : type.getItems()) {
			if (!classes.contains(s)) {
				type.remove(s);
				mapping.remove(s);
				String link = mappingIndex.get(s);
				if (link != null)
					result.remove(link);
				mappingIndex.remove(s);
			}
		}
		Set<String> typeNames = new HashSet<String>();
		for (String s : type.getItems()) {
			typeNames.add(s);
		}
		
		Set<String> reqtypes = new HashSet<String>();
		for (String s : reqtype.getItems()) {
			reqtypes.add(s);
		}
		
		for (String s : classes) {
			if (!typeNames.contains(s)) {
				type.add(s);
				
				for (String k : reqtypes) {
					if (isClose(s, k)) {
						addLink(s, k);
					}
				}
			}
		}
	}

	/**
	 * Compares the text from the first dot onward, dot included. "A.Req" and "B.Req" both give
	 * ".Req", so the result is true. If either string lacks a dot, it returns false.
	 */
	protected boolean isFirstColumnSame(String s, String other) {
		if (s.indexOf(".") != -1 && other.indexOf(".") != -1) {
			return s.substring(s.indexOf(".")).equals(other.substring(other.indexOf(".")));
		} else
			return false;
	}

	/**
	 * Only an exact, case-sensitive match counts, so "Req" links to "Req" but not to "req".
	 */
	protected boolean isClose(String s, String k) {
		return s.equals(k);
	}

	/**
	 * For each listed Requality type absent from types, every class mapped to it loses its
	 * mapping, its row and its entry in the class list. New types are then added and linked to a
	 * class of the same name.
	 */
	public void initSecondField(Set<String> types) {
		for (String s : reqtype.getItems()) {
			if (!types.contains(s)) {
				// Iterates a copy of the keys because mapping is modified inside the loop.
				for (String key : new ArrayList<String>(mapping.keySet())) {
					if (mapping.get(key).equals(s)) {
						type.remove(key);
						mapping.remove(key);
						String link = mappingIndex.get(key);
						if (link != null)
							result.remove(link);
						mappingIndex.remove(key);
					}
				}
			}
		}
		Set<String> typeNames = new HashSet<String>();
		for (String s : type.getItems()) {
			typeNames.add(s);
		}
		Set<String> reqtypes = new HashSet<String>();
		for (String s : reqtype.getItems()) {
			reqtypes.add(s);
		}		
		for (String s : types) {
			if (!reqtypes.contains(s)) {
				reqtype.add(s);
				
				if (typeNames.contains(s)) {
					addLink(s, s);
				}
			}
		}
	}

	/**
	 * Does not check for an existing mapping. Callers remove the old row first; otherwise result
	 * would keep a stale row while both maps point to the new one.
	 */
	protected void addLink(String typeName, String reqTypeName) {
		mapping.put(typeName, reqTypeName);
		String ret = typeName + " -> " + reqTypeName;
		mappingIndex.put(typeName, ret);
		result.add(ret);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Types are refreshed before classes, so newly found classes are auto-linked against the
		// current type list.
		this.updateSecondField();
		this.updateFirstField();
	}

	public void updateFirstField() {
		// The cast requires this page to be hosted by ImportFromReqIFWizard. If no file is
		// selected or the document fails to load, both lists stay as they are.
		IFile f = ((ImportFromReqIFWizard) getWizard()).getSelectedFile();
		if (f != null) {
			Document d = ReqIFConverter.loadReqIFModel(f);
			if (d != null) {
				Set<String> str = ReqIFConverter.loadReqIFClasses(d);
				this.initFirstField(str);			
			}
		}
	}

	public void updateSecondField() {
		this.initSecondField(RequalityPlugin.getAdditionalTypes().keySet());
	}

	/**
	 * Returns the field itself, so edits made on the page afterwards show through to the caller.
	 */
	public Map<String, String> getMapping() {
		return mapping;
	}
	
}

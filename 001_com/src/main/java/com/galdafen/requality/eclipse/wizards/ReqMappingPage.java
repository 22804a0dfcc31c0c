/*
 * Maps ReqIF spec object type names (left list, several may be selected) to Requality type names
 * (middle list, the keys of RequalityPlugin.getAdditionalTypes), with each pair shown in the right
 * list as "type -> reqType". The map mapping holds type to Requality type, and mappingIndex holds
 * type to its displayed string so that the result entry can be found and removed. initFirstField
 * and initSecondField bring each list in line with a new set of names, dropping entries that are
 * gone together with their links. They auto-link new names in two passes: exact name match first,
 * then any still unmapped name to "Requirement". Both lists are reloaded each time the page
 * becomes visible.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.tools.reqif.ReqIFModel;
import com.galdafen.requality.tools.reqif.SpecObjectType;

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

public class ReqMappingPage extends WizardPage {

	/**
	 * Returned by getDialogSettings, so the page reads from and writes to the settings it was
	 * given.
	 */
	DialogSettings ds = null;
	ImportFromReqIFWizard wiz;

	List type;
	List reqtype;
	List result;
	Control con;

	public ReqMappingPage(DialogSettings dialogSettings,ImportFromReqIFWizard wizard) {
		super("MapReqIFTypes");
		setTitle("Types mapping");
		setDescription("Map Requality types to ReqIF elements to be imported");
		ds = dialogSettings;
		this.wiz = wizard;
	}

	/**
	 * Switches isClose between exact name equality (true) and "matches Requirement" (false); the
	 * init methods set it around their two passes.
	 */
	protected boolean	firstPass	= true;
	/**
	 * Tracks whether Ctrl is held down in the type list, updated by its key listeners.
	 */
	private boolean pressed = false;

	@Override
	protected IDialogSettings getDialogSettings() {
		return ds;
	}

	private Map<String, String> mapping = new HashMap<>();
	/**
	 * Keeps the exact string added to the result list for each type, since the list can only
	 * remove by value or index.
	 */
	private Map<String, String> mappingIndex = new HashMap<>();

	@Override
	public void createControl(Composite parent) {
		con = new Composite(parent, SWT.NONE);
		con.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent = (Composite) con;
		parent.setLayout(new GridLayout(1, true));
		GridLayout gl;
		GridData gd;
		gl = new GridLayout(2, true);
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginBottom = 0;
		Composite lists = new Composite(parent, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		lists.setLayoutData(gd);
		lists.setLayout(gl);
		Composite sublist = new Composite(lists, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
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
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		type.setLayoutData(gd);
		reqtype = new List(sublist, SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		reqtype.setLayoutData(gd);
		updateSecondField();
		result = new List(lists, SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		result.setLayoutData(gd);
		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		buttons.setLayout(new RowLayout());
		Button addLink = new Button(buttons, SWT.NONE);
		addLink.setText("Add mapping");
		addLink.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Every selected type is relinked to the single selected Requality type. Any old
				// link is dropped first, both from the maps and from the result list.
				int reqIndex = reqtype.getSelectionIndex();
				int[] typeIndices = type.getSelectionIndices();
				String [] selectedTypes = type.getSelection();
				if (reqIndex > -1 && typeIndices.length > 0) {
					for (String i : selectedTypes) {
						if (mapping.containsKey(i)) {
							mapping.remove(i);
							String ind = mappingIndex.get(i);
							mappingIndex.remove(i);
							result.remove(ind);
						}
						addLink(i, reqtype.getSelection()[0]);
					}
				}
			}
		});
		Button removeLink = new Button(buttons, SWT.NONE);
		removeLink.setText("Remove mapping");
		removeLink.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				int sel = result.getSelectionIndex();
				if (sel > -1) {
					// The display string is looked up back to its type in mappingIndex. Each type
					// has only one string, so at most one key matches.
					String val = result.getSelection()[0];
					result.remove(val);
					String mi = null;
					for (String s : mappingIndex.keySet()) {
						if (mappingIndex.get(s).equals(val)) {
							mi = s;
						}
					}
					mappingIndex.remove(mi);
					mapping.remove(mi);
				}
			}
		});
		type.addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				if (event.keyCode == SWT.CTRL) {
					pressed = true;
				}
			}
		});
		type.addListener(SWT.KeyUp, new Listener() {
			@Override
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				if (event.keyCode == SWT.CTRL) {
					pressed = false;
				}
			}
		});
		// With Ctrl held and one item selected, this selects every item with the same suffix from
		// the first "." onward.
		type.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				result.deselectAll();
				removeLink.setEnabled(false);
				if (type.getSelectionCount() == 1 && pressed) {
					String sel = type.getSelection()[0];
					ArrayList<String> tosel = new ArrayList<>();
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
			@Override
			public void handleEvent(Event event) {
				result.deselectAll();
				removeLink.setEnabled(false);
			}
		});
		result.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				reqtype.deselectAll();
				type.deselectAll();
				removeLink.setEnabled(true);
			}
		});
		removeLink.setEnabled(false);
		setControl(con);
		updateFirstField();
	}

	public void initFirstField(Set<String> types) {
		// Drops types no longer present, together with their mapping and result entry, before
		// adding the new ones.
		for (String s : type.getItems()) {
			if (!types.contains(s)) {
				type.remove(s);
				mapping.remove(s);
				String s2 = mappingIndex.get(s);
				if (s2 != null) {
					result.remove(s2);
				}
				mappingIndex.remove(s);
			}
		}
		Set<String> s2 = new HashSet<>();
		for (String s : type.getItems()) {
			s2.add(s);
		}
		Set<String> reqtypes = new HashSet<>();
		for (String s : reqtype.getItems()) {
			reqtypes.add(s);
		}
		if (types == null) {
			return;
		}
		// For a new type, an exact name match in the Requality list links first. Otherwise the
		// second pass links it to "Requirement", if that name is present. For example,
		// "Requirement" links to itself, and "Heading" links to "Requirement".
		for (String s : types) {
			if (!s2.contains(s)) {
				type.add(s);
				firstPass = true;
				for (String k : reqtypes) {
					if (isClose(s, k)) {
						addLink(s, k);
					}
				}
				firstPass = false;
				// second try
				for (String k : reqtypes) {
					if (!mappingIndex.containsKey(s)) {
						if (isClose(s, k)) {
							addLink(s, k);
						}
					}
				}
			}
		}
	}

	/**
	 * Compares the text from the first dot to the end, and both strings need a dot. "a.x" and
	 * "b.x" match; "a" and "a" do not.
	 */
	protected boolean isFirstColumnSame(String s, String s2) {
		if (s.indexOf(".") != -1 && s2.indexOf(".") != -1) {
			return s.substring(s.indexOf(".")).equals(s2.substring(s2.indexOf(".")));
		}
		return false;
	}

	protected boolean isClose(String s, String k) {
		return firstPass ? s.equals(k) : k.equals("Requirement");
	}

	public void initSecondField(Set<String> set) {
		// A Requality type that has gone takes every ReqIF type mapped to it out of the type list,
		// the maps and the result list.
		for (String s : reqtype.getItems()) {
			if (!set.contains(s)) {
				// iterate over a copy, entries are removed inside the loop
				for (String s2 : new ArrayList<>(mapping.keySet())) {
					if (mapping.get(s2).equals(s)) {
						type.remove(s2);
						mapping.remove(s2);
						String s3 = mappingIndex.get(s2);
						if (s3 != null) {
							result.remove(s3);
						}
						mappingIndex.remove(s2);
					}
				}
			}
		}
		// Snapshot of the current ReqIF types, used as link candidates for newly added Requality
		// types.
		Set<String> s2 = new HashSet<>();
		for (String s : type.getItems()) {
			s2.add(s);
		}
		Set<String> reqtypes = new HashSet<>();
		for (String s : reqtype.getItems()) {
			reqtypes.add(s);
		}
		for (String s : set) {
			if (!reqtypes.contains(s)) {
				reqtype.add(s);
				firstPass = true;
				for (String k : s2) {
					if (isClose(k, s)) {
						addLink(k, s);
					}
				}
				firstPass = false;
				// second try
				for (String k : s2) {
					if (!mappingIndex.containsKey(k)) {
						if (isClose(k, s)) {
							addLink(k, s);
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing if the same pair already exists. Otherwise it replaces the type's old result
	 * entry, so each type has at most one pair shown.
	 */
	protected void addLink(String type, String reqType) {
		if (mapping.containsKey(type) && mapping.get(type).equals(reqType)) {
			return;
		}
		if (mapping.containsKey(type)) {
			result.remove(mappingIndex.get(type));
		}
		mapping.put(type, reqType);
		String ret = type + " -> " + reqType;
		mappingIndex.put(type, ret);
		result.add(ret);
	}

	@Override
	public void setVisible(boolean visible) {
		// Reloads the Requality types first, then the ReqIF types from the wizard's model, each
		// time the page is shown or hidden.
		super.setVisible(visible);
		updateSecondField();
		updateFirstField();
	}

	public void updateFirstField() {
		// Nothing is loaded until the wizard has a selected file and a model.
		IFile f = ((ImportFromReqIFWizard) getWizard()).getSelectedFile();
		if (f != null) {
			ReqIFModel d = wiz.getModel();
			if (d != null) {
				Set<String> str = new HashSet<>();
				for (SpecObjectType sot : d.getSpecObjectTypes()) {
					str.add(sot.getNameOrId());
				}
				initFirstField(str);
			}
		}
	}

	public void updateSecondField() {
		// When createControl calls this, the type list is still empty, so no links are attempted
		// and the result list, which does not exist yet, is not touched.
		initSecondField(RequalityPlugin.getAdditionalTypes().keySet());
	}

	/**
	 * Returns the live map, so later edits on the page show through it.
	 */
	public Map<String, String> getMapping() {
		return mapping;
	}
}

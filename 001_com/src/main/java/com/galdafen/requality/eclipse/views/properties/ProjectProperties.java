/*
 * A project property page for the Requality tree of the selected project, with controls for the
 * sort method, separate sorting by element type, the full-name mode and whether element
 * descriptions are shown in the explorer. setElement looks up the project's TreeDB through the
 * tracker and keeps its root node, which createContents then reads to fill the widgets. performOk
 * writes the widget values back into that TreeDB, commits the root's attributes and walks the tree
 * so that labels are refreshed. performDefaults only resets the widgets and sets a flag, and
 * performOk acts on that flag.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.SortingSettings;
import com.galdafen.requality.core.SortingSettings.SortingMethod;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class ProjectProperties extends PropertyPage implements IWorkbenchPropertyPage {
	/**
	 * Items are added in SortingMethod.values() order, so a combo index and an enum ordinal mean
	 * the same method.
	 */
	private Combo sbllist;
	private Combo nametype;
	/**
	 * Root node of the project's tree, set in setElement; performOk dereferences it without a null
	 * check.
	 */
	private TreeNode nodeToStore;
	private IProject project;
	
	private Text helpLabel;
	private Button mixcheck;
	private Button desctext;
	/**
	 * Set by performDefaults and cleared by performOk once the stored settings have been removed.
	 */
	private boolean defaultsRestored;
	
	private static final String desciption_text = "Sort method:";
	private static final String LOCATIONS_TEXT = "Requirements are sorted by location position in document. " +
			"If there are several documents sorting depends on document names. " +
			"If requirement has several locations sorting depends only on the first location. " +
			"Requirements without locations are at the end of the list and are sorted by name.";
	private static final String NAMES_TEXT = "Requirements are sorted by name (first, in ascending order, then in alphabetical order). " +
			"In case of coincidence or lack of names requirements are sorted by id.";
	private static final String INDEX_TEXT = "Requirements are sorted by index. Initial value of index will be determined by names.";
	
	
	Composite isc;
	ScrolledComposite sc;
	
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);	
		composite.setLayout(new GridLayout(1, true));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Group container2 = new Group(composite, SWT.NONE);
		container2.setText("Sort options:");
		container2.setLayout(new GridLayout(2, false));
		container2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label label = new Label(container2, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(desciption_text);
		
		SortingSettings settings = TreeDB.loadSettings(nodeToStore);
		SortingMethod currentMethod = settings.getMethod();
		sbllist = new Combo(container2, SWT.NONE);

		for (SortingMethod sm: SortingMethod.values()) {
			sbllist.add(SortingSettings.getSortingName(sm));
		}
		// Selects the entry whose position matches the current method; if nothing matches, the
		// combo keeps no selection.
		SortingMethod[] methods = SortingMethod.values();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i] == currentMethod) {
				sbllist.select(i);
			}
		}
		sbllist.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (helpLabel != null) {
					int sel = sbllist.getSelectionIndex();
					// With no selection the index is -1, so it falls back to the first enum
					// constant to avoid an out-of-range array access.
					if (sel < 0) sel = 0;
					SortingMethod sm = SortingMethod.values()[sel];
					// Any method other than BY_LOCATIONS or BY_INDEX shows the name-sorting help,
					// and the group is laid out again because the new text can need more lines.
					helpLabel.setText(sm == SortingMethod.BY_LOCATIONS ? LOCATIONS_TEXT : sm == SortingMethod.BY_INDEX ? INDEX_TEXT : NAMES_TEXT);
					container2.layout();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		sbllist.setLayoutData(new GridData());
		
		helpLabel = new Text(container2, SWT.WRAP);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gridData.horizontalSpan = 2;
		// The width hint stops the wrapping text from asking for its full single-line width, so it
		// wraps within the page.
		gridData.widthHint = 200;
		helpLabel.setLayoutData(gridData);
	    helpLabel.setBackground(container2.getBackground());
		helpLabel.setText(currentMethod == SortingMethod.BY_LOCATIONS ? LOCATIONS_TEXT : 
			currentMethod == SortingMethod.BY_INDEX ? INDEX_TEXT : NAMES_TEXT);
		
		mixcheck = new Button(container2, SWT.CHECK);
		GridData gd4 = new GridData();
		gd4.horizontalSpan = 2;
		mixcheck.setLayoutData(gd4);
		mixcheck.setText("Sort elements types separately");
		// Without a stored node the checkbox stays unchecked.
		if (nodeToStore != null) {
			mixcheck.setSelection(settings.getSeparateByTypesFlag());
		}

		Text helpLabel2 = new Text(container2, SWT.WRAP);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gridData.horizontalSpan = 2;
		gridData.widthHint = 200;
	    helpLabel2.setLayoutData(gridData);
	    helpLabel2.setBackground(container2.getBackground());
	    String help = "Sorting can be made separately for different kinds of elements. If check box is "
	    		+ "checked then elements will be sorted separately.";
	    helpLabel2.setText(help);
	    
		container2.layout();
		
		Group container3_5 = new Group(composite, SWT.NONE);
		container3_5.setText("Full name settings:");

		container3_5.setLayout(new GridLayout(2, false));
		container3_5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		label = new Label(container3_5, SWT.NONE);
		label.setText("Full name mode:");
		
		nametype = new Combo(container3_5, SWT.NONE);
		nametype.add("By Full Name"); //$NON-NLS-1$
		nametype.add("By User-Visible Name");
		
		if (nodeToStore != null)
			nametype.select(nodeToStore.getTreeDB().getFullNameMode() ? 1 : 0);
		
		Group container5 = new Group(composite, SWT.NONE);
		container5.setText("Requality Explorer settings:");

		container5.setLayout(new GridLayout(2, false));
		container5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		label = new Label(container5, SWT.NONE);
		label.setText("Show description on elements");
		
		desctext = new Button(container5, SWT.CHECK);
		if (nodeToStore != null)
			desctext.setSelection(!nodeToStore.getTreeDB().textIsSimple);
		
		return composite;
	}
	
	@Override
	public void setElement(IAdaptable element) {
		// Elements other than projects, or projects with no tree in the tracker, leave nodeToStore
		// unchanged.
		if (element instanceof IProject) {
			project = (IProject) element;
			TreeDB db = EclipseTracker.getTracker().getTree(project);
			if (db != null) {
				nodeToStore = db.getRootNode();
				SortingSettings settings = db.getSortingSettings();
				// The widgets may not exist yet, so each update is guarded and only applies when
				// the page was already built.
				if (sbllist != null) {
					SortingMethod[] methods = SortingMethod.values();
					for (int i = 0; i < methods.length; i++) {
						if (methods[i] == settings.getMethod()) {
							sbllist.select(i);
						}
					}
				}
				if (mixcheck != null) {
					mixcheck.setSelection(settings.getSeparateByTypesFlag());
				}
				if(desctext != null){
					desctext.setSelection(!db.textIsSimple);					
				}
			}
		}
	}


	public boolean performOk() {
		int sel = sbllist.getSelectionIndex();
		// No selection falls back to the first sorting method, as in the combo listener.
		if (sel == -1) sel = 0;
		// After Restore Defaults the stored settings are removed as the references page does.
		if (defaultsRestored) {
			ProjectReferenceProperties.removeStoredSettings(nodeToStore);
			defaultsRestored = false;
		}
		nodeToStore.getTreeDB().setSortingMethod(SortingSettings.init(
				SortingSettings.SortingMethod.values()[sel], mixcheck.getSelection()), false);
		// An index of -1 or 0 gives false and index 1 gives true; for example, choosing "By
		// User-Visible Name" stores true.
		nodeToStore.getTreeDB().setFullNameMode(nametype.getSelectionIndex() > 0);
		nodeToStore.getTreeDB().textIsSimple = !desctext.getSelection();
		nodeToStore.commitAttributes();
		// Labels depend on these settings, so every active child below the root gets its "_label"
		// attribute refreshed.
		fireOutClear(nodeToStore);
		return true;
	}

	private void fireOutClear(TreeNode parentNode) {
		// Depth-first: each child is refreshed, committed and recursed into before this node's
		// shown children are cleared.
		for (UUID uid: parentNode.getActiveWorkChildrenUUIDs()) {
			TreeNode node = parentNode.getTreeDB().getCachedNodeOrVirt(uid);
			// UUIDs that resolve to no cached or virtual node are skipped, along with their
			// subtrees.
			if (node != null) {
				node.attrs().updateAttribute("_label");
				node.commitAttributes();
				fireOutClear(node);
			}
		}
		parentNode.clearShownChildren();
	}
	


	@Override
	protected void performDefaults() {	
		// This sets only the sort method combo; the separate-by-types checkbox keeps its current
		// state.
		sbllist.select(1); // sort by locations is default sorting algorithm.
		helpLabel.setText(LOCATIONS_TEXT);
		helpLabel.getParent().layout();

		// The stored node is reset by performOk, so Cancel leaves it as it was.
		defaultsRestored = true;
		nametype.select(0);
		desctext.setSelection(false);
		super.performDefaults();
	}
}

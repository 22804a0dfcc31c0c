/*
 * Edits a project's settings that are stored as attributes on the root node of the project's tree,
 * which is taken from TreesTracker. setElement loads that root node, the saved reference names and
 * the merged rename pairs, and createContents builds its widgets from that state. The widgets
 * cover a sort combo with help text, a separate-types checkbox, a rename editor (a list of
 * reference names, a table of name-to-replacement pairs, two text fields and a Set button), a
 * full-name-mode combo and a default reference name field. performOk writes everything back, saves
 * the node, sets the full name mode on the TreeDB and passes the merged renames to
 * TraceabilityDataSource. Rename pairs equal to an entry of the static globalRenames map are not
 * stored per project, because getNamesAcronyms supplies them again.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.report.TraceabilityDataSource;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Project property page with sort options, reference renames,
 * full name mode and default reference name settings.
 */
public class ProjectProperties extends PropertyPage implements IWorkbenchPropertyPage {
	
	/**
	 * Sort choice by index: 0 names, 1 locations, 2 index; performOk turns the index into the two
	 * boolean attributes.
	 */
	private Combo sbllist;
	private Combo nametype;
	/**
	 * Root node of the project's tree, where every setting is read and written; it stays null when
	 * the tracker has no tree for the project, and then most reads fall back to defaults and
	 * performOk stores nothing.
	 */
	private TreeNode nodeToStore;
	private IProject p;
	private Text helpLabel;
	private Text defRefName;
	private Button mixcheck;
	
	private static final String desciption_text = 
			"Sort method:";
	
	private static final String LOCATIONS_TEXT = 
			"Requirements are sorted by location position in document. If there are several documents " +
			"sorting depends on document names. If requirement has several locations sorting depends only" +
			" on the first location. Requirements without locations are at the end of the list and are " +
			"sorted by name.";
	private static final String NAMES_TEXT = 
			"Requirements are sorted by name (first, in ascending order, then in alphabetical order). " + 
			"In case of coincidence or lack of names requirements are sorted by id.";
	
	private static final String INDEX_TEXT = 
			"Requirements are sorted by index. Initial value of index will be determined by names.";
	
	/**
	 * Root-node attribute holding the list of reference attribute keys found by loadNames.
	 */
	private static final String PREFERENCE_NAMES = "_com.galdafen.requality.reference_names";
	/**
	 * Root-node attribute holding rename pairs as a flat list: name, replacement, name,
	 * replacement.
	 */
	private static final String PREFERENCE_REPLS = "_com.galdafen.requality.reference_replaces";
	/**
	 * Static map shared by every instance and replaced wholesale by setGlobalRenames; its entries
	 * fill gaps in getNamesAcronyms and mark pairs that performOk skips.
	 */
	private static Map<String, String> globalRenames = new HashMap<String, String>();
	private static final String RENAME_ATTRIBUTE = "_renameOptions";
	private Set<String> names = new HashSet<>();
	/**
	 * Keyed by reference name, so there is at most one pair per name; the table rows mirror its
	 * values.
	 */
	private Map<String, ReplPair> replacementMap = new HashMap<>();
	private Text torename;
	private Text replacement;
	private List listname;
	private TableViewer repl;
	private Button button;
	/**
	 * Inner content of sc; updateComposite sizes sc from it.
	 */
	Composite isc;
	ScrolledComposite sc;
	/**
	 * Rename pair shown as one table row; equals compares the name only, so 'A'->'B' equals
	 * 'A'->'C'.
	 */
	private class ReplPair{
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ReplPair)
				return (name.equals(((ReplPair)obj).name));
			return super.equals(obj);
		}
		private String name;
		private String repl;
		public ReplPair(String name, String repl){
			this.name = name;
			this.repl = repl;
		}
		/**
		 * Text of the table's first column, e.g. 'ref' -> 'link'.
		 */
		public String toString(){
			return "'"+name+"' -> '"+repl+"'";
		}
	};
	
	@Override
	protected Control createContents(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout l = new GridLayout(1, true);
		
		c.setLayout(l);
		c.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group container2 = new Group(c, SWT.NONE);
		container2.setText("Sort options:");
		
		GridLayout m = new GridLayout(2, false);
		container2.setLayout(m);
		container2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label k = new Label(container2, SWT.NONE);
		GridData gd = new GridData();
		k.setLayoutData(gd);
		k.setText(desciption_text);
		
		sbllist = new Combo(container2, SWT.NONE);
		sbllist.add("By Names");
		sbllist.add("By Locations");
		sbllist.add("By Index");
		
		// With no stored node both state getters return true, so index 2 is chosen; with only
		// _sort_by_locations true, 1; otherwise 0.
		sbllist.select(getSortByIndexState()?2:(getSortByLocationsState()?1:0));
		sbllist.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (helpLabel!=null){
					int sel = sbllist.getSelectionIndex();
					// Index 2 gives the index text, 1 the locations text, and 0 or -1 (nothing
					// selected) the names text.
					helpLabel.setText(sel==2?INDEX_TEXT:(sel>0?LOCATIONS_TEXT:NAMES_TEXT));
					container2.layout();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		gd = new GridData();
		sbllist.setLayoutData(gd);
	
		helpLabel = new Text (container2, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd.horizontalSpan = 2;
		gd.widthHint = 200;
		helpLabel.setLayoutData(gd);
		helpLabel.setBackground(container2.getBackground());
		helpLabel.setText(getSortByIndexState() ? INDEX_TEXT : (getSortByLocationsState() ? LOCATIONS_TEXT : NAMES_TEXT));
		
		mixcheck = new Button(container2, SWT.CHECK);
		GridData gd4 = new GridData();
		gd4.horizontalSpan = 2;
		mixcheck.setLayoutData(gd4);
		mixcheck.setText("Sort elements types separately");
		// Without a node the checkbox stays unchecked, though getMixCheckState would report true.
		if (nodeToStore!=null)
			mixcheck.setSelection(getMixCheckState());
		
		Text helpLabel2 = new Text (container2, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd.horizontalSpan = 2;
		gd.widthHint = 200;
		helpLabel2.setLayoutData(gd);
		helpLabel2.setBackground(container2.getBackground());
		helpLabel2.setText("Sorting can be made separately for different kinds of elements. If check box is checked then elements will be sorted separately.");
		
		container2.layout();
		
		Group container3 = new Group(c, SWT.NONE);
		container3.setText("References antonyms:");
		m = new GridLayout(2, false);
		container3.setLayout(m);
		container3.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Builds the rename editor; it reads replacementMap, which setElement has already filled.
		initReferenceRenameComposite(container3);
		
		Group container3_5 = new Group(c, SWT.NONE);
		container3_5.setText("Full name settings:");
		m = new GridLayout(2, false);
		container3_5.setLayout(m);
		container3_5.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		k = new Label(container3_5, SWT.NONE);
		k.setText("Full name mode:");
		nametype = new Combo(container3_5, SWT.NONE);
		nametype.add("By Full Name");
		nametype.add("By User-Visible Name");
		// nodeToStore is set by setElement before this point; a project without a tree in the
		// tracker leaves it null.
		if (nodeToStore != null)
			nametype.select(nodeToStore.getTreeDB().getFullNameMode()?1:0);
		
		Group container4 = new Group(c, SWT.NONE);
		container4.setText("References settings:");
		m = new GridLayout(2, false);
		container4.setLayout(m);
		container4.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		k = new Label(container4, SWT.NONE);
		k.setText("Default reference name:");
		defRefName = new Text(container4, SWT.NONE);
		defRefName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (nodeToStore != null)
			defRefName.setText(nodeToStore.getTreeDB().getDefReferenceName());
		
		return c;
	}
	
	private void initReferenceRenameComposite(Group container3) {
		Composite desccompose = new Composite(container3, 4);
		desccompose.setLayoutData(new GridData(GridData.FILL_BOTH));
		desccompose.setLayout(new GridLayout(2, true));
		Label descl = new Label(desccompose, SWT.HORIZONTAL);
		descl.setText("Select reference name:");
		
		descl = new Label(desccompose, SWT.NONE);
		descl.setText("Available renames:");
		
		sc = new ScrolledComposite(desccompose, SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER);
		sc.setAlwaysShowScrollBars(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan=2;
		sc.setLayoutData(gd);
		sc.setLayout(new GridLayout(1, true));
		
		isc = new Composite(sc, SWT.NONE);
		isc.setLayout(new GridLayout(2, true));
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = sc.getSize().x;
		isc.setLayoutData(gd);
		sc.setContent(isc);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		
		// The reload button is created first so it takes the first cell of isc's two-column grid;
		// its text and listener are set further down.
		Button b = new Button(isc, SWT.NONE);
		b.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		repl = new TableViewer(isc, 67600);
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalSpan = 2;
		repl.getTable().setLayoutData(gd);
		 
		listname =  new List(isc, SWT.NONE);
		listname.setLayoutData(new GridData(GridData.FILL_BOTH));
		 
		final TableViewerColumn column = new TableViewerColumn(repl, 65536);
		column.getColumn().setText("Replacement");
		column.getColumn().setWidth(200);
		column.getColumn().setResizable(true);
		column.getColumn().setMoveable(true);
		  
		// the text column takes all the width except the delete column
		repl.getControl().addControlListener(new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent e) {
				// Leaves 25 pixels for the delete column, which has a fixed width of 25.
				column.getColumn().setWidth(repl.getControl().getSize().x-25);
			}
			
			@Override
			public void controlMoved(ControlEvent e) {
			}
		});
		  
		final TableViewerColumn cdel = new TableViewerColumn(repl, 65536);
		cdel.getColumn().setResizable(false);
		cdel.getColumn().setWidth(25);
		  
		// clicking the delete column removes the rename (global renames are restored)
		cdel.setEditingSupport(new EditingSupport(repl) {
			
			@Override
			protected void setValue(Object element, Object value) {
			}
			
			@Override
			protected Object getValue(Object element) {
				return "";
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor();
			}
			
			@Override
			protected boolean canEdit(Object element) {
				ReplPair pair = (ReplPair)element;
				String name = pair.name;
				boolean glob = globalRenames.containsKey(name);

				// A pair identical to its global rename cannot be deleted. Example: global A->B;
				// clicking A->C removes it and re-adds A->B, while clicking A->B does nothing.
				if (glob && globalRenames.get(name).equals(pair.repl)) return false;
				
				replacementMap.remove(name);
				repl.remove(element);
				if (glob) addAcronym(name, globalRenames.get(name));
				
				updateComposite();
				return false;
			}
		});
		  
		repl.setLabelProvider(new ITableLabelProvider() {
				
				@Override
				public void removeListener(ILabelProviderListener listener) {
				}
				
				@Override
				public boolean isLabelProperty(Object element, String property) {
					return false;
				}
				
				@Override
				public void dispose() {
				}
				
				@Override
				public void addListener(ILabelProviderListener listener) {
				}
				
				@Override
				public Image getColumnImage(Object element, int columnIndex) {
					// The delete icon appears under the same condition that lets canEdit delete a
					// pair, so rows without an icon ignore clicks.
					ReplPair pair = (ReplPair)element;
					String name = pair.name;
					boolean glob = globalRenames.containsKey(name);
					if (columnIndex==1){
						if (!glob||!globalRenames.get(name).equals(pair.repl)){
							return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ELCL_REMOVE");
						}
					}
					return null;
				}
				
				@Override
				public String getColumnText(Object element, int columnIndex) {
					// Column 1 shows only the icon, so it has no text.
					if (columnIndex==1){
						return null;
					}
					return element.toString();
				}
			});
		// Fills the table from the pairs that setElement loaded.
		if (!replacementMap.isEmpty()){
			for (ReplPair rp:replacementMap.values()){
				repl.add(rp);
			}
		}
		
		Composite edit = new Composite(desccompose, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		edit.setLayoutData(gd);
		edit.setLayout(new GridLayout(3, false));
		 
		descl = new Label(edit, SWT.NONE);
		descl.setText("Ref. name to rename");
		descl = new Label(edit, SWT.NONE);
		descl.setText("Replacement name");
		gd = new GridData();
		gd.horizontalSpan=2;
		 
		descl.setLayoutData(gd);
		
		b.setText("Reload reference names");
		
		// Set becomes enabled only when both the name and the replacement are non-empty; any edit
		// of either field re-checks this.
		ModifyListener ml = new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				button.setEnabled(!(torename.getText().isEmpty()||replacement.getText().isEmpty()));
			}
		};
		
		torename = new Text(edit, SWT.NONE);
		torename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		torename.addModifyListener(ml);
		
		replacement = new Text(edit, SWT.NONE);
		replacement.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		replacement.addModifyListener(ml);
		
		button = new Button(edit, SWT.NONE);
		button.setText("Set");
		button.setEnabled(false);
		
		button.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				// Acts on mouse down, not on a selection event, so keyboard activation does not
				// add a pair.
				addAcronym(torename.getText(), replacement.getText());
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
		 
		// loadNames walks the tree and saves the names attribute, so opening the page writes to
		// the root node whenever a tree exists.
		loadNames();
		listname.setItems(names.toArray(new String[0]));
    	listname.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Enables Set before the selection is checked, so an empty selection still leaves
				// the button enabled.
				button.setEnabled(true);
				if (listname.getSelectionCount()<1) return;
				String sel = listname.getSelection()[0];
				// When the name already has a pair, the replacement field is prefilled with it;
				// otherwise the replacement field keeps its previous text.
				if (replacementMap.containsKey(sel))
					replacement.setText(replacementMap.get(sel).repl);
					
				torename.setText(sel);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
    	
    	b.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				// Rescans the tree, clears both fields and disables Set, then replaces the list
				// contents.
				loadNames();
		    	button.setEnabled(false);
		    	torename.setText("");
		    	replacement.setText("");
		    	listname.setItems(names.toArray(new String[0]));
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
    	
    	repl.getTable().addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copies the first selected pair into the fields so it can be edited and set again
				// through addAcronym.
				ReplPair rp = ((ReplPair)((StructuredSelection)repl.getSelection()).getFirstElement());
				if (rp!=null){
					torename.setText(rp.name);
					replacement.setText(rp.repl);
					button.setEnabled(true);
				}
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
    	
    	updateComposite();
	}
	private void updateComposite(){
		// Keeps the current width and asks for isc's preferred height, so sc scrolls vertically
		// when the table or list grows.
		sc.setMinSize(isc.getSize().x, isc.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
		sc.layout(true, true);
	}
	
	/**
	 * Adds or replaces the pair for a name. An empty name only disables Set; the pair is still
	 * added. Example: with A->B present, addAcronym("A","C") removes the A->B row, adds A->C and
	 * overwrites the map entry.
	 */
	protected void addAcronym(String text, String text2) {
		if (text.equals("")) this.button.setEnabled(false);
		
		if (replacementMap.containsKey(text)){
			repl.remove(replacementMap.get(text));
		}
		ReplPair rp = new ReplPair(text, text2);
		repl.add(rp);
		replacementMap.put(text, rp);
		updateComposite();
	}
	@Override
	public void setElement(IAdaptable element) {
		// Only a project element is handled; when the tracker has no tree, nodeToStore stays null
		// and nothing is loaded.
		if (element instanceof IProject){
			p = (IProject)element;
			TreeDB db = TreesTracker.getTracker().getTree(p);
			if (db == null)	return;
			nodeToStore = db.getRootNode();
			
			if (sbllist!=null)
				sbllist.select(getSortByLocationsState()?1:0);
			if (mixcheck!=null)
				mixcheck.setSelection(getMixCheckState());
			
			// Fills names from the stored list without rescanning the tree; createContents then
			// calls loadNames, which rescans.
			Attribute a = nodeToStore.getAttribute(PREFERENCE_NAMES);
			if (a!=null){
				names= new HashSet<>();
				for (Object o:(java.util.List<Object>)a.getValue()){
					names.add(o.toString());
				}
			}
			
			// Includes global renames for names without a project pair, so the table shows both
			// kinds.
			Map<String, String> acr = getNamesAcronyms(db);
			for (String  s:acr.keySet()){
				replacementMap.put(s, new ReplPair(s, acr.get(s)));
			}
			
		}
	}
	
	/**
	 * Collects the key of every REFERENCE-typed attribute on every node of the tree in depth-first
	 * order; duplicates collapse in the set.
	 */
	private void loadNames() {
		names = new HashSet<>();
		// With no node the set is left empty and nothing is stored.
		if (nodeToStore==null) return;
			try {
				TreeNode node = nodeToStore;
				
				DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(node);
			  	Iterator<TreeNode> it = dftw.iterator();
			  	while (it.hasNext()){
			  		for (Attribute a: it.next().getAttributes().values()){
			  			if (a.getResultType().equals(AttributeType.REFERENCE)){
			  				names.add(a.getKey());
			  			}
			  		}
			  	}
			} catch (Exception e) {
			}
			java.util.List<Object> l= new ArrayList<Object>();
			for (String s:names) l.add(s);
			nodeToStore.putAttribute(new Attribute(nodeToStore, AttributeType.LIST, PREFERENCE_NAMES, new ListValue(AttributeType.STRING, l)));
			nodeToStore.saveAttributes();
	}
	
	/**
	 * Static, so other code can read a tree's renames without a page. Project pairs are read
	 * first, then global renames are added only for names the project does not override.
	 */
	public static Map<String, String> getNamesAcronyms(TreeDB db) {
		Map<String, String> mp = new HashMap<String, String>();
		TreeNode node = db.getRootNode();
		if (node!=null){
			Attribute a = node.getAttribute(PREFERENCE_REPLS);
			if (a!=null){
				// stored as a flat list of name/replacement pairs
				java.util.List<Object> l = (java.util.List<Object>)a.getValue();
				// Reads pairs by position; an odd trailing element is ignored. Example: [A, B, C,
				// D] gives A->B and C->D.
				for (int i = 0; i<l.size()/2; i++){
					mp.put(l.get(i*2).toString(), l.get(i*2+1).toString());
				}
			}
		}
		for (String s:globalRenames.keySet()){
			if (!mp.containsKey(s)){
				mp.put(s, globalRenames.get(s));
			}
		}
		return mp;
	}
	@Override
	public boolean performOk() {
			// Without a tree nothing is stored and the page still closes normally.
			if (nodeToStore == null) return true;

			boolean byIndex = (sbllist.getSelectionIndex() == 2);
			nodeToStore.putAttribute(new Attribute(nodeToStore, AttributeType.BOOL, "_sort_by_index", byIndex));
			// Index 0 stores both sort flags as false, 1 sets only locations, 2 sets only index.
			nodeToStore.putAttribute(new Attribute(nodeToStore, AttributeType.BOOL, "_sort_by_locations", sbllist.getSelectionIndex()==1));
			nodeToStore.putAttribute(new Attribute(nodeToStore, AttributeType.BOOL, "_separate_types_in_sort", mixcheck.getSelection()));
			java.util.List<Object> l = new ArrayList<Object>();
			for (ReplPair rp:replacementMap.values()){
				// Pairs equal to the global rename are omitted, because getNamesAcronyms adds them
				// back when reading.
				if (globalRenames.containsKey(rp.name)&&globalRenames.get(rp.name).equals(rp.repl)){
					continue;
				}
				l.add(rp.name);l.add(rp.repl);
			}
			
			nodeToStore.putAttribute(new Attribute(nodeToStore, AttributeType.LIST, PREFERENCE_REPLS, new ListValue(AttributeType.STRING, l)));
			String defText = defRefName.getText();
			// _defRefName is written only when the field differs from what the TreeDB reports, so
			// an unchanged value adds no attribute.
			if (!defText.equals(nodeToStore.getTreeDB().getDefReferenceName())){
				nodeToStore.putAttribute(new Attribute(nodeToStore, AttributeType.STRING,"_defRefName",
						defText));
			}
			// Attributes are saved first, then the full name mode is set and the merged renames
			// are passed on, read back from the same TreeDB.
			nodeToStore.saveAttributes();
			nodeToStore.getTreeDB().setFullNameMode(nametype.getSelectionIndex()>0);
			TraceabilityDataSource.setRevertNames(nodeToStore.getTreeDB(), getNamesAcronyms(nodeToStore.getTreeDB()));
		return true;
	}

	/**
	 * True when there is no node or no attribute; false only when the value is neither the string
	 * "true" nor Boolean true.
	 */
	private boolean getMixCheckState() {
		if (nodeToStore == null) return true;
		Attribute a;
		a = nodeToStore.getAttribute("_separate_types_in_sort");
		if (a!=null&&!a.getValue().equals("true")&&!a.getValue().equals(true))
			return false;
		return true;
	}

	private boolean getSortByLocationsState(){
		// Defaults to true, both without a node and without the attribute.
		if (nodeToStore == null) return true;
		Attribute a;
		a = nodeToStore.getAttribute("_sort_by_locations");
		if (a!=null&&!a.getValue().equals("true")&&!a.getValue().equals(true))
			return false;
		return true;
		
	}
	
	private boolean getSortByIndexState() {
		// True without a node, but false when the attribute is missing, unlike the two getters
		// above.
		if (nodeToStore == null) return true;
		Attribute a;
		a = nodeToStore.getAttribute("_sort_by_index");
		if (a!=null&&(a.getValue().equals("true")||a.getValue().equals(true)))
			return true;
		return false;
	}
	
	@Override
	protected void performDefaults() {
		IPreferenceStore pref = Activator.getDefault().getPreferenceStore();
		// The workbench preference is set here and the node attributes are written on OK; both
		// defaults choose locations sorting.
		pref.setValue("_sort_by_locations", true);
		sbllist.select(1);
		
		helpLabel.setText(sbllist.getSelectionIndex() == 1? LOCATIONS_TEXT : NAMES_TEXT);
		helpLabel.getParent().layout();
		
		String defaultRefName = "";
		if (nodeToStore != null){
			// Removes _defRefName, reads the name the TreeDB reports while it is absent, then puts
			// the old attribute back so the node is unchanged until OK.
			Attribute oldDefRefName = nodeToStore.getAttribute("_defRefName");
			nodeToStore.removeAttribute("_defRefName");
			defaultRefName = nodeToStore.getTreeDB().getDefReferenceName();
			if (oldDefRefName != null) nodeToStore.putAttribute(oldDefRefName);
		}
		// Empties the table and replacementMap, so OK stores an empty project rename list and only
		// global renames remain.
		repl.getTable().clearAll();
		repl.refresh();
    	torename.setText("");
    	replacement.setText("");
    	defRefName.setText(defaultRefName);
    	button.setEnabled(false);
    	replacementMap.clear();
		nametype.select(0);
		
		super.performDefaults();
	}
	

	/**
	 * Static check used outside the page; unlike getSortByLocationsState, a missing attribute
	 * gives false.
	 */
	public static boolean getSortFlagState(TreeNode rootNode) {
		Attribute a;
		a = rootNode.getAttribute("_sort_by_locations");
		if (a!=null&&(a.getValue().equals("true")||a.getValue().equals(true)))
			return true;
		return false;
	}

	/**
	 * Stores the caller's map itself, not a copy, for all pages; later merges and skip checks use
	 * whatever map is current.
	 */
	public static void setGlobalRenames(Map<String,String>
			referenceAcronyms) {
		globalRenames = referenceAcronyms;
	}
	
}

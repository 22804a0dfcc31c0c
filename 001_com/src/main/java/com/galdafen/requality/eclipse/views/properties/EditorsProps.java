/*
 * A project property page that edits, for each of three fixed editors, named profiles listing
 * which tree attributes the editor shows and each one's default value, or a flag to hide it when
 * it has no value. setElement gathers the attribute keys found in the project's tree and loads any
 * profiles already stored on its root node. createContents builds the widgets, and its listeners
 * keep two shared maps in step with the lists and the table, keyed by the current editor and
 * profile. performOk writes both maps back to the root node as one nested list attribute.
 */
package com.galdafen.requality.eclipse.views.properties;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public class EditorsProps extends PropertyPage {
	private static final char SEP = '\u00e2';
	/**
	 * Key of the root-node attribute that holds the profiles; its leading underscore also keeps it
	 * out of the attribute list, since setElement skips keys starting with "_".
	 */
	private static final String ATTR_PROFILES = "_editorsProfiles";
	private List eds;
	private List names;
	private Group container3;
	private List attrList;
	private TableViewer attrSelList;
	/**
	 * Current editor and profile; every listener reads and writes the two maps below under these
	 * two keys, so they must name an existing entry in both.
	 */
	private String selEd;
	private String selProf;
	private static final String DEFAULT = "<default>";
	/**
	 * Editor name, then profile name, then attribute name, to the default value typed for it; only
	 * attributes that are shown with a default are here.
	 */
	private Map<String, Map<String, Map<String, String>>> selected = new HashMap<>();
	/**
	 * Editor name, then profile name, to the attributes marked to hide when empty; the checkbox
	 * listener moves a name between this map and the one above.
	 */
	private Map<String, Map<String, Set<String>>> markNoDef = new HashMap<>();
	/**
	 * Non-underscore attribute keys seen anywhere in the project's tree, filled by setElement;
	 * createContents lists them as the attributes available to add.
	 */
	private Set<String> attributes = new HashSet<>();
	private static final String DESC_TEXT_1 = "Editors may show one or more attributes. \nEach editor may have one or more profile.";
	private static final String DESC_TEXT_2 = "It is possible to select several attributes to be shown in corresponding editor.\nDefault value may be specified for those attributes.";
	/**
	 * Root node of the project's tree, or null when the project has none, in which case performOk
	 * saves nothing.
	 */
	private TreeNode nodeToStore;
	private IProject p;

	public EditorsProps() {
		super();
		setTitle("Editors profiles properties");
	}
	/**
	 * One row of the shown-attributes table; toString gives the row text, for example
	 * "status[open]" with a default, or just "status" when hideDef is set.
	 */
	class AttributeSetts {
		public AttributeSetts(String a, String d, boolean h) {
			name = a;
			defvalue = d;
			hideDef = h;
		}
		public String name;
		public String defvalue;
		public boolean hideDef;
		public String toString() {
			return name + (hideDef ? "" : "[" + defvalue + "]");
		}
	}
	/**
	 * Takes an array as the table's input and shows its elements; any other input yields null, and
	 * an empty array clears the table.
	 */
	private final class EditorAttributeParamContentProvider implements
			IStructuredContentProvider {
				@Override
				public Object[] getElements(Object input) {
					if (input instanceof Object[]) {
						return (Object[]) input;
					}
					return null;
				}

				@Override
				public void dispose() {
				}

				@Override
				public void inputChanged(Viewer viewer, Object oldInput,
						Object newInput) {
				}

			}
	@SuppressWarnings("unchecked")
	@Override
	protected Control createContents(Composite parent) {
		// Builds the page top to bottom: editor and profile lists with the add and remove
		// controls, then the available and shown attribute lists with the default-value editor,
		// then fills the lists for the <default> profile of the first editor.
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(new GridData(GridData.FILL_BOTH));
		c.setLayout(new GridLayout(1, true));
		Group container2 = new Group(c, SWT.NONE);
		container2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		container2.setText("Profiles:");
		container2.setLayout(new GridLayout(2, true));
		
		Label l = new Label(container2, SWT.NULL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		l.setLayoutData(gd);
		l.setText(DESC_TEXT_1);
		
		// The editor names are fixed here and are the keys of the two maps and of what
		// saveProfilesDescription writes.
		eds = new List(container2, SWT.NONE);
		eds.setLayoutData(new GridData(GridData.FILL_BOTH));
		eds.add("Unieditor");
		eds.add("Module editor");
		eds.add("Review");
		selEd = "Unieditor";
		selProf = DEFAULT;
		// the <default> profile of each editor has its maps, as a profile added with "Add profile" has
		for (String ed : eds.getItems()) {
			selected.computeIfAbsent(ed, k -> new HashMap<>()).putIfAbsent(DEFAULT, new HashMap<>());
			markNoDef.computeIfAbsent(ed, k -> new HashMap<>()).putIfAbsent(DEFAULT, new HashSet<>());
		}
		eds.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With no editor selected the page falls back to the first editor, matching the
				// initial value of selEd.
				int ind = eds.getSelectionIndex();
				if (ind == -1) {
					selEd = "Unieditor";
				} else {
					selEd = eds.getItem(ind);
				}
				if (!selected.containsKey(selEd)) {
					selected.put(selEd, new HashMap<>());
				}
				if (!markNoDef.containsKey(selEd)) {
					markNoDef.put(selEd, new HashMap<>());
				}
				
				// Rebuilds the profile list from the map keys of the chosen editor, with <default>
				// kept first whatever order the map returns.
				names.removeAll();
				names.add(DEFAULT);
				for (String s : selected.get(selEd).keySet()) {
					if (!s.equals(DEFAULT))
						names.add(s);
				}
				// A programmatic select does not send a selection event, so one is sent here to
				// rebuild the attribute lists for the default profile.
				names.select(0);
				selProf = DEFAULT;
				names.notifyListeners(SWT.Selection, new Event());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		names = new List(container2, SWT.NONE);
		names.setLayoutData(new GridData(GridData.FILL_BOTH));
		names.add("<default>");
		
		Composite bts = new Composite(container2, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		bts.setLayoutData(gd);
		bts.setLayout(new FillLayout());
		// Holds the name that the "Add profile" button gives to the next profile.
		final Text t = new Text(bts, SWT.NONE);
		t.setText("New name");
		Button cre = new Button(bts, SWT.NONE);
		cre.setText("Add profile");
		cre.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				String text = t.getText();
				// A name already in the profile list, <default> included, is ignored, so no editor
				// gets two profiles with one name.
				for (String s :  names.getItems()) {
					if (s.equals(text)) {
						return;
					}
				}
				if (!selected.containsKey(selEd)) {
					selected.put(selEd, new HashMap<>());
				}
				if (!markNoDef.containsKey(selEd)) {
					markNoDef.put(selEd, new HashMap<>());
				}
				// The new profile gets empty maps under the current editor but is not selected, so
				// selProf still names the previous profile.
				names.add(text);
				selected.get(selEd).put(text, new HashMap<>());
				markNoDef.get(selEd).put(text, new HashSet<>());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		final Button rem = new Button(bts, SWT.NONE);
		rem.setText("Remove profile");
		rem.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With no profile selected, or with <default> selected, nothing is removed, so the
				// default profile of each editor stays in both maps.
				if (names.getSelectionIndex() > -1) {
					String name = names.getItem(names.getSelectionIndex());
					if (name.equals(DEFAULT)) {
						return ;
					}
					names.remove(names.getSelectionIndex());
					// selProf returns to <default> so later edits go to a profile that still has
					// maps.
					selProf = DEFAULT;
					selected.get(selEd).remove(name);
					markNoDef.get(selEd).remove(name);
				}
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		names.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (names.getSelectionIndex() > -1) {
					String text = names.getItem(names.getSelectionIndex());
					selProf = text;
					// Switching profile: updates the group title, lets only non-default profiles
					// be removed, then swaps the table contents for the stored ones.
					container3.setText(getPSText(text));
					rem.setEnabled(true);
					if (text.equals(DEFAULT)) {
						rem.setEnabled(false);
					}
					// move all currently shown attributes back to the available list
					Set<AttributeSetts> trem = new HashSet<>();
					for (TableItem tas : attrSelList.getTable().getItems()) {
						AttributeSetts as = (AttributeSetts)tas.getData();
						if (as != null) {
							attrList.add(as.name);
							trem.add(as);
						}
					}
					// After the old rows are moved back to the available list, an empty array
					// input clears the table before the new profile's rows are added.
					attrSelList.setInput(new AttributeSetts[0]);
					// Attributes with a default are taken out of the available list and shown with
					// their stored value; the hidden ones follow with an empty default and the
					// hide flag.
					for (String s2 : selected.get(selEd).get(selProf).keySet()) {
						attrList.remove(s2);
						attrSelList.add(new AttributeSetts(s2, selected.get(selEd).get(selProf).get(s2), false));
					}
					for (String s2 : markNoDef.get(selEd).get(selProf)) {
						attrList.remove(s2);
						attrSelList.add(new AttributeSetts(s2, "", true));
					}
				}
				
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		container3 = new Group(c, SWT.NONE);
		container3.setLayoutData(new GridData(GridData.FILL_BOTH));
		container3.setText(getPSText(DEFAULT));
		// Three columns: the available list, the "->" and "<-" buttons, and the shown table.
		container3.setLayout(new GridLayout(3, false));
		
		l = new Label(container3, SWT.NULL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		l.setLayoutData(gd);
		l.setText(DESC_TEXT_2);
		attrList = new List(container3, SWT.V_SCROLL);
		GridData gd_al = new GridData(GridData.FILL_BOTH);
		gd_al.grabExcessVerticalSpace = false;
		gd_al.heightHint = 200;
		gd_al.widthHint = 200;
		attrList.setLayoutData(gd_al);
		
		Composite buts2 = new Composite(container3, SWT.NONE);
		buts2.setLayout(new GridLayout(1, true));
		buts2.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		final Button ra = new Button(buts2, SWT.NONE);
		ra.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ra.setText("->");
		final Button la = new Button(buts2, SWT.NONE);
		la.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		la.setText("<-");
		
		attrSelList = new TableViewer(container3, SWT.V_SCROLL);
		attrSelList.setContentProvider(new EditorAttributeParamContentProvider());
		// Orders rows by attribute name alone, so a row's default value and flag do not affect its
		// place.
		attrSelList.setComparator(new ViewerComparator() {
			
			@Override
			@SuppressWarnings("unchecked")
			  public int compare(Viewer viewer, Object e1, Object e2) {
				AttributeSetts a1 = (AttributeSetts) e1;
				AttributeSetts a2 = (AttributeSetts) e2;
			    return super.compare(viewer, a1.name, a2.name);
			  }
		});

		GridData gd_al2 = new GridData(GridData.FILL_BOTH);
		gd_al2.grabExcessVerticalSpace = false;
		gd_al2.heightHint = 200;
		gd_al2.widthHint = 200;
		attrSelList.getTable().setLayoutData(gd_al2);
		
		Composite valsc = new Composite(container3, SWT.NONE);
		valsc.setLayout(new GridLayout(3, false));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		valsc.setLayoutData(gd);
		l = new Label(valsc, SWT.NULL);
		l.setText("Default value");
		final Text valc = new Text(valsc, SWT.NONE);
		valc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// When checked, the selected row's attribute has no default and is hidden when empty; the
		// default-value field is disabled meanwhile.
		final Button ch = new Button(valsc, SWT.CHECK);
		ch.setText("Hide if have no value");
		ch.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				valc.setEnabled(!ch.getSelection());
				StructuredSelection ts = (StructuredSelection) attrSelList.getSelection();
				if (ts != null) {
					AttributeSetts as = (AttributeSetts) ts.getFirstElement();
					if (as != null) {
						// Moves the attribute between the two maps; for example checking it for
						// "status" drops selected[editor][profile]["status"] and adds "status" to
						// the hidden set, while unchecking stores the field's current text as the
						// default.
						as.hideDef = ch.getSelection();
						if (as.hideDef) {
							selected.get(selEd).get(selProf).remove(as.name);
							markNoDef.get(selEd).get(selProf).add(as.name);
						} else {
							markNoDef.get(selEd).get(selProf).remove(as.name);
							selected.get(selEd).get(selProf).put(as.name, valc.getText());
						}
					}
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		valc.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				StructuredSelection ts = (StructuredSelection) attrSelList.getSelection();
				if (ts != null) {
					AttributeSetts as = (AttributeSetts) ts.getFirstElement();
					if (as != null) {
						String key = as.name;
						String val = as.defvalue;
						// Equal text does nothing; this matters because the table selection
						// listener sets this field to the row's own default, which must not
						// replace the row.
						if (! val.equals(valc.getText())) {
							attrSelList.remove(as);
							attrSelList.add(new AttributeSetts(key, valc.getText(), ch.getSelection()));
							if (!ch.getSelection()) {
								selected.get(selEd).get(selProf).put(key, valc.getText());
							}
						}
					}
				}
				
			}
		});
		attrSelList.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Shows the selected row's default and flag in the editors and clears the
				// available-list selection, so only one list has a selection at a time.
				StructuredSelection ts = (StructuredSelection) attrSelList.getSelection();
				if (ts != null) {
					AttributeSetts as = (AttributeSetts) ts.getFirstElement();
					if (as != null) {
						if (attrList.getSelectionIndex() != -1) {
							attrList.setSelection(-1);
						}
						String val = as.defvalue;
						valc.setText(val);
						// Setting the checkbox from code fires no selection event, so showing a
						// row does not move it between the maps.
						ch.setSelection(as.hideDef);
					}
				}
			}
		});
		ch.addSelectionListener(
				new SelectionListener() {
					@Override
					public void widgetSelected(SelectionEvent e) {
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
		
		// "->" moves the selected available attribute into the table, taking the default text and
		// hide flag currently in the editors, and records it in the matching map.
		ra.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int sel = attrList.getSelectionIndex();
				if (sel > -1) {
					String s = attrList.getItem(sel);
					attrList.remove(s);
					attrSelList.add(new AttributeSetts(s, valc.getText(), ch.getSelection()));
					if (ch.getSelection()) {
						markNoDef.get(selEd).get(selProf).add(s);
					} else {
						selected.get(selEd).get(selProf).put(s, valc.getText());
					}
				} 
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// "<-" returns the selected row's attribute to the available list and drops it from both
		// maps of the current profile.
		la.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				StructuredSelection ts = (StructuredSelection) attrSelList.getSelection();
				if (ts != null) {
					AttributeSetts as = (AttributeSetts) ts.getFirstElement();
					if (as == null) {
						return;
					}
					// insert back at the sorted position if not already present
					int ind = Arrays.binarySearch(attrList.getItems(), as.name);
					if (ind < 0) {
						attrList.add(as.name, Math.abs(ind) - 1);
						attrSelList.remove(as);
						selected.get(selEd).get(selProf).remove(as.name);
						markNoDef.get(selEd).get(selProf).remove(as.name);
					}
				} 
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		attrList.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selecting an available attribute clears the table selection before clearing the
				// text, so the modify listener finds no row and changes nothing.
				int sel = attrList.getSelectionIndex();
				if (sel > -1) {
					StructuredSelection ts = (StructuredSelection) attrSelList.getSelection();
					if (ts != null) {
						attrSelList.setSelection(null);
						valc.setText("");
					}
				} 
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Nothing is selected in the new profile list yet, so this fills the page for the
		// <default> profile of the first editor.
		String sel = DEFAULT;
		String esel = "Unieditor";
		if (names.getSelectionIndex() > -1) {
			sel = names.getItem(names.getSelectionIndex());
		}
		// getOrDefault gives empty collections when nothing was loaded, so the lists still fill
		// without stored profiles.
		Map<String, Map<String, String>> vale = selected.getOrDefault(esel, new HashMap<>());
		Map<String, String> val = vale.getOrDefault(sel, new HashMap<>());
		Set<String> val2 = markNoDef.getOrDefault(esel, new HashMap<>()).getOrDefault(sel, new HashSet<>());

		// attributes are set by setElement, and stay empty for a project with no tree. The list is
		// sorted because the "<-" button inserts by binary search.
		String[] attrs = attributes.toArray(new String[] {});
		Arrays.sort(attrs);
		for (String s : attrs) {
			// Attributes already in the profile are left out of the available list, so each name
			// sits in only one of the two lists.
			if (!val.containsKey(s) && !val2.contains(s)) {
				attrList.add(s);
			}
		}
		for (String s : val.keySet()) {
			// A name with a default is flagged hidden only if it is also in the hidden set.
			attrSelList.add(new AttributeSetts(s, val.get(s), val2.contains(s)));
		}
		for (String s : val2) {
			attrSelList.add(new AttributeSetts(s, "", true));
		}
		
		return c;
	}
	private String getPSText(String string) {
		return "Profile settings for '" + string + "':";
	}
	public void setElement(IAdaptable element) {
        // Only a project element is used; for one without a tree both the attribute set and
        // nodeToStore keep their previous values.
        if (element instanceof IProject) {
            p = (IProject)element;
            TreeDB db = EclipseTracker.getTracker().getTree(p);
            if (db != null) {
            	nodeToStore = db.getRootNode();
            	DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(nodeToStore, false, false, true, true, false);
            	Iterator<TreeNode> it = dftw.iterator();
            	attributes = new HashSet<>();
            	// Walks the nodes the walker yields from the root and keeps each attribute key not
            	// starting with "_", so internal keys such as the profiles key are not offered.
            	while (it.hasNext()) {
            		TreeNode node = it.next();
        			for (String s : node.attrs().getAllAttributeKeys()) {
        				if (!s.startsWith("_")) {
        					attributes.add(s);
        				}
        			}
        		}
            	// Loading clears both maps, so it replaces any profiles held before.
            	loadProfilesDescription(nodeToStore, selected, markNoDef);
            }
        }
    }

	/**
	 * Reads the profiles stored on node: per editor and profile, the attributes with their
	 * defaults into selected, those without one into markNoDef.
	 */
	public static void loadProfilesDescription(TreeNode node, Map<String, Map<String, Map<String, String>>> selected,
			Map<String, Map<String, Set<String>>> markNoDef) {
		// Both maps are cleared before reading; with no stored attribute they stay empty.
		markNoDef.clear();
		selected.clear();
		Attribute a = node.attrs().getAttribute(ATTR_PROFILES);
		if (a != null) {
			java.util.List<Object> list = ((ListValue) a.getGValue()).getValues();
			String ename = null;
			for (Object o : list) {
				// An editor's entry is [[editor name], profile, profile, ...], as
				// saveProfilesDescription writes it.
				java.util.List<Object> lo = ((ListValue) o).getValues();
				// The first element of an editor entry is a one-element list holding the editor
				// name; every later element is one profile.
				ename = ((ListValue) lo.get(0)).getValues().get(0).toString();
				for (Object ed : lo.subList(1, lo.size())) {
					java.util.List<Object> lp = ((ListValue) ed).getValues();
					// A profile is [[profile name], [attribute names], [defaults]]; a name at an
					// index past the end of the defaults gets no default.
					java.util.List<Object> meta = ((ListValue) lp.get(0)).getValues();
					java.util.List<Object> names = ((ListValue) lp.get(1)).getValues();
					java.util.List<Object> vals = ((ListValue) lp.get(2)).getValues();
					String name = meta.get(0).toString();
					// Both maps gain an editor or profile entry together, so a key present in one
					// is present in the other.
					if (! markNoDef.containsKey(ename)) {
						markNoDef.put(ename, new HashMap<>());
						selected.put(ename, new HashMap<>());
					}
					if (! markNoDef.get(ename).containsKey(name)) {
						markNoDef.get(ename).put(name, new HashSet<>());
						selected.get(ename).put(name, new HashMap<>());
					}
					for (int i = 0; i < names.size(); i++) {
						String key = names.get(i).toString();
						// For example names [a, b, c] with defaults [x] put a with default x into
						// selected and b and c into markNoDef, the layout saveProfilesDescription
						// writes.
						String aval = i < vals.size() ? vals.get(i).toString() : null;
						if (aval == null) {
							markNoDef.get(ename).get(name).add(key);
						} else {
							selected.get(ename).get(name).put(key, aval);
						}
					}
				}
			}
			
		}
	}

	private void saveProfilesDescription(TreeNode node) {
		ArrayList<Object> lg = new ArrayList<>();
		// Writes one entry for each editor in the list's order, even when it has no profiles, as
		// [[editor], profile, profile, ...].
		for (String s : eds.getItems()) {
			ArrayList<Object> eo = new ArrayList<>();
			ArrayList<Object> meta = new ArrayList<>();
			meta.add(s);
			eo.add(new ListValue(AttributeType.STRING, meta));
			Map<String, Map<String, String>> map = selected.get(s);
			if (map != null) {
				for (String p : map.keySet()) {
					ArrayList<Object> al = new ArrayList<>();
					ArrayList<Object> al2 = new ArrayList<>();
					Map<String, String> ap = selected.get(s).get(p);
					Set<String> ad = markNoDef.get(s).get(p);
					// Attributes with defaults are written first, each with its value at the same
					// index in the second list; hidden ones follow with no value, which is how
					// loading tells them apart.
					for (String sa : ap.keySet()) {
						al.add(sa);
						al2.add(ap.getOrDefault(sa, ""));
					}
					for (String sd : ad) {
						al.add(sd);
					}
					ArrayList<Object> metai = new ArrayList<>();
					metai.add(p);
					ArrayList<Object> named = new ArrayList<>();
					named.add(new ListValue(AttributeType.STRING, metai));
					named.add(new ListValue(AttributeType.STRING, al));
					named.add(new ListValue(AttributeType.STRING, al2));
					eo.add(new ListValue(AttributeType.LIST, named));
				}
			}
			lg.add(new ListValue(AttributeType.LIST, eo));
		}
		// Stores the whole structure as a hidden const attribute on the node and commits it.
		node.attrs().setConstAttribute(ATTR_PROFILES, new ListValue(AttributeType.LIST, lg), Flag.HIDDEN);
		node.commitAttributes();
	}

	@Override
	public boolean performOk() {
		// Saving runs only for a project with a loaded tree, and the page always reports success.
		if (nodeToStore != null)
			saveProfilesDescription(nodeToStore);
		return true;
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
	}

}

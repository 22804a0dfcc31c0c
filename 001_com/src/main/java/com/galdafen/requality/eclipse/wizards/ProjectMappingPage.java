/*
 * Pairs each specification of a ReqIF model with a TreeDB, using three tree viewers: the model's
 * specifications, the workspace projects and TreeDBs, and the current pairs. The model is loaded
 * from a file path kept in the dialog settings. While the pair map is empty, loading seeds it with
 * the specification whose name is nearest to this page's db, plus every other TreeDB whose
 * resource name equals a specification name. Each change to the map ends in checkOneMapping, which
 * writes the map back into the dialog settings and marks the page complete once any pair has a
 * non-null TreeDB.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;
import com.galdafen.requality.eclipse.wizards.massops.AbstractExtraSettingsPage;
import com.galdafen.requality.tools.reqif.ReqIFModel;
import com.galdafen.requality.tools.reqif.Specification;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ProjectMappingPage extends AbstractExtraSettingsPage implements IUpdatablePage {

	/**
	 * SPEC holds the mapped specification ids joined by "|||"; TREEDBS holds the matching resource
	 * names at the same positions.
	 */
	public static String SPEC = "com.galdafen.pm.specifications";
	public static String TREEDBS = "com.galdafen.pm.treedbs";

	/**
	 * When true, isPageComplete returns true whatever the mappings are.
	 */
	private boolean opt = false;
	private TreeDB db = null;
	private TreeViewer specifications;
	private TreeViewer projects;
	private TreeViewer mappings;
	private DialogSettings ds;
	/**
	 * Values may be null when a pair is added with no usable project selected. This same map is
	 * the input of the mappings viewer and is what getMapping returns.
	 */
	private Map<Specification, TreeDB> mapp = new HashMap<>();

	public ProjectMappingPage(DialogSettings ds, Set<String> names, TreeDB db) {
		super("ReqIF specification to project mapping", ds, names, db);
		this.db = db;
		this.ds =ds;
		setTitle("Map reqif specifications to requality projects");
		opt = false;
	}

	/**
	 * Registers SPEC and TREEDBS as this page's dialog names.
	 */
	protected ProjectMappingPage(boolean optional, TreeDB db, DialogSettings ds) {
		super("com.galdafen.requality.mapreqifproj",ds, new HashSet<>(Arrays.asList(getSDialogNames())),db);
		setTitle("Map reqif specifications to requality projects");
		this.opt = optional;
		this.db = db;
		this.ds = ds;
	}

	/**
	 * Runs each time the specifications viewer asks for its elements, so seeding happens again
	 * whenever the user has emptied the map and the viewer refreshes.
	 */
	protected ReqIFModel getModel(String str) {
		ReqIFModel m = ExportToReqIFWizard.getModel(str);
		if (m != null) {
			if (mapp.isEmpty()) {
				// add first mapping with best match
				// with the name of this db
				Specification best = null;
				if (db != null) {
					for (Specification s : m.getSpecifications()) {
						// The first specification is taken, then replaced only on a strictly
						// smaller distance, so ties keep the earlier one.
						if (best == null || isBetter(best, s, db)) {
							best = s;
						}
					}
					// mapping db to s
					if (best != null) {
						addMapping(best, db);
					}
				}
				// search for all
				// db names which equal to spec name
				// and add them
				ResManager rm = ResManager.getManager();
				// This loop variable shadows the field; the page's own db is skipped by identity
				// because it was handled above.
				for (TreeDB db : rm.getTreeDBs()) {
					if (db == this.db) {
						continue;
					}

					for (Specification s : m.getSpecifications()) {
						// Names are compared case-insensitively. A later match on the same
						// specification overwrites the earlier value, including the best-match
						// pair seeded above.
						if (db.getResName().toLowerCase().equals(s.getName().toLowerCase())) {
							addMapping(s, db);
						}
					}

				}
			}
		}
		return m;
	}

	/**
	 * "com.galdafen.inRFFile" takes precedence. The second key is read only when the first is
	 * absent or empty.
	 */
	private ReqIFModel getModel() {
		String s = ds.get("com.galdafen.inRFFile");
		if (s != null && s.length() > 0) {
			return getModel(s);
		}
		s = ds.get("com.galdafen.requality.reqIFFIleName");
		if (s != null && s.length() > 0) {
			return getModel(s);
		}
		return null;
	}

	/**
	 * Gives a flat list. Input is either the dialog settings, which triggers loading from file, or
	 * a ReqIFModel. A Specification is neither, so it has no children.
	 */
	private class SpecsContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement == null) {
				return new Object[0];
			}
			if (inputElement instanceof DialogSettings) {
				try {
					ReqIFModel model = getModel();
					if (model != null) {
						return model.getSpecifications().toArray(new Specification[0]);
					}
				} catch (Exception e) {
					// A load failure is shown as the page error, and the list comes back empty.
					setErrorMessage(e.getMessage());
					e.printStackTrace();
				}
			}
			if (inputElement instanceof ReqIFModel) {
				ReqIFModel model = (ReqIFModel) inputElement;
				return model.getSpecifications().toArray(new Specification[0]);
			}
			return new Object[0];
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return getElements(parentElement);
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			Object[] r = getChildren(element);
			return r != null && r.length > 0;
		}

	}

	/**
	 * Turns each map entry into a two-element array of specification and TreeDB. The mappings
	 * label provider and the remove button both read that shape.
	 */
	private class MappingContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof Map) {
				Map<Specification, TreeDB> map = (Map<Specification, TreeDB>) inputElement;
				Object[] ret = new Object[map.size()];
				int i = 0;
				for (Specification s : map.keySet()) {
					ret[i++] = new Object[] { s, map.get(s) };
				}
				return ret;
			}
			return new Object[0];
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return getElements(parentElement);
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			Object[] r = getChildren(element);
			return r != null && r.length > 0;
		}

	}

	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(3, true));
		specifications = new TreeViewer(c);
		specifications.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		specifications.setContentProvider(new SpecsContentProvider());
		// Setting the input loads the model and may seed pairs before the mappings viewer exists,
		// which is why addMapping checks that viewer for null.
		specifications.setInput(ds);
		specifications.setLabelProvider(new ILabelProvider() {
			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return true;
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getText(Object element) {
				if (element instanceof Specification) {
					Specification s = (Specification) element;
					return s.getName();
				}
				return null;
			}

			@Override
			public Image getImage(Object element) {
				return null;
			}

		});
		projects = new TreeViewer(c);
		projects.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Shows only projects and TreeDBs from the Requality content tree.
		projects.setFilters(new ViewerFilter[] { new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof IProject) {
					return true;
				}
				if (element instanceof TreeDB) {
					return true;
				}
				return false;
			}
		} });
		projects.setContentProvider(new RequalityContentProvider());
		projects.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		projects.setInput(ResourcesPlugin.getWorkspace().getRoot());
		if (db != null) {
			// Preselects this page's db, so adding a mapping targets it unless the user picks
			// another.
			projects.setSelection(new StructuredSelection(db));
		}
		mappings = new TreeViewer(c);
		mappings.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		mappings.setContentProvider(new MappingContentProvider());
		mappings.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object el) {
				if (el instanceof Object[]) {
					Object[] element = (Object[]) el;
					Specification s = (Specification) element[0];
					TreeDB d = (TreeDB) element[1];
					String name = ResManager.getManager().getName(d);
					// A pair whose TreeDB has no name from the manager is shown as "none".
					if (name == null) {
						name = "none";
					}
					return s.getName() + " -> " + name;
				}
				return super.getText(el);
			}
		});
		mappings.setInput(mapp);
		Composite buttons = new Composite(c, SWT.NONE);
		buttons.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		buttons.setLayoutData(gd);
		Button anew = new Button(buttons, SWT.PUSH);
		anew.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		anew.setText("Add new mapping");
		anew.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A specification must be selected. The TreeDB stays null when nothing is selected
				// in the projects tree or the selection is not recognised, and such a pair does
				// not make the page complete.
				Specification s = null;
				TreeDB db = null;
				StructuredSelection ss = (StructuredSelection) specifications.getSelection();
				if (ss != null && ss.getFirstElement() != null) {
					s = (Specification) ss.getFirstElement();
				}
				ss = (StructuredSelection) projects.getSelection();
				if (ss != null && ss.getFirstElement() != null) {
					db = getTreeDB(ss.getFirstElement());
				}
				if (s != null) {
					addMapping(s, db);
				}
			}
		});
		Button arem = new Button(buttons, SWT.PUSH);
		arem.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		arem.setText("Remove mapping");
		arem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				StructuredSelection ss = (StructuredSelection) mappings.getSelection();
				if (ss != null && ss.getFirstElement() != null) {
					Object[] mp = (Object[]) ss.getFirstElement();
					// The selected element is the [specification, TreeDB] array, so the pair is
					// removed by its specification key.
					mapp.remove(mp[0]);
					mappings.refresh();
					checkOneMapping();
				}

			}
		});
		setControl(c);
	}

	/**
	 * Lower CoreUtils.calcDist between the db's resource name and the specification name is
	 * better; equal distance is not.
	 */
	private boolean isBetter(Specification best, Specification s, TreeDB db) {
		String name = db.getResName();
		return CoreUtils.calcDist(name, s.getName()) < CoreUtils.calcDist(name, best.getName());
	}

	private void addMapping(Specification s, TreeDB db) {
		mapp.put(s, db);
		if (mappings != null) {
			mappings.refresh();
		}
		checkOneMapping();
	}

	/**
	 * A project resolves through EclipseTracker and a TreeNode to its owning TreeDB; anything else
	 * gives null.
	 */
	protected TreeDB getTreeDB(Object firstElement) {
		if (firstElement instanceof IProject) {
			return EclipseTracker.getTracker().getTree((IProject) firstElement);
		}
		if (firstElement instanceof TreeDB) {
			return (TreeDB) firstElement;
		}
		if (firstElement instanceof TreeNode) {
			return ((TreeNode) firstElement).getTreeDB();
		}
		return null;
	}

	@Override
	public boolean isPageComplete() {
		return opt ? true : super.isPageComplete();
	}

	/**
	 * Refreshing the specifications viewer re-runs loading, so an empty map gets seeded again
	 * here.
	 */
	@Override
	public void update() {
		specifications.refresh();
		projects.refresh();
		mappings.refresh();
		checkOneMapping();
	}

	public Map<Specification, TreeDB> getMapping() {
		return mapp;
	}

	private void checkOneMapping() {
		// Stays incomplete while the settings are rewritten; completion needs at least one pair
		// with a non-null TreeDB.
		setPageComplete(false);
		boolean ret = false;
		if (!mapp.isEmpty()) {
			for (Specification s: mapp.keySet()) {
				TreeDB db = mapp.get(s);
				if (db != null) {
					// one mapping is enough
					// to finish
					ret = true;
					break;
				}
			}
		}
		// Separators go into both buffers together so positions line up. For pairs idA to db1 and
		// idB to null, SPEC becomes "idA|||idB" and TREEDBS becomes "db1|||". Order follows
		// HashMap iteration.
		StringBuffer sp = new StringBuffer();
		StringBuffer treedbs = new StringBuffer();
		int i = 0;
		for (Specification s : mapp.keySet()) {
			if (sp.length() > 0) {
				sp.append("|||");
				treedbs.append("|||");
			}
			sp.append(s.getId());
			TreeDB db = mapp.get(s);
			if (db != null) {
				treedbs.append(db.getResName());
			}
			i++;
		}
		ds.put(SPEC, sp.toString());
		ds.put(TREEDBS, treedbs.toString());
		setPageComplete(ret);
	}

	@Override
	public void reloadSettingsFromDS() {
	}

	@Override
	public String[] getDialogNames() {
		return getSDialogNames();
	}

	public static String[] getSDialogNames() {
		return new String[] { SPEC, TREEDBS };
	}
}

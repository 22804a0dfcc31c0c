/*
 * An import wizard that reads a ReqIF or XML workspace file and converts it into Requality
 * catalogs. Its four pages are file selection, specification-to-project mapping, type mapping and
 * attribute mapping. The parsed DOM is cached per selected resource and the ReqIFModel per DOM, so
 * all pages share one parse. init must build the pages before addPages adds them. performFinish
 * resolves each mapped project to its TreeDB and passes the model and mappings to
 * ReqIFConverter.convertToCatalog.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.tools.ReqIFConverter;
import com.galdafen.requality.tools.reqif.AttributeDefinition;
import com.galdafen.requality.tools.reqif.ReqIFModel;
import com.galdafen.requality.tools.reqif.SpecObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.w3c.dom.Document;

public class ImportFromReqIFWizard extends Wizard implements IImportWizard {
	public static String NEW_PROJECT_CONST = "~Add new project~";
	public static String IGNORE_ATTRIBUTE_CONST = "~Ignore attribute~";
	public static String ADD_NEW_ATTRIBUTE_CONST = "~Add new attribute~";
	public static String DOORS_ATTRIBUTES = "~Doors reqif conversion~";
	private IStructuredSelection selection;
	private TreeDB db;

	private WorkspaceFileSelectionPage fp;

	private ReqMappingPage specProjectPage;

	private ReqMappingPage typePage;

	private ReqMappingPage attributePage;

	private Map<IResource, Document> models = new HashMap<IResource, Document>();
	private Map<Document, ReqIFModel> mdls = new HashMap<Document, ReqIFModel>();

	/**
	 * The model is built once per document, using the location URI of the file's parent folder,
	 * then filled by loadDoors. With no file selected nothing is cached and null comes back.
	 */
	protected ReqIFModel getModel() {
		Document doc = getDoc();
		if (doc != null) {
			if (!mdls.containsKey(doc)) {
				IFile f = getRes();
				if (f != null) {
					ReqIFModel mod = new ReqIFModel(f.getParent().getLocationURI().toString());
					mod.loadDoors(doc);
					mdls.put(doc, mod);
				}
			}
			return mdls.get(doc);

		}
		return null;
	}

	protected IFile getRes() {
		IFile res = fp.getSelectedResource();
		if (res == null)
			return null;
		return res;
	}

	protected Document getDoc() {
		IFile res = getRes();
		if (res == null)
			return null;
		// A parse is cached only when the file exists and loads without a CoreException, so a
		// failed or missing file is retried on the next call.
		if (!models.containsKey(res)) {
			try {
				if (res.exists()) {
					// The file's charset is set to UTF-8 before its contents are read.
					res.setCharset("UTF-8", null);
					models.put(res, ReqIFConverter.loadDoc(res.getContents()));
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return models.get(res);
	}

	@Override
	public void addPages() {
		addPage(fp);
		addPage(specProjectPage);
		addPage(typePage);
		addPage(attributePage);
	}

	/**
	 * The first selected element picks the TreeDB: a project gives its tracked tree, a TreeNode
	 * its owner, a TreeDB itself, and anything else keeps the previous db, which is then stored.
	 */
	private TreeDB getSelectedTreeDB() {
		if (!(selection instanceof StructuredSelection)) {
			return db;
		}

		TreeDB db = this.db;
		Object o = ((StructuredSelection) selection).getFirstElement();

		if (o instanceof IProject) {

			db = EclipseTracker.getTracker().getTree((IProject) o);
		}

		if (o instanceof TreeNode) {

			db = ((TreeNode) o).getTreeDB();
		}

		if (o instanceof TreeDB) {
			db = (TreeDB) o;
		}

		this.db = db;

		return db;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {

		this.setWindowTitle("ReqIF to Requality import wizard");

		this.selection = selection;
		// One settings object is shared by every page, so keys such as "filePath" are common to
		// them all.
		DialogSettings ds = new DialogSettings("importFromReqIf");
		// fp must be assigned before the anonymous pages below, because their field initialisers
		// call getModel, which reads fp.
		fp = new WorkspaceFileSelectionPage(ds, new String[] { "reqif", "xml" });
		specProjectPage = new ReqMappingPage(ds, this) {

			Map<String, String> specs = ReqIFConverter.loadReqIFSpecifications(getModel());

			public void updateSecondField() {

				Set<String> names = new HashSet<String>();
				names.add(NEW_PROJECT_CONST);

				for (IProject proj : EclipseTracker.getTracker().getProjects()) {

					names.add(proj.getName());
				}

				specProjectPage.initSecondField(names);
			}

			public void updateFirstField() {

				// Each entry is the specification's map value, then DATA_SEPARATOR, then its key;
				// with no specifications both fields are left as they were.
				specs = ReqIFConverter.loadReqIFSpecifications(getModel());
				if (specs == null || specs.size() < 1) {
					return;
				}

				Set<String> ret = new HashSet<String>();

				for (String s : specs.keySet()) {

					ret.add(specs.get(s) + TreeDB.DATA_SEPARATOR + s);
				}

				specProjectPage.initFirstField(ret);
				updateSecondField();
			}

			protected boolean isClose(String s, String k) {

				if (firstPass) {
					// On the first pass a project name counts as close only when it is longer than
					// 4 characters and starts the entry, e.g. "Alpha1" matches an entry starting
					// "Alpha1"; later passes fall back to NEW_PROJECT_CONST.
					return k.length() > 4 && s.startsWith(k);
				} else {
					return k.equals(NEW_PROJECT_CONST);
				}
			}
		};
		specProjectPage.setTitle("Specification to project mapping");
		specProjectPage.setDescription("Map ReqIF specifications to Requality projects.");
		typePage = new ReqMappingPage(ds, this);
		attributePage = new ReqMappingPage(ds, this) {

			// The choices are ignore, add new, and every rename key, and DOORS_ATTRIBUTES is also
			// added to the page's result; nothing happens until the type page has a mapping.
			public void updateSecondField() {
				Map<String, String> mapp1 = typePage.getMapping();

				if (mapp1 == null || mapp1.size() < 1) {
					return;
				}

				Set<String> ret = new HashSet<String>();

				ret.add(IGNORE_ATTRIBUTE_CONST);
				ret.add(ADD_NEW_ATTRIBUTE_CONST);
				ret.addAll(ReqIFConverter.renames.keySet());

				attributePage.initSecondField(ret);
				attributePage.result.add(DOORS_ATTRIBUTES);

			}

			public void updateFirstField() {
				Map<String, String> mapp1 = typePage.getMapping();

				if (mapp1 == null || mapp1.size() < 1) {
					return;
				}

				ReqIFModel doc = getModel();

				if (doc != null) {
					Set<String> ret = new HashSet<String>();

					for (SpecObjectType sot : doc.getSpecObjectTypes()) {
						for (AttributeDefinition def : sot.getAttributeDefinitions()) {
							// Entries take the form type name, dot, attribute name, e.g. type
							// "Req" with attribute "Text" gives "Req.Text".
							ret.add(sot.getName() + "." + def.getName());
						}
					}

					attributePage.initFirstField(ret);
				}

			}

			protected boolean isClose(String s, String k) {

				if (attributePage.firstPass) {

					// On the first pass an entry matches a target when it ends with that name, or
					// when the target is a rename key and one of its aliases ends the entry; later
					// passes default to ADD_NEW_ATTRIBUTE_CONST.
					if (k.length() > 0 && s.endsWith(k)) {
						return true;
					}

					for (String i : ReqIFConverter.renames.keySet()) {

						for (String vl : ReqIFConverter.renames.get(i)) {

							if (s.endsWith(vl) && i.equals(k)) {
								return true;
							}
						}
					}

					return false;
				} else {
					return k.equals(ADD_NEW_ATTRIBUTE_CONST);
				}
			}
		};
		attributePage.setTitle("Attributes mapping");
		attributePage.setDescription("Map ReqIF attributes to Requality attributes.");
	}

	@Override
	public boolean canFinish() {
		// A file that exists plus non-empty type and project mappings are required; the attribute
		// mapping is not checked.
		return this.typePage.getMapping() != null && !this.typePage.getMapping().isEmpty()
				&& this.fp.getSelectedResource() != null && this.fp.getSelectedResource().exists()
				&& this.specProjectPage.getMapping() != null && !this.specProjectPage.getMapping().isEmpty();
	}

	public boolean performFinish() {
		Map<String, String> mapp1 = typePage.getMapping();
		Map<String, String> mapp2 = attributePage.getMapping();
		Map<String, String> mapp0 = specProjectPage.getMapping();
		Map<String, TreeDB> nmap = new HashMap<String, TreeDB>();

		for (String s : mapp0.keySet()) {

			String pr = mapp0.get(s);
			// Both NEW_PROJECT_CONST and a project that cannot be found map to null, which the
			// converter receives in place of a TreeDB.
			if (!pr.equals(NEW_PROJECT_CONST)) {

				IProject proj = Activator.getProjectByName(pr);
				if (proj == null || !proj.exists()) {
					nmap.put(s, null);
				} else {
					nmap.put(s, EclipseTracker.getTracker().getTree(proj));
				}
			} else {
				nmap.put(s, null);
			}
		}
		ReqIFConverter.convertToCatalog(getModel(), mapp1, mapp2, nmap);
		return true;
	}

	public IFile getSelectedFile() {
		return fp.getSelectedResource();
	}
}

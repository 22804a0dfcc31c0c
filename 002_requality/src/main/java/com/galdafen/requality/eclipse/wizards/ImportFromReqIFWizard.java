/*
 * Import wizard that reads a ReqIF file from the workspace and converts it with two user-built
 * mappings, one for types and one for attributes. init must run before addPages because it creates
 * the three pages, which share one DialogSettings. The attribute page builds both of its lists
 * only after the type mapping has entries. Its source list comes from the attributes the selected
 * ReqIF document defines for the mapped types. Finishing needs a non-empty type mapping and an
 * existing file, then loads the document and passes it with both mappings to ReqIFConverter.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.tools.ReqIFConverter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.w3c.dom.Document;

public class ImportFromReqIFWizard extends Wizard implements IImportWizard {
	private IStructuredSelection selection;

	/**
	 * Resolved from the selection and kept between calls; returned unchanged when the selection
	 * yields no new one.
	 */
	private TreeDB db;

	private WorkspaceFileSelectionPage filePage;

	private ReqMappingPage typeMapPage;
	private ReqMappingPage attrMapPage;

	public void addPages() {
		TreeDB db = getSelectedTreeDB();
		StructuredSelection treeselection = (db != null) ? new StructuredSelection(
				db) : new StructuredSelection();
		addPage(filePage);
		addPage(typeMapPage);
		addPage(attrMapPage);
	}

	/**
	 * Later checks win: a project is looked up in TreesTracker, a node gives its own TreeDB, a
	 * TreeDB is used directly; any other element leaves the cached value.
	 */
	private TreeDB getSelectedTreeDB() {
		if (!(selection instanceof StructuredSelection))
			return db;
		TreeDB db = this.db;
		Object o = ((StructuredSelection) selection).getFirstElement();
		if (o instanceof IProject)
			db = TreesTracker.getTracker().getTree((IProject) o);
		if (o instanceof TreeNode)
			db = ((TreeNode) o).getTreeDB();
		if (o instanceof TreeDB)
			db = (TreeDB) o;
		this.db = db;
		return db;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("ReqIF to Requality import wizard");
		this.selection = selection;

		DialogSettings ds = new DialogSettings("importFromReqIf");
		filePage = new WorkspaceFileSelectionPage(ds, new String[]{"reqif"});
		typeMapPage = new ReqMappingPage(ds);
		attrMapPage = new ReqMappingPage(ds) {
			@Override
			public void updateSecondField() {
				// Targets are the fixed set _id, _name and _description, offered only once at
				// least one type is mapped.
				Map<String, String> mapping1 = typeMapPage.getMapping();
				if (mapping1 == null || mapping1.size() < 1)
					return;
				Set<String> ret = new HashSet<String>();
				ret.add("_id");
				ret.add("_name");
				ret.add("_description");

				attrMapPage.initSecondField(ret);
			}

			@Override
			public void updateFirstField() {
				Map<String, String> mapping1 = typeMapPage.getMapping();
				if (mapping1 == null || mapping1.size() < 1)
					return;
				Set<String> types = new HashSet<String>(mapping1.keySet());
				Document doc = ReqIFConverter.loadReqIFModel(filePage.getSelectedResource());
				// Nothing is offered when the selected file cannot be loaded as a document.
				if (doc != null) {
					Map<String, Set<String>> attrs = ReqIFConverter.loadReqIFAttributes(
							doc, types);

					Set<String> ret = new HashSet<String>();

					// A mapped type "Spec" with attribute "Title" yields "Spec.Title" and
					// "Spec.LongName"; LongName is added for every type returned.
					for (String s : attrs.keySet()) {
						for (String s2 : attrs.get(s))
							ret.add(s + "." + s2);
						ret.add(s + ".LongName");
					}
					attrMapPage.initFirstField(ret);
				}
			}

			@Override
			protected boolean isClose(String candidate, String suffix) {
				// With suffix "Title", "Spec.Title" is close; an empty suffix matches nothing.
				return suffix.length() > 0 && candidate.endsWith(suffix);
			}
		};
		attrMapPage.setTitle("Attributes mapping");
		attrMapPage.setDescription("Map ReqIF attributes to Requality attributes.");
	}

	@Override
	public boolean canFinish() {
		// The attribute mapping is optional; only the type mapping and an existing selected file
		// are required.
		if (typeMapPage.getMapping() != null && !typeMapPage.getMapping().isEmpty())
			if (filePage.getSelectedResource() != null && filePage.getSelectedResource().exists())
				return true;
		return false;
	}

	public boolean performFinish() {
		Map<String, String> mapping1 = typeMapPage.getMapping();
		Map<String, String> mapping2 = attrMapPage.getMapping();
		
		Document doc = ReqIFConverter.loadReqIFModel(filePage.getSelectedResource());
		ReqIFConverter.convertToCatalog(doc, mapping1, mapping2);
		return true;
	}

	public IFile getSelectedFile() {
		return filePage.getSelectedResource();
	}
}

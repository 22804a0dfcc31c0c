/*
 * An export wizard that writes a TreeDB catalog to a new workspace file as ReqIF text. init stores
 * the workbench selection. addPages resolves a TreeDB from it and preselects the TreeDB on a
 * NewFilePage. performFinish creates the file, marks it UTF-8 and writes the converted text, using
 * the db cached by addPages, so addPages must run first.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.tools.ReqIFConverter;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ExportToReqIFWizard extends Wizard implements IExportWizard {

	private IStructuredSelection selection;
	private TreeDB db;
	private NewFilePage fp;

	@Override
	public void addPages() {
		TreeDB db = getSelectedTreeDB();
		StructuredSelection sel;
		if (db != null) {
			sel = new StructuredSelection(db);
		} else {
			sel = new StructuredSelection();
		}
		fp = new NewFilePage(sel, "");
		addPage(fp);
		fp.setDescription("\u0421hoose target project and select file name");
	}

	/**
	 * Maps the first selected element to a tree: a project through the tracker, a node through its
	 * own tree, or a TreeDB directly. Any other element, or a selection that is not a
	 * StructuredSelection, keeps the cached value.
	 */
	private TreeDB getSelectedTreeDB() {
		if (!(selection instanceof StructuredSelection)) {
			return db;
		}
		TreeDB db = this.db;
		Object o = ((StructuredSelection) selection).getFirstElement();
		if (o instanceof IProject) {
			db = TreesTracker.getTracker().getTree((IProject) o);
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

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Requality to ReqIF export wizard");
		this.selection = selection;
	}

	@Override
	public boolean performFinish() {
		try {
			IFile f = fp.createNewFile();
			// The charset is set to match the UTF-8 bytes written on the next line.
			f.setCharset("UTF-8", null);
			try {
				f.setContents(new ByteArrayInputStream(ReqIFConverter.convertCatalogToText(db).getBytes("UTF-8")), IFile.NONE, null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (CoreException e) {
			e.printStackTrace();
			return false;
		}
		// Returns true so the wizard closes; when creating or writing the file threw a CoreException,
		// it is printed and false keeps the wizard open.
		return true;
	}
}

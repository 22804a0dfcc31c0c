/*
 * Export wizard that writes Requality trees to a ReqIF file. Three pages share one DialogSettings:
 * the output path, an existing ReqIF model, and a mapping from specifications to trees.
 * performFinish starts a WorkspaceJob that converts the mapping, with a model loaded from the
 * stored model path, and writes the result through a temp file. It then reports statistics, or the
 * stack trace on failure, in a dialog on the UI thread.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.ui.dialogs.BigMessageDialog;
import com.galdafen.requality.tools.ReqIFConverter;
import com.galdafen.requality.tools.RequalityCLI;
import com.galdafen.requality.tools.reqif.ReqIFModel;
import com.galdafen.requality.tools.reqif.Specification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.w3c.dom.Document;

public class ExportToReqIFWizard extends Wizard implements IExportWizard {

	private IStructuredSelection selection;
	private TreeDB db;

	private TextFileSelectionPage fp;
	private TextFileSelectionPage wfsp;
	private ProjectMappingPage pmp;

	private DialogSettings ds= new DialogSettings("com.galdafen.requality.ExportToReqIfWizard");

	/**
	 * Static caches shared by every wizard instance, one keyed by file path and one by parsed
	 * document, so each document is converted to a model only once.
	 */
	private static Map<String, Document> models= new HashMap<>();
	private static Map<Document, ReqIFModel> mdls= new HashMap<>();

	protected ReqIFModel getModel() {
		return getModel(getRes());
	}

	/**
	 * Returns null when no path is given or no document is available. Otherwise loadDoors builds
	 * the model on the first request for that document, and later requests reuse it.
	 */
	protected static ReqIFModel getModel(String f) {
		Document doc= getDoc(f);
		if (doc != null) {
			if (!mdls.containsKey(doc) && f != null) {
				ReqIFModel mod= new ReqIFModel(f);
				mod.loadDoors(doc);
				mdls.put(doc, mod);
			}
			return mdls.get(doc);
		}
		return null;
	}

	protected String getRes() {
		String res= ds.get(wfsp.getVarName());
		if (res == null)
			return null;
		return res;
	}

	protected Document getDoc() {
		return getDoc(getRes());
	}

	protected static Document getDoc(String res) {
		if (res == null)
			return null;

		if (!models.containsKey(res)) {
			models.put(res, ReqIFConverter.loadDoc(res));
		}
		return models.get(res);
	}

	@Override
	public void addPages() {
		super.addPages();

		TreeDB db= getSelectedTreeDB();
		IStructuredSelection sel;
		if (db != null)
			sel= new StructuredSelection(db);
		else
			sel= new StructuredSelection();

		// The first argument matches the keys that performFinish reads from ds, so the pages and
		// the job share the chosen paths through ds.
		fp= new TextFileSelectionPage("com.galdafen.outRFFile", "Select path to export reqif file",
				"Please select path to save new reqif file", ds, new String[] { "reqif" },
				(byte) (TextFileSelectionPage.ONLY_NOT_EXISTS | TextFileSelectionPage.SAVE));
		wfsp= new TextFileSelectionPage("com.galdafen.inRFFile", "Enter path to existing reqif model",
				"Please select path to file with reqif model.", ds, new String[] { "xml", "reqif" },
				(byte) (TextFileSelectionPage.ONLY_EXISTS | TextFileSelectionPage.LOAD));

		pmp= new ProjectMappingPage(false, db, ds);

		addPage(fp);
		addPage(wfsp);
		addPage(pmp);

		fp.setDescription("\u0421hoose target project and select file name");
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// An updatable page is refreshed each time Next reaches it, so it reflects what earlier
		// pages put into the shared settings.
		IWizardPage page2= super.getNextPage(page);
		if (page2 instanceof IUpdatablePage) {
			((IUpdatablePage) page2).update();
		}
		return page2;
	}

	private TreeDB getSelectedTreeDB() {
		// Any other selection type keeps the tree found earlier, which is null at first. Only the
		// first element counts: a project is resolved through the tracker, a node gives its tree,
		// a TreeDB is used as is, and any other element keeps the previous tree.
		if (!(selection instanceof StructuredSelection)) {
			return db;
		}
		TreeDB db= this.db;

		Object o= ((StructuredSelection) selection).getFirstElement();
		if (o instanceof IProject) {
			db= EclipseTracker.getTracker().getTree((IProject) o);
		}
		if (o instanceof TreeNode) {
			db= ((TreeNode) o).getTreeDB();
		}
		if (o instanceof TreeDB)
			db= (TreeDB) o;

		this.db= db;

		return db;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Requality to ReqIF export wizard");

		this.selection= selection;
	}

	@Override
	public boolean performFinish() {
		// The output file and its missing parent folders are created here on the UI thread, before
		// the job starts.
		File f= createFile(ds.get("com.galdafen.outRFFile"));

		Map<Specification, TreeDB> map= pmp.getMapping();
		StringBuilder sb= new StringBuilder();
		// Builds the label used in the job name and the dialogs; for example, trees named A and B
		// give "A, B".
		for (TreeDB db : map.values()) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(db.getResName());
		}
		String what= sb.toString();

		WorkspaceJob wj= new WorkspaceJob("Export '" + what + "' to reqif file: " + f.getAbsolutePath()) {

			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {

				ds.get("com.galdafen.inRFFile");
				String addfile= ds.get("com.galdafen.outRFFile");

				ReqIFModel model= null;

				if (addfile != null) {
					model= getModel();
				}

				try {
					// The converted document is written to a temp file first and then copied onto
					// the target; the temp file is removed when the JVM exits.
					File tf= File.createTempFile("tempreq", UUID.randomUUID().toString());

					Document doc= ReqIFConverter.convertCatalogToDocument(map, model,
							f.getParentFile().getAbsolutePath());

					ReqIFModel.docToFile(doc, tf);
					RequalityCLI.copyfile(tf.toURI(), f.toURI());
					tf.deleteOnExit();

					// Statistics list one counter per line: its name, a space, and its value from
					// the model.
					Set<String> list= ReqIFConverter.getCounters(model);
					StringBuilder sb= new StringBuilder();
					for (String s : list) {
						sb.append(s + " " + ReqIFConverter.getCounterVal(model, s));
						sb.append("\n");
					}
					String cnts= sb.toString();

					// The job runs off the UI thread, so the dialog is opened through the
					// display's async queue.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							BigMessageDialog.open(ExportToReqIFWizard.this.getShell(),
									"Export for '" + what + "' - completed!", "ReqIF export was completed",
									"Stats:\n" + cnts, "", new String[] { IDialogConstants.OK_LABEL });

						}
					});

				} catch (Exception we) {
					// The stack trace is rendered to a string so the error dialog can show it.
					ByteArrayOutputStream baos= new ByteArrayOutputStream();
					PrintStream ps= new PrintStream(baos);

					we.printStackTrace(ps);

					ps.close();

					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							BigMessageDialog.open(ExportToReqIFWizard.this.getShell(),
									"Export for '" + what + "' - error!", "ReqIF export causes an error", baos.toString(), "",
									new String[] { IDialogConstants.OK_LABEL });

						}
					});
					return Status.CANCEL_STATUS;

				} finally {
					// This runs on both success and failure, so the next export parses the files
					// again and builds a new model for the new Document.
					models.clear();
				}

				return Status.OK_STATUS;
			}

		};

		// Scheduling returns at once, so the wizard closes while the export is still running.
		wj.schedule();

		return true;
	}

	private File createFile(String string) {
		// Only a path with a parent folder is created on disk; a bare file name is returned
		// without creating anything. I/O errors are printed, and the File is still returned.
		File f= new File(string);

		if (f.getParentFile() != null) {
			try {

				if (!f.getParentFile().exists()) {
					f.getParentFile().mkdirs();
				}
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return f;
	}
}

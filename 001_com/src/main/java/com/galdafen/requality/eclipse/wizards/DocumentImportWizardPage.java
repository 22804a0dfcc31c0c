/*
 * Provides a wizard page that lets the user pick a source directory and the files in it with
 * document extensions, choose a target document folder in a Requality tree, and import each file
 * as a Document node whose content is converted into an .xhtml resource. finish collects the
 * checked files and either imports them all into one target or, with "Create folders", mirrors
 * their source subdirectories as DocFolder nodes and imports each group into its own folder.
 * validateOptionsGroup refreshes importTarget from the folder field and rejects name clashes
 * unless renaming is on. resourceExists computes the numeric suffix used for renaming.
 * importResources runs the conversion in a progress dialog, records failures in importStatus, and
 * leaves the newest Document in lastImportedDoc for finish to open.
 */
package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.documents.OmnivorousImporter;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;
import com.galdafen.requality.eclipse.views.documents.DocLabelProvider;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.FileSystemElement;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.dialogs.IElementFilter;
import org.eclipse.ui.internal.wizards.datatransfer.MinimizedFileSystemElement;
import org.eclipse.ui.internal.wizards.datatransfer.WizardFileSystemResourceImportPage1;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.wizards.datatransfer.FileSystemStructureProvider;

@SuppressWarnings("restriction")
public class DocumentImportWizardPage extends WizardFileSystemResourceImportPage1 implements Listener {
	/**
	 * Set by the source field's key listener when a keystroke changed the text. The focus listener
	 * consumes it, so the file tree is rebuilt once on leaving the field rather than on every key.
	 */
	private boolean entryChanged;
	/**
	 * Node that receives imported documents. It is set from the selection at construction, from
	 * the destination dialog, or from the folder field in updateImportTarget, and it is null when
	 * none is known.
	 */
	private TreeNode importTarget;
	private Button renameImportedCheckbox;
	private Button createFoldersCheckbox;
	/**
	 * Null while no failure has been recorded. updateStatus turns it into a MultiStatus,
	 * importResources returns false whenever it is non-null, and importFiles resets it to null
	 * after showing it.
	 */
	private IStatus importStatus;
	/**
	 * Dialog settings holding the last browsed source path under "lastPath"; createSourceGroup
	 * reads that key back.
	 */
	private DialogSettings ds;
	/**
	 * Document from the most recent completed conversion in importFile. It is not cleared between
	 * imports, so finish reads it only right after importFiles has returned true.
	 */
	private Document lastImportedDoc;
	
	
	/**
	 * Creates a new instance.
	 * @param workbench
	 * @param currentSelection 
	 */
	public DocumentImportWizardPage( IWorkbench  workbench,
						    IStructuredSelection currentSelection, DialogSettings  ds) {

		// Delegates to the protected constructor with a fixed page name, then seeds the extension
		// list before the target is worked out.
		this("RequalityImportWizardPage1", workbench, currentSelection, ds); //$NON-NLS-1$
		selectRequalityTypes();
		lastImportedDoc = null;

		// A selected DocFolder fills the folder field with the project name directly followed by
		// the folder's qualified id. For example, project "P" and id "/Docs" give "P/Docs", which
		// updateImportTarget splits back into project "P" and id "/Docs".
		if (currentSelection != null && currentSelection.getFirstElement() instanceof DocFolder) {
			DocFolder folder = (DocFolder) currentSelection.getFirstElement();
			IProject prj = EclipseTracker.getTracker().getProject(folder.getTreeDB());
			setContainerFieldValue(prj.getName() + folder.getQualifiedId());
			importTarget = folder;
		} else if (currentSelection != null && currentSelection.getFirstElement() instanceof Project) {
			TreeDB db = EclipseTracker.getTracker().getTree((Project) currentSelection.getFirstElement());
			importTarget = db.getNode(Document.getTypeRootQId(), Path.QID);
		} else {
			importTarget = null;
		}
	}
	
	private void selectRequalityTypes() {
		// These entries feed isExportableExtension, which matches them ignoring case, so "PDF"
		// passes as well as "pdf".
		selectedTypes.add("xhtml");
		selectedTypes.add("html");
		selectedTypes.add("htm");
		selectedTypes.add("doc");
		selectedTypes.add("docx");
		selectedTypes.add("pdf");
	}
	
	@Override
	public void handleEvent(Event event) {
		// The page registers itself as the Selection listener of its own Browse button in
		// createSourceDirectoryGroup. That button opens the directory dialog here, and every other
		// event goes to the base page.
		if (event.widget == sourceBrowseButton) {
			handleSourceBrowseButtonPressed();
		} else
			super.handleEvent(event);
	}
	
	/**
	 * Opens the document in the editor with the given id, then reveals it in the explorer view if
	 * that view is a CommonNavigator. A null document does nothing.
	 */
	private void openDocumentEditor(final Document lastImportedDoc) {
		if (lastImportedDoc == null)
			return;
		
		// syncExec lets this be called from any thread and returns only after the UI thread has
		// run the block. An editor that fails to open is printed, and the reveal step still runs.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {					
				NodeEditorInput input = new NodeEditorInput(lastImportedDoc);
				try {
					IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), input, "com.galdafen.requality.editors.browser.ReqMarker");
				} catch (PartInitException e) {
					e.printStackTrace();
				}			   			   
			    IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.galdafen.requality.views.RequalityExplorer");
			    if(view instanceof CommonNavigator) {
			       CommonNavigator navigator = (CommonNavigator)view;
			       navigator.selectReveal(new StructuredSelection(lastImportedDoc));
			    } 
		   }
		});
	}
	
	public boolean finish() {
		IUndoContext context=PlatformUI.getWorkbench().getOperationSupport().getUndoContext(); 
		
		// Clears the undo and redo history of the workbench undo context before any import; the
		// three flags flush undo, redo and the context itself.
		PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().dispose(context, true, true, true);
		
		// A source path that is not an existing directory shows an error and keeps the wizard
		// open.
		if (!ensureSourceIsValid(true))
			return false;
		saveWidgetValues();
		// Only files are collected and checked directories are dropped, so an empty list means no
		// importable file was ticked.
		Iterator<FileSystemElement> resourcesEnum = getSelectedResources().iterator();
		List<Object> fileSystemObjects = new ArrayList<Object>();
		FileSystemElement e;

		while (resourcesEnum.hasNext()) {
			e = resourcesEnum.next();
			if (!e.isDirectory()) {
				fileSystemObjects.add(e.getFileSystemObject());
			}
		}
		boolean showEditor = true;
		// Without "Create folders", every file goes into importTarget. The editor opens only when
		// exactly one file was selected and a last imported document is set.
		if (!createFoldersCheckbox.getSelection()) {
			
			if (fileSystemObjects.size() > 0) {
				// importFiles returns false only for a fatal error. Non-fatal problems are shown
				// to the user but still let the wizard close.
				if (importFiles(fileSystemObjects, importTarget)) {				
					if (fileSystemObjects.size()==1 && this.GetLastImportedDocument() != null)
						openDocumentEditor(this.GetLastImportedDocument());
				} else
					return false; // if there are errors during the import, the dialog must not be closed
			} else {
				MessageDialog.openInformation(getContainer().getShell(), "Document import", "No files were selected");
				return false;
			}
		} else {
			// With "Create folders", the files are grouped by the DocFolder that mirrors their
			// source subdirectory, and each group is imported into that folder in turn. A fatal
			// failure in one group stops the remaining groups, while groups already imported stay
			// in the tree.
			Map<TreeNode, List<Object>> fileMap = createFolders(importTarget, fileSystemObjects);
			Iterator<TreeNode> parents = fileMap.keySet().iterator();
			TreeNode importDest;
			Document doc = null;
			while (parents.hasNext()) {			
				importDest = parents.next();					
				if (!importFiles(fileMap.get(importDest), importDest)) {					
					return false;
				}
				// Only a single selected file sets doc. With several files doc stays null,
				// openDocumentEditor returns at once, and no editor opens.
				if (fileSystemObjects.size() == 1) 
					if (doc == null)
						doc = this.GetLastImportedDocument();
					else
						showEditor = false;
			}
			if (showEditor)
				openDocumentEditor(doc);
			
			
		} 
			
		return true;
	}
	
	/**
	 * Turns the result of importResources into whether the wizard may proceed. A failed status
	 * that carries an exception counts as fatal and returns false, while one without an exception
	 * is shown and returns true. In both cases importStatus is reset to null so the next batch
	 * starts without the old errors.
	 */
	private boolean importFiles(List<Object> files, TreeNode parentFolder) {
		if (!importResources(files, parentFolder)) {						
			if (!importStatus.isOK() && importStatus.getException() != null) { 
				ErrorDialog.openError(getContainer().getShell(), "Import failed", "Fatal error occured during the importing process", importStatus);
				importStatus = null;
				return false;
			} else if (!importStatus.isOK()) { 
				ErrorDialog.openError(getContainer().getShell(), "Import problem", "Error occured during the importing process", importStatus);				
				importStatus = null;
				return true;
			}				
		}
		return true;
	}
	
	/**
	 * For each file, drops the leading segments it shares with the source directory and then the
	 * file name, which leaves its subdirectory relative to the source. Example: source "/data/src"
	 * and file "/data/src/a/b/x.doc" share 2 segments, which leaves "a/b". Files directly in the
	 * source give an empty path, createFolder returns null, and they map to importTarget itself.
	 */
	private Map<TreeNode, List<Object>> createFolders(TreeNode importTarget, List<Object> files) {
		IPath sourcePath = new org.eclipse.core.runtime.Path(sourceNameField.getText());
		Map<TreeNode, List<Object>> resMapping = new HashMap<TreeNode, List<Object>>();
		for (Object o : files) {
			File f = (File) o;			
			IPath filePath = new org.eclipse.core.runtime.Path(f.getPath());
			IPath relativePath = filePath.removeFirstSegments(sourcePath.matchingFirstSegments(filePath)).removeLastSegments(1);
			TreeNode parent = createFolder(importTarget, relativePath);
			if (parent == null)
				parent = importTarget;
			if (resMapping.get(parent)==null) 
				resMapping.put(parent, new ArrayList<Object>());
			resMapping.get(parent).add(o);
		}
		 
		return resMapping;
	}
	
	/**
	 * Walks folderPath one segment at a time, reusing a child with that name or creating one of
	 * the parent's own type, and returns the deepest folder. For "a/b" under F it finds or creates
	 * F/a, then recurses with "b" under it. It returns null when the parent is not a DocFolder,
	 * the path is empty, or creation is refused.
	 */
	private TreeNode createFolder(TreeNode parent, IPath folderPath) {
		if (parent instanceof DocFolder && !folderPath.isEmpty()) { // only document folders processing is supported by doc import 
			String folderName = folderPath.segment(0);
			TreeNode folder = parent.findWorkChild(folderName);
			if (folder==null) { 
				try {
					// Asks the tree logic whether a node of the parent's type may be created under
					// the parent. A refusal shows an error and abandons this branch with null.
					if (!parent.getTreeDB().getTreeLogic().canBeCreatedInExc(parent.getType(), parent)) {
						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Add Element",
								"Element of type '" + parent.getTypeLabel() + "' cannot be created in "
										+ parent.getUserVisibleName(false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						return null;
					}
					folder = parent.createChild(folderName, parent.getType());
			    } catch (ITreeLogic.PastingIntoLeafException ex){
				    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Create Element",
							"Can't add "+ parent.getTypeLabel() + " to " + parent.getTypeLabel()+ " with " + (parent.getType().equals("TestPurpose") ? "non-" : "") + "Test Purpose child");
					return null;
				}
				
			}
			if (folder == null)
				return null;
			// More segments remain, so the rest of the path is created under the folder just found
			// or made.
			if (folderPath.segmentCount() > 1) {
				return createFolder(folder, folderPath.removeFirstSegments(1));
			}
			return folder;	
		}
		return null;
	}
	
	protected void createOptionsGroupButtons(Group optionsGroup) {
		
		renameImportedCheckbox = new Button(optionsGroup, SWT.CHECK);
		renameImportedCheckbox.setFont(optionsGroup.getFont());
		renameImportedCheckbox.setText("Rename imported documents");
		
		// Both checkboxes re-run page completion when toggled, because the result of
		// validateOptionsGroup depends on them.
		renameImportedCheckbox.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				updatePageCompletion();
				
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				updatePageCompletion();
			}
		});
		
		createFoldersCheckbox = new Button(optionsGroup, SWT.CHECK);
		createFoldersCheckbox.setFont(optionsGroup.getFont());
		createFoldersCheckbox.setText("Create folders");
		
		createFoldersCheckbox.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				updatePageCompletion();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				updatePageCompletion();
			}
		});
		
	}
	
	protected boolean validateOptionsGroup() {
		// The null check covers calls made before the checkboxes are created. A failing
		// updateImportTarget has already set its own error message.
		if (renameImportedCheckbox == null)
			return false;
		if (!updateImportTarget())
			return false;
		// Without renaming, any selected file whose base name already belongs to a document in the
		// target blocks the page. With "Create folders", resourceExists looks instead in the
		// folder named like the file's source directory.
		if (!renameImportedCheckbox.getSelection() && resourcesExists(super.getSelectedResources())) {
			super.setErrorMessage("Document with the same name already exists");
			return false;
		} 
		// Without folders and without renaming, two selected files such as "spec.doc" and
		// "spec.pdf" would collide in one folder. With folders they may land in different folders,
		// so this check is skipped.
		if (!createFoldersCheckbox.getSelection() && !renameImportedCheckbox.getSelection() && twoResourcesInList(super.getSelectedResources())) {
			super.setErrorMessage("Documents with the same name are selected");
			return false;
		}
		super.setErrorMessage(null);
		return true;
	}
	
	/**
	 * Takes the import target from the folder field, whether it was typed or filled by Browse...
	 * ("project/qualified id of a document folder").
	 */
	private boolean updateImportTarget() {
		// Reads the folder field as a path: the first segment names the project, and the rest,
		// made absolute, is the qualified id looked up in that project's tree. "P/Docs/Specs"
		// gives project "P" and id "/Docs/Specs". An empty field, a project without a tree, or a
		// node that is not a DocFolder fails and leaves importTarget unchanged.
		IPath path = getContainerFullPath();
		TreeDB db = path == null || path.segmentCount() == 0 ? null
				: EclipseTracker.getTracker().getTree(ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0)));
		TreeNode target = db == null ? null : db.getNode(path.removeFirstSegments(1).makeAbsolute().toString(), Path.QID);
		if (target instanceof DocFolder) {
			importTarget = target;
			return true;
		}
		super.setErrorMessage("'" + path + "' is not a document folder");
		return false;
	}

	protected boolean validateSourceGroup() {
		// Requires the typed path to exist on disk before the base validation runs.
		return new File(sourceNameField.getText()).exists() && super.validateSourceGroup();
	}
	
	protected boolean resourcesExists(List<?> resources) {
		// True as soon as one resource would need a suffix, that is, resourceExists returns a
		// positive counter.
		for (Object resource: resources) {
			if (resourceExists(resource) > 0) 
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the name without its last extension, so "a.b.doc" gives "a.b". Anything that is
	 * neither a file element nor a File yields the empty string.
	 */
	private String getFileName(Object resource) {
		File fileToImport = null;
		
		if (resource instanceof MinimizedFileSystemElement) 
			fileToImport = (File)((MinimizedFileSystemElement) resource).getFileSystemObject();
		else if (resource instanceof File)
			fileToImport = (File)resource;
		else
			return "";

		String filename = fileToImport.getName();
		filename = filename.substring(0, filename.lastIndexOf("."));
		return filename;
	}
	
	private boolean twoResourcesInList(List<?> resources) {
		// Compares each ordered pair of distinct references by base name, so n resources take n*n
		// comparisons.
		for (Object resource: resources) {
			for (Object resource2: resources) 
				if (resource != resource2 && getFileName(resource).equals(getFileName(resource2)))
					return true;
		}
		return false;
	}
	
	protected int resourceExists(Object resource) { 
		// The page-level check compares against importTarget and uses the current "Create folders"
		// setting.
		return resourceExists(resource, null, createFoldersCheckbox.getSelection());
	}
	
	/**
	 * Returns the suffix number a file needs so that its base name does not clash with a document
	 * in the folder, or 0 when there is no clash. Example: the folder already holds "spec.xhtml"
	 * and "spec_1.xhtml", and "spec.doc" is imported. The used names are {spec, spec_1}, so
	 * counter goes 1, then 2, and 2 is returned.
	 */
	private int resourceExists(Object resource, TreeNode folder, boolean createFolders) { 
		File fileToImport = null;
		
		if (resource instanceof MinimizedFileSystemElement) 
			fileToImport = (File)((MinimizedFileSystemElement) resource).getFileSystemObject();
		else if (resource instanceof File)
			fileToImport = (File)resource;
		else
			return 0; 
		String filename = fileToImport.getName();
		String docName;
		int counter = 0;
		filename = filename.substring(0, filename.lastIndexOf("."));		
		
		// With no explicit folder and no import target there is no folder to compare against.
		if (folder==null && importTarget==null) // nothing to do here
			return 0;
				
		if (folder==null) folder = importTarget;
		
		// With createFolders, the folder compared against becomes the first node the depth-first
		// walk yields whose id equals the file's parent directory name. If no such node exists,
		// the file will go into a new folder, where it cannot clash.
		if (createFolders) {
			String parentFolder = fileToImport.getParentFile().getName();
			
			DeepFirstTreeWalker walker = new DeepFirstTreeWalker(folder, true, true, false);
			
			boolean sameFolderAlreadyExists = false;
			for (TreeNode descendant : walker) {
				// the file goes into the folder named like its own folder: its documents are the
				// ones a name can clash with
				if (descendant.getId().equals(parentFolder)) {
					folder = descendant;
					sameFolderAlreadyExists = true;
					break;
				}
			}
			if (!sameFolderAlreadyExists) 
				return 0; 
		}
		
		// Only Document children whose ids contain a dot count. The part before the last dot is
		// recorded as a used name.
		TreeNode[] children = folder.getSortedShownChildren("Document");
		List<String> usedNames = new ArrayList<String>();
		for (TreeNode doc: children) 
			if (doc instanceof Document) {
				docName = doc.getId();
				if (docName == null || !docName.contains("."))
					continue;
				docName = docName.substring(0, docName.lastIndexOf("."));
			
				usedNames.add(docName);
			}
		// An exact base-name match yields the lowest numbered suffix that no document uses yet.
		if (usedNames.contains(filename)) {
			counter = 1;
			while (usedNames.contains(filename + "_" + counter))
				counter++;
		}
	
		
		// Stays 0 when the base name is not used; otherwise it is the first free "_n" suffix.
		return counter;
	}
	
	protected Document GetLastImportedDocument() {
		return lastImportedDoc;
	}
	
	/**
	 * Runs the imports in a modal progress dialog on a forked, non-cancellable thread. The finally
	 * blocks refresh the project and close the change row even after a failure. Any exception
	 * stops the remaining files and is recorded in importStatus, and the method returns false
	 * exactly when importStatus is set.
	 */
	protected boolean importResources(List<Object> fileSystemObjects, final TreeNode importDestination) {
		try {
			Shell shell=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			ProgressMonitorDialog dialog=new ProgressMonitorDialog(shell);
			dialog.run(true, false, new IRunnableWithProgress () {
				public void run(IProgressMonitor monitor) {
					TreeDB db = importDestination.getTreeDB();
					// All nodes for this batch are created between startChangeRow and
					// stopChangeRow on the destination's tree. The outer finally closes the row
					// even if the task setup throws.
					db.startChangeRow();
					try {						
						monitor.beginTask("Importing files to " + importDestination.getId(), fileSystemObjects.size());
						try {							
							for (Iterator<Object> i = fileSystemObjects.iterator(); i.hasNext();) {
								File sourceFile = (File)i.next();
								importFile(sourceFile, importDestination);
								monitor.worked(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							updateStatus(IStatus.ERROR, "Fatal error", e);
						} finally {
							IProject proj = EclipseTracker.getTracker().getProject(db);
							try {
								// Refreshes the whole project so the resource files written
								// directly to disk become visible to the workspace.
								proj.refreshLocal(IResource.DEPTH_INFINITE, null);
							} catch (CoreException e) {							
								e.printStackTrace();
							}
							monitor.done();
						}
					} finally {
						db.stopChangeRow();
					}
				}
				
				// Creates a Document named after the source file with its extension replaced by
				// .xhtml, appending "_n" when resourceExists reports a clash in the destination.
				// It then converts the source into that file inside the document's resource
				// folder. "spec.doc", with "spec.xhtml" already present, becomes "spec_1.xhtml".
				private void importFile(File sourceFile, TreeNode importDestination) throws Exception {
					String filename = "";
					int counter; 
							
					filename = sourceFile.getName();
					filename = filename.substring(0, filename.lastIndexOf("."))+".xhtml";
					// Passes createFolders as false because the destination here is already the
					// final folder.
					if ((counter = resourceExists(sourceFile, importDestination, false)) > 0) filename = filename.substring(0, filename.lastIndexOf("."))+"_"+counter+".xhtml";

					Document doc = (Document)importDestination.createChild(filename, "Document");
					doc.setResourceName(filename);
					doc.commitAttributes();														
					 
					ResourceStorage rs = EclipseTracker.getResourceStorage(doc.getTreeDB());
					IFolder resFolder = rs.getResourceFolder(doc.getUUId());
					
					// The resource folder keyed by the document's UUID is created on first use.
					if (!resFolder.exists()) 
						resFolder.create(true, true, null);
					
					File outFile = new File(resFolder.getLocation().toOSString(), filename);
					// The conversion runs only when the output file is absent or is the source
					// file itself. Otherwise the Document node exists, no content is written, and
					// lastImportedDoc keeps its old value.
					if (!outFile.exists() || outFile.equals(sourceFile)) {
						OmnivorousImporter importer = new OmnivorousImporter();
						String docId = doc.getQualifiedId();
						// Importer messages go through this stream. Each byte is appended as a
						// character to the page message on the UI thread, so text shows up while
						// the forked import runs.
						OutputStream os = new OutputStream() {
							@Override
							public void write(int b) throws IOException {
								DocumentImportWizardPage.this.getShell().getDisplay().syncExec(new Runnable() {

									@Override
									public void run() {
										String m = DocumentImportWizardPage.this.getMessage();
										if (m == null)
											m = "";
										DocumentImportWizardPage.this.setMessage(m + (char) b);										
									}									
								});
							}
						};
						// Autoflush is on, so each println from the importer reaches the page
						// message without an explicit flush.
						PrintStream ps = new PrintStream(os, true);
						try {
							// The importer receives the new document's qualified id, the source
							// and output files, the tree, and the Requirement type root of the
							// same tree.
							importer.importDocument(docId, sourceFile, outFile, importDestination.getTreeDB(), importDestination.getTreeDB().getNode(
									Requirement.getTypeRootQId(), Path.QID), ps);
							// Set only after importDocument returns normally.
							lastImportedDoc = doc;
						} finally {
							ps.close();
							os.close();
						}
					}
				}
			});
		} catch (InvocationTargetException e) {
			// Failures of the dialog run itself are recorded as fatal, in the same way as failures
			// of single files.
			e.printStackTrace();
			updateStatus(IStatus.ERROR, "Fatal error", e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			updateStatus(IStatus.ERROR, "Fatal error", e);
		} 
		if (importStatus!=null)
			return false;
		
		return true;
	}
	
	/**
	 * The first call creates a MultiStatus whose message and exception come from that first error.
	 * Every call, the first included, adds a child Status, so the first error appears both as the
	 * root and as its first child.
	 */
	private void updateStatus(int severity, String message, Throwable exception){
		if (importStatus==null || !importStatus.isMultiStatus()){
			importStatus=new MultiStatus("Requality", 0, message, exception); 
		}
		((MultiStatus)importStatus).add(new Status(severity, "Requality", message, exception)); 
	}
	
	
	/**
	 * With local set to true, a source that is not a directory produces an error dialog and focus
	 * returns to the source field. The no-argument form passes false and only reports the result.
	 */
	private boolean ensureSourceIsValid(boolean local){
		if (new File(getSourceDirectoryName()).isDirectory())
			return true;
		if (local) {
			// if source does not exist or it exists but not a directory			
			if (new File(getSourceDirectoryName()).isDirectory()) return true;			
			displayErrorDialog("Source path doesn't exist");
			sourceNameField.setFocus();
		}		
		return false;
	}
	
	protected boolean ensureSourceIsValid(){
		return ensureSourceIsValid(false);
	}
	
	protected String getSourceDirectoryName(){
		return getSourceDirectoryName(sourceNameField.getText());	
	}
	
	/**
	 * The chosen directory is stored under "lastPath", and the settings are saved to a file in the
	 * system temporary directory before the choice is checked. A cancelled dialog, a path that is
	 * not an existing directory, or the unchanged current source leaves the field as it was.
	 */
	protected void handleSourceBrowseButtonPressed() {
		String currentSource=sourceNameField.getText(); 
		DirectoryDialog dialog=new DirectoryDialog(sourceNameField.getShell(), 8192); 
		dialog.setText("Document import"); 
		dialog.setMessage("Select source folder"); 
		dialog.setFilterPath(getSourceDirectoryName(currentSource));
		String selectedDirectory = dialog.open();
		ds.put("lastPath", selectedDirectory);
		try {
			ds.save(new File(System.getProperty("java.io.tmpdir"), DocumentImportWizard.SETTS_FILE_NAME).getPath());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (selectedDirectory != null) {					
			if (getSourceDirectory(selectedDirectory) == null) {
				return;
			}
			if (selectedDirectory.equals(currentSource))
				return;
			setErrorMessage(null);
			setSourceName(selectedDirectory);
		}
		
	}
	
	protected void handleContainerBrowseButtonPressed() {
		// The folder Browse button opens the document-folder tree below, not a workspace container
		// dialog.
		displayDestinationSelectionDialog();		
	}
	
	/**
	 * Adds a "Create folder" button above the message area. The button creates a child under the
	 * selected DocFolder and selects the new folder.
	 */
	private class DestinationSelectionDialog extends ElementTreeSelectionDialog {

		public DestinationSelectionDialog(Shell parent, ILabelProvider labelProvider, ITreeContentProvider contentProvider) {
			super(parent, labelProvider, contentProvider);
		}
		
		protected Label createMessageArea(Composite parent) {
			Button createFolder = super.createButton(parent, -1, "Create folder", false);

			GridData data = new GridData();
			data.horizontalAlignment = SWT.END;
			data.horizontalSpan = 2;
			createFolder.setLayoutData(data);
			
			createFolder.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					TreeViewer v = DestinationSelectionDialog.this.getTreeViewer();
					IStructuredSelection selection = (IStructuredSelection) v
							.getSelection();
					// Only a selected DocFolder can get a child; any other selection just
					// refreshes the tree. The name is parsed as a path, so "a/b" creates two
					// nested folders and selects the inner one.
					if (selection!=null) {
						if (selection.getFirstElement() instanceof DocFolder) {
							TreeNode parentFolder = (TreeNode) selection.getFirstElement();
							InputDialog folderName = new InputDialog(DestinationSelectionDialog.this.getShell(), "Create folder", "Folder name:", null, null);
							folderName.open();
							// the value is null when the input dialog was cancelled
							if (folderName.getValue() != null) {
								TreeNode newFolder = createFolder(parentFolder, new org.eclipse.core.runtime.Path(folderName.getValue()));
								if (newFolder != null)
									v.setSelection(new StructuredSelection(newFolder));
							}
						}
					} 					
					// The refresh runs after every press so that newly created folders appear in
					// the viewer.
					v.refresh();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					return;			
				}
			});
			return super.createMessageArea(parent);
		}
		
	}
	
	/**
	 * The content provider is filtered to DocFolder nodes. The input is the current target's whole
	 * tree when a target is known, otherwise the workspace root, so a folder in any project can be
	 * picked.
	 */
	private void displayDestinationSelectionDialog() {
		RequalityContentProvider provider=new RequalityContentProvider(); 		
		provider.addFilter(new ITreeNodeFilter(){  
					public boolean select(TreeNode node)  { 
						return node instanceof DocFolder;
					}
        	});
		
		DestinationSelectionDialog dialog =new DestinationSelectionDialog(getShell(), new DocLabelProvider(),
					provider);  		
		
		dialog.setAllowMultiple(false);
		if (importTarget != null) {
			dialog.setInitialSelection(importTarget);
			dialog.setInput(importTarget.getTreeDB().getRootNode());
		} else
			dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
		
		dialog.setTitle("Import into Folder"); 
		
		dialog.open();
		
		Object[] result = dialog.getResult();
		
		//returns single target folder
		if (result != null && result.length > 0 && result[0] instanceof DocFolder) {
			DocFolder target = (DocFolder)result[0];
			IProject prj = EclipseTracker.getTracker().getProject(target.getTreeDB());
			setContainerFieldValue(prj.getName() + target.getQualifiedId());
			importTarget = target;
		}
		
		 
	}
	
	/**
	 *	Utility method that returns the OS-specific form of the given source path,
	 *  keeping a trailing separator only for a bare device.
	 */
	protected String getSourceDirectoryName(String sourceName){
		// For example, "C:" has a device and no segments, so it becomes "C:\" on Windows, while
		// "/data/src/" becomes "/data/src".
		IPath result=new org.eclipse.core.runtime.Path(sourceName.trim()); 
		if (result.getDevice()!=null && result.segmentCount()==0)
			result=result.addTrailingSeparator(); 
		else
			result=result.removeTrailingSeparator(); 
		return result.toOSString();		
	}
	
	/**
	 *	Utility method that returns the specified folder if it exists and
	 *  returns <code>null</code> if the given name has no path or if the 
	 *  folder doesn't exist.
	 */
	protected File getSourceDirectory(String selectedDirectory) {
		File sourceDirectory = new File(getSourceDirectoryName(selectedDirectory));
		if (sourceDirectory.exists() && sourceDirectory.isDirectory()) {
			return sourceDirectory;
		} else {
			return null;
		}
	}
	
	/**
	 * Update the source directory to the selectedDirectory
	 */
	protected void setSourceName(String selectedDirectory){
		// An empty name is ignored. A directory not yet in the combo's history is appended, the
		// matching entry is selected, and resetSelection is then called so the file selection
		// follows the new source.
		if (selectedDirectory.length() > 0) {
			String[] currentItems = sourceNameField.getItems();
			int selectionIndex = -1;
			for (int i = 0; i < currentItems.length; i++) {
				if (currentItems[i].equals(selectedDirectory))
					selectionIndex = i;
			}
			if (selectionIndex < 0) {
				int oldLength = currentItems.length;
				String[] newItems = new String[oldLength + 1];
				System.arraycopy(currentItems, 0, newItems, 0, oldLength);
				newItems[oldLength] = selectedDirectory;
				sourceNameField.setItems(newItems);
				selectionIndex = oldLength;
			}
			sourceNameField.select(selectionIndex);
			resetSelection();		
		}
	}
	
	/**
	 *	Returns the file system tree of the current source directory,
	 *	or <code>null</code> if the source is not a valid directory.
	 */
	protected MinimizedFileSystemElement getFileSystemTree(){
		File sourceDirectory = getSourceDirectory();
		
		if (sourceDirectory == null)
			return null;
			
		return selectFiles(sourceDirectory, FileSystemStructureProvider.INSTANCE);
	}
	
	private MinimizedFileSystemElement selectFiles(final File sourceDirectory, final FileSystemStructureProvider instance) {
		// The one-element array carries the result out of the Runnable. BusyIndicator runs the
		// Runnable synchronously with a busy cursor.
		final MinimizedFileSystemElement[] results=new MinimizedFileSystemElement[1]; 
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() { 
			public void run() {
			// Create a File System Element for the source.
				results[0]=createRootElement(sourceDirectory, instance); 
			}
		});
		
		return results[0];
	}
	
	/**
	 * Create the model element for the sourceDirectory
	 * @param sourceDirectory
	 * @param instance
	 * @return MinimizedFileSystemElement
	 */
	protected MinimizedFileSystemElement createRootElement(File sourceDirectory, FileSystemStructureProvider instance) {
		// Create a File System Element for the source.
		boolean isContainer = instance.isFolder(sourceDirectory);
		String elementLabel = instance.getLabel(sourceDirectory);
						
		// Returns a populated, unnamed parent whose single child is the source directory element,
		// so the viewer shows the source itself as the top node. The child's files are loaded
		// before it is returned.
		MinimizedFileSystemElement dummyParent=new MinimizedFileSystemElement("", null, true); //$NON-NLS-1$
		dummyParent.setPopulated();
		MinimizedFileSystemElement result=new MinimizedFileSystemElement(elementLabel, dummyParent, isContainer); 
		result.setFileSystemObject(sourceDirectory);
		result.getFiles(instance);
		
		return dummyParent;
	}
	
	/**
	 *	Answer the contents of self's source specification widget.  If 
	 *	self not defines a valid location answer nil.
	 */
	protected File getSourceDirectory(){
		return getSourceDirectory(sourceNameField.getText());
	}
	
	/**
	 * Creates a new instance with the given page name.
	 * @param workbench
	 * @param selection
	 */
	protected DocumentImportWizardPage(String name, IWorkbench work, IStructuredSelection selection, DialogSettings settings) {
		super(name, selection);			
		// Only the settings are kept; the wizard selection goes to the base page.
		ds = settings;
	}

	/**
	 * (non-Javadoc)
	 * Create the Group for selecting the source directory
	 */
	protected void createSourceGroup(Composite parent) {
		// Builds the source row, the base file selection group, and then the button row. The
		// stored "lastPath" is applied after the combo exists, because setSourceName reads and
		// writes its items.
		createSourceDirectoryGroup(parent);
		super.createFileSelectionGroup(parent);
		
		createButtonsGroupReq(parent);
		String path = ds.get("lastPath");
		if (path!=null) setSourceName(path);
	}

	
	/**
	 * Create the buttons group with Requality specific logic for buttons
	 */
	protected void createButtonsGroupReq(Composite parent) {
		
		// The layout starts at 3 equal columns, and createButton adds one column per button. With
		// three buttons the row ends with 6 columns.
		Composite buttonComposite=new Composite(parent,SWT.NULL);
		GridLayout layout=new GridLayout(); 
		layout.numColumns=3;
		layout.makeColumnsEqualWidth=true;
		buttonComposite.setLayout(layout);
		buttonComposite.setFont(parent.getFont());
		GridData buttonData=new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL); 
		buttonData.horizontalSpan=2;
		buttonComposite.setLayoutData(buttonData);
		
		selectTypesButton=createButton(buttonComposite, IDialogConstants.SELECT_TYPES_ID, "Select types", false); 		
		SelectionListener listener=new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent e) {
				handleTypesEditButtonPressed();
				// After the types dialog, resetSelection rebuilds the selection against the new
				// extension list.
				resetSelection();
			}
		};
		
		selectTypesButton.addSelectionListener(listener); 
		setButtonLayoutData(selectTypesButton);
		
		selectAllButton=createButton(buttonComposite, IDialogConstants.SELECT_ALL_ID, "Select all", false); 		
		listener=new SelectionAdapter() {   
			public void widgetSelected(SelectionEvent e) {
				setAllSelections(true);
				updateWidgetEnablements();
			}
		};
		selectAllButton.addSelectionListener(listener);
		setButtonLayoutData(selectAllButton);

		deselectAllButton=createButton(buttonComposite, IDialogConstants.DESELECT_ALL_ID, "Deselect all", false); 		
		listener=new SelectionAdapter() {   
			public void widgetSelected(SelectionEvent e) {
				setAllSelections(false);
				updateWidgetEnablements();
			}
		};
		deselectAllButton.addSelectionListener(listener);
		setButtonLayoutData(deselectAllButton);
	}
	
	/**
	 * Update the enablements of the widgets on the page based on whether or not they are
	 * necessary.
	 */
	protected void updateWidgetEnablements() {

		// The base enablements run first, and then the button group is forced enabled.
		super.updateWidgetEnablements();
		enableButtonGroup(true);		
	}


	/**
	 * A convenience method to create a push button.
	 * @param parent the parent composite
	 * @param id the id of the button (see <code>IDialogConstants.*_ID</code>
	 * constants for standard dialog button ids)
	 * @param label the label from the button
	 * @param defaultButton whether the button is to be the default button
	 * for the dialog
	 */
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// increment the number of columns in the button bar
		((GridLayout) parent.getLayout()).numColumns++;
		// Each call adds a column to the parent's GridLayout so that the buttons line up in one
		// row. The button id is stored as the button's data.
		Button button = new Button(parent, SWT.PUSH);
		button.setFont(parent.getFont());
		GridData buttonData = new GridData(GridData.FILL_HORIZONTAL);

		button.setLayoutData(buttonData);
		button.setData(new Integer(id));
		button.setText(label);
		if (defaultButton) {
			Shell shell = parent.getShell();
			if (shell != null) {
				shell.setDefaultButton(button);
			}
			button.setFocus();
		}		
		
		return button;
	}
	
	/**
	 * Create the source field and browse area
	 */
	private void createSourceDirectoryGroup(Composite parent) {
		// Three columns hold the label, the combo and the Browse button.
		Composite sourceContainerGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		sourceContainerGroup.setLayout(layout);
		sourceContainerGroup.setFont(parent.getFont());
		sourceContainerGroup.setLayoutData(new GridData( GridData.FILL_HORIZONTAL));

		Label groupLabel = new Label(sourceContainerGroup, SWT.NONE);
		groupLabel.setText("From directory:"); 
		groupLabel.setFont(parent.getFont());

		// source name entry field
		sourceNameField = new Combo(sourceContainerGroup, SWT.BORDER); 

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		sourceNameField.setLayoutData(data);
		sourceNameField.setFont(parent.getFont());

		sourceNameField.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateFromSourceField();
			}
		});

		// keyPressed records the text and marks the page incomplete. keyReleased flags
		// entryChanged when the text differs, and Enter on an existing directory refreshes
		// immediately.
		sourceNameField.addKeyListener(new KeyListener() {
			private String sourceValue;
			public void keyPressed(KeyEvent e) {
				sourceValue = sourceNameField.getText();
				setPageComplete(false);
			}
			public void keyReleased(KeyEvent e) {
				if (!sourceNameField.getText().equals(sourceValue))
					entryChanged = true;
				if (e.keyCode == SWT.CR) {
					File sourcepath = new File(sourceNameField.getText());
					if (sourcepath.exists() && sourcepath.isDirectory())
						updateFromSourceField();
				}
			}
		});

		sourceNameField.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				// No action
			}
			// Losing focus applies a pending typed change once, and then page completion is
			// recomputed.
			public void focusLost(FocusEvent e) {
				if (entryChanged) {
					entryChanged = false;
					updateFromSourceField();
				}
				determinePageCompletion();
			}
		});

		sourceBrowseButton = new Button(sourceContainerGroup, SWT.PUSH);
		sourceBrowseButton.setText("Browse...");
		// The page itself is the listener, and handleEvent routes this button to the directory
		// dialog.
		sourceBrowseButton.addListener(SWT.Selection, this);
		sourceBrowseButton.setLayoutData(new GridData( GridData.HORIZONTAL_ALIGN_FILL));
		sourceBrowseButton.setFont(parent.getFont());
		setButtonLayoutData(sourceBrowseButton);
	}
	
	/**
	 * The selected types have been updated. The selections in the filterSelectionGroup should be
	 * updated to be the selectedTypes
	 */
	protected void setupSelectionsBasedOnSelectedTypes() {
		// Walks the source tree in a cancellable progress dialog. The filter groups every file
		// with a selected extension under its parent element in selectionMap, and the map is then
		// passed to updateSelections. A cancelled or failed walk returns without changing the
		// selections. Both filterElements variants treat a null list as an interruption.
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(getContainer().getShell());
		// A Hashtable is used because the map is filled on the forked thread and read on the UI
		// thread after run returns.
		final Map<FileSystemElement, List<?>> selectionMap = new Hashtable<FileSystemElement, List<?>>();
		
		final IElementFilter filter = new IElementFilter() {
			public void filterElements(Collection files, IProgressMonitor monitor) throws InterruptedException {
				if(files == null)
					throw new InterruptedException();
				
				Iterator<?> filesList = files.iterator();
				
				while (filesList.hasNext()) {
					if(monitor.isCanceled())
						throw new InterruptedException();
					checkFile(filesList.next());
		}}

			public void filterElements(Object[] files, IProgressMonitor monitor) throws InterruptedException {
				if (files == null)
					throw new InterruptedException();

				for (int i = 0; i < files.length; i++) {
					if (monitor.isCanceled())
						throw new InterruptedException();
					checkFile(files[i]);
			}}
			
			private void checkFile(Object fileElement) {
				MinimizedFileSystemElement file = (MinimizedFileSystemElement) fileElement;
				if (isExportableExtension(file.getFileNameExtension())) {
					List<FileSystemElement> elements = new ArrayList<FileSystemElement> ();
					FileSystemElement parent = file.getParent();
					
					// A parent seen before reuses its list, so each parent maps to all of its
					// matching files.
					if (selectionMap.containsKey(parent)) 
						elements = (List<FileSystemElement>) selectionMap.get(parent);
					
					elements.add(file);
					selectionMap.put(parent, elements);
				}
			};
		};
		
		IRunnableWithProgress runnable= new IRunnableWithProgress () {
			public void run(IProgressMonitor monitor) throws InterruptedException {
				// A total of -1 is IProgressMonitor.UNKNOWN, giving an indeterminate bar.
				monitor.beginTask("Selectioning monitoring processing", -1);
				getSelectedResources(filter, monitor);
			}
		};

		try {
			dialog.run(true, true, runnable);
		} catch (InvocationTargetException exception) {
			return;
		} catch (InterruptedException exception) {
			return;
		}
		
		// Pending repaints are flushed before the selections change.
		getShell().update();
		updateSelections(selectionMap);
	}
	
	/**
	 * Return whether or not the extension is an exportable type
	 * @param extension
	 * @return
	 */
	protected boolean isExportableExtension(String extension) {
		// A null type list accepts every extension. Otherwise any case-insensitive match with a
		// selected type passes.
		if (selectedTypes == null)
			return true;
		Iterator<Object> itr = selectedTypes.iterator();
		while (itr.hasNext()) {
			if (extension.equalsIgnoreCase((String) itr.next()))
				return true;
		}
		return false;
	}
	
	/**
	 * The source field was updated. Update the selections and widget enablements.
	 */
	protected void updateFromSourceField() {
		// Re-applies the typed text through setSourceName, which adds it to the history and resets
		// the selection, before updating enablements.
		setSourceName(sourceNameField.getText());
		super.updateWidgetEnablements();
	}
	
	/**
	 * Return a content provider for the files only.
	 * @return ITreeContentProvider
	 */
	protected ITreeContentProvider getFileProvider() {
		// A folder element's children are its files, kept only when their extension is selected.
		// Any other object has no children.
		return new WorkbenchContentProvider() {
			public Object[] getChildren(Object o) {
				if (o instanceof MinimizedFileSystemElement) {
					MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
					List<Object> exportableFiles = new ArrayList<Object> ();
					for (Object file : element.getFiles(FileSystemStructureProvider.INSTANCE).getChildren(element)) {
						if (isExportableExtension(((MinimizedFileSystemElement)file).getFileNameExtension()))
							exportableFiles.add(file);							
					}					
					return exportableFiles.toArray();
				}
				return new Object[0];
			}
		};
	}
	
	/**
	 * Return a content provider for the folders only.
	 * @return ITreeContentProvider
	 */
	protected ITreeContentProvider getFolderProvider() {
		// A folder element's children are its subfolders. When its file list is non-empty,
		// hasChildren reports whether any subfolders exist; with an empty file list it answers
		// true without checking.
		return new WorkbenchContentProvider() {
			public Object[] getChildren(Object o) {
				if (o instanceof MinimizedFileSystemElement) {
					MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
					return element.getFolders(FileSystemStructureProvider.INSTANCE).getChildren(element);
				}
				return new Object[0];
			}
			public boolean hasChildren(Object o) {
				if (o instanceof MinimizedFileSystemElement) {
					MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
					if (element.getFiles().size() != 0)
						return getChildren(element).length > 0;
					return true;	
				}
				return false;
			}
		};
	}
}

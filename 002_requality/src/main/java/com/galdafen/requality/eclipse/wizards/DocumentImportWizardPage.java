package com.galdafen.requality.eclipse.wizards;

import com.galdafen.requality.core.ITreeLogic;
import com.galdafen.requality.core.ITreeNodeFilter;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.documents.OmnivorousImporter;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.views.RequalityContentProvider;
import com.galdafen.requality.eclipse.views.documents.DocLabelProvider;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import java.io.File;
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
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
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

/**
 * Document Import Wizard page
 */
public class DocumentImportWizardPage extends WizardFileSystemResourceImportPage1 implements Listener {

  /**
   * The Class DestinationSelectionDialog.
   */
  private class DestinationSelectionDialog extends ElementTreeSelectionDialog {

    /**
     * Instantiates a new destination selection dialog.
     * 
     * @param parent the parent
     * @param labelProvider the label provider
     * @param contentProvider the content provider
     */
    public DestinationSelectionDialog(Shell parent, ILabelProvider labelProvider, ITreeContentProvider contentProvider) {
      super(parent, labelProvider, contentProvider);
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.dialogs.ElementTreeSelectionDialog#createMessageArea(org.eclipse.swt.widgets.Composite)
     */
    protected Label createMessageArea(Composite parent) {
      // Here we add "Create folder" button instead of the message area
      Button createFolder = super.createButton(parent, -1, "Create folder", false);
      GridData data = new GridData();
      data.horizontalAlignment = SWT.END;
      data.horizontalSpan = 2;
      createFolder.setLayoutData(data);
      createFolder.addSelectionListener(new SelectionListener() {

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetSelected(SelectionEvent e) {
          // "Create folder" button click handler
          TreeViewer v = getTreeViewer();
          IStructuredSelection selection = (IStructuredSelection)v.getSelection();
          // New folders can be created only under a selected DocFolder; any other selection just
          // refreshes the tree.
          if (selection != null && selection.getFirstElement() instanceof DocFolder) {
            TreeNode parentFolder = (TreeNode)selection.getFirstElement();
            InputDialog folderName = new InputDialog(getShell(), "Create folder", "Folder name:", null, null);
            if (folderName.open() == Window.OK) {
              // The typed name is parsed as a path, so "a/b" creates nested folders.
              TreeNode newFolder = createFolder(parentFolder, new Path(folderName.getValue()));
              if (newFolder != null) {
                v.setSelection(new StructuredSelection(newFolder));
              }
            }
          }
          v.refresh();
        }

        /* (non-Javadoc)
         * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
         */
        public void widgetDefaultSelected(SelectionEvent e) {
        }
      });
      return null;

    }
  }

  /** check to indicate a file name was manually entered**/
  private boolean entryChanged;

  /**
   * Node the documents are imported into, or null if none was selected
   */
  private TreeNode importTarget;

  /** checkbox for import rename **/
  private Button renameImportedCheckbox;

  /** checkbox for import with creating folders **/
  private Button createFoldersCheckbox;

  /** import status **/
  private IStatus importStatus;

  /** last imported document **/
  private Document lastImportedDoc;

  /**
   * Constructor, creates wizard page
   * 
   * @param workbench the workbench
   * @param selection the selection
   */
  public DocumentImportWizardPage(IWorkbench workbench, IStructuredSelection selection) {
    this("RequalityImportWizardPage1", workbench, selection); //$NON-NLS-1$
    selectRequalityTypes();
    lastImportedDoc = null;
    // A preselected DocFolder becomes the target. The container field shows the project name
    // followed by the folder's qualified id.
    if (selection != null && (selection.getFirstElement() instanceof DocFolder)) {
      // if selected node we set it as a target for import
      DocFolder folder = (DocFolder)selection.getFirstElement();
      IProject prj = TreesTracker.getTracker().getProject(folder.getTreeDB());
      super.setContainerFieldValue(prj.getName() + folder.getQualifiedId());
      importTarget = folder;
    } else if (selection != null && (selection.getFirstElement() instanceof Project)) {
      // if a project is selected we set it to the root of the documents node
      TreeDB db = TreesTracker.getTracker().getTree((Project)selection.getFirstElement());
      importTarget = db.getNode(Document.getTypeRootQId());
    } else {
      importTarget = null;
    }
  }

  /**
   * Selects the html, doc and pdf file types from all of the proposed file types
   */
  private void selectRequalityTypes() {
    // These are the types selected by default. The list must match the extensions the importer can
    // turn into ".xhtml" documents.
    super.selectedTypes.add("xhtml");
    super.selectedTypes.add("html");
    super.selectedTypes.add("htm");
    super.selectedTypes.add("doc");
    super.selectedTypes.add("docx");
    super.selectedTypes.add("pdf");
  }

  /**
   * Handles the event. Here we process the special case handling of browsing the source directory
   * 
   * @param event the event
   */
  public void handleEvent(Event event) {
    // The source Browse button is handled here with a directory dialog. All other widgets fall
    // through to the superclass.
    if (event.widget == sourceBrowseButton) {
      handleSourceBrowseButtonPressed();
      return;
    }
    super.handleEvent(event);
  }

  /**
   * Opens the given document in the document editor
   * 
   * @param lastImportedDoc the last imported doc
   */
  private void openDocumentEditor(Document lastImportedDoc) {
    if (lastImportedDoc == null) {
      return;
    }
    // select document in its browser view and open it in the editor
    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
      public void run() {
        NodeEditorInput input = new NodeEditorInput(lastImportedDoc);
        try {
          IDE.openEditor(org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), input,
              "com.galdafen.requality.editors.browser.ReqMarker");
        } catch (PartInitException e) {
          e.printStackTrace();
        }
        IViewPart view =
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(
                "com.galdafen.requality.views.RequalityExplorer");
        if (view instanceof CommonNavigator) {
          CommonNavigator navigator = (CommonNavigator)view;
          // The navigator is updated only when the explorer view is already open.
          navigator.selectReveal(new StructuredSelection(lastImportedDoc));
        }
      }
    });
  }

  /*
   * (non-Javadoc) Method declared on IWizardPage.
   */
  public boolean finish() {
    // code from default import wizard class in order to save state and all interface part
    // we need fileSystemObjects and import and errror dialog here
    IUndoContext context = PlatformUI.getWorkbench().getOperationSupport().getUndoContext();
    // The workbench undo history is cleared before importing, so earlier undoable operations are
    // dropped.
    PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().dispose(context, true, true, true);
    if (!ensureSourceIsValid(true)) {
      return false;
    }

    saveWidgetValues();
    // Only plain files are imported. Directory elements are skipped, because their structure is
    // rebuilt through createFolders when that option is set.
    final Iterator<FileSystemElement> resourcesEnum = getSelectedResources().iterator();
    List<Object> fileSystemObjects = new ArrayList<Object>();

    while (resourcesEnum.hasNext()) {
      FileSystemElement e = resourcesEnum.next();
      if (!e.isDirectory()) {
        fileSystemObjects.add(e.getFileSystemObject());
      }
    }

    if (!createFoldersCheckbox.getSelection()) {
      if (fileSystemObjects.size() > 0) {
        if (importFiles(fileSystemObjects, importTarget)) {
          // The editor is opened only for a single-file import. lastImportedDoc stays null when
          // the importer was skipped.
          if (fileSystemObjects.size() == 1 && lastImportedDoc != null) {
            // open the imported document in editor
            openDocumentEditor(lastImportedDoc);
          }
          return true;
        } else {
          return false;
        }
      } else {
        MessageDialog.openInformation(getContainer().getShell(), "Document import", "No files were selected");
        return false;
      }
    } else {
      // With create-folders on, files are grouped by the folder node created for them, and each
      // group is imported separately. An empty selection yields no groups and finishes with true
      // without any message.
      Map<TreeNode, List<Object>> fileMap = createFolders(importTarget, fileSystemObjects);
      Iterator<TreeNode> parents = fileMap.keySet().iterator();
      Document doc = null;
      boolean showEditor = true;
      while (parents.hasNext()) {
        TreeNode importDest = parents.next();
        if (!importFiles(fileMap.get(importDest), importDest)) {
          return false;
        }
        // With a single selected file the editor is opened only if exactly one group set doc. A
        // second group turns showEditor off.
        if (fileSystemObjects.size() == 1) {
          if (doc == null) {
            doc = lastImportedDoc;
          } else {
            showEditor = false;
          }
        }
      }
      if (showEditor) {
        // open the single imported document in editor
        openDocumentEditor(doc);
      }
    }
    return true;
  }

  /**
   * Import files to the given root;
   * 
   * @param files the files to be imported
   * @param parentFolder the folder to import into
   * @return false if a fatal error occurred
   */
  private boolean importFiles(List<Object> files, TreeNode parentFolder) {
    if (!importResources(files, parentFolder)) {
      // A status holding an exception is treated as fatal and stops the finish. A non-OK status
      // without one is only shown, and the import still counts as done. In both cases the status
      // is cleared so it does not carry over into the next folder's import.
      if (!importStatus.isOK() && importStatus.getException() != null) {
        ErrorDialog.openError(getContainer().getShell(), "Import failed",
            "Fatal error occured during the importing process", importStatus);
        importStatus = null;
        return false;
      } else if (!importStatus.isOK()) {
        ErrorDialog.openError(getContainer().getShell(), "Import problem",
            "Error occured during the importing process", importStatus);
        importStatus = null;
      }
    }
    return true;
  }

  /**
   * Creates folders in the new location as they are in the source
   * 
   * @param importTarget the where folders should be created
   * @param files the files that should be inported
   * @return the resources mapping folders with resources
   */
  private Map<TreeNode, List<Object>> createFolders(TreeNode importTarget, List<Object> files) {
    IPath sourcePath = new Path(sourceNameField.getText());
    Map<TreeNode, List<Object>> resMapping = new HashMap<TreeNode, List<Object>>();
    for (Object o : files) {
      File f = (File)o;
      IPath filePath = new Path(f.getPath());
      // For example, with source "/in" and file "/in/a/b/x.doc", the common prefix "/in" and the
      // file name are removed, leaving "a/b" as the folder chain to create under the target.
      IPath relativePath = filePath.removeFirstSegments(sourcePath.matchingFirstSegments(filePath)).removeLastSegments(
          1);
      TreeNode parent = createFolder(importTarget, relativePath);
      // Files whose folder could not be created, or that sit directly in the source directory, go
      // into the target itself.
      if (parent == null) {
        parent = importTarget;
      }
      if (resMapping.get(parent) == null) {
        resMapping.put(parent, new ArrayList<Object>());
      }
      resMapping.get(parent).add(o);

    }
    return resMapping;
  }

  /**
   * Creates a folder structure.
   * 
   * @param parent the parent reside the node will be created
   * @param folderPath the path of the new folder
   * @return the new/existing node
   */
  private TreeNode createFolder(TreeNode parent, IPath folderPath) {
    // Folders are created only under DocFolder parents, and one path segment at a time through
    // recursion. An empty path yields null, so callers fall back to the parent.
    if (parent instanceof DocFolder && !folderPath.isEmpty()) {
      String folderName = folderPath.segment(0);
      TreeNode folder = parent.findChild(folderName);
      if (folder == null) {
        try {
          // The tree logic is asked whether a node of the parent's own type may be created here
          // before createChild is called. A refusal shows an error and stops the whole chain.
          if (!parent.getTreeDB().getTreeLogic().canBeCreatedInExc(parent.getType(), parent)) {
            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Add Element",
                "Element of type '" + parent.getTypeLabel() + "' cannot be created in "
                    + parent.getUserFriendlyName());
            return null;
          }
          // The new folder reuses the parent's type, so nested folders keep the same folder kind.
          folder = parent.createChild(folderName, parent.getType());
        } catch (ITreeLogic.PastingIntoLeafException e) {
          MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Create Element",
              "Can't add " + parent.getTypeLabel() + " to " + parent.getTypeLabel() + " with "
                  + (parent.getType().equals("TestPurpose") ? "non-" : "") + "Test Purpose child");
          return null;
        }
      }
      if (folder == null) {
        return null;
      }
      if (folderPath.segmentCount() > 1) {
        return createFolder(folder, folderPath.removeFirstSegments(1));
      }
      return folder;
    } else {
      return null;
    }
  }

  /**
   * Create two checkbox for import options: renaming resources aren't checked default and create folders option
   * 
   * @param optionsGroup the options group
   */
  protected void createOptionsGroupButtons(Group optionsGroup) {
    // create checkbox that will be changed if selected resource already exists in project 
    renameImportedCheckbox = new Button(optionsGroup, SWT.CHECK);
    renameImportedCheckbox.setFont(optionsGroup.getFont());
    renameImportedCheckbox.setText("Rename imported documents");
    renameImportedCheckbox.addSelectionListener(new SelectionListener() {
      public void widgetSelected(SelectionEvent e) {
        updatePageCompletion();
      }

      public void widgetDefaultSelected(SelectionEvent e) {
        updatePageCompletion();
      }
    });

    // create checkbox than adds folders while importing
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

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.wizards.datatransfer.WizardFileSystemResourceImportPage1#validateOptionsGroup()
   */
  @Override
  protected boolean validateOptionsGroup() {
    // The options group may be validated before its checkboxes exist; the page then counts as
    // invalid.
    if (renameImportedCheckbox == null) {
      return false;
    }
    // Without renaming, any name clash with an existing document blocks the page.
    if (!renameImportedCheckbox.getSelection() && resourcesExists(super.getSelectedResources())) {
      super.setErrorMessage("Document with the same name already exists");
      return false;
    } else if (!createFoldersCheckbox.getSelection() && !renameImportedCheckbox.getSelection()
        && twoResourcesInList(super.getSelectedResources())) {
      super.setErrorMessage("Documents with the same name are selected");
      return false;
    } else {
      super.setErrorMessage(null);
      return true;
    }
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.wizards.datatransfer.WizardFileSystemResourceImportPage1#validateSourceGroup()
   */
  @Override
  protected boolean validateSourceGroup() {
    if (new File(sourceNameField.getText()).exists() && super.validateSourceGroup()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks if any of the resources already exists as a document in the import target
   * 
   * @param resources the resources to be checked for duplicate names
   * @return true, if a document with the same name already exists
   */
  protected boolean resourcesExists(List<?> resources) {
    for (Object resource : resources) {
      if (resourceExists(resource) > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the name of file from the resource
   * 
   * @param resource the resource
   * @return the file name without extension
   */
  private String getFileName(Object resource) {
    File fileToImport = null;
    if (resource instanceof MinimizedFileSystemElement) {
      fileToImport = (File)(((MinimizedFileSystemElement)resource).getFileSystemObject());
    } else if (resource instanceof File) {
      fileToImport = (File)resource;
    } else {
      return "";
    }
    String filename = fileToImport.getName();
    // The extension is dropped at the last dot, so "v1.2.doc" gives "v1.2".
    filename = filename.substring(0, filename.lastIndexOf("."));
    return filename;
  }

  /**
   * Check if list has resources with the same name
   * 
   * @param resources the resources to be checked
   * @return true, if list has resources with the same name
   */
  private boolean twoResourcesInList(List<?> resources) {
    for (Object resource : resources) {
      for (Object other : resources) {
        // Elements are compared by identity, so an element is never matched against itself, while
        // distinct elements with equal base names are.
        if (resource != other) {
          if (getFileName(resource).equals(getFileName(other))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.internal.wizards.datatransfer.WizardFileSystemResourceImportPage1#resourceExists(java.lang.Object)
   */
  protected int resourceExists(Object resource) {
    // The one-argument form checks against importTarget and follows the current state of the
    // create-folders checkbox.
    return resourceExists(resource, null, createFoldersCheckbox.getSelection());
  }

  /** 
   * Counts the documents in the folder that have the same name as the resource
   * or the same name with a "_" postfix, once the exact name has been met
   * 
   * @param resource the resource to be imported
   * @param folder the folder where the resource be imported
   * @param createFolders if true, returns zero unless a node named as the resource's parent directory is found
   * @return amount of resources with the same name
   */
  private int resourceExists(Object resource, TreeNode folder, boolean createFolders) {
    File fileToImport = null;
    if (resource instanceof MinimizedFileSystemElement) {
      fileToImport = (File)(((MinimizedFileSystemElement)resource).getFileSystemObject());
    } else if (resource instanceof File) {
      fileToImport = (File)resource;
    } else {
      return 0;
    }
    String filename = fileToImport.getName();
    filename = filename.substring(0, filename.lastIndexOf("."));
    // With no target chosen, nothing can clash.
    if (folder == null && importTarget == null) {
      return 0;
    }
    if (folder == null) {
      folder = importTarget;
    }
    if (createFolders) {
      String parentFolder = fileToImport.getParentFile().getName();

      DeepFirstTreeWalker walker = new DeepFirstTreeWalker(folder);
      boolean sameFolderAlreadyExists = false;
      for (TreeNode descendant : walker) {
        // With create-folders on, counting goes ahead only if some node in the target subtree has
        // the source file's parent directory name as its id; the target itself matches only by its
        // id.
        if (descendant.getId().equals(parentFolder)) {
          sameFolderAlreadyExists = true;
          break;
        }
      }

      if (!sameFolderAlreadyExists) {
        return 0;
      }
    }

    TreeNode[] children = folder.getSortedChildren("Document");
    int counter = 0;
    for (TreeNode doc : children) {
      if (doc instanceof Document) {
        String docName = doc.getId();
        // Document ids carry an extension ("spec.xhtml"), so it is cut off before comparing with
        // the bare file name "spec".
        docName = docName.substring(0, docName.lastIndexOf("."));
        if (docName.equals(filename)) {
          // the same resource has been met
          counter++;
        }
        // Suffixed names count only after the exact name has been seen in sorted order. For
        // example, with "spec", "spec_1" and "spec_2" present, the result is 3, and the next
        // import becomes "spec_3".
        if (counter != 0 && docName.startsWith(filename + "_")) {
          // the same resource with different number postfix has been met
          counter++;
        }
      }
    }
    return counter;
  }

  /**
   * Return last imported document
   * 
   * @return last imported document
   */
  protected Document GetLastImportedDocument() {
    return lastImportedDoc;
  }

  /**
   * The Override of performing imports to make imports with extensions through single OmnivorousImporter
   * 
   * @param fileSystemObjects the file system objects
   * @param importDestination the import destination
   * @return false if an error status was recorded
   */
  protected boolean importResources(final List<Object> fileSystemObjects, final TreeNode importDestination) {
    // Import operation to run
    try {
      Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
      ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
      // The import runs in a forked, non-cancellable context. Exceptions inside it are recorded
      // through updateStatus rather than rethrown, so the code below only sees a status.
      dialog.run(true, false, new IRunnableWithProgress() {
        public void run(IProgressMonitor monitor) {
          final TreeDB db = importDestination.getTreeDB();
          monitor.beginTask("Importing files to " + importDestination.getId(), fileSystemObjects.size());
          try {
            for (Object file : fileSystemObjects) {
              File sourceFile = (File)file;
              importFile(sourceFile, importDestination);
              monitor.worked(1);
            }
          } catch (Exception e) {
            e.printStackTrace();
            updateStatus(IStatus.ERROR, "Fatal error", e);
          } finally {
            // The project is refreshed even after a failure, so that the workspace sees any
            // folders and files written before the error.
            IProject proj = TreesTracker.getTracker().getProject(db);
            try {
              proj.refreshLocal(IResource.DEPTH_INFINITE, null);
            } catch (CoreException e) {
              e.printStackTrace();
            }
            monitor.done();
          }

        }

        private void importFile(File sourceFile, TreeNode importDestination) throws Exception {
          String filename = sourceFile.getName();
          // need to change extension to 'xhtml'
          filename = filename.substring(0, filename.lastIndexOf(".")) + ".xhtml";
          int counter;
          // Passing false for createFolders checks the exact destination folder, without the
          // ancestor-name test used on the wizard page. A clash count of n renames "a.xhtml" to
          // "a_n.xhtml".
          if ((counter = resourceExists(sourceFile, importDestination, false)) > 0) {
            String baseName = filename.substring(0, filename.lastIndexOf("."));
            while (importDestination.findChild(baseName + "_" + counter + ".xhtml") != null) {
              counter++;
            }
            filename = baseName + "_" + counter + ".xhtml";
          }
          // create document node
          Document doc = (Document)importDestination.createChild(filename, "Document");
          doc.setResourceName(filename);
          doc.saveAttributes();
          // update its resource storage path
          final ResourceStorage rs = TreesTracker.getResourceStorage(doc.getTreeDB());
          // Each document gets its own resource folder, keyed by its UUID, so equal file names in
          // different folders do not share storage.
          final IFolder resFolder = rs.getResourceFolder(doc.getUUId());
          // create directory for the document
          if (!resFolder.exists()) {
            resFolder.create(false, true, null);
          }
          File outFile = new File(resFolder.getLocation().toOSString(), filename);
          // The importer runs only when the output file is absent, or is the source file itself.
          // Otherwise the node is created but no content is written, and lastImportedDoc is not
          // updated.
          if (!outFile.exists() || outFile.equals(sourceFile)) {
            OmnivorousImporter importer = new OmnivorousImporter();
            String docId = doc.getQualifiedId();
            importer.importDocument(docId, sourceFile, outFile, importDestination.getTreeDB(),
                (Requirement)importDestination.getTreeDB().getNode(Requirement.getTypeRootQId()));
            lastImportedDoc = doc;
          }
        }
      });
    } catch (InvocationTargetException e) {
      e.printStackTrace();
      updateStatus(IStatus.ERROR, "Fatal error", e);
    } catch (InterruptedException e) {
      e.printStackTrace();
      updateStatus(IStatus.ERROR, "Fatal error", e);
    }

    // Any recorded status, even one holding only OK children, makes this report failure.
    // importFiles then decides whether it was fatal.
    if (importStatus != null) {
      return false;
    }
    return true;
  }

  /**
   * Update the status internally to current import status
   * 
   * @param severity the severity
   * @param message the message
   * @param exception the exception
   */
  private void updateStatus(int severity, String message, Throwable exception) {
    // A fresh MultiStatus is started whenever the status was cleared, so each import call collects
    // its own problems. Its OK severity is raised by the children that are added.
    if (importStatus == null || !importStatus.isMultiStatus()) {
      importStatus = new MultiStatus("Requality", IStatus.OK, message, null);
    }

    ((MultiStatus)importStatus).add(new Status(severity, "Requality", message, exception));
  }

  private boolean ensureSourceIsValid(boolean local) {
    // For a valid source the directory check alone decides the result. Only in local mode is an
    // error shown and focus moved back to the source field.
    if (new File(getSourceDirectoryName()).isDirectory()) {
      return true;
    }

    if (local) {
      if (new File(getSourceDirectoryName()).isDirectory()) {
        return true;
      }

      displayErrorDialog("Source path doesn't exist");
      sourceNameField.setFocus();
    }
    return false;
  }

  /**
   * Returns whether or not the source specified by the user is both valid and accessible.
   * 
   * @return <code>boolean</code>
   */
  protected boolean ensureSourceIsValid() {
    return ensureSourceIsValid(false);
  }

  /**
   * Returns the name of the currently-specified source directory without a trailing separator.
   * 
   * @return java.lang.String
   */
  protected String getSourceDirectoryName() {
    return getSourceDirectoryName(sourceNameField.getText());
  }

  /**
   * Opens a directory dialog and sets the selected directory as the source
   */
  protected void handleSourceBrowseButtonPressed() {
    String currentSource = sourceNameField.getText();
    DirectoryDialog dialog =
        new DirectoryDialog(sourceNameField.getShell(), SWT.SAVE);
    dialog.setText("Document import");
    dialog.setMessage("Select source folder");
    dialog.setFilterPath(getSourceDirectoryName(currentSource));
    String selectedDirectory = dialog.open();
    if (selectedDirectory != null) {
      // A chosen path that is not an existing directory is ignored silently.
      if (getSourceDirectory(selectedDirectory) == null) {
        // Error, nonexistent directory selected
        return;
      }

      // Choosing the current source again does nothing, which avoids rebuilding the file tree.
      if (selectedDirectory.equals(currentSource)) {
        return;
      }
      setErrorMessage(null);
      setSourceName(selectedDirectory);
    } else {
      return;
    }
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.internal.wizards.datatransfer.WizardFileSystemResourceImportPage1#
   *      handleContainerBrowseButtonPressed()
   */
  @Override
  protected void handleContainerBrowseButtonPressed() {
    displayDestinationSelectionDialog();
  }

  /**
   * Displays the dialog with destination folders
   */
  private void displayDestinationSelectionDialog() {
    // here we just want to show folders
    RequalityContentProvider provider = new RequalityContentProvider();
    provider.addFilter(new ITreeNodeFilter() {

      /* (non-Javadoc)
       * @see com.galdafen.requality.core.ITreeNodeFilter#select(com.galdafen.requality.core.TreeNode)
       */
      public boolean select(TreeNode node) {
        return (node instanceof DocFolder);
      }
    });
    // create a dialog
    DestinationSelectionDialog dialog =
        new DestinationSelectionDialog(getShell(), new DocLabelProvider(), provider);
    dialog.setAllowMultiple(false);
    if (importTarget != null) {
      dialog.setInitialSelection(importTarget);
      dialog.setInput(importTarget.getTreeDB().getRootNode());
    } else {
      dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
    }
    dialog.setTitle("Import into Folder");
    dialog.open();
    Object[] result = dialog.getResult();
    if (result != null && result.length > 0 && result[0] instanceof DocFolder) {
      DocFolder target = (DocFolder)result[0];
      IProject prj = TreesTracker.getTracker().getProject(target.getTreeDB());
      super.setContainerFieldValue(prj.getName() + target.getQualifiedId());
      importTarget = target;
    }

  }

  /**
   * Returns the name of the currently-specified source directory without a trailing separator. Returns the root of this
   * path if it is a root directory.
   * 
   * @param sourceName
   *          java.lang.String
   * @return java.lang.String
   */
  protected String getSourceDirectoryName(String sourceName) {
    IPath result = new Path(sourceName.trim());
    // A bare device root such as "C:" keeps its trailing separator so that it still names the
    // root. Other paths lose their trailing separator, so "/in/" becomes "/in".
    if (result.getDevice() != null && result.segmentCount() == 0) {
      // Always include a segment so that the device is properly represented
      result = result.addTrailingSeparator();
    } else {
      result = result.removeTrailingSeparator();
    }
    return result.toOSString();
  }

  /**
   * Returns the currently-specified source directory or null if it does not represent a valid directory.
   * 
   * @param selectedDirectory
   *          java.lang.String
   * @return java.io.File
   */
  protected File getSourceDirectory(String selectedDirectory) {
    File sourceDirectory = new File(getSourceDirectoryName(selectedDirectory));
    if (!(sourceDirectory.exists() && sourceDirectory.isDirectory())) {
      return null;
    }
    return sourceDirectory;
  }

  /**
   * Sets the selectedDirectory by adding itself to the list of items in the source combo
   * 
   * @param selectedDirectory
   *          String
   */
  protected void setSourceName(String selectedDirectory) {
    if (selectedDirectory.length() > 0) {
      String[] currentItems = sourceNameField.getItems();
      int selectionIndex = -1;
      // When the combo already holds the directory, that entry is selected instead of adding a
      // duplicate.
      for (int i = 0; i < currentItems.length; i++) {
        if (currentItems[i].equals(selectedDirectory)) {
          selectionIndex = i;
        }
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
      // Changing the source rebuilds the file selection tree for the new directory.
      resetSelection();
    }
  }

  /**
   * Answer the root file system element. Answer null if it does not exist.
   */
  protected MinimizedFileSystemElement getFileSystemTree() {
    File sourceDirectory = getSourceDirectory();

    if (sourceDirectory == null) {
      return null;
    } else {
      return selectFiles(sourceDirectory, FileSystemStructureProvider.INSTANCE);
    }
  }

  /**
   * Builds the root element for the specified source directory while showing a busy indicator.
   * 
   * @return the root file system element
   */
  private MinimizedFileSystemElement selectFiles(final File sourceDirectory,
      final FileSystemStructureProvider instance) {
    // A one-element array carries the result out of the Runnable, which can only write to final
    // locals.
    final MinimizedFileSystemElement[] results = new MinimizedFileSystemElement[1];

    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
      public void run() {
        results[0] = createRootElement(sourceDirectory, instance);
      }
    });

    return results[0];
  }

  /**
   * Create a new root element from the passed file system object.
   */
  protected MinimizedFileSystemElement createRootElement(File sourceDirectory,
      FileSystemStructureProvider instance) {
    boolean isContainer = instance.isFolder(sourceDirectory);
    String elementLabel = instance.getLabel(sourceDirectory);

    // Use an empty label so that display of the element's full name
    // doesn't include a confusing label
    MinimizedFileSystemElement dummyParent = new MinimizedFileSystemElement("", null, true);//$NON-NLS-1$
    dummyParent.setPopulated();
    MinimizedFileSystemElement result =
        new MinimizedFileSystemElement(elementLabel, dummyParent, isContainer);
    result.setFileSystemObject(sourceDirectory);
    // Files of the root are loaded eagerly; deeper levels load when they are expanded.
    result.getFiles(instance);
    return dummyParent;
  }

  /**
   * Returns the currently-specified source directory or null if it does not represent a valid directory.
   * 
   * @return java.io.File
   */
  protected File getSourceDirectory() {
    return getSourceDirectory(sourceNameField.getText());
  }

  /**
   * Constructor is inherit from the parent class
   * 
   * @param name the page name
   * @param work the workbench
   * @param selection the selection
   */
  protected DocumentImportWizardPage(String name, IWorkbench work, IStructuredSelection selection) {
    super(name, work, selection);
  }

  /**
   * Inherit from the parent class (protected)
   * 
   * @param parent Composite
   */
  protected void createSourceGroup(Composite parent) {
    createSourceDirectoryGroup(parent);
    super.createFileSelectionGroup(parent);
    createButtonsGroupReq(parent);
  }

  /**
   * Creates the buttons group with the "Select types", "Select all" and "Deselect all" buttons
   * 
   * @param parent the parent
   */
  protected void createButtonsGroupReq(Composite parent) {
    Composite buttonComposite = new Composite(parent, SWT.NULL);
    // create a layout with spacing and margins appropriate for the font size.
    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    layout.makeColumnsEqualWidth = true;
    buttonComposite.setLayout(layout);
    buttonComposite.setFont(parent.getFont());

    GridData buttonData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
    buttonData.horizontalSpan = 2;
    buttonComposite.setLayoutData(buttonData);

    selectTypesButton = createButton(buttonComposite, 20, "Select types", false); //$NON-NLS-1$  
    SelectionListener listener = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        handleTypesEditButtonPressed();
        resetSelection();
      }
    };
    selectTypesButton.addSelectionListener(listener);
    setButtonLayoutData(selectTypesButton);

    // Create the select all button
    selectAllButton = createButton(buttonComposite, 18, "Select all", false); //$NON-NLS-1$  
    listener = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        setAllSelections(true);
        updateWidgetEnablements();
      }
    };
    selectAllButton.addSelectionListener(listener);
    setButtonLayoutData(selectAllButton);

    // Create the deselect all button
    deselectAllButton = createButton(buttonComposite, 19, "Deselect all", false); //$NON-NLS-1$  
    listener = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        setAllSelections(false);
        updateWidgetEnablements();
      }
    };
    deselectAllButton.addSelectionListener(listener);
    setButtonLayoutData(deselectAllButton);
  }

  /* (non-Javadoc)
   * @see org.eclipse.ui.internal.wizards.datatransfer.WizardFileSystemResourceImportPage1#updateWidgetEnablements()
   */
  @Override
  protected void updateWidgetEnablements() {
    super.updateWidgetEnablements();
    // Buttons are always enabled regardless of the trees selections
    enableButtonGroup(true);
  }

  /**
   * Create a new action button
   */
  protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {

    ((GridLayout)parent.getLayout()).numColumns++;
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
   * Create the group for creating the root directory
   */
  private void createSourceDirectoryGroup(Composite parent) {
    Composite sourceContainerGroup = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    sourceContainerGroup.setLayout(layout);
    sourceContainerGroup.setFont(parent.getFont());
    sourceContainerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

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

    sourceNameField.addKeyListener(new KeyListener() {
      private String sourceValue;

      /*
       * (non-Javadoc)
       * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
       */
      public void keyPressed(KeyEvent e) {
        // The text is captured on key press so that keyReleased can tell whether the key changed
        // the field.
        sourceValue = sourceNameField.getText();
        // the page is incomplete while the source name is being edited
        setPageComplete(false);
      }

      /*
       * (non-Javadoc)
       * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
       */
      public void keyReleased(KeyEvent e) {
        if (!sourceNameField.getText().equals(sourceValue)) {
          entryChanged = true;
        }
        // Enter applies the typed path at once, but only when it names an existing directory.
        if (e.keyCode == SWT.CR) {
          File sourcepath = new File(sourceNameField.getText());
          if (sourcepath.exists() && sourcepath.isDirectory()) {
            updateFromSourceField();
          }
        }
      }

    });

    sourceNameField.addFocusListener(new FocusListener() {

      /* (non-Javadoc)
       * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
       */
      public void focusGained(FocusEvent e) {
        //Do nothing when getting focus
      }

      /* (non-Javadoc)
       * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
       */
      public void focusLost(FocusEvent e) {
        //Clear the flag to prevent constant update
        if (entryChanged) {
          entryChanged = false;
          updateFromSourceField();
        }
        determinePageCompletion();
      }
    });

    sourceBrowseButton = new Button(sourceContainerGroup, SWT.PUSH);
    sourceBrowseButton.setText("Browse...");
    sourceBrowseButton.addListener(SWT.Selection, this);
    sourceBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
    sourceBrowseButton.setFont(parent.getFont());
    setButtonLayoutData(sourceBrowseButton);

  }

  /**
   * The Override for selecting files that have the required extension.
   */
  protected void setupSelectionsBasedOnSelectedTypes() {
    ProgressMonitorDialog dialog = new ProgressMonitorDialog(getContainer().getShell());
    // Map of parent folders to the files that should be selected in them
    final Map<FileSystemElement, List<?>> selectionMap = new Hashtable<FileSystemElement, List<?>>();

    // This processing is necessarily, because any call to the tree will
    // cause a repopulation
    final IElementFilter filter = new IElementFilter() {
      /*
       * (non-Javadoc)
       * @see
       * org.eclipse.ui.internal.dialogs.IElementFilter#filterElements(java.util.Collection, IProgressMonitor)
       */
      public void filterElements(Collection files, IProgressMonitor monitor)
          throws InterruptedException {
        if (files == null) {
          // A null list aborts the walk the same way a cancel does.
          throw new InterruptedException();
        }
        Iterator<?> filesList = files.iterator();
        while (filesList.hasNext()) {
          if (monitor.isCanceled()) {
            throw new InterruptedException();
          }
          checkFile(filesList.next());
        }

      }

      /* (non-Javadoc)
       * @see
       * org.eclipse.ui.internal.dialogs.IElementFilter#filterElements(java.lang.Object[], IProgressMonitor)
       */
      public void filterElements(Object[] files, IProgressMonitor monitor)
          throws InterruptedException {
        if (files == null) {
          throw new InterruptedException();
        }
        for (int i = 0; i < files.length; i++) {
          if (monitor.isCanceled()) {
            throw new InterruptedException();
          }
          checkFile(files[i]);
        }
      }

      /*
       * Check the file.
       */
      private void checkFile(Object fileElement) {
        MinimizedFileSystemElement file = (MinimizedFileSystemElement)fileElement;
        if (isExportableExtension(file.getFileNameExtension())) {
          List<FileSystemElement> elements = new ArrayList<FileSystemElement>();
          FileSystemElement parent = file.getParent();
          if (selectionMap.containsKey(parent)) {
            elements =
                (List<FileSystemElement>)selectionMap.get(parent);
          }
          elements.add(file);
          selectionMap.put(parent, elements);
        }
      }
    };

    IRunnableWithProgress runnable = new IRunnableWithProgress() {
      public void run(IProgressMonitor monitor) throws InterruptedException {
        monitor.beginTask("Selectioning monitoring processing", IProgressMonitor.UNKNOWN);

        getSelectedResources(filter, monitor);
      }
    };
    try {
      // This run is forked and cancellable. A cancel or error leaves the current selections as
      // they were.
      dialog.run(true, true, runnable);
    } catch (InvocationTargetException exception) {
      return;
    } catch (InterruptedException exception) {
      return;
    }

    getShell().update();

    if (selectionMap != null) {
      updateSelections(selectionMap);
    }
  }

  /**
   * Answer a boolean indicating whether the passed extension is a valid
   * extension as defined in the extension widget
   * @param extension the extension to be chacked
   * @return a boolean indicating whether the passed extension is a valid
   * extension as defined in the extension widget
   */
  protected boolean isExportableExtension(String extension) {
    // With no type filter set, every extension is accepted. The comparison ignores case, so "PDF"
    // matches "pdf".
    if (selectedTypes == null) {
      return true;
    }
    Iterator<String> itr = selectedTypes.iterator();
    while (itr.hasNext()) {
      if (extension.equalsIgnoreCase((String)itr.next())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Use the dir name in the source field to populate the rest of the page
   */
  protected void updateFromSourceField() {
    setSourceName(sourceNameField.getText());
    super.updateWidgetEnablements();
  }

  protected ITreeContentProvider getFileProvider() {
    return new WorkbenchContentProvider() {
      public Object[] getChildren(Object o) {
        if (o instanceof MinimizedFileSystemElement) {
          final MinimizedFileSystemElement element = (MinimizedFileSystemElement)o;
          List<Object> exportableFiles = new ArrayList<Object>();
          // Only files whose extension is among the selected types are listed.
          Object[] children = element.getFiles(FileSystemStructureProvider.INSTANCE).getChildren(element);
          for (Object file : children) {
            if (isExportableExtension(((MinimizedFileSystemElement)file).getFileNameExtension())) {
              exportableFiles.add(file);
            }
          }
          return exportableFiles.toArray();
        }
        return new Object[0];
      }
    };
  }

  protected ITreeContentProvider getFolderProvider() {
    return new WorkbenchContentProvider() {
      public Object[] getChildren(Object o) {
        if (o instanceof MinimizedFileSystemElement) {
          MinimizedFileSystemElement element = (MinimizedFileSystemElement)o;
          return element.getFolders(FileSystemStructureProvider.INSTANCE).getChildren(element);
        }
        return new Object[0];
      }

      public boolean hasChildren(Object o) {
        if (o instanceof MinimizedFileSystemElement) {
          MinimizedFileSystemElement element = (MinimizedFileSystemElement)o;
          // without files the element is assumed to have children
          if (element.getFiles().size() == 0) {
            return true;
          } else {
            // get all non-file children
            if (getChildren(element).length > 0) {
              return true;
            } else {
              return false;
            }
          }
        }
        return false;
      }
    };
  }
}

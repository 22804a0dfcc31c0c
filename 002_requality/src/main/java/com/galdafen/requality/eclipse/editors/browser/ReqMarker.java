/*
 * An Eclipse editor that shows a document node's HTML in an embedded browser and lets the user
 * mark selected text as locations linked to requirements. init takes the document and its initial
 * location from the node input, then registers tree, transaction and tree-state listeners, which
 * dispose removes again. createPartControl builds the browser, exposes two JavaScript callbacks to
 * the page and loads the document's HTML file. addSelectionTo and removeLocation change the page
 * through the browser, then saveDocument schedules a serialization script whose result is written
 * back to the document resource along with undo/redo data. Undo and redo from the transaction
 * storage replay that data through page scripts, or reopen the editor when the change carries
 * processor data, while selection flows between the browser, an outline page, registered listeners
 * and the explorer view.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeLogic;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.transaction.ChangeResource;
import com.galdafen.requality.core.transaction.ITransactionListener;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.core.DefaultTreeChangeListener;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.core.TreesTracker;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipseCopyHandler;
import com.galdafen.requality.eclipse.handlers.copypaste.EclipsePasteHandler;
import com.galdafen.requality.eclipse.views.documents.ProcessorData;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.tools.RequalityCLI;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.operations.UndoRedoActionGroup;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ReqMarker extends EditorPart implements
    ITabbedPropertySheetPageContributor, ISelectionProvider,
    ITransactionListener {

  /**
   * Charset used both to encode serialized HTML before it is stored in the document resource and
   * to write exported pages.
   */
  private static final String DEFAULT_BASE_ENCODING = "UTF-8";

  /**
   * Editor id, passed to IDE.openEditor when undo or redo reopen this editor on the same input.
   */
  public static final String ID = "com.galdafen.requality.editors.browser.ReqMarker";

  /**
   * The undo context comes from the workbench's operation support, so the undo/redo actions
   * installed in createPartControl and setFocus work on the workbench-wide history.
   */
  public IUndoContext getUndoContext() {
    return PlatformUI.getWorkbench().getOperationSupport().getUndoContext();
  }

  /**
   * Needs the browser created by createPartControl; calling it earlier fails on the null field.
   */
  public void openDocument(URL url) {
    String path = url.toString();
    browser.setUrl(path);
  }

  public ReqDocBrowser getBrowser() {
    return browser;
  };

  /**
   * Nothing is written here; content reaches the resource through saveDocument and dispose, and
   * isDirty always returns false.
   */
  @Override
  public void doSave(IProgressMonitor monitor) {
  }

  @Override
  public void doSaveAs() {
    throw new UnsupportedOperationException("Unexpected method call");
  }

  @Override
  public void init(IEditorSite site, IEditorInput input)
      throws PartInitException {

    try {
      setSite(site);
      // A Requirement opens the document of its first location, which also becomes the initial
      // location; a Requirement with no locations is refused. A Document uses the input's data as
      // the initial location.
      if (input instanceof NodeEditorInput) {
        NodeEditorInput docInput = (NodeEditorInput) input;
        if (docInput.getStorage().getNode().getType()
            .equals("Document")
            || docInput.getStorage().getNode().getType()
                .equals("Requirement")) {
          if (docInput.getStorage().getNode() instanceof Requirement) {
            Requirement req = (Requirement) docInput.getStorage().getNode();
            if (req.getLocations().size() > 0) {
              doc = (Document) req.getLocations().get(0).getParent();
              this.initialLocation = req.getLocations().get(0);
            } else {
              throw new PartInitException("Requirement without locations: "
                  + req.getQualifiedId());
            }
          } else {
            doc = (Document) docInput.getStorage().getNode();
            this.initialLocation = (Location) docInput.getData();
          }
          // The tree database comes from the input node itself, which for a Requirement input is
          // the requirement's tree.
          db = docInput.getStorage().getNode().getTreeDB();
          project = RequalityPlugin.getTreesTracker().getProject(db);
          // Kept so pullBrowser can look up another open editor for the same document once this
          // editor's browser is disposed.
          docQId = doc.getQualifiedId();
        } else {
          // Only Document and Requirement nodes are accepted as node inputs.
          throw new PartInitException("Wrong input type: "
              + docInput.getStorage().getNode().getType());
        }
      } else

      if (input instanceof FileEditorInput) {

        // A workspace file input is not handled; only an error dialog is shown.
        MessageDialog.openError(
            this.getSite().getShell(),
            "Unsupported editor open method",
            "not yet implemented");
      }

    }
    catch (PartInitException e) {
      // Rethrowing PartInitException makes the workbench refuse to open the editor; other
      // CoreExceptions are only printed and initialization goes on.
      throw e;
    }
    catch (CoreException e) {
      e.printStackTrace();
    }

    // The three listeners are registered after doc and db are set, since their callbacks read
    // both; dispose removes the same three.
    setInput(input);
    setPartName(doc.getId());
    db.addGUIListener(treeChangeListener);
    db.addTransactionListener(this);
    TreesTracker.getTracker().addListener(dbStateListener);
  }

  /* does browser contain any changes? */
  @Override
  public boolean isDirty() {
    return false;
  }

  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }

  public void createPartControl(Composite parent) {
    // Binds the workbench undo/redo actions to this editor's action bars; setFocus repeats this on
    // each activation.
    new UndoRedoActionGroup(getSite(), getUndoContext(), true).fillActionBars(this.getEditorSite().getActionBars());
    
    // A single-column grid holding one panel that grabs space both ways, with a FillLayout inside,
    // so the browser fills the whole editor area.
    parent.setLayout(new GridLayout(1, false));

    Composite browserPanel = new Composite(parent, SWT.NONE);
    browserPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
        true, 1, 1));
    browserPanel.setLayout(new FillLayout());

    browser = new ReqDocBrowser(browserPanel, SWT.NONE);

    // enable default copy/paste handler for browser widget
    IHandlerService handlerService = (IHandlerService) getSite().getService(
        IHandlerService.class);
    handlerService.activateHandler(IWorkbenchCommandConstants.EDIT_COPY,
        new EclipseCopyHandler());
    handlerService.activateHandler(IWorkbenchCommandConstants.EDIT_PASTE,
        new EclipsePasteHandler());

    // The context menu is rebuilt on every show and is only filled while allow_popup_menu is true,
    // which the mouse listener controls.
    browser.getWebBrowser().setMenu(createMenu());

    // BrowserFunction makes a Java callback callable from the page's script under this name; the
    // page calls it to target whatever location init stored, which may be null for a Document
    // input.
    new BrowserFunction(browser.getWebBrowser(), "setInitialLocation") {
      public Object function(Object[] arguments) {
        setTargetLocation(initialLocation);
        return null;
      }
    };

    // Lets the page report a click on a location so the outline, selection listeners and explorer
    // follow it.
    new BrowserFunction(browser.getWebBrowser(), "onSelectedLocationChangeByClick") {
      public Object function(Object[] arguments) {
        onSelectedLocationChangeByClick();
        return null;
      }
    };

    browser.getWebBrowser().addKeyListener(new BrowserKeyListener());
    browser.getWebBrowser().addMouseListener(new BrowserMouseListener());

    // The document's HTML file path is turned into a file URL; if that fails the error is only
    // printed and the browser stays empty.
    String openPath = doc.getHTMLPath();
    try {
      URL url = new File(openPath).toURI().toURL();
      openDocument(url);
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
    }

    // Registering the editor as selection provider makes getSelection feed the property sheet and
    // other views; dispose resets it to null.
    getSite().setSelectionProvider(this);
  }

  final class BrowserMouseListener implements MouseListener {

    public void mouseDoubleClick(MouseEvent e) {
    }

    public void mouseDown(MouseEvent e) {
      if (e.button == 3) {
        // suppress the popup menu while the right mouse button is held down
        allow_popup_menu = false;
      }
    }

    public void mouseUp(MouseEvent e) {
      if (e.button == 3) {
        // show popup menu after the right mouse button is released
        allow_popup_menu = true;
        // Showing the menu here triggers menuAboutToShow again, now with the flag set, so the
        // items are added.
        browser.getWebBrowser().getMenu().setVisible(true);
      }
    }

  }

  final class BrowserKeyListener implements KeyListener {

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {

      if ((e.stateMask & SWT.CTRL) != 0) {
        if (e.keyCode == 'r') {
          new AddSelectionToRequirement(ReqMarker.this).run();
        }

        if (e.keyCode == 'd') {
          new RemoveLocationFromRequirement(ReqMarker.this).run();
        }

        if (e.keyCode == 'i') {
          browser.showBrowserInfo();
        }

        if (((e.stateMask & SWT.SHIFT) != 0) && (e.keyCode == 'c')) {
          // copy selection content to clipboard
          String textData = browser.getSelectionText(false);

          // An empty or null selection leaves the clipboard unchanged.
          if (textData == null || textData.equals("")) {
            return;
          }
          // A clipboard is created for each copy and disposed right after to free its native
          // resources; the text goes to the system clipboard as plain text.
          Clipboard clipboard = new Clipboard(getSite().getShell()
              .getDisplay());
          TextTransfer textTransfer = TextTransfer.getInstance();
          Transfer[] transfers = new Transfer[] { textTransfer };
          Object[] data = new Object[] { textData };
          clipboard.setContents(data, transfers, DND.CLIPBOARD);
          clipboard.dispose();
        }

      }
    }

  }

  /**
   * Targets the first location of the single active requirement; a requirement without locations
   * leaves the browser unchanged.
   */
  protected void updateTargetRequirement() {
    List<Location> locationList = getTargetRequirement().getLocations();
    if (locationList.size() == 0) {
      return;
    }
    Location location = locationList.get(0);
    this.setTargetLocation(location);
  }

  /**
   * Does nothing before createPartControl has created the browser. Besides the browser, the
   * outline is refreshed and its selection set to the location, or cleared when loc is null, as
   * happens when the page's initial callback runs with no stored location.
   */
  public void setTargetLocation(Location loc) {
    if (browser == null) {
      return;
    }
    browser.setTargetLocation(loc);

    if (reqMarkerOutlinePage != null && !reqMarkerOutlinePage.getControl().isDisposed()) {
      reqMarkerOutlinePage.refresh();

      StructuredSelection ss;
      if (loc != null) {
        ss = new StructuredSelection(loc);
      } else {
        ss = new StructuredSelection();
      }
      this.reqMarkerOutlinePage.setSelection(ss);
    }
  }

  /**
   * Asynchronous: the command is queued on a live browser, possibly another editor's after
   * pullBrowser, and its onComplete stores the serialized HTML as UTF-8 bytes in the document
   * resource together with jsData, the undo/redo data, which is null when called from the
   * tree-close listener. An empty result writes nothing and failures are only printed.
   */
  public void saveDocument(String jsData) throws CoreException {
    IJSCommand saveDocument = new IJSCommand() {
      @Override
      public void onError(Exception e) {
        e.printStackTrace();
      }

      @Override
      public void onComplete(Object result, ReqDocBrowser docBrowser) {
        String htmlContent = (String) result;
        if (htmlContent == null || htmlContent.length() <= 0) {
          return;
        }
        
        try {
          ByteArrayInputStream in = new ByteArrayInputStream(htmlContent.getBytes(DEFAULT_BASE_ENCODING));
          doc.setResourceContent(doc.getResourceName(), in, jsData);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public String getJS() {
        // The string this script returns arrives as result in onComplete.
        return "return serializeDocument();";
      }

      @Override
      public boolean isEvaluate() {
        return true;
      }
    };

    ReqDocBrowser docBrowser = pullBrowser();

    docBrowser.scheduleJSCommand(saveDocument);
  }

  /**
   * Set false just before the outline selection is set by code, so locChangeListener ignores that
   * event instead of sending the target back to the browser; the listener sets it back to true
   * after every event.
   */
  private boolean selFlag = true;

  private Document doc;
  private TreeDB db;
  private IProject project;
  private Location initialLocation;
  private String docQId;
  /**
   * Created in createPartControl; null until then, which setTargetLocation checks.
   */
  protected ReqDocBrowser browser;
 

  /**
   * Created lazily by getAdapter on the first outline request; several methods check it for null
   * and for a disposed control before touching it.
   */
  private ReqMarkerOutlinePage reqMarkerOutlinePage;

  /**
   * Moves the browser target to a location picked in the outline and then syncs the explorer,
   * unless the browser is gone or selFlag marks the event as coming from this editor.
   */
  private ISelectionChangedListener locChangeListener = new ISelectionChangedListener() {

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
      if (browser != null && !browser.isDisposed() && selFlag) {
        IStructuredSelection s = (IStructuredSelection) event.getSelection();
        if (s.getFirstElement() instanceof Location) {
          Location loc = (Location) s.getFirstElement();
          browser.setTargetLocation(loc);
          synchWithExplorer();
        }
      }
      selFlag = true;
    }
  };

  /**
   * Redraws the location marks in the browser and refreshes the outline if it is still alive.
   */
  private void nodeUpdate() {
    browser.updateLocations();
    if (reqMarkerOutlinePage != null && !reqMarkerOutlinePage.getControl().isDisposed()) {
      reqMarkerOutlinePage.refresh();
    }
  }

  private ITreeChangeListener treeChangeListener = new DefaultTreeChangeListener() {
    // Coalesces bursts of changes: dirty stays true while one UI runnable is pending, so for
    // example three changed events before the UI thread runs cause a single refresh. If the
    // tracker no longer knows a project for db, the editor closes instead of refreshing.
    private void NodeUpdated(TreeNode node) {
      
      if (dirty)
        return;
      dirty = true;
      getSite().getShell().getDisplay().asyncExec(new Runnable() {
        public void run() {
          dirty = false;
          if (getBrowser().isDisposed())
            return;

          if (TreesTracker.getTracker().getProject(db) == null) {
            getEditorSite().getPage().closeEditor(ReqMarker.this, false);
            return;
          }
          nodeUpdate();
        }
      });
    }

    @Override
    public void deleted(NodeDesc node) {
      // Deleting the document itself closes the editor synchronously on the UI thread without
      // saving.
      if (doc.getUUId().equals(node.getUUId())) {
        getSite().getShell().getDisplay().syncExec(new Runnable() {
          public void run() {
            getEditorSite().getPage().closeEditor(ReqMarker.this, false);
          }
        });
      }

      // A deleted child of the document only refreshes the outline, and not at all when the
      // document's resource exists but is no longer accessible.
      if (node.getParentUUId().equals(
          doc.getUUId())) {
        if ((TreesTracker.getResourceByNode(doc) != null
            && !(TreesTracker.getResourceByNode(doc).isAccessible())))
          return;
        if (reqMarkerOutlinePage != null && !reqMarkerOutlinePage.getControl().isDisposed())
          reqMarkerOutlinePage.refresh();
      }
    }

    private boolean dirty = false;

    @Override
    public void moved(TreeNode node, TreeNode oldParent) {
      NodeUpdated(node);
    }

    @Override
    public void changed(TreeNode node, Set<String> what) {
      NodeUpdated(node);
    }

  };

  /**
   * Reacts to the whole tree or project going away rather than to single node changes.
   */
  private ITreeStateListener dbStateListener = new ITreeStateListener() {

    @Override
    public void open(TreeDB db) {
    }

    @Override
    public void close(TreeDB db) {
      // Compares by identity, so only the tree this editor was opened on triggers the save and
      // close.
      if (db != ReqMarker.this.db) {
        return;
      }
      getSite().getShell().getDisplay().asyncExec(new Runnable() {
        public void run() {
          try {
            // The page is serialized and stored with no undo data before the editor is closed,
            // both later on the UI thread.
            saveDocument(null);
          }
          catch (CoreException e) {
            e.printStackTrace();
          }
          getEditorSite().getPage().closeEditor(ReqMarker.this, false);
        }
      });
    }

    @Override
    public void delete(IProject proj) {
      // Deleting the project closes the editor without saving the page.
      if (project.equals(proj)) {
        getSite().getShell().getDisplay().asyncExec(new Runnable() {
          public void run() {
            getEditorSite().getPage().closeEditor(ReqMarker.this, false);
          }
        });
      }
    }
  };

  /**
   * False by default, so right-clicks give an empty menu until the mouse-up handler sets it.
   */
  private boolean allow_popup_menu;

  private Menu createMenu() {
    // setRemoveAllWhenShown clears the items before every show, so menuAboutToShow rebuilds them
    // from the current selection and active requirement.
    MenuManager menuMgr = new MenuManager("#PopupMenu");
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener() {
      @Override
      public void menuAboutToShow(IMenuManager manager) {
        if (!allow_popup_menu) {
          // the menu is filled only after the right mouse button is released
          return;
        }
        manager.add(new AddSelectionToRequirement(ReqMarker.this));

        // The target is the single active requirement; the second item is offered only when it is
        // not the root of the requirement tree.
        Requirement req = getTargetRequirement();
        if (req != null
            && !req.getQualifiedId().equals(Requirement.getTypeRootQId())) {
          manager.add(new AddSelectionToRequirement(ReqMarker.this, req));
        }

        if (req == null) {
          // With no active requirement the root requirement node becomes the parent for the
          // new-requirement items.
          req = (Requirement) db.getNode(Requirement.getTypeRootQId());
        }
        TreeLogic l = req.getTreeDB().getTreeLogic();
        // A new child requirement with the next free id is offered only where the tree logic
        // allows a Requirement child and the parent is not virtual.
        if (l.canBeChildOf("Requirement", req)
            && !req.isVirtual() && !"VirtualNode".equals(req.getType())) {
          manager.add(new AddSelectionToRequirement(ReqMarker.this, req,
              RequalityCLI.getNextId(req,
                  "Requirement", null)));
        }

        String newName = browser.getSelectionText();

        Location loc = getSelectedLocation();
        // When a removable, non-selectable location is selected, its description replaces the
        // selected text as the proposed requirement name.
        if (loc != null && browser.isRemovable() && !browser.isSelectable()) {

          if (loc.getDescription() != null)
            newName = loc.getDescription();
        }
        newName = newName.trim();

        // The named item needs a trimmed name of 1 to 127 characters; a 200-character selection
        // offers no named item.
        if (!req.isVirtual() && newName.length() > 0
            && newName.length() < 128) {
          if (l.canBeChildOf("Requirement", req))
            manager.add(new AddSelectionToRequirement(ReqMarker.this, req,
                RequalityCLI.getNextId(req,
                    "Requirement", null), newName));
        }

        manager.add(new RemoveLocationFromRequirement(ReqMarker.this));
        if (RequalityPlugin.DEBUG) {
          manager.add(new Action("Show Version") {
            @Override
            public void run() {
              browser.showBrowserInfo();
            }
          });
        }

        manager.add(new Action("Export Page...") {
          @Override
          public void run() {
            // The tools path prefix is removed from the serialized HTML so script and style
            // references point into the export folder, where copyPageFile puts jquery/jquery.js,
            // edit.js and edit.css; the page is saved under the document's id as file name.
            String htmlContent = browser.serializeDocumentRaw();

            String clearPrefix = Activator.getDefault().getJSToolsPath();
            htmlContent = htmlContent.replace(clearPrefix, "");
            DirectoryDialog dialog = new DirectoryDialog(getSite().getShell());
            String path = dialog.open();
            if (path != null) {
              try {
                copyPageFile(path + File.separator);
                final String encoding = DEFAULT_BASE_ENCODING;
                Writer out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(path + File.separator + doc.getId()), encoding));
                out.write(htmlContent);
                out.close();
              }
              catch (IOException e) {
                e.printStackTrace();
              }
            }
          }

          private void copyPageFile(String path) throws IOException {
            String jsPath = Activator.getDefault().getJSToolsPath();
            new File(path + File.separator + "jquery").mkdirs();
            copyFile(new File(jsPath + File.separator + "jquery"
                + File.separator + "jquery.js"), new File(path
                + File.separator + "jquery" + File.separator + "jquery.js"));
            copyFile(new File(jsPath + "edit.js"), new File(path
                + "edit.js"));
            copyFile(new File(jsPath + "edit.css"), new File(path
                + "edit.css"));
          }
        });

        // After the items are built, the selected location is activated in the page by its UUID
        // string.
        if (loc != null) {
          browser.activateLocation(loc.getUUId().toString());
        }
      }
    });
    Menu menu = menuMgr.createContextMenu(browser);
    return menu;
  }

  /**
   * Copies in 1024-byte chunks until read returns -1, overwriting out; both streams are closed in
   * the finally block and any IOException reaches the caller.
   */
  public static void copyFile(File in, File out) throws IOException {
    FileInputStream fis = new FileInputStream(in);
    FileOutputStream fos = new FileOutputStream(out);
    try {
      byte[] buf = new byte[1024];
      int i = 0;
      while ((i = fis.read(buf)) != -1) {
        fos.write(buf, 0, i);
      }
    } catch (IOException e) {
      throw e;
    } finally {
      if (fis != null)
        fis.close();
      if (fos != null)
        fos.close();
    }
  }

  @Override
  public void setFocus() {
    // Reinstalls the undo/redo handlers each time the editor gets focus, then passes focus to the
    // browser, which must already exist.
    new UndoRedoActionGroup(getSite(), getUndoContext(), true).fillActionBars(this.getEditorSite().getActionBars());
    
    browser.setFocus();
  }

  public TreeDB getTreeDB() {
    return db;
  }

  public Document getDocument() {
    return doc;
  }

  /**
   * One random UUID names both the marker in the page and the new Location node. A null result
   * from the browser means nothing was marked and returns null. The requirement links the location
   * by path, e.g. document id D and UUID u give "D/u". saveDocument is asynchronous, so the page
   * content is stored after the node saves below. The result holds the undo/redo data and the new
   * Location.
   */
  public Object[] addSelectionTo(Requirement req, boolean hideLocation)
      throws UnsupportedEncodingException, CoreException {
    UUID uid = UUID.randomUUID();
    String locId = uid.toString();
    // jsData[0] is the location description, jsData[1] the undo/redo data
    Object[] jsData = browser.createLocation(locId, req.getQualifiedId());
    if (jsData == null) {
      return null;
    }
    String desc = (String) jsData[0];
    saveDocument((String) jsData[1]);

    Location loc = doc.createLocation(uid);
    loc.setDescription(desc);
    if (hideLocation) {
      loc.setHidden(true);
    }
    loc.saveAttributes();

    req.addLocation(doc.getQualifiedId() + "/" + locId);
    req.saveAttributes();
    doc.saveAttributes();
    doc.saveDOM();
    return new Object[] { (String) jsData[1], loc };
  }

  /**
   * Unlinks every requirement that refers to locQId, then removes the marker from the page by the
   * last path segment, e.g. "D/u" gives "u"; save failures are only printed and the undo data is
   * returned either way.
   */
  public String removeLocation(String locQId) {

    Requirement[] reqs = Location.getRequirementsFor(this.getTreeDB(),
        locQId);
    for (Requirement req : reqs) {
      req.removeLocation(locQId);
      req.saveAttributes();
    }
    doc.saveAttributes();

    String locationId = locQId
        .substring(locQId.lastIndexOf("/") + 1);
    String jsData = browser.deleteLocation(locationId);
    try {
      saveDocument(jsData);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return jsData;
  }

  @Override
  public void dispose() {
    // The browser's last captured content is stored without undo data, but only while the document
    // node is alive; the DOM is saved in any case.
    String htmlContent = getBrowser().lastContent;
    if (htmlContent != null && htmlContent.length() > 0) {

      try {
        ByteArrayInputStream in = new ByteArrayInputStream(htmlContent.getBytes(DEFAULT_BASE_ENCODING));
        if (!doc.isDisposed()) {
          doc.setResourceContent(doc.getResourceName(), in, null);
        }
        doc.saveDOM();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Removes the three listeners registered in init, then the selection provider, before the part
    // is disposed.
    db.removeGUIListener(treeChangeListener);
    db.removeTransactionListener(this);
    TreesTracker.getTracker().removeListener(dbStateListener);

    getSite().setSelectionProvider(null);

    super.dispose();
  }

  /**
   * Returns a requirement only when exactly one Requirement node is active; none or several give
   * null.
   */
  public Requirement getTargetRequirement() {
    List<TreeNode> nodes = Activator.getDefault().getActiveNodes("Requirement");
    if (nodes != null && nodes.size() == 1) {
      Requirement req = (Requirement) nodes.get(0);
      if (req != null) {
        return req;
      }
    }
    return null;
  }

  public Location getHighlightLocation() {
    String locId = browser.getSelectedLocationId();
    if (locId != null)
      return (Location) doc.getLocation(locId);
    return null;
  }

  /**
   * Maps the browser's selected location id to the document's Location; no selected id gives null.
   */
  public Location getSelectedLocation() {
    Location loc = null;
    String locId = browser.getSelectedLocationId();
    if (locId != null)
      loc = doc.getLocation(locId);
    return loc;
  }

  public void close(boolean save) {
    getSite().getPage().closeEditor(this, save);
  }

  /**
   * The outline is created once, bound to the document and watched by locChangeListener; a new
   * tabbed property page is built per request using getContributorId; the contributed-contents
   * adapter reports the explorer view as the contributing part; ITextEditor is declined with null.
   */
  @Override
  public Object getAdapter(Class required) {
    if (required.equals(this.getClass()))
      return this;
    if (required.equals(ITextEditor.class))
      return null;

    if (IContentOutlinePage.class.equals(required)) {
      if (this.reqMarkerOutlinePage == null) {
        this.reqMarkerOutlinePage = new ReqMarkerOutlinePage(this);
        this.reqMarkerOutlinePage.setInput(doc);
        this.reqMarkerOutlinePage.addSelectionChangedListener(locChangeListener);
      }
      return this.reqMarkerOutlinePage;
    }

    if (required == IPropertySheetPage.class) {
      return new TabbedPropertySheetPage(this);
    }

    if (required == IContributedContentsView.class) {
      return new IContributedContentsView() {
        public IWorkbenchPart getContributingPart() {
          return PlatformUI.getWorkbench().getActiveWorkbenchWindow()
              .getActivePage()
              .findView("com.galdafen.requality.views.RequalityExplorer");
        }
      };
    }

    return super.getAdapter(required);
  }

  @Override
  public String getContributorId() {
    return "com.galdafen.requality.views.RequalityPropertyContributor";
  }

  /**
   * Plain list: adding a listener twice makes it receive each event twice, and remove drops only
   * one entry.
   */
  private List<ISelectionChangedListener> selectionChangeListeners = new ArrayList<ISelectionChangedListener>();

  /**
   * Does nothing without a live outline. An empty id notifies listeners, whose getSelection then
   * falls back to the explorer's selection, and clears the outline. An id with no Location clears
   * the outline without notifying, leaving selFlag false until the outline's next event. A known
   * location is selected in the outline, listeners are notified and the explorer is synced.
   */
  public void onSelectedLocationChangeByClick() {
    if (reqMarkerOutlinePage != null
        && !reqMarkerOutlinePage.getControl().isDisposed()) {
      selFlag = false;
      String locationId = browser.getSelectedLocationId();
      if (locationId == null || locationId.isEmpty()) {
        this.fireSelectionChange();
        this.reqMarkerOutlinePage.setSelection(StructuredSelection.EMPTY);
        return;
      }
      Location location = doc.getLocation(locationId);
      if (location == null) {
        this.reqMarkerOutlinePage.setSelection(StructuredSelection.EMPTY);
        return;
      }
      this.reqMarkerOutlinePage.setSelection(new StructuredSelection(location));
      selFlag = true;
      this.fireSelectionChange();
      synchWithExplorer();
    }
  }

  @Override
  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    if (listener != null) {
      selectionChangeListeners.add(listener);
    }
  }

  @Override
  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    if (listener != null) {
      selectionChangeListeners.remove(listener);
    }
  }

  /**
   * Prefers the browser's selected location when the browser is ready and the id resolves;
   * otherwise returns the explorer view's current selection, which may be null.
   */
  @Override
  public ISelection getSelection() {
    String locationId = null;
    if (browser.isReady()) {
      locationId = browser.getSelectedLocationId();
      if (locationId != null) {
        Location location = doc.getLocation(locationId);
        if (location != null) {
          IStructuredSelection selection = new StructuredSelection(location);
          return selection;
        }
      }
    }
    ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
        .getSelectionService()
        .getSelection("com.galdafen.requality.views.RequalityExplorer");
    return selection;
  }

  @Override
  public void setSelection(ISelection selection) {
    System.out.println("setSelection: " + selection);
  }

  /**
   * Builds one event from the current selection and passes it synchronously to each registered
   * listener in registration order.
   */
  public void fireSelectionChange() {
    ISelection sel = this.getSelection();
    SelectionChangedEvent event = new SelectionChangedEvent(this, sel);
    for (ISelectionChangedListener listener : this.selectionChangeListeners) {
      listener.selectionChanged(event);
    }
  }

  /**
   * Acts only when the explorer view on the active page is a CommonNavigator with linking on, and
   * then sets linking on again.
   */
  public void synchWithExplorer() {
    IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
        .getActivePage()
        .findView("com.galdafen.requality.views.RequalityExplorer");
    if (view instanceof CommonNavigator) {
      CommonNavigator navigator = (CommonNavigator) view;
      if (navigator.isLinkingEnabled()) {
        navigator.setLinkingEnabled(true);
      }
    }
  }

  @Override
  public void execute(TransactionStorage tStorage) {
  }

  /**
   * Replays each ChangeResource of the last operations that targets this document. A ProcessorData
   * change closes the editor, reloads the DOM from the resource, saves it from the cache and
   * reopens the editor; any other change is a script string replayed in the page. Exceptions are
   * printed and end the loop.
   */
  @Override
  public void redo(TransactionStorage tStorage) {
    try {
      for (TransactionStorage.OperationData opData : tStorage.getLastOperationsData()) {
        if (opData.getOperation() instanceof ChangeResource) {
          ChangeResource op = (ChangeResource) opData.getOperation();

          if (isCurrentDocOp(op)) {
            Object op_data = op.getData();
            if (op_data instanceof ProcessorData) {
              this.getEditorSite().getPage().closeEditor(this, false);
              
              doc.setXmlDoc(doc.loadDOM());
              doc.saveDOMFromXMLCache();

              IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
              IDE.openEditor(page, this.getEditorInput(), ID, false);

            } else {
              redo((String) op_data);
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Mirrors redo, except that a ProcessorData change resets the document's cache before the editor
   * is reopened.
   */
  @Override
  public void undo(TransactionStorage tStorage) {
    try {
      for (TransactionStorage.OperationData opData : tStorage.getLastOperationsData()) {
        if (opData.getOperation() instanceof ChangeResource) {
          ChangeResource op = (ChangeResource) opData.getOperation();
          if (isCurrentDocOp(op)) {
            Object op_data = op.getData();
            if (op_data instanceof ProcessorData) {
              this.getEditorSite().getPage().closeEditor(this, false);
              
              doc.resetCache();
              
              IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
              IDE.openEditor(page, this.getEditorInput(), ID, false);

            }
            else {
              undo((String) op_data);
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * jsData is inserted into the script as source text, so it must be a valid JavaScript
   * expression. The call returns true once the command is queued without waiting for it; success
   * and failure both notify selection listeners.
   */
  public boolean redo(String jsData) throws UnsupportedEncodingException, CoreException {

    ReqDocBrowser docBrowser = pullBrowser();

    IJSCommand redo = new IJSCommand() {
      @Override
      public void onError(Exception e) {
        fireSelectionChange();
        e.printStackTrace();
      }

      @Override
      public void onComplete(Object result, ReqDocBrowser docBrowser) {
        fireSelectionChange();
      }

      @Override
      public String getJS() {
        return "return redoAction(" + jsData + ");";
      }

      @Override
      public boolean isEvaluate() {
        return true;
      }
    };
    docBrowser.scheduleJSCommand(redo);
    return true;
  }

  /**
   * Same as redo(String) but calls the page's undoAction.
   */
  public boolean undo(String jsData) throws UnsupportedEncodingException, CoreException {
    ReqDocBrowser docBrowser = pullBrowser();

    IJSCommand undo = new IJSCommand() {
      @Override
      public void onError(Exception e) {
        fireSelectionChange();
        e.printStackTrace();
      }
      @Override
      public void onComplete(Object result, ReqDocBrowser docBrowser) {
        fireSelectionChange();
      }
      @Override
      public String getJS() {
        return "return undoAction(" + jsData + ");";
      }
      @Override
      public boolean isEvaluate() {
        return true;
      }
    };
    docBrowser.scheduleJSCommand(undo);
    return true;
  }

  /**
   * When this editor's browser is disposed, the open editor for docQId is used, or a new one is
   * opened on this input, then brought to the top so its browser can run the command; a failed
   * open throws PartInitException to the caller.
   */
  private ReqDocBrowser pullBrowser() throws PartInitException {
    ReqDocBrowser docBrowser = getBrowser();

    if (docBrowser.isDisposed()) {
      IEditorReference eref = RequalityPlugin.findMarkEditorForDocument(docQId);
      ReqMarker reqMarker;
      if (eref != null) {
        reqMarker = (ReqMarker) eref.getEditor(true);
      }
      else {
        IWorkbenchPage page = PlatformUI.getWorkbench()
            .getActiveWorkbenchWindow()
            .getActivePage();
        reqMarker = (ReqMarker) IDE.openEditor(page,
            this.getEditorInput(),
            "com.galdafen.requality.editors.browser.ReqMarker",
            false);
      }
      reqMarker.getSite().getPage().bringToTop(reqMarker);
      docBrowser = reqMarker.getBrowser();
    }
    docBrowser.setFocus();
    return docBrowser;
  }

  /**
   * Matches when the operation names this document's node, the document's resource name ends with
   * the operation's resource name, e.g. "a/doc.html" and "doc.html", and the operation carries
   * data.
   */
  private boolean isCurrentDocOp(ChangeResource op) {
    if (op.getNodeUUID().equals(doc.getUUId())) {
      if (doc.getResourceName().endsWith(op.getResourceName())) {
        if (op.getData() != null) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void _dispose() {
  }

}

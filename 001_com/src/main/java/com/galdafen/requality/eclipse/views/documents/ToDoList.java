package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.Path;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.selection.IUIStateChangeListener;
import com.galdafen.requality.core.selection.SelectionManager;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ITreeStateListener;
import com.galdafen.requality.eclipse.editors.NodeEditorInput;
import com.galdafen.requality.eclipse.editors.browser.ReqMarker;
import com.galdafen.requality.nodetypes.Document;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.ToDoItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartStackImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * This class imitates a todolist.
 */
public class ToDoList extends ViewPart implements ITreeChangeListener, ITreeStateListener,
    ITabbedPropertySheetPageContributor {

  /**
   * Read inside runnables and jobs that run later on the UI thread, so it is declared volatile.
   */
  volatile TableViewer tableViewer;

  Table table;

  private Button closeButton;

  private boolean isDisposed = false;

  /**
   * Shared by every open view; getElements reads it on each refresh, so changing it through
   * setHideCompleted changes the filter in all instances.
   */
  private static boolean hideCompleted = false;
  /**
   * Registry of live views: the constructor adds to it and dispose removes from it, so
   * setHideCompleted reaches only views that are not disposed.
   */
  private static List<ToDoList> activeToDoViews = new ArrayList<ToDoList>();
  /**
   * The database this view is registered with as a GUI listener. It is replaced by initElements,
   * by a table selection, and by open, and cleared by close and delete. Each replacement removes
   * the listener from the previous database first.
   */
  private TreeDB db;

  public static boolean isHideCompleted() {
    return hideCompleted;
  }

  @Override
  public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
    // The property sheet belongs to the explorer view, which is looked up by its view ID in the
    // active page and used as the tabbed-properties contributor.
    if (adapter.equals(IPropertySheetPage.class)) {
      return new TabbedPropertySheetPage((ITabbedPropertySheetPageContributor) PlatformUI
          .getWorkbench().getActiveWorkbenchWindow().getActivePage()
          .findView("com.galdafen.requality.views.RequalityExplorer"));
    }
    // Reports the explorer view as the contributing part, so the properties view shows it as the
    // source of its contents.
    if (adapter.equals(IContributedContentsView.class)) {
      return new IContributedContentsView() {

        public IWorkbenchPart getContributingPart() {
          return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
              .findView("com.galdafen.requality.views.RequalityExplorer");
        }
      };
    }

    return super.getAdapter(adapter);
  }

  /**
   * Sets the flag first, then refreshes every registered view, so each rebuilt list is filtered
   * with the new value.
   */
  public static void setHideCompleted(boolean hideCompleted) {
    ToDoList.hideCompleted = hideCompleted;
    for (ToDoList toDoView : activeToDoViews) {
      toDoView.refresh();
    }
  }

  /**
   * True, if the todo node has been updated
   */
  private boolean isModified = false;
  /**
   * Selected node in table
   */
  static ToDoItem selectedItem = null;

  /**
   * The document prior to changes
   */
  Document oldDoc;

  /**
   * The document after changes
   */
  Document newDoc;

  private volatile TaskList taskList = null;
  private IUIStateChangeListener list;
  public static final String ID = "com.galdafen.requality.views.ToDoList";

  /**
   * Constructor
   */
  public ToDoList() {
    // Registration happens at construction, not in createPartControl, so a view whose controls are
    // not yet built can still be refreshed.
    activeToDoViews.add(this);
    isDisposed = false;
  }

  /**
   * Initializes the UI view
   */
  @Override
  public void init(IViewSite site) throws PartInitException {
    super.init(site);
  }

  /**
   * Called when the active nodes change. It takes the database from the first active node and
   * builds the task list from it. An empty node list leaves everything unchanged. A disposed view
   * returns early, so no input is queued for a dead table.
   */
  private void initElements(List<TreeNode> activeNodes) {
    if (isDisposed) {
      return;
    }
    if (activeNodes.size() > 0) {
      taskList = null;
      try {
        if (db != null) {
          // Unregisters from the old database before registering with the new one, so tree events
          // come from only one database.
          db.removeGUIListener(this);
        }
        db = activeNodes.get(0).getTreeDB();
        db.addGUIListener(this);
        taskList = new TaskList(db);
      } catch (NullPointerException e) {
        taskList = new TaskList();
      } finally {
        // The finally block guarantees a non-null list before the input is queued, even if an
        // exception other than NullPointerException escaped.
        if (taskList == null) {
          taskList = new TaskList();
        }
        setInputInNewThread();
      }
    }
  }

  @Override
  public void createPartControl(Composite container) {
    Composite parent = new Composite(container, SWT.NONE);
    parent.setLayout(new GridLayout(1, true));
    // Kept in a field so that dispose can remove exactly this listener from SelectionManager.
    list = new IUIStateChangeListener() {
      public void newActiveNodes(List<TreeNode> activeNodes) {
        initElements(activeNodes);
      }
    };
    SelectionManager.getOne().addChangeListener(EventSource.GENERAL, list);

    int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION
        | SWT.HIDE_SELECTION;
    table = new Table(parent, style);

    GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
    gridData.grabExcessVerticalSpace = true;
    gridData.horizontalSpan = 3;
    table.setLayoutData(gridData);
    table.setLinesVisible(true);
    table.setHeaderVisible(true);

    // The comparator is a TaskSorter. Each header listener below casts back to it, calls doSort,
    // and refreshes so the rows are sorted again.
    tableViewer = new TableViewer(table);
    tableViewer.setComparator(new TaskSorter());

    TableColumn column = new TableColumn(table, SWT.CENTER, 0);
    column.setText(" ");
    column.setWidth(20);
    // doSort toggles the direction when the same column is clicked again. For example, clicking
    // this header twice sorts by location ascending, then descending. Clicking another header
    // afterwards starts that column ascending.
    column.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        ((TaskSorter) tableViewer.getComparator()).doSort(TaskSorter.PICTURE);
        tableViewer.refresh();
      }
    });

    column = new TableColumn(table, SWT.LEFT, 1);
    column.setText("Requirement Description");
    column.setWidth(400);
    column.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        ((TaskSorter) tableViewer.getComparator()).doSort(TaskSorter.DESCRIPTION);
        tableViewer.refresh();
      }
    });

    column = new TableColumn(table, SWT.LEFT, 2);
    column.setText("Action");
    column.setWidth(100);
    column.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        ((TaskSorter) tableViewer.getComparator()).doSort(TaskSorter.ACTION);
        tableViewer.refresh();
      }
    });

    column = new TableColumn(table, SWT.LEFT, 3);
    column.setText("Status");
    column.setWidth(100);
    column.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        ((TaskSorter) tableViewer.getComparator()).doSort(TaskSorter.STATUS);
        tableViewer.refresh();
      }
    });

    // Hash lookup lets the viewer locate task elements quickly when the content provider calls
    // add, remove and update.
    tableViewer.setUseHashlookup(true);
    tableViewer.setContentProvider(new ToDoListContentProvider());
    tableViewer.setLabelProvider(new TaskLabelProvider());
    // Builds the first input from the current selection. A missing or empty selection deliberately
    // throws NullPointerException, so it shares the empty-list fallback with a real
    // NullPointerException from the lookup.
    try {
      if (SelectionManager.getOne().getSelectedNodes() != null
          && SelectionManager.getOne().getSelectedNodes().size() > 0) {
        // This local variable shadows the db field, so the field is not set here. An existing
        // taskList, for example one built by initElements, is kept.
        TreeDB db = SelectionManager.getOne().getSelectedNodes().get(0).getTreeDB();
        if (taskList == null) {
          taskList = new TaskList(db);
        }
        setInputInNewThread();
      } else {
        throw new NullPointerException("npe");
      }
    } catch (NullPointerException e) {
      taskList = new TaskList();
      setInputInNewThread();
    }

    Composite buttons = new Composite(parent, SWT.NONE);
    // Five equal-width columns for the buttons that createButtons adds.
    buttons.setLayout(new GridLayout(5, true));
    GridData gridDataButtons = new GridData(GridData.FILL_HORIZONTAL);
    buttons.setLayoutData(gridDataButtons);

    createButtons(buttons);

    tableViewer.addDoubleClickListener(new IDoubleClickListener() {
      /*
       * (non-Javadoc)
       * 
       * @see
       * org.eclipse.jface.viewers.IDoubleClickListener#doubleClick(org.eclipse
       * .jface.viewers.DoubleClickEvent)
       */
      @Override
      public void doubleClick(DoubleClickEvent event) {
        // Only the first selected element is used; the table allows single selection.
        IStructuredSelection selection =
            (IStructuredSelection) tableViewer.getSelection();
        if (selection.getFirstElement() instanceof Task) {
          Task task = (Task) selection.getFirstElement();
          Requirement req = task.getReq();
          
          Location loc = null;
          String oldDocID = task.getOldDocQID();
          NodeEditorInput input = null;
          
          // Finds the requirement's location whose work parent is the task's old document, matched
          // by qualified ID. That location becomes the first editor's target. The first match
          // wins.
          for (Location oldLoc : req.getLocations()) {
            if (oldLoc.getWorkParent().getQualifiedId().equals(oldDocID)) {
              loc = oldLoc;
              input = new NodeEditorInput(loc.getWorkParent());
              input.setData(loc);
              break;
            }
          }

          Location locInNewDoc = null;
          String newDocID = task.getNewDocQID();
          NodeEditorInput inputInNewDoc = null;
          
          // Same search for the new document. If no location matches, the input falls back to the
          // new document node itself (below), and no target location is set.
          for (Location newLoc : req.getLocations()) {
            if (newLoc.getWorkParent().getQualifiedId().equals(newDocID)) {
              locInNewDoc = newLoc;
              inputInNewDoc = new NodeEditorInput(locInNewDoc.getWorkParent());
              inputInNewDoc.setData(locInNewDoc);
              break;
            }
          }

          if (locInNewDoc == null) {
            inputInNewDoc =
                new NodeEditorInput(db.getNode(task.getNewDocQID(), Path.QID));
          }

          try {
            // Both documents are checked first by QID with the UV flag. If either is gone, the
            // list is rebuilt and the user is told, and no editor is opened.
            if ((db.getNode(oldDocID, Path.QID | Path.UV) == null)
                || (db.getNode(newDocID, Path.QID | Path.UV) == null)) {
              refresh();
              showMessageBox("Update Processor Tasks",
                  "One of the documents has been removed or deleted.");
              return;
            }
            // An old document without a location of this requirement gives a null input and ends
            // the same way.
            if ((input == null) || inputInNewDoc == null) {
              refresh();
              showMessageBox("Update Processor Tasks",
                  "One of the documents has been removed or deleted.");
              return;
            }
            IWorkbenchPage p =
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            // The first editor opens the old document and scrolls to its location. Its MPart's
            // parent, cn, is the stack that holds it.
            IEditorPart ip = IDE.openEditor(p, input, "com.galdafen.requality.editors.browser.ReqMarker");
            ((ReqMarker) ip).setTargetLocation(loc, true);

            EModelService modelService =
                ip.getSite().getService(EModelService.class);

            MPartSashContainerElement mpartService = (MPartSashContainerElement) ip.getSite()
                .getService(MPart.class);
            MPartSashContainerElement cn = (MPartSashContainerElement) mpartService.getParent();
            MPartSashContainerElement cn2 = null;

            boolean changed = false;

            // Look for another editor stack next to the one holding the first editor
            for (MUIElement element : cn.getParent().getChildren()) {
              if (element instanceof MElementContainer) {
                for (MUIElement child : ((MElementContainer<?>) element).getChildren()) {
                  if (child.getTags().contains("Editor") && (!cn.equals(element)))
                    cn2 = (MPartSashContainerElement) element;
                }
              }
            }
            // With no second stack, cn is cloned. Later the clone is emptied and inserted next to
            // cn, so the two documents appear side by side.
            if (cn2 == null) {
              changed = true;
              cn2 = (MPartSashContainerElement) modelService.cloneElement(cn, null);
            }

            // The second editor opens the new document. Its MPart is then moved into cn2, unless
            // cn2 already holds it.
            IEditorPart ip2 = IDE.openEditor(p, inputInNewDoc, "com.galdafen.requality.editors.browser.ReqMarker");
            ((ReqMarker) ip2).setTargetLocation(locInNewDoc, true);
            mpartService = (MPartSashContainerElement) ip2.getSite().getService(MPart.class);
            boolean containsMpartService = false;
            // A cloned stack still holds copies of cn's children, so it is cleared and left with
            // no selected element before the new part is added.
            if (changed) {
              ((PartStackImpl) cn2).getChildren().clear();
              ((PartStackImpl) cn2).setSelectedElement(null);
            } else
              containsMpartService = ((PartStackImpl) cn2).getChildren().contains(mpartService);

            if (!containsMpartService)
              ((PartStackImpl) cn2).getChildren().add((MPart) mpartService);

            if (changed)
              modelService.insert(cn2, cn, 3, 0.5f);

            // Both parts are brought to the top, so each stack shows its own document rather than
            // another editor in it.
            modelService.bringToTop(mpartService);
            modelService
                .bringToTop((MUIElement) ip.getSite().getService(MPart.class));

          } catch (PartInitException e) {
            e.printStackTrace();
          }

          // Whether or not the editors opened, the requirement is published as the active node,
          // keyed by its type. The PROPERTIES event source is used for this.
          Map<String, List<TreeNode>> m = new HashMap<>();

          m.put(req.getType(), Arrays.asList((TreeNode) req));
          SelectionManager.getOne().setActiveNodes(m, m, EventSource.PROPERTIES);

        }
      }
    });

    tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.jface.viewers.ISelectionChangedListener#
       * selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
       */
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        // isModified is set by created(). The first selection after a creation rebuilds the list,
        // then clears the flag.
        if (isModified) {
          refresh();
          isModified = false;
        }
        Task currentNode =
            (Task) ((StructuredSelection) tableViewer.getSelection()).getFirstElement();
        if (currentNode != null) {
          if (db == null) {
            db = currentNode.getReq().getTreeDB();
          } else {
            db.removeGUIListener(ToDoList.this);
            db = currentNode.getReq().getTreeDB();
          }
          db.addGUIListener(ToDoList.this);
          TreeNode treeNode = db.getNode(currentNode.getToDoItemUUID());
          selectedItem = (ToDoItem) treeNode;
        }
      }
    });

    // Registers for database open, close and delete callbacks; dispose removes this registration.
    EclipseTracker.getTracker().addListener(this);
  }

  @Override
  public void setFocus() {
    tableViewer.getControl().setFocus();
  }

  /**
   * Releases the UI resources
   */
  @Override
  public void dispose() {
    // Undoes the registrations of createPartControl and the constructor. It also sets isDisposed,
    // which makes initElements and refresh do nothing afterwards.
    tableViewer.getLabelProvider().dispose();
    SelectionManager.getOne().removeChangeListener(EventSource.GENERAL, list);
    isDisposed = true;
    activeToDoViews.remove(this);
    EclipseTracker.getTracker().removeListener(this);
    if (db != null)
      db.removeGUIListener(this);
  }

  /**
   * Content provider for this UI view.
   */

  class ToDoListContentProvider implements IStructuredContentProvider, ITaskListViewer {

    /**
     * Moves this provider's change listener from the old TaskList to the new one. Only the current
     * list then pushes add, remove and update calls into the viewer.
     */
    @Override
    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
      if (newInput != null) {
        ((TaskList) newInput).addChangeListener(this);
      }
      if (oldInput != null) {
        ((TaskList) oldInput).removeChangeListener(this);
      }
    }

    @Override
    public void dispose() {
    }

    @Override
    public Object[] getElements(Object parentElement) {
      // With the flag set, only tasks whose status is CHECK are returned; tasks with any other
      // status are left out. Without it, all tasks are returned.
      if (hideCompleted) {
        ArrayList<Task> allTasks = ((TaskList) parentElement).getTasks();
        ArrayList<Task> tasksToCheck = new ArrayList<Task>();
        for (Task task : allTasks)
          if (task.getStatus().equals(Task.Status.CHECK))
            tasksToCheck.add(task);
        return tasksToCheck.toArray();
      }
      return ((TaskList) parentElement).getTasks().toArray();
    }

    public void addTask(Task task) {
      tableViewer.add(task);
    }

    public void removeTask(Task task) {
      tableViewer.remove(task);
    }

    @Override
    public void updateTask(Task task) {
      tableViewer.update(task, null);
    }
  }

  private void createButtons(Composite parent) {
    Button check = new Button(parent, SWT.PUSH);
    check.setText("Check");

    GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);

    gridData.widthHint = 80;

    check.setLayoutData(gridData);

    check.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        Task task =
            (Task) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();

        if (task != null) {
          task.setStatus(Task.Status.CHECK);
          TreeNode item = db.getNode(task.getToDoItemUUID());
          item.attrs().setConstAttribute("_itemStatus", Task.Status.CHECK.toString(), Flag.HIDDEN);
          item.commitAttributes();
          tableViewer.refresh();
        }
      }
    });

    Button complete = new Button(parent, SWT.PUSH);
    complete.setText("Complete");

    gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);

    gridData.widthHint = 80;

    complete.setLayoutData(gridData);

    // Same steps as the Check button, but with COMPLETED as the status.
    complete.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        Task task =
            (Task) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement();

        if (task != null) {
          task.setStatus(Task.Status.COMPLETED);
          TreeNode item = db.getNode(task.getToDoItemUUID());
          item.attrs().setConstAttribute("_itemStatus", Task.Status.COMPLETED.toString(), Flag.HIDDEN);
          item.commitAttributes();
          tableViewer.refresh();
        }
      }
    });
  }

  /**
   * Refresh the ToDo List for current RequalityExplorer
   */
  public void refresh(final TreeDB db) {
    // A null database keeps the current list and only queues the input again. Otherwise the list
    // is rebuilt from the given database, with the same empty-list fallbacks as initElements.
    try {
      if (db != null) {
        taskList = new TaskList(db);
      }
    } catch (NullPointerException e) {
      taskList = new TaskList();
    } finally {
      if (taskList == null) {
        taskList = new TaskList();
      }
      setInputInNewThread();
    }
    setInputInNewThread();
  }

  /**
   * Returns a selection of the TableViewer
   * 
   * @return The selection.
   */
  public ISelection getSelection() {

    return tableViewer.getSelection();
  }

  /**
   * Returns a control associated with the ToDo List
   * 
   * @return The composite control.
   */
  public Control getControl() {

    // The table's parent is the composite that also holds the buttons, so callers get the whole
    // view area.
    return table.getParent();
  }

  /**
   * Returns the Close button associated with the ToDo List
   * 
   * @return The close button.
   */
  public Button getCloseButton() {
    return closeButton;
  }

  public static ToDoItem getSelectedNode() {
    return selectedItem;
  }

  // ITreeChangeListener
  @Override
  public void created(TreeNode n, boolean temporary) {
    // Any creation marks the list stale for the next selection change. It is rebuilt at once only
    // for a Document whose last ID segment is in the list's document QIDs. For example, an ID of
    // "proj/docs/specA" gives "specA".
    isModified = true;
    if (("Document".equals(n.getType()))
        && (taskList.getListOfDocQIds().contains(n.getId()
            .substring(n.getId().lastIndexOf("/") + 1)))) {
      refresh();
    }
  }

  @Override
  public void childrenOrderChanged(TreeNode n) {
  }

  @Override
  public void deleted(final TreeNode n, boolean temporary, Moment moment) {
    // Only the notification after the deletion is handled; the BEFORE moment is ignored.
    if (moment == Moment.BEFORE)
      return;
    // The table is changed inside a UIJob, so the work runs on the UI thread whatever thread
    // delivered the event.
    UIJob job = new UIJob("update requality cnf (created)") {

      @Override
      public IStatus runInUIThread(IProgressMonitor monitor) {
        for (TableItem ti : tableViewer.getTable().getItems()) {
          Task task = (Task) ti.getData();
          if (task.getToDoItemUUID().equals(n.getUUId())) {
            tableViewer.remove(task);
            taskList.getTasks().remove(task);
          }
        }
        // A deleted Document that the list refers to triggers a full rebuild. It uses the same
        // last-segment match as created().
        if (("Document".equals(n.getType()))
            && (taskList.getListOfDocQIds().contains(n.getId()
                .substring(n.getId().lastIndexOf("/") + 1)))) {
          refresh();
        }
        return Status.OK_STATUS;
      }
    };
    job.schedule();

  }

  @Override
  public void moved(TreeNode n, TreeNode oldParent, TreeNode newParent, boolean temporary) {
  }

  /**
   * Rebuilds from the current db, or from nothing if db is null. It returns at once once the view
   * is disposed.
   */
  private void refresh() {
    if (isDisposed)
      return;
    if (db != null) {
      taskList = null;
      try {
        taskList = new TaskList(db);
      } catch (NullPointerException e) {
        taskList = new TaskList();
      } finally {
        if (taskList == null) {
          taskList = new TaskList();
        }
        setInputInNewThread();
      }
    } else {
      taskList = new TaskList();
      setInputInNewThread();
    }
  }

  private void setInputInNewThread() {
    // asyncExec queues the runnable on the UI thread and returns at once. taskList is read when
    // the runnable runs, so the list assigned most recently before then is shown.
    Display.getDefault().asyncExec(new Runnable() {

      /*
       * (non-Javadoc)
       * 
       * @see java.lang.Runnable#run()
       */
      @Override
      public void run() {
        tableViewer.setInput(taskList);
      }
    });
  }

  /**
   * MessageBox opens up
   * 
   * @param messageBoxTitle
   * @param messageBoxMessage
   * 
   */
  protected void showMessageBox(final String messageBoxTitle, final String messageBoxMessage) {
    IWorkbench w = PlatformUI.getWorkbench();
    // syncExec blocks the caller until the dialog has been closed.
    w.getDisplay().syncExec(new Runnable() {

      @Override
      public void run() {
        Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        MessageDialog.openInformation(activeShell, messageBoxTitle, messageBoxMessage);
      }
    });

  }

  @Override
  public void changed(TreeNode node,
      com.galdafen.requality.core.ChangesSet<com.galdafen.requality.core.attribute.Attribute> params,
      boolean temporary) {
  }

  @Override
  public void open(TreeDB db) {
    // The database is stored before refresh(db), so later private refreshes and the buttons use
    // it.
    this.db = db;
    this.refresh(db);

  }

  @Override
  public void close(TreeDB db) {
    // Clearing db makes refresh() show an empty list.
    this.db = null;
    this.refresh();

  }

  @Override
  public void delete(IProject proj) {
    this.db = null;
    this.refresh();
  }

  @Override
  public void changed(List<TreeNodeChangeEvent> changes) {
    // Routes tree events to created and deleted. Argument 0 carries the temporary flag and
    // argument 2 the deletion moment. All other event types are ignored.
    for (TreeNodeChangeEvent ev : changes) {
      switch (ev.getType()) {
        case CREATE:
          created(ev.getTreeNodeTarget(), (Boolean) ev.getArguments()[0]);
          break;
        case DELETE:
          deleted(ev.getTreeNodeTarget(), (Boolean) ev.getArguments()[0],
              (Moment) ev.getArguments()[2]);
          break;
        default:
          break;
      }
    }
  }

  @Override
  public String getContributorId() {
    // The view's own ID serves as its tabbed-properties contributor ID.
    return ID;
  }

}

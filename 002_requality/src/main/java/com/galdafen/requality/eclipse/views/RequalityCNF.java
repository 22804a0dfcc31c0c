/*
 * Navigator view showing the tracked trees, kept in step with the model by listeners. The
 * constructor hooks treeChangeListener onto every tree tracked at the time, and treeStateListener
 * hooks or unhooks it as trees open and close. The post-selection listener is attached as the
 * viewer is created, and createPartControl adds the UI and workspace listeners; dispose removes
 * them all. Selecting a node makes it the Activator's active node of its type, and a new active
 * node is selected here, with equality checks on both sides stopping the round trip. getAdapter
 * supplies a tabbed property sheet, and the static getSelectedNode resolves the workbench
 * selection to a node.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.tools.ITreeStateListener;
import com.galdafen.requality.eclipse.tools.IUIStateChangeListener;
import com.galdafen.requality.eclipse.tools.ResourceStorage;
import com.galdafen.requality.eclipse.tools.TreesTracker;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class RequalityCNF extends CommonNavigator implements ITabbedPropertySheetPageContributor {

   public static final String ID = "com.galdafen.requality.views.RequalityExplorer";

   ///////////////////////////////////////////////////////////////////////////
   //////// Resource Listeners ///////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////

   IResourceChangeListener resChangeListener = new IResourceChangeListener() {
      @Override
      public void resourceChanged(IResourceChangeEvent aEvent) {
         try {
            // Some event types, such as pre-close and pre-delete, carry no delta.
            if (aEvent.getDelta() != null) {
               aEvent.getDelta().accept(new IResourceDeltaVisitor() {
                  @Override
                  public boolean visit(IResourceDelta aDelta) throws CoreException {
                     if (aDelta.getResource() instanceof IProject) {
                        if (aDelta.getKind() == IResourceDelta.REMOVED) {
                           // Removing a project rebuilds the viewer input from the workspace root,
                           // and returning false skips the removed project's children.
                           refresh(null);
                           return false;
                        }
                     }

                     return true;
                  }
               });
            }
         } catch (CoreException e) {
            e.printStackTrace();
         }
      }
   };

   ///////////////////////////////////////////////////////////////////////////
   //////// Data Listeners ///////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////

   ITreeChangeListener treeChangeListener = new ITreeChangeListener() {

      @Override
      public void moved(TreeNode aNode, TreeNode oldParent) {
         // Both parents are refreshed, so the node vanishes from its old place and appears in its
         // new one.
         getCommonViewer().refresh(oldParent);
         getCommonViewer().refresh(aNode.getParent());
      }

      @Override
      public void deleted(TreeNode aNode) {
         getCommonViewer().refresh(aNode.getParent());
      }

      @Override
      public void changed(TreeNode aNode) {
         // Only this callback goes through refresh, which runs on the display thread and returns
         // early once the control is disposed; the other callbacks call the viewer directly on the
         // notifying thread.
         refresh(aNode.getParent());
      }

      @Override
      public void added(TreeNode aNewNode) {
         // A node with no parent has no item to refresh under, so the whole viewer is refreshed.
         if (aNewNode.getParent() == null) {
            getCommonViewer().refresh();
         }
         else {
            getCommonViewer().refresh(aNewNode.getParent());
         }
      }
   };

   /**
    * Keeps treeChangeListener attached exactly to trees that open after construction, then
    * rebuilds the input so projects gain or lose their children.
    */
   ITreeStateListener treeStateListener = new ITreeStateListener() {

      @Override
      public void open(TreeDB aTreeDB) {
         // Together with the constructor's loop, this hooks both trees open at construction and
         // trees opened later.
         aTreeDB.addListener(treeChangeListener);
         refresh(null);
      }

      @Override
      public void close(TreeDB aTreeDB) {
         aTreeDB.removeListener(treeChangeListener);
         refresh(null);
      }
   };

   ///////////////////////////////////////////////////////////////////////////
   //////// UI Listeners /////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////

   private final IUIStateChangeListener uiListener = new IUIStateChangeListener() {

      @Override
      public void newActiveNode(final TreeNode node) {
         if (node == null) {
            return;
         }

         // Nothing happens while the viewer has no selection, and a node already selected is left
         // alone, which ends the loop with treeSelection.
         Object obj = ((IStructuredSelection) getCommonViewer().getSelection()).getFirstElement();

         if (obj != null) {

            if (!obj.equals(node)) {
               Object parentElement = node.getParent();

               StructuredSelection element = new StructuredSelection(node);
               // The parent is refreshed and expanded first so the node has a tree item by the
               // time selectReveal selects it.
               getCommonViewer().refresh(node.getParent());
               getCommonViewer().expandToLevel(parentElement, 1);
               selectReveal(element);
            }
         }
      }
   };

   /**
    * Post-selection events arrive after the selection settles, so quick keyboard moves through the
    * tree do not set every node passed on the way as active.
    */
   private final ISelectionChangedListener treeSelection = new ISelectionChangedListener() {

      @Override
      public void selectionChanged(SelectionChangedEvent aEvent) {
         if (aEvent.getSelection() instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) aEvent.getSelection()).getFirstElement();

            if (obj instanceof TreeNode) {
               TreeNode node = (TreeNode) obj;

               // Reselecting the node already active for its type makes no call, so newActiveNode
               // is not triggered again.
               if (node == null || node.equals(Activator.getDefault().getActiveNode(node.getType()))) {
                  return;
               }

               Activator.getDefault().setActiveNode(node, node.getType());
            }
         }
      }
   };

   public RequalityCNF() {
      super();

      // Trees opened after this point are hooked through treeStateListener's open callback.
      for (TreeDB tree : TreesTracker.getTracker().getTrees()) {
         tree.addListener(treeChangeListener);
      }

      TreesTracker.getTracker().addListener(treeStateListener);
   }

   @Override
   public void dispose() {
      super.dispose();

      // Trees closed before disposal were already unhooked by treeStateListener's close callback,
      // so the current tree list is enough here.
      for (TreeDB tree : TreesTracker.getTracker().getTrees()) {
         tree.removeListener(treeChangeListener);
      }

      getCommonViewer().removePostSelectionChangedListener(treeSelection);

      TreesTracker.getTracker().removeListener(treeStateListener);
      Activator.getDefault().removeChangeListener(uiListener);
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(resChangeListener);
   }

   /**
    * Passing null resets the input to the workspace root and rebuilds everything; a node refreshes
    * only its subtree. The caller blocks until the UI thread has run it, and nothing happens once
    * the control or display is disposed.
    */
   public void refresh(final TreeNode aTreeNode) {
      if (getCommonViewer().getControl().isDisposed()) {
         return;
      }

      Display display = getCommonViewer().getControl().getDisplay();

      if (display.isDisposed()) {
         return;
      }

      display.syncExec(new Runnable() {
         @Override
         public void run() {
            if ((aTreeNode == null) || (aTreeNode instanceof IProject)) {
               getCommonViewer().setInput(ResourcesPlugin.getWorkspace().getRoot());
            }
            else {
               getCommonViewer().refresh(aTreeNode);
            }
         }
      });
   }

   @Override
   public void createPartControl(Composite aParent) {
      // The viewer exists once super returns, which the UI and resource listeners need because
      // their callbacks use getCommonViewer.
      super.createPartControl(aParent);

      Activator.getDefault().addChangeListener(uiListener);

      ResourcesPlugin.getWorkspace().addResourceChangeListener(resChangeListener);
   }

   @Override
   protected CommonViewer createCommonViewerObject(Composite aParent) {
      CommonViewer cv = new CommonViewer(getViewSite().getId(), aParent, SWT.H_SCROLL | SWT.V_SCROLL);
      // Attaching at creation means the listener is present before the navigator first fills the
      // viewer.
      cv.addPostSelectionChangedListener(treeSelection);
      return cv;
   }

   @Override
   public String getContributorId() {
      // Tabbed property pages made in getAdapter look up their tabs by this contributor id.
      return "com.galdafen.requality.views.RequirementPropertyContributor";
   }

   @Override
   public Object getAdapter(Class adapter) {
      if (adapter == IPropertySheetPage.class) {
         // Each request gets a new page bound to this view as its contributor.
         return new TabbedPropertySheetPage(this);
      }

      return super.getAdapter(adapter);
   }

   /**
    * Resolves the active window's selection, whether it comes from this view or another tree view,
    * to a node: a TreeNode as is, a file through its project tree's UUID mapping, anything else to
    * null.
    */
   public static synchronized TreeNode getSelectedNode() {

      ISelection selection = PlatformUI.getWorkbench()
            .getActiveWorkbenchWindow()
            .getSelectionService()
            .getSelection();

      // Checking, maybe we have editor input here
      if (!(selection instanceof ITreeSelection)) {
         return null;
      }

      ITreeSelection selected = (ITreeSelection) selection;
      if (selected.isEmpty()) {
         return null;
      }

      Object obj = selected.getFirstElement();
      if (obj instanceof TreeNode) {
         TreeNode node = (TreeNode) obj;
         return node;
      }
      
      if (obj instanceof IFile) {

         IFile f = (IFile) obj;
         TreeDB db = TreesTracker.getTracker().getTree(f.getProject());
         if (db == null) {
            return null;
         }
         // The tree's storage is cast to ResourceStorage, the type that maps workspace files to
         // node UUIDs.
         ResourceStorage rs = (ResourceStorage) db.getStorage();

         // A file with no UUID is not backed by a node, so null is returned instead of a lookup.
         if (rs.getUUId(f) == null) {
            return null;
         }

         return db.getNode(rs.getUUId(f));
      }

      return null;
   }
}

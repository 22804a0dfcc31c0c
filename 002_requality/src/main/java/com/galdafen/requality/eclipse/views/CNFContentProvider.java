/*
 * Supplies the tree structure for the navigator and for the team views. The workspace root expands
 * to its projects, and a project expands straight to the children of its tracked tree's root node,
 * so the root node itself never appears as an item. Tree nodes expand to their sorted children,
 * and an array of trees lists those trees. getParent reverses the project mapping: a top-level
 * node reports its project as parent rather than the hidden root. The class holds no state, and
 * hasChildren is answered through getChildren.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CNFContentProvider implements ITreeContentProvider {
   @Override
   public void dispose() {
   }

   @Override
   public void inputChanged(Viewer aViewer, Object aOldInput, Object aNewInput) {
   }

   @Override
   public Object[] getElements(Object aInputElement) {
      if (aInputElement instanceof IWorkspaceRoot) {
         // Any workspace root input yields the projects of the current workspace root, whichever
         // root object was passed.
         return ResourcesPlugin.getWorkspace().getRoot().getProjects();
      }

      if (aInputElement instanceof TreeNode) {
         TreeNode node = (TreeNode) aInputElement;
         return node.getSortedChildren();
      }

      // the trees of the tracker (the model root of RequalityTeamContentProvider)
      if (aInputElement instanceof TreeDB[]) {
         // The array is returned as is, so each tree becomes a top-level element, and
         // getChildren's TreeDB branch then expands it.
         return (TreeDB[]) aInputElement;
      }

      return null;
   }

   @Override
   public Object[] getChildren(Object aParentElement) {
      if (aParentElement instanceof IProject) {
         IProject project = (IProject) aParentElement;

         // A project with no open tree, or whose tree has no root yet, shows as a leaf. The root
         // is checked before it is used below.
         if (EclipseTracker.getTracker().getTree(project) == null
               || EclipseTracker.getTracker().getTree(project).getRootNode() == null) {
            return new Object[0];
         }

         // The root node is skipped, so the project lists the root's children itself; getParent
         // maps those children back to this project.
         TreeNode node = EclipseTracker.getTracker().getTree(project).getRootNode();
         return node.getSortedChildren();
      }

      if (aParentElement instanceof TreeNode) {
         TreeNode node = (TreeNode) aParentElement;
         return node.getSortedChildren();
      }

      if (aParentElement instanceof TreeDB[]) {
         return (TreeDB[]) aParentElement;
      }

      // a tree shows the children of its root, as a project does
      if (aParentElement instanceof TreeDB) {
         TreeNode root = ((TreeDB) aParentElement).getRootNode();
         // A tree without a root yet shows as a leaf instead of failing on the root.
         return root == null ? new Object[0] : root.getSortedChildren();
      }

      return null;
   }

   @Override
   public Object getParent(Object aElement) {
      if (aElement instanceof TreeNode) {
         TreeNode node = (TreeNode) aElement;

         // Example: for node "/a", whose parent is the root "/", the project owning the tree is
         // reported instead of the root, keeping parent and child lookups consistent.
         if (node.getTreeDB().getRootNode().equals(node.getParent())) {
            return EclipseTracker.getTracker().getProject(node.getTreeDB());
         }

         return node.getParent();
      }

      return null;
   }

   @Override
   public boolean hasChildren(Object aElement) {
      // The whole child array is built just to test for emptiness, so this costs as much as
      // getChildren for the same element.
      return ((getChildren(aElement).length > 0));
   }
}

/*
 * Lets nodes be moved by drag and drop inside the navigator. validateDrop checks the first element
 * of the local selection transfer against the target node and records it in srcNode. handleDrop
 * then reparents that recorded node, so it relies on validateDrop having run for the same drag.
 * The drop is refused unless both nodes share a tree, the type rules hold and the target lies
 * outside the dragged subtree. The drop also fails when the target already has a child with the
 * same id.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.navigator.CommonDropAdapter;
import org.eclipse.ui.navigator.CommonDropAdapterAssistant;

public class CNFdropAssistant extends CommonDropAdapterAssistant {

   /**
    * Assigned during validation before the type checks run, so it keeps the last dragged node even
    * when validation then cancels; handleDrop reads it.
    */
   private TreeNode srcNode = null;

   @Override
   public IStatus validateDrop(Object aTarget, int aOperation, TransferData aTransferType) {
      if (!isSupportedType(aTransferType)) {
         return Status.CANCEL_STATUS;
      }

      if (aTarget instanceof TreeNode) {
         LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
         // Only the first selected element is checked and moved, so a multi-element drag moves one
         // node.
         ITreeSelection selection = (ITreeSelection) transfer.getSelection();

         if (!(selection.getFirstElement() instanceof TreeNode)) {
            return Status.CANCEL_STATUS;
         }

         srcNode = (TreeNode) selection.getFirstElement();
         TreeNode dstNode = (TreeNode) aTarget;

         // Moves between different trees are refused.
         if (!srcNode.getTreeDB().equals(dstNode.getTreeDB())) {
            return Status.CANCEL_STATUS;
         }

         // Type rules: Location never moves, Requirement only under Requirement, Document and
         // DocFolder only under DocFolder; other types are not restricted here.
         if (srcNode.getType().equals("Location")) {
            return Status.CANCEL_STATUS;
         }

         if (srcNode.getType().equals("Requirement")) {
            if (!dstNode.getType().equals("Requirement")) {
               return Status.CANCEL_STATUS;
            }
         }

         if (srcNode.getType().equals("Document")) {
            if (!dstNode.getType().equals("DocFolder")) {
               return Status.CANCEL_STATUS;
            }
         }

         if (srcNode.getType().equals("DocFolder")) {
            if (!dstNode.getType().equals("DocFolder")) {
               return Status.CANCEL_STATUS;
            }
         }

         // If the target's qualified id occurs in the dragged node's depth-first subtree, the drop
         // would place a node beneath its own descendant, so it is refused.
         DeepFirstTreeWalker tw = new DeepFirstTreeWalker(srcNode);
         for (TreeNode node : tw) {
            if (node.getQualifiedId().equals(dstNode.getQualifiedId())) {
               return Status.CANCEL_STATUS;
            }
         }

         return Status.OK_STATUS;
      }
      return Status.CANCEL_STATUS;
   }

   @Override
   public IStatus handleDrop(CommonDropAdapter aDropAdapter, DropTargetEvent aDropTargetEvent,
         Object aTarget) {

      if (srcNode == null) {
         return Status.CANCEL_STATUS;
      }

      if (!(aTarget instanceof TreeNode)) {
         return Status.CANCEL_STATUS;
      }

      TreeNode target = (TreeNode) aTarget;

      // A sibling with the same id under the target would collide, so the user is told and nothing
      // moves.
      if (target.findChild(srcNode.getId()) != null) {
         MessageDialog.openError(getShell(), "Error", "Child with id " + srcNode.getId() + " exists in " + target
               .getQualifiedId());
         return Status.CANCEL_STATUS;
      }

      // Reparenting is the whole move; the view redraws through its tree listeners, not through
      // this method.
      srcNode.setParent(target);

      return Status.OK_STATUS;
   }
}

/*
 * Gives navigator and team-view elements their icons and text. A file that the project tree's
 * resource storage maps to a node UUID is labelled by recursing on that node, and a missing file
 * gets an error icon and "n/a". A project with a tracked tree, a TreeDB and the root node "/" all
 * show as a project named after the owning project. Other nodes take an image registered under
 * their type and their own text, with requirements labelled by name and requirement-less locations
 * flagged with an error icon. Anything left falls through to the workbench's decorating label
 * provider.
 */
package com.galdafen.requality.eclipse.views;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class CNFLabelProvider extends LabelProvider implements ILabelProvider {

   public CNFLabelProvider() {
   }

   @Override
   public Image getImage(Object aElement) {
      if (aElement instanceof IFile) {

         // The file's project tree and its resource storage are needed to map the file to a node
         // UUID.
         TreeDB db = EclipseTracker.getTracker().getTree(((IFile) aElement).getProject());

         ResourceStorage rs = EclipseTracker.getResourceStorage(db);

         IFile f = (IFile) aElement;
         if (!f.exists()) {
            return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
         }

         UUID uuid = rs.getUUId((IFile) aElement);
         // A mapped file is drawn as its node; an unmapped existing file falls through and ends at
         // the workbench fallback.
         if (uuid != null) {
            return getImage(db.getNode(uuid));
         }
      }

      if (aElement instanceof IProject) {
         TreeDB db = EclipseTracker.getTracker().getTree((IProject) aElement);

         // A project without a tracked tree falls through to the workbench fallback and keeps its
         // plain workbench icon.
         if (db != null) {
            return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
         }
      }

      if (aElement instanceof TreeDB) {
         return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
      }

      if (aElement instanceof Location) {
         Location loc = (Location) aElement;
         // A location linked to no requirements is flagged with the error task icon; otherwise the
         // checks below decide its image.
         if (loc.getRequirements().length == 0) {
            return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
         }        
      }
      
      if (aElement instanceof TreeNode) {
         TreeNode node = (TreeNode) aElement;
         // The qualified id "/" marks a tree's root node, which is drawn like a project.
         if (node.getQualifiedId().equals("/")) {
            return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
         }
         
         // The key joins a prefix and the node type, e.g. type "Requirement" gives
         // "nodetype.Requirement"; ImageRegistry.get returns null for a key with no registered
         // image.
         return Activator.getDefault().getImageRegistry().get("nodetype." + node.getType());
         
      }

      // Elements no branch above returned for, including unmapped files and untracked projects,
      // get workbench images.
      return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getImage(aElement);
   }

   @Override
   public String getText(Object aElement) {
      if (aElement instanceof IFile) {
         TreeDB db = EclipseTracker.getTracker().getTree(((IFile) aElement).getProject());
         ResourceStorage rs = EclipseTracker.getResourceStorage(db);

         IFile f = (IFile) aElement;
         if (!f.exists()) {
            return "n/a";
         }

         UUID uuid = rs.getUUId(f);
         // Text follows the same file-to-node mapping as getImage, so a file's icon and label
         // describe the same node.
         if (uuid != null) {
            return getText(db.getNode(uuid));
         }
      }

      if (aElement instanceof IProject) {
         TreeDB db = EclipseTracker.getTracker().getTree((IProject) aElement);

         if (db != null) {
            return ((IProject) aElement).getName();
         }
      }

      if (aElement instanceof TreeDB) {
         // A tree is labelled with the name of the project the tracker pairs it with.
         return EclipseTracker.getTracker().getProject((TreeDB) aElement).getName();
      }

      // This comes before the general TreeNode branch, so a Requirement that is also a TreeNode
      // shows its name instead of its toString text.
      if (aElement instanceof Requirement) {
         Requirement node = (Requirement) aElement;
         return node.getName();
      }

      if (aElement instanceof TreeNode) {
         TreeNode node = (TreeNode) aElement;
         if (node.getQualifiedId().equals("/")) {
            // The root node is labelled with its project's name, matching its project icon in
            // getImage.
            return EclipseTracker.getTracker().getProject(node.getTreeDB()).getName();
         }

         return node.toString();
      }

      return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getText(aElement);
   }
}

/*
 * Supplies icons and labels for the Requality tree in a viewer. A file in a tracked project is
 * resolved through ResourceStorage to its TreeNode and shown as that node, while a missing file
 * gets an error icon and "n/a". Nodes take images from the plugin registry under "nodetype." plus
 * their type, falling back to "nodetype.default". The root "/" and a TreeDB show the project icon
 * and the project name. Anything else falls through to the workbench's decorating label provider.
 */
package com.galdafen.requality.eclipse.ui.cnf;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.core.EclipseTracker;
import com.galdafen.requality.eclipse.core.ResourceStorage;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.NodeType;
import com.galdafen.requality.nodetypes.ReportData;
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

/**
 * Custom label provider to decorate nodes
 */
public class RequalityLabelProvider extends LabelProvider implements ILabelProvider {

  /**
   * {@inheritDoc}
   */
  @Override
  public Image getImage(Object element) {
    if (element instanceof IFile) {
      // A file with no UUID passes the later type checks untouched and ends at the workbench
      // provider.
      TreeDB db = EclipseTracker.getTracker().getTree(((IFile) element).getProject());
      ResourceStorage rs = (ResourceStorage) db.getStorage();
      IFile f = ((IFile) element);
      if (!f.exists()) {
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEC_FIELD_ERROR);
      }
      UUID uuid = rs.getUUId((IFile) element);
      if (uuid != null) {
        // The recursive call gives the file the same icon as its node.
        return getImage(db.getNode(uuid));
      }
    }
    if (element instanceof TreeDB) {
      return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
    }
    if (element instanceof Location) {
      Location loc = (Location) element;
      // A Location with no requirements gets the error-task icon, and one with requirements falls
      // through to the later checks.
      if (loc.getRequirements().length == 0) {
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
      }
    }
    if (element instanceof TreeNode) {
      TreeNode node = (TreeNode) element;
      // The root node, with qualified id "/", is shown with the project icon like the TreeDB
      // itself.
      if (node.getQualifiedId().equals("/")) {
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
      }
      Image result = Activator.getDefault().getImageRegistry().get("nodetype." + node.getType());
      // A type with no registered image gets the shared default image.
      if (result == null) {
        return Activator.getDefault().getImageRegistry().get("nodetype.default");
      }
      return result;
    }
    return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getImage(element);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getText(Object element) {
    // This is the same lookup as in getImage: an existing file with a UUID takes its node's label.
    if (element instanceof IFile) {
      TreeDB db = EclipseTracker.getTracker().getTree(((IFile) element).getProject());
      ResourceStorage rs = (ResourceStorage) db.getStorage();
      IFile f = ((IFile) element);
      if (!f.exists()) {
        return "n/a";
      }
      UUID uuid = rs.getUUId(f);
      if (uuid != null) {
        return getText(db.getNode(uuid));
      }
    }
    // A project without a tree falls through to the workbench provider's label.
    if (element instanceof IProject) {
      TreeDB db = EclipseTracker.getTracker().getTree((IProject) element);
      if (db != null) {
        return ((IProject) element).getName();
      }
    }
    if (element instanceof TreeDB) {
      // The database is labelled with the name of the project it belongs to.
      return EclipseTracker.getTracker().getProject((TreeDB) element).getName();
    }
    // Requirements are labelled by name (by id while they have none, as the /Requirements root)
    // and report data by id, ahead of the generic node branch.
    if (element instanceof Requirement) {
      Requirement node = (Requirement) element;
      return node.getNameOrId();
    }
    if (element instanceof ReportData) {
      ReportData node = (ReportData) element;
      return node.getId();
    }
    // type nodes (such as the /ToDoLinks folder) by their name, not by NodeType.toString
    if (element instanceof NodeType) {
      return ((NodeType) element).getName();
    }
    if (element instanceof TreeNode) {
      TreeNode node = (TreeNode) element;
      // The root node is named after its project, and other nodes use toString.
      if (node.getQualifiedId().equals("/")) {
        return EclipseTracker.getTracker().getProject(node.getTreeDB()).getName();
      }
      return node.toString();
    }
    return WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider().getText(element);
  }

}

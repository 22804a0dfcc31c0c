/*
 * Supplies the workbench's view of TreeNode objects: parent, sorted children, label and icon, all
 * taken from the node's shown tree rather than its raw tree. TreeNodeAdapterFactory creates one
 * instance and returns it for IWorkbenchAdapter requests, so getParent and getChildren cast
 * without checking and expect a TreeNode.
 */
package com.galdafen.requality.model;

import com.galdafen.requality.core.ResManager;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.nodetypes.DocFolder;
import com.galdafen.requality.nodetypes.Location;
import com.galdafen.requality.nodetypes.Requirement;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchAdapter;

final class RequalityWorkbenchAdapter extends WorkbenchAdapter {

  /**
   * The cast is unchecked, so any argument that is not a TreeNode throws ClassCastException.
   */
  public Object getParent(Object o) {
    TreeNode node = (TreeNode) o;
    return node.getShownParent();
  }

  @Override
  public String getLabel(Object o) {
    if (o instanceof TreeNode) {
      TreeNode node = (TreeNode) o;
      // The root is labelled with the name ResManager holds for its tree database, not with
      // toString.
      if (node.isRoot())
        return ResManager.getManager().getName(node.getTreeDB());
      return node.toString();
    }
    return super.getLabel(o);
  }

  @Override
  public ImageDescriptor getImageDescriptor(Object object) {
    if (object instanceof Location) {
      Location loc = (Location) object;
      Requirement[] reqs = loc.getRequirements();
      // An empty array means no requirement links to this location, so it gets the error icon;
      // otherwise it falls through to its type icon below.
      if (reqs != null && reqs.length == 0)
        return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_ERROR_TSK);
    }
    if (object instanceof TreeNode) {
      TreeNode node = (TreeNode) object;
      // The disposed check runs first, so a disposed node never reaches the qualified-id lookup;
      // the node with id "/" gets the project icon.
      if (!node.isDisposed() && node.getQualifiedId().equals("/"))
        return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_PROJECT);
      String type = node.getType();
      // A ReportFolder must have a work parent here, or this line throws.
      if ("ReportFolder".equals(type) && "ReportFolder".equals(node.getWorkParent().getType())) {
        // nested report folders are shown with the document folder icon
        type = DocFolder.TYPE_NAME;
      }
      // Icons are registered under "nodetype." plus the type name, e.g. "nodetype.Location"; an
      // unregistered type falls back to "nodetype.default".
      ImageDescriptor result = Activator.getDefault().getImageRegistry().getDescriptor("nodetype." + type);
      if (result == null) {
        return Activator.getDefault().getImageRegistry().getDescriptor("nodetype.default");
      }
      return result;
    }
    return super.getImageDescriptor(object);
  }

  @Override
  public Object[] getChildren(Object o) {
    TreeNode node = (TreeNode) o;
    return node.getSortedShownChildren();
  }

}

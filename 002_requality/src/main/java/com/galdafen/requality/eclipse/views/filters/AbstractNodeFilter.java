/*
 * A base viewer filter that hides any element whose node type appears in the subclass's
 * getFilterTypes list. Files are typed through their tracked node, tree nodes by their own type,
 * and every other element has no type and is always shown.
 */
package com.galdafen.requality.eclipse.views.filters;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public abstract class AbstractNodeFilter extends ViewerFilter {

  /**
   * Returns null for anything that is neither a file nor a tree node.
   */
  protected String getSelectionType(Object element) {
    if (element instanceof IFile) {
      IFile file = (IFile) element;
      // A file is typed through the node the tracker maps it to.
      return EclipseTracker.getNodeByResource(file).getType();
    } else if (element instanceof TreeNode) {
      TreeNode node = (TreeNode) element;
      return node.getType();
    }
    return null;
  }

  @Override
  public boolean select(Viewer viewer, Object parentElement, Object element) {
    String type = getSelectionType(element);
    // Untyped elements are never hidden.
    if (type == null) {
      return true;
    }
    // Matching is exact and case-sensitive; one match is enough to hide the element.
    for (String t : getFilterTypes()) {
      if (type.equals(t)) {
        return false;
      }
    }
    return true;
  }

  protected abstract String[] getFilterTypes();
}

/*
 * Orders tree nodes by qualified id and tree databases by the name of their Eclipse project. Any
 * other pairing, including a node against a database, compares as equal.
 */
package com.galdafen.requality.eclipse.tools;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.core.EclipseTracker;

import java.util.Comparator;

import org.eclipse.core.resources.IProject;

public class TreeDBNodeComparator implements Comparator<Object> {

  /**
   * {@inheritDoc}
   */
  public int compare(Object o1, Object o2) {
    if ((o1 instanceof TreeNode) && (o2 instanceof TreeNode)) {
      TreeNode n1 = (TreeNode) o1;
      TreeNode n2 = (TreeNode) o2;
      // The same UUID means the same node, so qualified ids are compared only for distinct nodes.
      if (n1.getUUId().equals(n2.getUUId())) {
        return 0;
      } else {
        return n1.getQualifiedId().compareTo(n2.getQualifiedId());
      }
    }
    if ((o1 instanceof TreeDB) && (o2 instanceof TreeDB)) {
      TreeDB db1 = (TreeDB) o1;
      TreeDB db2 = (TreeDB) o2;
      if (db1.equals(db2)) {
        return 0;
      } else {
        IProject prj1 = EclipseTracker.getTracker().getProject(db1);
        IProject prj2 = EclipseTracker.getTracker().getProject(db2);
        return prj1.getName().compareTo(prj2.getName());
      }
    }
    // Mixed or unknown element types return 0, which leaves their relative order to the caller's
    // sort.
    return 0;
  }

}

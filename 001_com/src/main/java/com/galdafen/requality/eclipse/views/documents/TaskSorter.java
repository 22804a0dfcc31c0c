package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeNodeComparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders Task rows by the last chosen column; choosing the same column again reverses the order.
 */
public class TaskSorter extends ViewerComparator {
  public static final int PICTURE = 1;
  public static final int DESCRIPTION = 2;
  public static final int ACTION = 3;
  public static final int STATUS = 4;

  private static final int ASCENDING = 0;
  private static final int DESCENDING = 1;

  private int column;
  private int direction;

  public void doSort(int column) {
    // Column starts at 0, which matches no constant, so the first sort is ascending. A repeat maps
    // direction 0 to 1 and 1 to 0.
    if (column == this.column) {
      // Same column as last sort; toggle the direction
      direction = 1 - direction;
    } else {
      // New column; do an ascending sort
      this.column = column;
      direction = ASCENDING;
    }
  }

  @Override
  public int compare(Viewer viewer, Object e1, Object e2) {
    Task task1 = (Task) e1;
    Task task2 = (Task) e2;
    int rc = 0;
    switch (column) {
      case PICTURE:
        rc = compareLocations(task1, task2);
        break;

      case DESCRIPTION:
        rc = compareDescriptions(task1, task2);
        break;

      case ACTION:
        rc = compareActions(task1, task2);
        break;

      case STATUS:
        rc = compareStatuses(task1, task2);
        break;

      // Column 0, before any header click, sorts by location.
      default:
        rc = compareLocations(task1, task2);
    }
    // If descending order, flip the direction
    if (direction == DESCENDING) {
      rc = -rc;
    }
    return rc;
  }

  /**
   * Compare the descriptions of two tasks
   */

  protected int compareDescriptions(Task task1, Task task2) {
    // A null viewer makes the inherited compare use the strings themselves, not a label provider.
    return super.compare(null, task1.getDescription(), task2.getDescription());
  }

  /**
   * Compare the statuses of two tasks
   */
  protected int compareStatuses(Task task1, Task task2) {
    // Statuses sort by their names, not by declaration order.
    return super.compare(null, task1.getStatus().toString(), task2.getStatus().toString());
  }

  /**
   * Compare the descriptions of the action associated with two tasks
   */

  protected int compareActions(Task task1, Task task2) {
    return super.compare(null, task1.getActionDescription(), task2.getActionDescription());
  }

  /**
   * Compare the locations of two tasks
   */
  protected int compareLocations(Task task1, Task task2) {
    // Both requirements are ordered with the comparator of the first task's tree.
    return TreeNodeComparator.getComparator(task1.getReq().getTreeDB()).compare(task1.getReq(),task2.getReq());
  }

}

/*
 * An instances folder node, labelled by its id, that keeps an integer display status in a hidden
 * attribute.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Flag;

import java.util.UUID;

public class InstancesFolder extends TreeNode {
  public static final String TYPE_NAME = "InstancesFolder";
  public static final String ATTR_DISPLAY_STATUS = "_dstatus";

  public InstancesFolder() {
    super(null, null);
  }

  public InstancesFolder(TreeDB db, UUID uuid) {
    super(db, uuid);
  }

  public String toString() {
    return getId();
  }

  public int getDisplayStatus() {
    // Returns 0 when the attribute has never been set.
    return attrs().getIntAttributeValue(ATTR_DISPLAY_STATUS, 0);
  }

  public void setDisplayStatus(int value) {
    attrs().setConstAttribute(ATTR_DISPLAY_STATUS, value, Flag.HIDDEN);
    // Commits right away, so the new status takes effect without a separate commit.
    commitAttributes();
  }

}

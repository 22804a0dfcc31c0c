/*
 * A comment node that, each time one is constructed, stores the value of the user.name system
 * property as a constant, hidden author attribute.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Flag;

import java.util.UUID;

public class Comment extends TreeNode {

  public final static String TYPE_NAME = "Comment";

  // user, who writes comment
  public final static String ATTR_AUTHOR = "_author";

  public Comment() {
    this(null, null);
  }

  public Comment(TreeDB db, UUID uuid) {
    super(db, uuid);
    // If the property is unset, the author is an empty string, not null. The no-argument
    // constructor also takes this path.
    attrs().setConstAttribute(ATTR_AUTHOR, System.getProperty("user.name", ""), Flag.HIDDEN);
  }

}

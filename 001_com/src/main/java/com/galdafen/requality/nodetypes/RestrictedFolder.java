/*
 * A tree node type that reports itself as restricted for every instance and uses its id as its
 * text form.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.UUID;

/**
 * Service folder, such as /Templates, hidden from the user's tree.
 */
public class RestrictedFolder extends TreeNode {

  public static final String TYPE_NAME = "RestrictedFolder";

  public RestrictedFolder() {
    // Builds a node bound to no tree and no UUID.
    super(null, null);
  }

  public RestrictedFolder(TreeDB db, UUID uuid) {
    super(db, uuid);
  }

  @Override
  public String toString() {
    return getId();
  }

  @Override
  public boolean isRestricted() {
    return true;
  }

}

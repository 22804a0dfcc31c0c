package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.UUID;

/**
 * Task left by a specification update under /ToDoLinks: "correspondingReq" holds the UUID of the
 * requirement to check, "_transferAction" what to do with it, "_oldDoc" and "_newDoc" the
 * documents of the update.
 */
public class ToDoItem extends TreeNode {

  /**
   * There are no accessors; the attributes above are read and written by key through the inherited
   * node methods.
   */
  public static final String TYPE_NAME = "ToDoItem";

  public ToDoItem() {
    super(null, null);
  }

  public ToDoItem(TreeDB db, UUID uuid) {
    super(db, uuid);
  }

}

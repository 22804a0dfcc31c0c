/*
 * A document folder node whose label is its id and whose type is shown to users as "Document
 * Folder". It implements the node change listener interface with empty handlers, so attribute,
 * delete, move and resource events reach it without effect.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;

import java.util.UUID;

public class DocFolder extends TreeNode implements INodeChangeListener {

  public static final String TYPE_NAME = "DocFolder";

  /**
   * NodeType.setVisibleClassName finds this static method by reflection and uses its result as the
   * visible class name.
   */
  public static String getVisibleType() {
    return "Document Folder";
  }

  public DocFolder() {
    super(null, null);
  }

  public DocFolder(TreeDB db, UUID uuid) {
    super(db, uuid);
  }

  public String toString() {
    return getId();
  }

  @Override
  public void attributesChange(TreeNode source, ChangesSet<Attribute> what) {
  }

  @Override
  public void deleted(TreeNode source) {
  }
  
  @Override
  public void moved(TreeNode source, TreeNode oldParent, boolean internal) {
  }

  @Override
  public void attributeChange(TreeNode source, String what, Attribute old) {
  }

  @Override
  public void fireNodeResourceChange(TreeNode treeNode, String resName, Moment m, boolean inner) {
  }

}

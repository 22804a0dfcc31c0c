/*
 * Node type that labels itself by its id; only the tree-backed constructor sets its stored type to
 * ErrorNode.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.UUID;

public class ErrorNode extends TreeNode {

	public static final String TYPE_NAME = "ErrorNode";

	public ErrorNode() {
		super(null, null);
	}

	public ErrorNode(TreeDB treedb, UUID uuid) {
		super(treedb, uuid);
		this.setType(TYPE_NAME);
	}

	@Override
	public String toString() {
		return getId();
	}

}

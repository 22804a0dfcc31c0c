/*
 * Folder node for reports that labels itself by its id and adds nothing else to the base node.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.UUID;

public class ReportFolder extends TreeNode {

	public static final String TYPE_NAME = "ReportFolder";

	public ReportFolder() {
		super(null, null);
	}

	public ReportFolder(TreeDB treedb, UUID uuid) {
		super(treedb, uuid);
	}

	@Override
	public String toString() {
		return getId();
	}

}

/*
 * Folder node for documents that labels itself by its id and supplies "Document Folder" as the
 * display name that NodeType.setVisibleClassName finds by reflection.
 */
package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.UUID;

public class DocFolder extends TreeNode {

	public static final String TYPE_NAME = "DocFolder";

	public DocFolder() {
		super(null, null);
	}

	public DocFolder(TreeDB treedb, UUID uuid) {
		super(treedb, uuid);
	}

	@Override
	public String toString() {
		return getId();
	}

	public static String getVisibleType() {
		return "Document Folder";
	}

}

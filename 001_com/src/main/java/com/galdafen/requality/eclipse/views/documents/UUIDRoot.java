package com.galdafen.requality.eclipse.views.documents;

import com.galdafen.requality.core.TreeNode;

import java.util.UUID;

/**
 * A draft node waiting to be handled, with the tree node under which it is placed.
 */
public class UUIDRoot {
	public final UUID uuid;
	/**
	 * The node the draft is placed under, not the draft itself.
	 */
	public final TreeNode root;

	public UUIDRoot(UUID uuid, TreeNode root) {
		this.uuid = uuid;
		this.root = root;
	}
}

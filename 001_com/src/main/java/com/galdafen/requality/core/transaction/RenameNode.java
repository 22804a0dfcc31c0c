/*
 * A reversible step keyed by uuid: apply and rollback both call the storage's changeNodeId, only
 * with the new id or the old one.
 */
package com.galdafen.requality.core.transaction;

import com.galdafen.requality.core.ITreeStorage;

import java.util.UUID;

/**
 * Change of a node id; rollback gives the node its old id back.
 */
public class RenameNode extends TreeOperation {

	/**
	 * The uuid does not change in a rename, so it finds the same node in both directions.
	 */
	private UUID uuid;
	private String oldNodeId;
	private String newNodeId;

	public RenameNode(UUID uuid, String oldNodeId, String newNodeId) {
		this.uuid = uuid;
		this.oldNodeId = oldNodeId;
		this.newNodeId = newNodeId;
	}

	@Override
	public void apply(ITreeStorage storage) {
		storage.changeNodeId(uuid, newNodeId);
	}

	@Override
	public void rollback(ITreeStorage storage) {
		storage.changeNodeId(uuid, oldNodeId);
	}

	public String toString() {
		return "rename " + uuid + " from " + oldNodeId + " to " + newNodeId;
	}
}

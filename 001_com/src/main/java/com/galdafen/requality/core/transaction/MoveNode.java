package com.galdafen.requality.core.transaction;

import com.galdafen.requality.core.ITreeStorage;

import java.util.UUID;

/**
 * Move of a node to a new parent; rollback moves it back to the old one.
 */
public class MoveNode extends TreeOperation {

	/**
	 * oldParent must be the parent the node had before apply; rollback moves the node there
	 * without asking the storage.
	 */
	private UUID uuid;
	private UUID oldParent;
	private UUID newParent;

	public MoveNode(UUID uuid, UUID oldParent, UUID newParent) {
		this.uuid = uuid;
		this.oldParent = oldParent;
		this.newParent = newParent;
	}

	/**
	 * apply and rollback are inverses, so a rollback after apply puts the node back under
	 * oldParent.
	 */
	@Override
	public void apply(ITreeStorage storage) {
		storage.moveNodeTo(uuid, newParent);
	}

	@Override
	public void rollback(ITreeStorage storage) {
		storage.moveNodeTo(uuid, oldParent);
	}

	public String toString() {
		return "move " + uuid + " from " + oldParent + " to " + newParent;
	}
}

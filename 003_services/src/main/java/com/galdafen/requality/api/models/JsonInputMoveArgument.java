package com.galdafen.requality.api.models;

import java.util.UUID;

/**
 * Move request: the new parent, the sibling to place the node at (optional) and the position
 * relative to it.
 */
public class JsonInputMoveArgument {
	private UUID parent;
	private UUID node;
	/**
	 * An int, so a request without "position" reads as 0, which the tests use for the first place
	 * among siblings.
	 */
	private int position;

	public UUID getParent() {
		return parent;
	}

	public UUID getNode() {
		return node;
	}

	public int getPosition() {
		return position;
	}
}

package com.galdafen.requality.core.transaction;

import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.attribute.AttributeDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Creation of a node under a parent; rollback removes it again.
 */
public class CreateNode extends TreeOperation {

	private UUID parentUUId;
	private UUID uuid;
	private String id;
	/**
	 * Passed on as a copy each time, so repeated applies (redo after undo) create the same
	 * attributes.
	 */
	private Map<String, AttributeDefinition> attrs;

	public CreateNode(UUID parentUUId, UUID uuid, String id, Map<String, AttributeDefinition> attrs) {
		this.parentUUId = parentUUId;
		this.uuid = uuid;
		this.id = id;
		this.attrs = attrs;
	}

	@Override
	public void apply(ITreeStorage storage) {
		// createNode writes "_id" into the map it gets, so it gets a copy.
		storage.createNode(parentUUId, uuid, id, new HashMap<String, AttributeDefinition>(attrs));
	}

	@Override
	public void rollback(ITreeStorage storage) {
		// Removes by UUID; every apply creates the node under the same UUID, so redo keeps its
		// identity.
		storage.remove(uuid);
	}

	public String toString() {
		return "create " + uuid + " (" + id + ") under " + parentUUId;
	}
}

package com.galdafen.requality.core.transaction;

import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.attribute.AttributeDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Removal of a node; it keeps the parent, id and attributes the node had, so rollback creates it
 * again in the same place.
 */
public class DeleteNode extends TreeOperation {

	private UUID parentUUId;
	private UUID uuid;
	private String id;
	private Map<String, AttributeDefinition> attrs;

	public DeleteNode(UUID parentUUId, UUID uuid, String id, Map<String, AttributeDefinition> attrs) {
		this.parentUUId = parentUUId;
		this.uuid = uuid;
		this.id = id;
		this.attrs = attrs;
	}

	@Override
	public void apply(ITreeStorage storage) {
		// Removed by UUID; rollback recreates the node under that same UUID.
		storage.remove(uuid);
	}

	@Override
	public void rollback(ITreeStorage storage) {
		// A fresh copy each time, so what createNode writes into it leaves the kept attributes
		// intact for the next rollback.
		storage.createNode(parentUUId, uuid, id, new HashMap<String, AttributeDefinition>(attrs));
	}

	public String toString() {
		return "delete " + uuid + " (" + id + ") from " + parentUUId;
	}
}

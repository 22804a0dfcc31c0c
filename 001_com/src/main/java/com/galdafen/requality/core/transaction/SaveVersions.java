package com.galdafen.requality.core.transaction;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.attribute.Version;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Saving of the versions of a node. A storage keeps the new map of the change set as the node's
 * versions, so apply saves the new snapshot and rollback saves the old one.
 */
public class SaveVersions extends TreeOperation {

	private UUID uuid;
	private ChangesSet<Version> changes;
	private Map<String, Version> oldVersions;
	private Map<String, Version> newVersions;

	public SaveVersions(UUID uuid, ChangesSet<Version> changes, Map<String, Version> oldVersions,
			Map<String, Version> newVersions) {
		this.uuid = uuid;
		// Callers may clear their change set after saving, so the operation keeps a copy.
		this.changes = new ChangesSet<Version>(changes);
		this.oldVersions = oldVersions;
		this.newVersions = newVersions;
	}

	@Override
	public void apply(ITreeStorage storage) {
		// Each key set is copied, so the storage never receives the sets held in changes.
		storage.saveVersions(uuid, new ChangesSet<Version>(new HashSet<String>(changes.getAdded()),
				new HashSet<String>(changes.getChanged()), new HashSet<String>(changes.getRemoved()),
				oldVersions, newVersions, null));
	}

	@Override
	public void rollback(ITreeStorage storage) {
		// Rollback swaps added with removed and the old with the new map; changed keys stay
		// changed. Example: adding v2 to {v1} rolls back as removing v2 from {v1, v2}.
		storage.saveVersions(uuid, new ChangesSet<Version>(new HashSet<String>(changes.getRemoved()),
				new HashSet<String>(changes.getChanged()), new HashSet<String>(changes.getAdded()),
				newVersions, oldVersions, null));
	}

	public String toString() {
		return "save versions of " + uuid + " " + newVersions.keySet();
	}
}

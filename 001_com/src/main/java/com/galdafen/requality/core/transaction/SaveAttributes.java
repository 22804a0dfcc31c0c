package com.galdafen.requality.core.transaction;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.attribute.Attribute;

import java.util.UUID;

/**
 * Saving of attribute changes of a node; rollback saves the reverted change set.
 */
public class SaveAttributes extends TreeOperation {

	private UUID uuid;
	private ChangesSet<Attribute> attrs;

	public SaveAttributes(UUID uuid, ChangesSet<Attribute> attrs) {
		this.uuid = uuid;
		// Callers clear or reuse their change set after saving, so the operation keeps a copy.
		this.attrs = new ChangesSet<Attribute>(attrs);
	}

	@Override
	public void apply(ITreeStorage storage) {
		// The storage gets a new ChangesSet built from attrs, not attrs itself, which rollback and
		// any later apply still need.
		storage.saveAttributes(uuid, new ChangesSet<Attribute>(attrs));
	}

	@Override
	public void rollback(ITreeStorage storage) {
		storage.saveAttributes(uuid, attrs.getReverted());
	}

	public String toString() {
		// getNewMap may be null; the text then shows an empty list.
		return "save attributes of " + uuid + " " + (attrs.getNewMap() != null ? attrs.getNewMap().keySet() : "[]");
	}
}

/*
 * Gives storage backends the delta-listener slot and the node-type helpers they share, and leaves
 * all persistence to subclasses. A node's type is kept as a string attribute under the key
 * "_type", not as a separate field. The type-taking createNode wraps the type in that attribute
 * and passes it to the subclass's attribute-taking createNode. getNodeType reads it back by
 * scanning getAttributes.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractTreeStorage implements ITreeStorage {

	/**
	 * Listener that subclasses fetch through getDeltaTarget to report creations and changes; it
	 * stays null until setDeltaTarget is called.
	 */
	private IStorageDeltaListener deltaTarget;

	@Override
	public void setDeltaTarget(IStorageDeltaListener l) {
		deltaTarget = l;
	}

	@Override
	public IStorageDeltaListener getDeltaTarget() {
		return deltaTarget;
	}

	@Override
	public void createNode(UUID parentNode, UUID node, String type, String id) {
		// A null parent marks the root, whose type is forced to "DBRoot" whatever the caller
		// passed.
		if (parentNode == null) {
			type = "DBRoot";
		}
		// The set holds only the type attribute, owned by the new node's UUID.
		Set<Attribute> attr = new HashSet<>();
		attr.add(new Attribute(node, AttributeType.STRING, "_type", type));
		// The subclass overload takes the id before the attributes, the reverse of this method's
		// type-then-id order.
		createNode(parentNode, node, id, attr);

	}

	@Override
	public String getNodeType(UUID uuid) {
		// Linear scan where the first "_type" attribute wins and its value is cast to String;
		// without one the result is null.
		for (Attribute attribute : getAttributes(uuid)) {
			if (attribute.getKey().equals("_type")) {
				return (String) attribute.getValue();
			}
		}
		return null;
	}

	@Override
	public abstract UUID getRootNode();

	@Override
	public abstract UUID getParent(UUID node);

	@Override
	public abstract Collection<UUID> getChildren(UUID node);

	/**
	 * The type reaches this form only as the "_type" attribute inside the collection.
	 */
	@Override
	public abstract void createNode(UUID parentNode, UUID node, String id, Collection<Attribute> attributes);

	@Override
	public abstract void remove(UUID node);

	@Override
	public abstract String getNodeId(UUID node);

	@Override
	public abstract void changeNodeId(UUID node, String id);

	@Override
	public abstract Collection<Attribute> getAttributes(UUID node);

	@Override
	public abstract void saveAttributes(UUID node, Set<String> changed, Collection<Attribute> attributes);

	@Override
	public abstract void moveNodeTo(UUID node, UUID parent);

	@Override
	public abstract boolean canLoad(UUID node);

	@Override
	public abstract boolean isResourceExists(UUID node, String resName);

	@Override
	public abstract String getNodeResourcePath(UUID node);

	@Override
	public abstract InputStream getResourceContents(UUID node, String resName);

	@Override
	public abstract void setResourceContents(UUID node, String resName, InputStream in, Object data);

	@Override
	public abstract String[] listResources(UUID node);

	@Override
	public abstract void deleteResource(UUID node, String resName);

	@Override
	public abstract void createStorage(String name);

	@Override
	public abstract void deleteStorage();

	@Override
	public abstract String getName();
}

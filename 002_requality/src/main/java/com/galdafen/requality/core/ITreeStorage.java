/*
 * Persistence contract for the node tree. Each node is keyed by UUID and has a string id, a
 * parent, children, a collection of attributes and named binary resources. The storage as a whole
 * can be created, deleted and named. Changes are reported to the delta listener that the owner
 * installs with setDeltaTarget.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;

import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public interface ITreeStorage {

	void setDeltaTarget(IStorageDeltaListener l);

	IStorageDeltaListener getDeltaTarget();

	/**
	 * Creates a node with the given UUID, type and id under the given parent.
	 */
	void createNode(UUID parentNode, UUID node, String type, String id);

	String getNodeType(UUID node);

	public UUID getRootNode();

	public UUID getParent(UUID node);

	public Collection<UUID> getChildren(UUID node);

	/**
	 * Lower-level creation from a full attribute set; the id comes before the attributes, whereas
	 * the other overload takes the type before the id.
	 */
	public void createNode(UUID parentNode, UUID node, String id, Collection<Attribute> attributes);

	public void remove(UUID node);

	String getNodeId(UUID node);

	void changeNodeId(UUID node, String id);

	public Collection<Attribute> getAttributes(UUID node);

	public void saveAttributes(UUID node, Set<String> changed, Collection<Attribute> attributes);

	public void moveNodeTo(UUID node, UUID parent);

	public boolean canLoad(UUID node);

	public boolean isResourceExists(UUID node, String resName);

	public String getNodeResourcePath(UUID node);

	public InputStream getResourceContents(UUID node, String resName);

	public void setResourceContents(UUID node, String resName, InputStream in, Object data);

	public String[] listResources(UUID node);

	public void deleteResource(UUID node, String resName);

	public void createStorage(String name);

	public void deleteStorage();

	public String getName();
}

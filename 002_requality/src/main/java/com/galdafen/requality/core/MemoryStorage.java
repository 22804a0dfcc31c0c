/*
 * Keeps a whole node tree in memory as maps keyed by node UUID: one to the id, one to the set of
 * child UUIDs, one to the attributes and one to named resource byte buffers, plus the root UUID.
 * Each mutating method updates these maps and then notifies getDeltaTarget(). The emulateDelta*
 * methods pass false as the last argument, while createNode, remove, changeNodeId, moveNodeTo,
 * saveAttributes and the resource writers pass true. No parent is stored: getParent and the delete
 * and move paths find it by scanning every child set. createStorage and deleteStorage do nothing,
 * and getNodeResourcePath is unsupported.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Mapping TreeDB functions to list of properties and children
 * 
 */
public class MemoryStorage extends AbstractTreeStorage {

	/**
	 * Set by whichever create call gets a null parent; a later such call replaces it.
	 */
	private UUID root = null;

	/**
	 * canLoad treats a node as stored only when it has an entry in this map.
	 */
	private Map<UUID, String> toId = new HashMap<UUID, String>();

	/**
	 * Every stored node has an entry here, empty when it has no children; parents are derived from
	 * these sets.
	 */
	private Map<UUID, Collection<UUID>> toChildren = new LinkedHashMap<UUID, Collection<UUID>>();

	private Map<UUID, Collection<Attribute>> toAttributes = new LinkedHashMap<UUID, Collection<Attribute>>();

	/**
	 * Per node, maps each resource name to the bytes last written for it; a node gets an entry
	 * only when one of its resources is first written.
	 */
	private Map<UUID, HashMap<String , ByteArrayOutputStream>> toResourсes = new LinkedHashMap<UUID, HashMap<String , ByteArrayOutputStream>>();

	/**
	 * Does nothing for the in-memory storage.
	 * 
	 * @param name
	 *            - parameter will be ignored
	 */
	public void createStorage(String name) {
		
	}

	public void deleteStorage() {

	}

	/**
	 * add node to the DB.
	 */
	public void emulateDeltaCreate(UUID parentUUId, UUID uuid, String type,
			String id, Collection<Attribute> attrs) {
		// Unlike createNode, the caller's attribute collection is stored as given rather than
		// copied, and null is not replaced.
		toId.put(uuid, id);
		toChildren.put(uuid, new HashSet<UUID>());
		toAttributes.put(uuid, attrs);
		if (parentUUId == null)
			root = uuid;
		else
			toChildren.get(parentUUId).add(uuid);
		getDeltaTarget().created(uuid, false);
	}

	/**
	 * delete node and all of its descendance
	 */
	public void emulateDeltaDelete(UUID uuid) {
		toId.remove(uuid);
		toAttributes.remove(uuid);
		// The node's own child set is taken out of the map before recursing, so the parent scans
		// in the recursive calls never touch the set iterated below.
		Collection<UUID> childrens = toChildren.remove(uuid);
		for (UUID puuid : toChildren.keySet())
			if (toChildren.get(puuid).contains(uuid))
				toChildren.get(puuid).remove(uuid);
		// Children are deleted depth-first and each deleted event fires after its descendants', so
		// the node itself is reported last.
		for (UUID cuuid : childrens)
			emulateDeltaDelete(cuuid);
		getDeltaTarget().deleted(uuid, false);
	}

	/**
	 * moving node from old parent to new one.
	 */
	public void emulateDeltaMove(UUID uuid, UUID newParent) {
		UUID oldParent = null;
		// If several sets held the node, the last one in map order would be taken as the old
		// parent.
		for (UUID puuid : toChildren.keySet())
			if (toChildren.get(puuid).contains(uuid))
				oldParent = puuid;
		// A node with no parent, such as the root, is expected never to be moved through this
		// method.
		assert oldParent != null;
		toChildren.get(oldParent).remove(uuid);
		toChildren.get(newParent).add(uuid);
		getDeltaTarget().moved(uuid, oldParent, newParent, false);
	}

	/**
	 * update node from the db.
	 */
	public void emulateDeltaChanged(UUID uuid, Set<String> what,
			Collection<Attribute> attributes) {
		toAttributes.put(uuid, attributes);
		getDeltaTarget().changed(uuid, what, false);
	}

	public UUID getRootNode() {
		return root;
	}

	public String getNodeId(UUID uuid) {
		return toId.get(uuid);
	}

	public void createNode(UUID parentUUId, UUID uuid, String id,
			Collection<Attribute> attrs) {

		toId.put(uuid, id);
		toChildren.put(uuid, new HashSet<UUID>());
		// Null means no attributes; the collection is copied into a new set, so later changes by
		// the caller do not reach the storage.
		if (attrs == null)
			attrs = new HashSet<Attribute>();
		toAttributes.put(uuid, new HashSet<Attribute>(attrs));
		if (parentUUId == null)
			root = uuid;
		else
			toChildren.get(parentUUId).add(uuid);
		getDeltaTarget().created(uuid, true);
	}

	public void remove(UUID uuid) {
		toId.remove(uuid);
		toAttributes.remove(uuid);
		// remove childrens

		Collection<UUID> toDelete = new ArrayList<UUID>(toChildren.get(uuid));
		for (UUID duuid : toDelete)
			remove(duuid);

		// remove from parent
		for (UUID puid : toChildren.keySet())
			if (toChildren.get(puid).contains(uuid))
				toChildren.get(puid).remove(uuid);
		// Here children go first and the node's own child entry is dropped last; deleted still
		// fires bottom-up.
		toChildren.remove(uuid);
		getDeltaTarget().deleted(uuid, true);
	}

	/**
	 * The uuid must be stored: for an unknown node the map yields null and
	 * Collections.unmodifiableCollection throws NullPointerException.
	 */
	public Collection<Attribute> getAttributes(UUID uuid) {
		return Collections.unmodifiableCollection(toAttributes.get(uuid));
	}

	/**
	 * Returns null for an unknown node, otherwise a read-only view that follows later changes to
	 * the child set.
	 */
	public Collection<UUID> getChildren(UUID uuid) {
		if (toChildren.get(uuid) == null)
			return null;
		return Collections.unmodifiableCollection(toChildren.get(uuid));
	}

	/**
	 * Linear scan over all nodes; returns null for the root or an unknown node.
	 */
	public UUID getParent(UUID uuid) {
		for (UUID i : toChildren.keySet())
			if (toChildren.get(i).contains(uuid))
				return i;
		return null;
	}

	public boolean canLoad(UUID uuid) {
		return toId.containsKey(uuid);
	}

	public void changeNodeId(UUID uuid, String id) {
		toId.put(uuid, id);
		// Reports the change under the key _id, then a move whose old and new parent are both the
		// current parent.
		getDeltaTarget().changed(uuid, new HashSet<String>() {
			{
				add("_id");
			}
		}, true);
		getDeltaTarget().moved(uuid, getParent(uuid), getParent(uuid), true);
	}

	public void moveNodeTo(UUID node, UUID parent) {
		UUID oldParent = getParent(node);
		// A node without a parent is only added to the new parent's set.
		if (oldParent != null)
			toChildren.get(oldParent).remove(node);
		toChildren.get(parent).add(node);
		getDeltaTarget().moved(node, oldParent, parent, true);
	}

	public void saveAttributes(UUID uuid, Set<String> changes,
			Collection<Attribute> attributes) {
		toAttributes.put(uuid, new HashSet<Attribute>(attributes));
		getDeltaTarget().changed(uuid, changes, true);
	}

	public String getNodeResourcePath(UUID uuId) {
		throw new UnsupportedOperationException();
	}

	public InputStream getResourceContents(UUID uuid, String resName) {
		byte[] data = getResourceData(uuid, resName);
		if (data == null) {
			return null;
		}
		return new ByteArrayInputStream(data);
	}

	public void setResourceContents(UUID uuid, String resName,
			InputStream is, Object obj) {
		if (!toResourсes.containsKey(uuid)) {
			toResourсes.put(uuid, new HashMap<String , ByteArrayOutputStream>());
		}
		Map<String , ByteArrayOutputStream> r = toResourсes.get(uuid);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The buffer is registered before copying, so if read throws, the bytes read so far stay
		// stored and no change is reported; an existing resource of the same name is replaced.
		r.put(resName, out);
		int len;
		byte[] buffer = new byte[1024];
		try {
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			getDeltaTarget().resourceChanged(uuid, resName, true);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private byte[] getResourceData(UUID uuid, String resName) {
		// Returns a fresh byte array copied from the buffer, or null when the node or name has
		// nothing stored.
		if (!isResourceExists(uuid, resName)) {
			return null;
		}

		Map<String , ByteArrayOutputStream> nodeResources = toResourсes.get(uuid);
		ByteArrayOutputStream resData = nodeResources.get(resName);
		return resData.toByteArray();
	}

	public boolean isResourceExists(UUID uuid, String resName) {
		Map<String , ByteArrayOutputStream> nodeResources = toResourсes.get(uuid);
		if (nodeResources == null) {
			return false;
		}
		ByteArrayOutputStream resData = nodeResources.get(resName);
		if (resData == null) {
			return false;
		}
		return true;
	}

	public void deleteResource(UUID uuid, String resName) {
		// The node must already have a resource map, otherwise get returns null; the change is
		// reported even if the name was absent.
		toResourсes.get(uuid).remove(resName);
		getDeltaTarget().resourceChanged(uuid, resName, true);
	}

	/**
	 * Names come in HashMap iteration order, which is unspecified.
	 */
	public String[] listResources(UUID uuid) {
		if (!toResourсes.containsKey(uuid)) {
			return new String[0];
		} else {
			return toResourсes.get(uuid).keySet()
					.toArray(new String[0]);
		}
	}

	public String getName() {
		return toString();
	}

}

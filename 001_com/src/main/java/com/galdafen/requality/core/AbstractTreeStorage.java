/*
 * Base for tree storage backends: it fixes how the hidden "_id" attribute and per-node versions
 * are handled, and leaves node, resource and attribute persistence to subclasses. Node creation
 * always puts an "_id" attribute into the given map before calling createStorageNode, reads add
 * "_id" back from getNodeId, and saves rename the node first when the changes carry a new "_id".
 * Versions live only in the in-memory versstorage map, laid over the VersionsStorage defaults, and
 * the delta listener hears each version save before and after it happens. Clearing caches drops
 * those stored versions.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.Version;
import com.galdafen.requality.core.attribute.VersionsStorage;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;

import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractTreeStorage implements ITreeStorage {
	
	private IStorageDeltaListener deltaTarget;
	protected Map<UUID, Map<String, Version>> versstorage=new HashMap<>();
	/**
	 * Stays null here; getCacheStorage returns whatever a subclass assigns.
	 */
	protected CacheStorage cs=null;
	
	
	@Override
	public void setDeltaTarget(IStorageDeltaListener target) {
		deltaTarget = target;
	}
	
	@Override
	public IStorageDeltaListener getDeltaTarget() {
		return deltaTarget;
	}
	
	@Override
	@Deprecated
	public void createNode(UUID parentNode, UUID node, String type,
			String id) {
		// A node without a parent is the database root, so its type is forced to "DBRoot" whatever
		// was passed.
		if (parentNode == null)
			type = "DBRoot";
		
		final String ftype = type;
		
		Map<String, AttributeDefinition> attr = new HashMap<>();
		attr.put("_type", new AttributeDefinition(node, "_type", 
				new ConstValueProvider(AttributeType.STRING, ftype), Flag.HIDDEN));
		
		// The four-argument overload adds "_id" to this map, so the node ends up with both a
		// hidden constant "_type" and "_id".
		createNode(parentNode, node, id, attr);
	}
	
	@Override
	public String getNodeRawType(UUID uuid) {
		return AttributeStorage.getNodeRawTypeByAD(uuid,
				this.getAttributes(uuid));
	}
	
	@Override
	public Map<String, Version> getVersions(UUID uuid) {
		// Starts from a fresh copy of the defaults and overwrites it with the node's stored
		// versions, e.g. defaults {a, b} and stored {b'} give {a, b'}; a node with nothing stored
		// gets the defaults alone.
		Map<String, Version> base=new HashMap<>(VersionsStorage.getDefaults());
		Map<String, Version> curvs=this.versstorage.get(uuid);
		if (curvs==null) curvs=Collections.emptyMap(); 
		for (String s:curvs.keySet())
			base.put(s, curvs.get(s));
		return base;
	}
	
	@Override
	public void saveVersions(UUID uuid, ChangesSet<Version> changes) {
		IStorageDeltaListener sdl=getDeltaTarget();
		if (sdl!=null) sdl.versionChanged(uuid, changes, Moment.BEFORE, true);
		
		// The new map replaces the node's previous versions as a whole, and each Version is then
		// cloned into it, so the stored entries are not the objects held by the change set.
		Map<String, Version> nmap=new HashMap<String, Version>(changes.getNewMap()); 
		this.versstorage.put(uuid, nmap);
		for (String s:nmap.keySet())
			nmap.put(s, nmap.get(s).clone());
		
		sdl=getDeltaTarget();
		if (sdl!=null) sdl.versionChanged(uuid, changes, Moment.AFTER, true);
	}
	
	@Override
	public ITreeStorage getRootStorage() {
		ITreeStorage s = this;
		while (s.getBaseStorage() != null) {
			s = s.getBaseStorage();
		}
		return s;
	}
	
	@Override
	public abstract UUID getRootNode();
	
	@Override
	public abstract UUID getParent(UUID node);
	
	@Override
	public abstract Collection<UUID> getChildren(UUID node);
	
	protected abstract void createStorageNode(UUID parentNode,
			UUID node, String id, Map<String, AttributeDefinition> attrs);
	
	@Override
	public final void createNode(UUID parentNode,
			UUID node, String id, Map<String, AttributeDefinition> attrs) {
			// Mutates the caller's map, so it must be modifiable; any "_id" already in it is
			// overwritten.
			attrs.put("_id", TreeNode.formIdAttribute(node, id));
			createStorageNode(parentNode, node, id, attrs);
	}
	
	@Override
	public abstract void remove(UUID node);
	
	@Override
	public abstract String getNodeId(UUID uuid);
	
	@Override
	public abstract void changeNodeId(UUID uuid, String newId);
	
	@Override
	public Map<String, AttributeDefinition> getAttributes(UUID uuid) {
		Map<String, AttributeDefinition> fatr = getStorageAttributes(uuid);
		// A null map is passed through; otherwise the subclass's map gains an "_id" built from the
		// current node id.
		if (fatr != null)
			fatr.put("_id", TreeNode.formIdAttribute(
					uuid, getNodeId(uuid)));
		return fatr;
	}
	
	public abstract Map<String, AttributeDefinition> getStorageAttributes(UUID uuid);
	
	@Override
	public void saveAttributes(UUID uuid,
			ChangesSet<Attribute> params) {
		// new id?
		Attribute id = params.getNew("_id");
		// The rename runs before the other attributes are saved; the new value must be a String or
		// the cast fails.
		if (id != null)
			changeNodeId(uuid, (String) id.getGValue());
		saveStorageAttributes(uuid,params);
	}
	
	public abstract void saveStorageAttributes(UUID uuid,
			ChangesSet<Attribute> params);
	
	@Override
	public abstract void moveNodeTo(UUID identity, UUID uuid);
	
	@Override
	public abstract boolean canLoad(UUID uuid);
	
	@Override
	public abstract boolean isResourceExists(UUID uuid, String resourceName);
	
	@Override
	public abstract URI getNodeResourcePath(UUID uuid);
	
	@Override
	public abstract InputStream getResourceContents(UUID uuid,
			String resourceName);
	
	@Override
	public abstract void setResourceContents(UUID uuid, String resourceName,
			InputStream isr, Object options);
	
	@Override
	public abstract Set<String> listResources(UUID uuid);
	
	@Override
	public abstract void deleteResource(UUID uuid, String s);
	
	@Override
	public abstract void createStorage(String location);
	
	@Override
	public abstract void deleteStorage();
	
	@Override
	public abstract String getName();
	
	public Map<UUID, Map<String, Version>> getVersionsStorage() {
		return versstorage;
	}
	
	@Override
	public void clearCachedCache(UUID uid) {
		// After this, getVersions for the node returns the defaults only.
		versstorage.remove(uid);
		
	}
	
	@Override
	public void clearCaches() {
		versstorage.clear();
	}
	
	@Override
	public CacheStorage getCacheStorage() {
		return cs;
	}
}

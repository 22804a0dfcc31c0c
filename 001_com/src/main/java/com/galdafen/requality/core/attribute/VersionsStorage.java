/*
 * Keeps a node's version numbers in a map keyed by strings built from a Type and a role: the
 * node's own version, the version last copied from its work parent, and the one last copied from
 * its clone parent. The map is built lazily by getVers from shared defaults, and each time it is
 * forced the node's own versions are recomputed as hashes of the attribute storage and of the
 * active work child UUIDs. The setters record old and new values in a ChangesSet, and saveVers
 * writes that set to the tree database storage under the node's UUID and then clears it. The
 * parent checks compare a parent's current own version with the copy stored here.
 */
package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Class to store structure versions
 */
public class VersionsStorage {

	/**
	 * Change type for version changes
	 */
	public static enum Type {
		STRUCT, ATTRIBUTES
	};

	/**
	 * Pending key changes with old and new values, collected since the last saveVers; saveVers
	 * hands them to the database storage and then clears them.
	 */
	private ChangesSet<Version> changed = new ChangesSet<Version>();

	private AttributeStorage storage;
	/**
	 * Stays null until the first getVers call or setVersions; mergeVersions and getAKeys read this
	 * field directly, so one of those must have run first.
	 */
	private Map<String, Version> vers = null;
	/**
	 * Holds the value each key had before its first setVersion since the last save; saveVers
	 * clears it.
	 */
	private Map<String, Version> overs = new HashMap<String, Version>();

	/**
	 * Shared by every instance; getVers puts clones into each node's map, so changes on a node
	 * never reach these defaults, but getDefaults returns this map itself.
	 */
	private static Map<String, Version> defs = new HashMap<String, Version>();
	static {
		defs.put(getVersionKey(Type.ATTRIBUTES), Version.getZero());
		defs.put(getVersionKey(Type.STRUCT), Version.getZero());
		defs.put(getParentVersionKey(Type.ATTRIBUTES),
				Version.getMinusOne());
	}
	/**
	 * Defaults for the clone-parent keys, added only when the node is virtual.
	 */
	private static Map<String, Version> vdefs;
	static {
		vdefs = new HashMap<String, Version>();
		vdefs.put(getCloneParentVersionKey(Type.STRUCT),
				Version.getMinusOne());
		vdefs.put(getCloneParentVersionKey(Type.ATTRIBUTES),
				Version.getMinusOne());
	}

	protected VersionsStorage(AttributeStorage as) {
		storage = as;
	}
	
	/**
	 * On the first call the map is filled from the defaults and a refresh is forced, so the zero
	 * defaults for the own-version keys are replaced at once by computed hashes; later calls
	 * refresh only when force is true.
	 */
	public Map<String, Version> getVers(boolean force) {
		if (vers == null) {
			vers = new HashMap<String, Version>();
			for (Map.Entry<String, Version> en : defs.entrySet()) {
				vers.put(en.getKey(), en.getValue().clone());
			}
			if (storage.getNode().isVirtual()) {
				for (Map.Entry<String, Version> en : vdefs.entrySet()) {
					vers.put(en.getKey(), en.getValue().clone());
				}
			}
			force = true;
		}
		if(force){
			// getVersion(String) regenerates own-version keys, so this stores a new Version built
			// from the current hash rather than the previous map entry.
			vers.put(getVersionKey(Type.ATTRIBUTES),getVersion(getVersionKey(Type.ATTRIBUTES)));
			vers.put(getVersionKey(Type.STRUCT),getVersion(getVersionKey(Type.STRUCT)));
		}
		return vers;
	}

	/**
	 * Does nothing when no change is pending; getVers(true) refreshes the own versions just before
	 * the pending set is written for this node's UUID.
	 */
	public void saveVers() {
		if (!changed.isEmpty()) {
			Map<String, Version> stored = getVers(true);
			Map<String, Version> map = new HashMap<>();
			for (Map.Entry<String, Version> en : stored.entrySet()) {
				map.put(en.getKey(), en.getValue().clone());
			}
			storage
					.getNode()
					.getTreeDB()
					.getStorage()
					.saveVersions(storage.getNode().getUUId(), changed);
			changed.clear();
			overs.clear();
		}
	}

	private Map<String, Version> getVers() {
		return getVers(false);
	}

	/**
	 * Own-version keys are always recomputed from hashes here; any other key comes from the map,
	 * or is a fresh unset Version if absent.
	 */
	public Version getVersion(String key) {
		return getVersion(key, Version.getUnset(), true);
	}
	
	/**
	 * With regen set, the ATTRIBUTES key yields the storage's hashCode and the STRUCT key the hash
	 * of the active work children UUIDs, without reading the map. Otherwise the stored object
	 * itself is returned, not a copy, so callers that mutate it change the map entry.
	 */
	private Version getVersion(String key, Version def, boolean regen) {
		if(regen){
			if(key.equals(getVersionKey(Type.ATTRIBUTES))){
				return new Version(storage.hashCode());
			}
			if(key.equals(getVersionKey(Type.STRUCT))){
				return new Version(storage.getNode().getActiveWorkChildrenUUIDs().hashCode());
			}
		}
		Map<String, Version> vs = getVers(false);
		Version v = vs.get(key);
		if (v != null) {
			return v;
		}
		return def.clone();
	}

	public static Version getVersion(VersionsStorage as, String tp) {
		return as.getVersion(tp);
	}

	public static Version getVersion(VersionsStorage as, Type tp) {
		return getVersion(as, getVersionKey(tp));
	}

	public static Version getParentVersion(VersionsStorage as, Type tp) {
		return getVersion(as, getParentVersionKey(tp));
	}

	public Version getParentVersion(Type tp) {
		return getParentVersion(this, tp);
	}

	/**
	 * Returns null without any lookup when the caller says there is no clone parent.
	 */
	public static Version getCloneParentVersion(VersionsStorage as,
			boolean hasCP, Type tp) {
		if (!hasCP) {
			return null;
		}
		return getVersion(as, getCloneParentVersionKey(tp));
	}

	public Version getCloneParentVersion(Type tp) {
		return getCloneParentVersion(this, true, tp);
	}

	public void setVersion(Type tp, Version v, boolean save) {
		setVersion(getVersionKey(tp), v, save);
	}
	/**
	 * Reads the current value through getVersion(key), which is regenerated for own-version keys.
	 * An absent or unset value is recorded as a change and replaced by zero in the map. A null
	 * version removes the key. Otherwise the int is copied, and a change is recorded when getSInt
	 * differs. A save happens only when save is true and the value was unset or removed, or its
	 * int differed.
	 */
	public void setVersion(String key, Version version, boolean save) {
		Version v = getVersion(key);
		boolean changes = false;
		if (!overs.containsKey(key)) {
			if (v != null) {
				overs.put(key, v.clone());
			} else {
				overs.put(key, null);
			}
		}
		if (v == null || v.isUnset()) {
			changed.addSomeChange(key, v, version);
			changes = true;
			v = Version.getZero();
			getVers().put(key, v);
		}
		if (version == null) {
			changed.addSomeChange(key, v, null);
			changes = true;
			getVers().remove(key);
		} else {
			changes = changes
					|| (v.getInt() != null && !v.getInt().equals(
							version.getInt()));
			if (v.getSInt() != version.getSInt()) {
				changed.addSomeChange(key, v, version);
			}
			v.setInt(version.getInt());
		}
		if (save&&changes) {
			saveVers();
		}
	}

	/**
	 * Stores v itself, not a clone, and saves straight away.
	 */
	public void setParentVersion(Type tp, Version v) {
		String key = getParentVersionKey(tp);
		changed.addSomeChange(key, getVers().get(key), v);
		getVers().put(key, v);
		saveVers();
	}

	public void setCloneParentVersion(Type tp, Version v) {
		setCloneParentVersion(tp, v, false);
	}

	public void setCloneParentVersion(Type tp, Version v, boolean ignoreup) {
		String key = getCloneParentVersionKey(tp);
		changed.addSomeChange(key, getVers().get(key), v);
		getVers().put(key, v);
		saveVers();
	}

	/**
	 * Throws when the clone parent or its versions storage cannot be loaded. Otherwise it copies a
	 * clone of the clone parent's regenerated own version into this node's clone-parent key and
	 * saves.
	 */
	public void updateCloneParentVersion(Type tp) {
		TreeNode node = storage.getNode().getCloneParent();
		if (node == null) {
			throw new RuntimeException("Clone parent loading problems!");
		} else {
			VersionsStorage vs = node.attrs().getVersionsStorage();
			if (vs == null) {
				throw new RuntimeException("Clone parent loading problems!");
			}
			Version v = vs.getVersion(getVersionKey(tp)).clone();
			String key = getCloneParentVersionKey(tp);
			changed.addSomeChange(key, getVers().get(key), v);
			getVers().put(key, v);
			saveVers();
		}
	}

	/**
	 * A node with no work parent is left unchanged, whereas a missing parent storage throws.
	 */
	public void updateParentVersion(Type tp) {
		TreeNode par = storage.getNode().getWorkParent();
		if (par == null) {
			return;
		}
		VersionsStorage as = par.attrs().getVersionsStorage();
		if (as == null) {
			throw new RuntimeException("Parent loading problems!");
		}
		Version v = as.getVersion(getVersionKey(tp)).clone();
		String key = getParentVersionKey(tp);
		changed.addSomeChange(key, getVers().get(key), v);
		getVers().put(key, v);
		saveVers();
	}

	/**
	 * Returns false when there is no work parent; otherwise compares the parent's regenerated own
	 * version with the copy stored here. For ATTRIBUTES the copy starts as the minus-one default
	 * from defs. For STRUCT there is no default, so the copy is an unset Version until
	 * updateParentVersion runs.
	 */
	public boolean isParentVersionOutdated(Type tp)
			throws Exception {
		TreeNode par = storage.getNode().getWorkParent();
		if (par == null) {
			return false;
		}
		VersionsStorage as = par.attrs().getVersionsStorage();
		Version cur = getParentVersion(tp);
		Version v = as.getVersion(getVersionKey(tp));
		Version parentVersion = v;
		if (!parentVersion.equals(cur)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For a node that is not virtual, the clone-parent key has no default, so cur is an unset
	 * Version until the key is first set or updated.
	 */
	public boolean isCloneParentVersionOutdated(Type tp)
			throws Exception {
		TreeNode cp = storage.getNode().getCloneParent();
		if (cp == null) {
			return false;
		}
		VersionsStorage vs = cp.attrs().getVersionsStorage();
		Version v = vs.getVersion(getVersionKey(tp));
		Version cur = getCloneParentVersion(tp);
		if (!cur.equals(v)) {
			return true;
		}
		return false;
	}

	/**
	 * Each Type and role maps to its own fixed key, so the six keys never collide in the map.
	 */
	private static String getVersionKey(Type tp) {
		return tp.equals(Type.STRUCT) ? "_%sversion" : "_%aversion";
	}

	private static String getParentVersionKey(Type tp) {
		return tp.equals(Type.STRUCT) ? "_%spversion" : "_%apversion";
	}

	private static String getCloneParentVersionKey(Type tp) {
		return tp.equals(Type.STRUCT) ? "_%scpversion" : "_%acpversion";
	}

	/**
	 * getVersion(Type) returns the stored object without regenerating it, so inc changes the map
	 * entry in place before setVersion compares it and saves.
	 */
	public void incVersion(Type struct) {
		Version v = getVersion(struct);
		v.inc();
		setVersion(struct, v, true);
	}

	/**
	 * Passes the stored value, without regenerating it, to setVersion, which compares it with the
	 * freshly computed hash version and saves when their ints differ.
	 */
	public void updateVersion(Type struct) {
		setVersion(struct, getVersion(getVersionKey(struct), Version.getUnset(), false), true);
	}
	
	/**
	 * Returns null when the UUID names no node or the node has no versions storage.
	 */
	public static Version getVersion(TreeDB db, 
			Type tp,
			UUID where
			){
		TreeNode node = db.getNode(where);
		if(node==null){
			return null;
		}
		VersionsStorage vs = node.attrs().getVersionsStorage();
		if(vs==null){
			return null;
		}
		return getVersion(vs,tp);
	}
	
	/**
	 * Returns false when the node is missing or the check throws, after printing the stack trace.
	 */
	public static boolean isCloneParentVersionOutdated(TreeDB db, Type tp, UUID where, UUID cp){
		TreeNode node = db.getNode(where);
		if(node==null){
			return false;
		}
		VersionsStorage vs = node.attrs().getVersionsStorage();
		try {
			return vs.isCloneParentVersionOutdated(tp);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Also returns false when the node has no versions storage.
	 */
	public static boolean isParentVersionOutdated(TreeDB db, Type tp, UUID where){
		TreeNode node = db.getNode(where);
		if(node==null){
			return false;
		}
		VersionsStorage vs = node.attrs().getVersionsStorage();
		if(vs==null){
			return false;
		}

		try {
			return vs.isParentVersionOutdated(tp);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public Version getVersion(Type struct) {
		return getVersion(struct, Version.getUnset());
	}

	public Version getVersion(Type struct, Version def) {
		return getVersion(getVersionKey(struct), def, false);
	}
	
	/**
	 * getKeys returns a copy, so keys absent from the database can be removed from vers while
	 * iterating. Every stored key is then replaced by a clone of the database value. Pending
	 * changes are not cleared.
	 */
	public void reload() {
		Set<String> keys = getKeys();
		Map<String, Version> stored = new HashMap<>(storage.getNode().getTreeDB().getStorage().getVersions(storage.getNode().getUUId()));
		keys.removeAll(stored.keySet());
		for(String s: keys) {
			vers.remove(s);
		}
		for(String s: stored.keySet()) {
			vers.put(s, stored.get(s).clone());
		}
	}

	public Set<String> getKeys() {
		return new HashSet<>(getVers().keySet());
	}
	
	/**
	 * The new map is a copy, but its Version objects are the caller's own instances.
	 */
	public void setVersions(Map<String, Version> attributes) {
		vers = new HashMap<String, Version>(attributes);
	}

	/**
	 * Puts the given objects in as they are, overwriting entries with the same key.
	 */
	public void mergeVersions(Map<String, Version> attrs) {
		for( String s: attrs.keySet() ){
			vers.put(s, attrs.get(s));
		}
	}

	public static Map<String, Version> getDefaults() {
		return defs;
	}

	/**
	 * Unlike getKeys, this does not build the map through getVers.
	 */
	public Set<String> getAKeys() {
		return new HashSet<>(vers.keySet());
	}
}

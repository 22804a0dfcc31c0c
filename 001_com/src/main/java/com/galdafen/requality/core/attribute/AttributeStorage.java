/*
 * Keeps the attributes of one tree node: a map of instantiated attributes plus a change set of
 * pending attribute definitions. Definition setters and removals only record entries in the change
 * set. commitAttributes turns those entries into instantiated changes through TreeDB.addAttrsRec
 * and hands them to the database, and commitChanges applies instantiated changes to the map
 * directly. Lookups create virtual attributes lazily from the node on first access. Non-local
 * attributes that originate at this node are registered in the root tree's key-to-origin and
 * origin-to-key caches, which inheritance lookups read, and a read-write lock guards the map and
 * change set.
 */
package com.galdafen.requality.core.attribute;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.GeneratorValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.IValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.core.instancer.Instantiator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * This class represent attributes storage for {@link TreeNode}.
 * It provides attribute retrieval, attribute maps retrieval.
 * It is possible to edit {@link Attribute Attributes} by
 * {@link AttributeStorage#setAttribute(com.galdafen.requality.core.attribute.AttributeDefinition)}
 * and to change them with {@link AttributeStorage#getChanged()}
 * and {@link AttributeStorage#setChanged(com.galdafen.requality.core.ChangesSet)}
 * methods. The state of attributes can be fetched with
 * {@link AttributeStorage#getVersionsStorage()} method
 */
public class AttributeStorage implements Iterable<Attribute> {

	/**
	 * Owner node
	 */
	private TreeNode node;

	/**
	 * Tree database
	 */
	public TreeDB db;

	/**
	 * Read-write lock, used to secure attributes from
	 * concurrent modifications from different threads
	 */
	private ReentrantReadWriteLock arwl = new ReentrantReadWriteLock();
	/**
	 * The read and write locks come from one ReentrantReadWriteLock, and readLock()/writeLock()
	 * return the same objects on each call, so methods that fetch them again locally still share
	 * these locks.
	 */
	private ReentrantReadWriteLock.WriteLock wl =arwl.writeLock();
	private ReentrantReadWriteLock.ReadLock rl = arwl.readLock();

	/**
	 * Main attribute map of node
	 */
	private Map<String, Attribute> attributes = new HashMap<String, Attribute>();

	/**
	 * Storage for attribute changes
	 */
	private ChangesSet<AttributeDefinition> changes = new ChangesSet<>();

	/**
	 * State object
	 */
	private VersionsStorage vs;

	/**
	 * Marked node UUIDs per tree database.
	 */
	private static Map<TreeDB, Set<UUID>> uidstoup = new HashMap<>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode(){
		// The hash mixes the owner UUID, the pending change set and the instantiated map, so it
		// changes whenever an edit is recorded or an attribute is instantiated.
		ReentrantReadWriteLock.ReadLock rl = arwl.readLock();
		try{
			rl.lock();
			return node.getUUId().hashCode() ^ changes.hashCode() ^ attributes.hashCode();
		}finally{
			rl.unlock();
		}
	}

	/**
	 * Search attributes by pattern in keys.
	 * @param pattern
	 * @return
	 */
	public Attribute[] getAttributesByPattern(String pattern) {
		List<Attribute> attrs = new LinkedList<>();
		// matches() requires the whole key to match, so pattern "req.*" selects "reqId" but not
		// "myreq".
		Pattern p = Pattern.compile(pattern);
		// The candidate keys include virtual attribute names, and getAttribute instantiates each
		// matching virtual attribute into the map as a side effect.
		for (String key : getAllAttributeKeys()) {
			if (p.matcher(key).matches()) {
				attrs.add(getAttribute(key));
			}
		}
		return attrs.toArray(new Attribute[0]);
	}
	/**
	 * Constructor
	 * @param master node-owner
	 * @param tdb tree database
	 */
	private AttributeStorage(TreeNode master, TreeDB tdb) {
		setNode(master);
		// The storage is bound to the root tree, so db and the inheritance caches it reads are the
		// ones shared by the whole tree.
		tdb = Instantiator.getRootTree(tdb);
		this.db = tdb;
		// The versions storage receives this storage, so it is built only after node and db are
		// set.
		this.vs = new VersionsStorage(this);
	}

	/**
	 * Load cached or create new storage for node
	 * @param master node
	 * @param tdb database
	 * @return attribute storage
	 */
	public static AttributeStorage loadOrCreate(TreeNode master, TreeDB tdb) {
		// With no database there is no cache to consult, so a fresh, uncached storage is returned.
		if (tdb == null) {
			return new AttributeStorage(master, tdb);
		}
		tdb = Instantiator.getRootTree(tdb);
		// Lookups for the same UUID object are serialized. A cache hit returns the storage already
		// held by the cached node, so every caller shares one map and one change set. The storage
		// built on a miss is not put into the cache here.
		synchronized (master.getUUId()) {
			if (tdb.getCache().containsKey(master.getUUId())) {
				return tdb.getCache().get(master.getUUId()).attrs();
			} else {
				return new AttributeStorage(master, tdb);
			}
		}
	}

	/**
	 * If our node is the origin of the attribute, return {@code true},
	 * otherwise return ad.isAvaiableOn(node).
	 * @param ad
	 * @return if attribute is correct for our node as nested attribute
	 */
	private boolean correctNested(AttributeDefinition ad) {
		// A definition that originates at this node always applies to it; otherwise its
		// availability rules decide.
		if (getNode().getUUId().equals(ad.getOrigin())) {
			return true;
		}
		return ad.isAvaiableOn(getNode());
	}

	/**
	 * Remove attribute from storage
	 * @param key
	 * @return removed attribute
	 */
	public Attribute removeAttribute(String key) {
		return removeAttribute(key, false);
	}

	/**
	 * Remove attribute, can ignore inheritance replace attributes after remove
	 * @param key
	 * @param ignoreReplace
	 * @return removed attribute or null
	 */
	public Attribute removeAttribute(String key, boolean ignoreReplace) {
		// getAttribute may instantiate a virtual attribute here, so its definition can be recorded
		// as the old value of the change.
		Attribute attr = getAttribute(key);
		AttributeDefinition oldDef = null;
		if (attr != null) {
			oldDef = attr.getDefinition();
		}
		boolean changed = false;
		// Unless replacement is suppressed, removing a local override exposes the next suitable
		// definition (inherited, from a clone parent, or required by rules), and that replacement
		// is recorded instead of a deletion.
		if (!ignoreReplace) {
			AttributeDefinition newDef = findSuitable(key);
			if (newDef != null) {
				// The write lock is reentrant, so setAttribute can take it again inside this
				// block. If setAttribute throws ReadOnlyAttributeException, the finally block
				// still releases the lock.
				ReentrantReadWriteLock.WriteLock rl = arwl.writeLock();
				try {
					rl.lock();
					setAttribute(newDef);
					changes.addSomeChange(key, oldDef, newDef);
				} finally {
					rl.unlock();
				}
				changed = true;
			}
		}
		// No replacement was found, so a pending removal is recorded. The map itself is changed
		// only when the changes are committed.
		if (!changed) {
			removeFromAttributeList(key);
			changed = true;
		}
		// The returned value is the attribute as it was before the call, not the replacement.
		return attr;
	}

	/**
	 * Take AttributeDefinition
	 * @param key
	 * @return
	 */
	public AttributeDefinition getWorkAttributeDefinition(String key) {
		try {
			readLock();
			// Priority is pending change, then instantiated map, then the node's virtual
			// definition. A key in the change set returns whatever the set holds for it, even when
			// that entry marks a removal.
			if (changes.contains(key)) {
				return changes.getNew(key);
			}
			Attribute attr = attributes.get(key);
			if (attr != null) {
				return attr.getDefinition();
			}
			return getNode().getVirtualAttributeDefinition(key);
		} finally {
			readUnlock();
		}
	}

	/**
	 * Helper method. Read unlock.
	 */
	private void readUnlock() {
		rl.unlock();
	}

	/**
	 * Helper method. Read lock.
	 */
	private void readLock() {
		rl.lock();
	}

	/**
	 * Helper method. Write lock.
	 */
	private void writeLock() {
		wl.lock();
	}

	/**
	 * Helper method. Write unlock.
	 */
	private void writeUnlock() {
		wl.unlock();
	}

	/**
	 * Find suitable attribute definition for key, using
	 * attribute inheritance.
	 * @param key
	 * @return found attribute definition.
	 */
	private AttributeDefinition findSuitable(String key) {
		// First choice: nodes registered in the root cache as origins of a non-local attribute
		// with this key, excluding this node. Among those whose definition is available here,
		// isMoreVisible picks the winner. For example, if two ancestors both define "prio" as
		// SUBTREE, the one more visible from this node is chosen.
		Set<UUID> srs = Instantiator.getRootTree(getNode().getTreeDB()).attrRootCache.get(key);
		if (srs != null) {
			AttributeDefinition best = null;
			for (UUID uid : srs) {
				TreeNode sr = getNode().getTreeDB().getNode(uid);
				if (sr != null && !sr.equals(getNode())) {
					Attribute found = sr.attrs().getAttribute(key);
					if (found != null) {
						if (found.getDefinition().isAvaiableOn(getNode()) && (best == null || found.getDefinition().isMoreVisible(db, best, getNode().getUUId(), false))) {
							best = found.getDefinition();
						}
					}
				}
			}
			if (best != null) {
				return best;
			}
		}
		// Second choice: the clone parent's attribute, returned as is and keeping the parent as
		// its origin.
		if (getNode().getCloneParent() != null) {
			Attribute attr = getNode().getCloneParent().attrs().getAttribute(key);
			if (attr != null) {
				return attr.getDefinition();
			}
		}
		// Last choice: a required-attribute rule for the node's type, rebuilt with this node as
		// origin, a value provider detected from the rule's type and raw value, and the rule's
		// flags.
		AttributeDefinition ad = getNode().getTreeDB().getAttributeRules().getRequiredAttrRule().getDefinition(getNode().getType(), key);
		if (ad != null) {
			return new AttributeDefinition(getNode().getUUId(), key, AttributeDefinition.detectValueProvider(key, ad.getType(), ad.getRawValue().getValue()), ad.getFlags());
		}
		return null;
	}

	/**
	 * Remove attribute from storage
	 *
	 * @param s
	 * @return
	 */
	private AttributeDefinition removeFromAttributeList(String s) {
		// The old value is taken from a pending change first and from the instantiated map second.
		// If neither holds the key, nothing is recorded and null is returned.
		ReentrantReadWriteLock.WriteLock rl = arwl.writeLock();
		try {
			rl.lock();
			AttributeDefinition old = changes.getNew(s);
			if (old == null) {
				Attribute o = attributes.get(s);
				if (o != null) {
					old = o.getDefinition();
				}
			}
			if (old != null) {
				changes.addSomeChange(s, old, null);
			}
			return old;
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Actual attribute remove part
	 * @param s
	 * @return
	 */
	public Attribute actualRemoveFromAttributeList(String s) {
		// Unlike removeFromAttributeList, this removes from the map at once, detaches the value
		// provider from the node and drops the root-cache registration. commitChanges uses it for
		// keys whose new value is null.
		try{
			writeLock();
			Attribute removed = attributes.remove(s);
			if (removed != null) {
				removed.getDefinition().getValueProvider().detach(getNode());
				unregisterVar(removed);
			}
			return removed;
		}finally{
			writeUnlock();
		}
	}

	/**
	 * Actual attribute getter. In contrast to {@link AttributeStorage#getWorkAttributeDefinition(java.lang.String) }
	 * takes not definition, but instantiated {@link Attribute}.
	 * @param key
	 * @return
	 */
	public Attribute getAttribute(String key) {
		// Fast path under the read lock. A ReentrantReadWriteLock cannot upgrade a read lock to a
		// write lock, so the read lock is released before the write lock is taken.
		readLock();
		Attribute attr = attributes.get(key);
		readUnlock();
		if (attr == null) {
			try{
				writeLock();
				// The key is checked again under the write lock, because another thread may have
				// instantiated it between the two locks.
				attr = attributes.get(key);
				if (attr != null) {
					return attr;
				}
				AttributeDefinition ad = getNode().getVirtualAttributeDefinition(key);
				if (ad == null) {
					return null;
				}
				// The virtual attribute is instantiated and stored, registering and attaching its
				// provider, so later lookups take the fast path.
				putToAttributes(ad.toAttribute(getNode()));
				return attributes.get(key);
			}finally{
				writeUnlock();
			}
		} else {
			return attr;
		}
	}

	/**
	 * Get set of keys of the local attribute map.
	 *
	 * @return
	 */
	public Set<String> getLocalAttributeKeys() {
		ReentrantReadWriteLock.ReadLock rl = arwl.readLock();
		try {
			rl.lock();
			// The keys are copied under the lock, so the result does not reflect later changes.
			return Collections.unmodifiableSet(new HashSet<String>(attributes.keySet()));
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Get all attribute keys that are present.
	 * Not includes keys from changes set.
	 *
	 * @return
	 */
	public Set<String> getAllAttributeKeys() {
		// The result is the union of instantiated keys and the node's virtual names. Keys added
		// only in the change set are excluded; getWorkAttributeKeys includes them.
		Set<String> attrs = new HashSet<String>(getLocalAttributeKeys());
		ReentrantReadWriteLock.ReadLock rl = arwl.readLock();
		try {
			rl.lock();
			attrs.addAll(TreeNode.getAllVirtAttrsNames(getNode()));
		} finally {
			rl.unlock();
		}
		return attrs;
	}

	/**
	 * Get all attribute keys
	 * @return
	 */
	public Set<String> getWorkAttributeKeys() {
		Set<String> attrs = new HashSet<String>(getLocalAttributeKeys());
		ReentrantReadWriteLock.ReadLock rl = arwl.readLock();
		try {
			rl.lock();
			attrs.addAll(TreeNode.getAllVirtAttrsNames(getNode()));
			// Pending additions are included so that callers see keys set but not yet committed.
			attrs.addAll(changes.getAdded());
		} finally {
			rl.unlock();
		}
		return attrs;
	}

	/**
	 * Take local attributes as map
	 * @return
	 */
	public Map<String, Attribute> getLMap() {
		return getMap(true);
	}

	/**
	 * Get attribute map
	 * @return
	 */
	public Map<String, Attribute> getMap() {
		return getMap(false);
	}

	/**
	 * Get map of attributes
	 *
	 * @param local
	 * @return
	 */
	public Map<String, Attribute> getMap(boolean local) {
		// The non-local branch walks this storage's iterator, which skips virtual names that were
		// never instantiated, and returns a new mutable map.
		if (local) {
			return getLocalAttributes();
		} else {
			Map<String, Attribute> map = new HashMap<String, Attribute>();
			for (Attribute attr : this) {
				map.put(attr.getKey(), attr);
			}
			return map;
		}
	}

	/**
	 * Get local attributes map
	 * @return
	 */
	public Map<String, Attribute> getLocalAttributes() {
		ReentrantReadWriteLock.ReadLock rl = arwl.readLock();
		try {
			rl.lock();
			// The lock only covers creating the wrapper. The returned view is backed by the live
			// map, so later reads through it happen without the lock and show subsequent changes.
			return Collections.unmodifiableMap(attributes);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * Compare attribute definitions
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean attrsDefsEquals(AttributeDefinition a, AttributeDefinition b) {
		// Definitions are compared by reference. Two nulls are equal, but two distinct objects
		// with the same content are not.
		if (a == null) {
			return b == null;
		}
		if (b == null) {
			return false;
		}
		return a == b;
	}

	/**
	 *
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean attrsEquals(Attribute a, Attribute b) {
		if (a == null) {
			return b == null;
		} else if (b == null) {
			return false;
		} else {
			return a.equals(b);
		}
	}

	/**
	 * Take two maps of attributes to change
	 *
	 * @param oldAll
	 * @param newAll
	 * @return array of the removed list, the added list and the set of keys with visible changes
	 */
	public static Object[] getChanges(TreeDB db, UUID targ, Set<String> attrSignChanges, Map<String, Attribute> oldAll, Map<String, Attribute> newAll) {
		// Diffs the old and new attribute maps of node targ. A null key set means every key of
		// both maps, so newAll must not be null. The result is {removed list, added list, set of
		// keys with user-visible change}, and callers read it by index.
		List<Attribute> removed = new LinkedList<Attribute>();
		List<Attribute> added = new LinkedList<Attribute>();
		Set<String> chVis = new HashSet<String>();
		if (attrSignChanges == null) {
			attrSignChanges = new HashSet<String>();
			if (oldAll != null) {
				attrSignChanges.addAll(oldAll.keySet());
			}
			attrSignChanges.addAll(newAll.keySet());
		}
		//check attributes signatures (to detect add-remove pair)
		for (String s : attrSignChanges) {
			Attribute oldAttr = oldAll == null ? null : oldAll.get(s);
			Attribute newAttr = newAll.get(s);
			boolean oldFlag = true;
			boolean newFlag = true;
			// The loop can run twice for one key. Suppose old "x" originates at a parent, new "x"
			// originates at targ, and old is not more visible. The first pass adds new to added
			// and marks "x" visible; the second pass sees only old and adds it to removed.
			do {
				if (oldAttr != null) {
					if (newAttr == null) {
						removed.add(oldAttr);
						// The flags stay true only on the first pass for a key, and keys starting
						// with "_%" are never reported as visible changes.
						if (oldFlag && newFlag && !s.startsWith("_%")) {
							chVis.add(s);
						}
						oldAttr = null;
						oldFlag = false;
					} else if (!oldAttr.getOrigin().equals(targ)) {
						if (!oldAttr.isMoreVisible(db, newAttr, targ, false)) {
							added.add(newAttr);
							if (oldFlag && newFlag && !s.startsWith("_%")) {
								chVis.add(s);
							}
							newAttr = null;
							newFlag = false;
						} else {
							oldAttr = newAttr = null;
							newFlag = oldFlag = false;
						}
					} else {

						// The old attribute is local to targ. A differing new value is reported
						// only as an addition, with no matching removal entry.
						if (!oldAttr.equals(newAttr)) {
							if (oldFlag && newFlag && !s.startsWith("_%")) {
								chVis.add(s);
							}
							added.add(newAttr);
						}
						oldAttr = newAttr = null;
						newFlag = oldFlag = false;
					}
				} else if (newAttr != null) {
					added.add(newAttr);
					if (oldFlag && newFlag && !s.startsWith("_%")) {
						chVis.add(s);
					}
					newFlag = false;
					newAttr = null;
				}
			} while (oldAttr != null || newAttr != null);
		}
		return new Object[]{removed, added, chVis};
	}


	/**
	 *
	 * @param where
	 * @param list
	 * @return
	 */
	public static Map<UUID, Attribute> formByUUIDMap(UUID where, List<Attribute> list) {
		// Attributes are keyed by origin, and a null origin is keyed by where. A later attribute
		// with the same origin overwrites an earlier one, and null entries are skipped.
		Map<UUID, Attribute> umap = new HashMap<UUID, Attribute>();
		for (Attribute attr : list) {
			if (attr == null) {
				continue;
			}
			if (attr.getOrigin() == null) {
				umap.put(where, attr);
			} else {
				umap.put(attr.getOrigin(), attr);
			}
		}
		return umap;
	}

	/**
	 * Commit stored attributes
	 */
	public void commitAttributes() {
		// Returns early without locking when no edits are pending.
		if (changes.isEmpty()) {
			return;
		}
		wl.lock();
		try {
			// Under the write lock, the pending definitions are turned into a change set of
			// instantiated attributes.
			ChangesSet<Attribute> attrChanges = TreeDB.addAttrsRec(this);
			Map<String, AttributeDefinition> tosave = new HashMap<String, AttributeDefinition>();
			for (String key : attrChanges.getOrder()) {
				Attribute attr = attrChanges.getNew(key);
				if (attr != null) {
					tosave.put(key, attr.getDefinition());
				} else {
					tosave.put(key, null);
				}
			}
			// saveAttributes releases and reacquires the write lock. If the database commit throws
			// while the lock is released, this thread no longer holds it, so the finally block
			// checks before unlocking to avoid IllegalMonitorStateException.
			saveAttributes(attrChanges);
			clearChanges();
		} finally {
			if (wl.isHeldByCurrentThread()) {
				wl.unlock();
			}
		}
	}

	/**
	 * Commit attribute changes
	 *
	 * @param changesSet
	 */
	public void saveAttributes(ChangesSet<Attribute> changesSet) {
		uidstoup.remove(node.getUUId());
		// Precondition: the caller holds the write lock. The database commit runs without it and
		// gets a copy of the change set.
		wl.unlock();
		int size = changesSet.getAll().size();
		getNode().getTreeDB().commitAttributes(getNode(), new ChangesSet<Attribute>(changesSet), true);
		wl.lock();
		// The lock is held again here. If the change set grew or shrank while it was released,
		// another save touched it, and the RuntimeException leaves the caller's finally block to
		// release the lock.
		if (size != changesSet.getAll().size()) {
			throw new RuntimeException("Concurrent save attempt for " + getNode().getUUId());
		}
		changesSet.clear();
		// commitAttributes clears the pending definitions only after this returns, so on that path
		// the attribute version is bumped and saved whenever pending edits were still present.
		if (!changes.isEmpty()) {
			getNode().getVS().updateVersion(VersionsStorage.Type.ATTRIBUTES);
			getNode().getVS().saveVers();
		}
	}

	/**
	 *
	 * @param ad
	 * @return
	 */
	public Attribute setAttribute(AttributeDefinition ad) {
		// Null or non-applicable definitions are ignored silently. Read-only definitions throw.
		if (ad == null) {
			return null;
		}
		if (!correctNested(ad)) {
			return null;
		}
		if (ad.isReadOnly()) {
			throw new ReadOnlyAttributeException(ad.getKey());
		}
		// The current attribute, which may be a newly instantiated virtual one, is captured and
		// returned. The new definition is only recorded as pending.
		Attribute attr = getAttribute(ad.getKey());
		setAttributeDef(ad);
		return attr;
	}


	/**
	 * Set attribute to local attributes
	 *
	 * @param attr
	 * @return
	 */
	public Attribute setAttribute(Attribute attr) {
		// Unlike the definition overload, this writes the instantiated attribute into the map at
		// once and returns the attribute it replaced.
		if (attr == null) {
			return null;
		}
		try {
			writeLock();
			return putToAttributes(attr);
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Set attribute definition
	 *
	 * @param ad
	 * @return
	 */
	private AttributeDefinition setAttributeDef(AttributeDefinition ad) {
		if (ad.getType() != AttributeType.REFERENCE) {
			// Non-reference attributes, and lists with no raw value or with non-reference
			// elements, are recorded directly. A LIST raw value is assumed to hold a ListValue, or
			// the cast throws.
			if (ad.getType() != AttributeType.LIST || ad.getRawValue() == null || ((ListValue) ad.getRawValue().getValue()).getType() != AttributeType.REFERENCE) {
				AttributeDefinition b = null;
				ReentrantReadWriteLock.WriteLock wl = arwl.writeLock();
				try {
					wl.lock();
					b = putToAttributes(ad);
				} finally {
					wl.unlock();
				}
				return b;
			}
		}
		// A reference, or a list of references, must use a ReferenceValueProvider. For example, a
		// REFERENCE list with a ConstValueProvider throws the RuntimeException below.
		if (ad.getValueProvider() instanceof ReferenceValueProvider) {
			AttributeDefinition b = null;
			ReentrantReadWriteLock.WriteLock wl = arwl.writeLock();
			try {
				wl.lock();
				b = putToAttributes(ad);
			} finally {
				wl.unlock();
			}
			return b;
		}
		throw new RuntimeException("Reference value has incorrect type");
	}

	/**
	 * Record change of attribute definition, if it differs
	 * @param adef
	 * @return
	 */
	private AttributeDefinition putToAttributes(AttributeDefinition adef) {
		return putToAttributes(adef,false);
	}

	/**
	 * Record change of attribute definition, if it differs or force is set
	 *
	 * @param adef
	 * @return
	 */
	private AttributeDefinition putToAttributes(AttributeDefinition adef,boolean force) {
		String key = adef.getKey();
		// Callers hold the write lock, and a thread holding the write lock of a
		// ReentrantReadWriteLock may also take its read lock, so this nested read does not block.
		AttributeDefinition b = getWorkAttributeDefinition(key);

		// A change is recorded when forced, when no definition exists, or when provider (checked
		// only if the current one is non-null), type, availability or origin differ. A definition
		// that differs only in flags is not recorded unless forced.
		if (force || b == null || ((b.getValueProvider() != null && !b.getValueProvider().equals(adef.getValueProvider()))
				|| !b.getType().equals(adef.getType())
				|| !b.getAvailability().equals(adef.getAvailability())
				|| !b.getOrigin().equals(adef.getOrigin())
				)) {
			changes.addSomeChange(key, b, adef);
		}
		return b;
	}

	/**
	 * Put instantiated attribute into local attribute map
	 *
	 * @param attribute
	 * @return
	 */
	private Attribute putToAttributes(Attribute attribute) {

		// Callers must hold the write lock. ch tracks whether the definition itself changed: a new
		// key counts as changed, while an existing entry with an equal definition only refreshes
		// the value without reattaching the provider.
		boolean ch = true;
		Attribute existing = attributes.get(attribute.getKey());
		// Two null values count as equal. Otherwise value, type, availability or origin must
		// differ before the map is touched, and when nothing differs, existing is returned and the
		// map is unchanged.
		if (existing == null || ((existing.getValue() == null && attribute.getValue() != null) || (existing.getValue() != null && !existing.getValue().equals(attribute.getValue()))
				|| !existing.getType().equals(attribute.getType())
				|| !existing.getAvailability().equals(attribute.getAvailability())
				|| !existing.getOrigin().equals(attribute.getOrigin())
				)) {
			attributes.put(attribute.getKey(), attribute);
			if (existing != null) {
				ch = false;
				if (!existing.getDefinition().equals(attribute.getDefinition())) {
					ch = true;
				}
				// The cache entry is dropped only for an old attribute that originated here,
				// because only those were registered.
				if (ch && getNode().getUUId().equals(existing.getOrigin())) {
					unregisterVar(existing);
				}
			}
			// Origin must not be null. registerVar skips LOCAL attributes, so only inheritable
			// ones reach the root caches.
			if (attribute.getOrigin().equals(getNode().getUUId())) {
				registerVar(attribute.getDefinition());
			}
			if (ch) {
				if (existing != null) {
					// The old provider is detached before the new one is attached, so the node is
					// never attached to both providers for the same key.
					existing.getDefinition().getValueProvider().detach(getNode());
				}
				attribute.getDefinition().getValueProvider().attach(getNode());
			}
		}
		return existing;
	}

	/**
	 * Set const attribute, using generator
	 *
	 * @param key
	 * @param generator
	 * @return
	 */
	public Attribute setConstAttribute(String key, AttributeGenerator generator, int flag) {
		AttributeType at = AttributeType.STRING;
		if (generator != null) {
			at = generator.getAttributeType();
		}
		// Each setConstAttribute overload builds a LOCAL definition originating at this node and
		// passes it to setAttribute(AttributeDefinition), so the value stays pending until
		// commitAttributes.
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new GeneratorValueProvider(generator), flag));
	}

	/**
	 * Set const attribute
	 *
	 * @param key
	 * @param listValue
	 * @return
	 */
	public Attribute setConstAttribute(AttributeType type, String key, Object listValue, int flag) {
		// The caller supplies the attribute type, and the value is wrapped as given.
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new ConstValueProvider(type, listValue), flag));
	}

	/**
	 * Set const attribute
	 *
	 * @param key
	 * @param listValue
	 * @return
	 */
	public Attribute setConstAttribute(String key, EnumDefinitionValue listValue, int flag) {
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.ENUM_DEFINITION, listValue), flag));
	}

	/**
	 * Set const attribute
	 *
	 * @param key
	 * @param listValue
	 * @return
	 */
	public Attribute setConstAttribute(String key, AppliedEnumValue listValue, int flag) {
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.ENUM, listValue), flag));
	}

	/**
	 * Set const attribute
	 *
	 * @param key
	 * @param listValue
	 * @return
	 */
	public Attribute setConstAttribute(String key, ListValue listValue, int flag) {
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.LIST, listValue), flag));
	}

	/**
	 * Set const attribute
	 *
	 * @param key
	 * @param listValue
	 * @return
	 */
	public Attribute setConstAttribute(String key, Double listValue, int flag) {
		// Double and Float values are both stored with type FLOAT.
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.FLOAT, listValue), flag));
	}

	/**
	 * Set const attribute
	 *
	 * @param key
	 * @param listValue
	 * @return
	 */
	public Attribute setConstAttribute(String key, Float listValue, int flag) {
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.FLOAT, listValue), flag));
	}

	/**
	 * Set const attribute
	 *
	 * @param key
	 * @param listValue
	 * @return
	 */
	public Attribute setConstAttribute(String key, String listValue, int flag) {
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.STRING, listValue), flag));
	}

	/**
	 * Set const attribute
	 *
	 * @param key
	 * @param listValue
	 * @return
	 */
	public Attribute setConstAttribute(String key, Integer listValue, int flag) {
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.INT, listValue), flag));
	}

	/**
	 * Set const attribute
	 *
	 * @param key
	 * @param listValue
	 * @return
	 */
	public Attribute setConstAttribute(String key, Boolean listValue, int flag) {
		return setAttribute(new AttributeDefinition(getNode().getUUId(), key, AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.BOOL, listValue), flag));
	}

	/**
	 * @param deps
	 * @return
	 */
	public Map<String, Object> getAttributesMap(Set<String> deps) {
		Map<String, Object> result = new HashMap<String, Object>();

		// Keys without an attribute are skipped. Values come from getJavaValue and are keyed by
		// the attribute's own key.
		for (String s : deps) {
			if (!result.containsKey(s)) {
				Attribute attr = getAttribute(s);
				if (attr != null) {
					attr = getAttribute(attr.getKey());
					result.put(attr.getKey(), attr.getJavaValue());
				}
			}
		}
		return result;
	}

	/**
	 * @param l
	 * @return
	 */
	private Object[] listToObject(List<?> l) {
		// Nested lists become nested arrays, so [1, [2, 3]] becomes Object[]{1, Object[]{2, 3}}.
		Object[] o = new Object[l.size()];
		for (int i = 0; i < l.size(); i++) {
			o[i] = l.get(i);
			if (o[i] instanceof List) {
				o[i] = listToObject((List) o[i]);
			}
		}
		return o;
	}

	/**
	 * @param context
	 * @param attributeValues
	 */
	private void createScope(ScriptContext context, Map<String, Object> attributeValues) {
		// Values are bound in ENGINE_SCOPE, so the script sees them as globals.
		for (Map.Entry<String, Object> entry : attributeValues.entrySet()) {
			String attrName = entry.getKey();
			Object value = entry.getValue();
			// Lists become arrays. Non-array objects become strings, with IContextStringProvider
			// values rendered against this storage, so an Integer 5 is bound as the string "5".
			// Nulls and arrays pass through unchanged.
			if (value instanceof List) {
				value = listToObject((List) value);
			} else if (value != null) {
				if (!value.getClass().isArray()) {
					if (value instanceof IContextStringProvider) {
						value = ((IContextStringProvider) value).toString(this);
					} else {
						value = value.toString();
					}
				} else {
					if (value.getClass().isArray()) {

					}
				}
			}
			context.setAttribute(attrName, value, ScriptContext.ENGINE_SCOPE);
		}

	}

	/**
	 * @param predicate
	 * @param deps
	 * @return
	 */
	public String evaluatePredicateString(String predicate, Set<String> deps) {
		// A null or empty predicate yields "".
		if (predicate == null || predicate.length() == 0) {
			return "";
		}
		String contextResult = "";
		try {
			// A new engine manager and a new engine are created on each call.
			ScriptEngineManager factory = new ScriptEngineManager();
			ScriptEngine engine = factory.getEngineByName("nashorn");
			ScriptContext context = engine.getContext();
			Map<String, Object> attrMap = getAttributesMap(deps);
			createScope(context, attrMap);
			Object res = engine.eval(predicate, context);
			contextResult = res.toString();
		} catch (Exception ex) {
			return ex.toString();
		}
		return contextResult;
	}

	/**
	 * @param attrLocations
	 * @param type
	 * @return
	 */
	public Object getListAttributeValue(String attrLocations, AttributeType type) {
		List<Object> values = getListAttributeValue(attrLocations);
		if (values == null) {
			return null;
		}
		// Each element is cast to the requested type, so a mismatch throws ClassCastException.
		// Types without a case here, such as ENUM, yield null.
		switch (type) {
			case BOOL:
				List<Boolean> result = new ArrayList<Boolean>();
				for (Object o : values) {
					result.add((Boolean) o);
				}
				return result;
			case REFERENCE:
				List<ReferenceValue> result2 = new ArrayList<ReferenceValue>();
				for (Object o : values) {
					if (!(o instanceof ReferenceValue)) {
						// Non-reference elements are wrapped as references built from their string
						// form, with attrLocations passed as the key.
						result2.add(new ReferenceValue(AttributeType.REFERENCE, o.toString(), attrLocations));
					} else {
						result2.add((ReferenceValue) o);
					}
				}
				return result2;
			case STRING:
				List<String> result1 = new ArrayList<String>();
				for (Object o : values) {
					result1.add(o.toString());
				}
				return result1;
			case INT:
				List<Integer> result3 = new ArrayList<Integer>();
				for (Object o : values) {
					result3.add((Integer) o);
				}
				return result3;
			case FLOAT:
				List<Float> result4 = new ArrayList<Float>();
				for (Object o : values) {
					result4.add((Float) o);
				}
				return result4;
		}

		return null;
	}

	/**
	 * Unregister variable on commit
	 *
	 * @param attr
	 */
	private void unregisterVar(Attribute attr) {
		if (attr == null) {
			return;
		}
		// LOCAL attributes and attributes originating elsewhere were never registered by this
		// node, so they are skipped.
		if (attr.getAvailability() == AttributeAvailability.LOCAL || !attr.getOrigin().equals(node.getUUId())) {
			return;
		}

		TreeDB rt = Instantiator.getRootTree(getNode().getTreeDB());
		Set<UUID> roots = rt.attrRootCache.get(attr.getKey());
		if (roots != null) {
			roots.remove(attr.getOrigin());
		}
		// An empty origin set is removed so that findSuitable and getPropogatingAttributeDefs stop
		// treating the key as inherited.
		if (roots == null || roots.isEmpty()) {
			rt.attrRootCache.remove(attr.getKey());
		}

		Set<String> keys = rt.attrRootRevCache.get(attr.getOrigin());
		if (keys != null && keys.contains(attr.getKey())) {
			keys.remove(attr.getKey());
		}
		// The reverse origin-to-keys map is cleaned the same way, keeping both caches in step with
		// registerVar.
		if (keys == null || keys.isEmpty()) {
			rt.attrRootRevCache.remove(attr.getOrigin());
		}
	}

	/**
	 * Register variable on commit
	 *
	 * @param a
	 */
	private void registerVar(AttributeDefinition a) {
		if (a == null) {
			return;
		}
		if (a.getAvailability() == AttributeAvailability.LOCAL) {
			return;
		}
		TreeDB rt = Instantiator.getRootTree(getNode().getTreeDB());
		Set<UUID> roots = rt.attrRootCache.get(a.getKey());
		// Both directions are updated: the key maps to the set of origins defining it, and the
		// origin maps to the set of keys it defines.
		if (roots == null) {
			roots = new HashSet<UUID>();
			rt.attrRootCache.put(a.getKey(), roots);
		}
		roots.add(a.getOrigin());
		Set<String> keys = rt.attrRootRevCache.get(a.getOrigin());
		if (keys == null) {
			keys = new HashSet<String>();
			rt.attrRootRevCache.put(a.getOrigin(), keys);
		}
		keys.add(a.getKey());
	}

	/**
	 * Add value to list
	 *
	 * @param lock
	 * @param al
	 * @param a
	 * @param where
	 * @return
	 */
	public static List<Attribute> addToList(TreeDB db, Object lock, List<Attribute> al, Attribute a, UUID where) {
		// A null or empty list is replaced by a new list, so callers must use the returned list.
		int pos = 0;
		synchronized (lock) {
			if (al == null || al.size() == 0) {
				al = new LinkedList<Attribute>();
			}
			Iterator<Attribute> it = al.iterator();
			Attribute item = null;
			boolean stop = false;
			// pos counts entries before the first one that is not more visible than a. Entries
			// with a's origin are removed. For [A, B, C] where only A outranks a, pos is 1 and the
			// result is [A, a, B, C]. If A also had a's origin, pos drops back to 0 and the result
			// is [a, B, C].
			while (it.hasNext()) {
				item = it.next();
				if (! item.isMoreVisible(db, a, where, true)) {
					stop = true;
				}
				if (item.getOrigin().equals(a.getOrigin())) {
					it.remove();
					if (!stop) {
						pos--;
					}
				}
				if (!stop) {
					pos++;
				}
			}
			al.add(pos, a);
		}
		return al;
	}

	/**
	 * @param key
	 * @return
	 */
	public Object getAttributeValue(String key) {
		return getAttributeValue(key, null);
	}

	/**
	 * Take Serializable value
	 *
	 * @param key
	 * @param def
	 * @return
	 */
	public Object getAttributeValue(String key, Object def) {
		Attribute value = getAttribute(key);
		// The default applies only to a missing attribute. A present attribute with a null value
		// returns null.
		return value != null ? value.getGValue() : def;
	}

	/**
	 * Get value of Link Attribute
	 *
	 * @param key
	 * @return
	 */
	public List<TreeNode> getLinkAttributeValue(String key, TreeNode def) {
		Attribute attr = getAttribute(key);
		// A missing or non-reference attribute yields a one-element list holding def, or null when
		// def is null.
		if (attr == null || !attr.isReference()) {
			if (def == null) {
				return null;
			}
			List<TreeNode> l = new LinkedList<>();
			l.add(def);
			return l;
		}
		return ReferenceValue.getValues(this, attr.getType(), attr.getValue(), true);
	}

	public boolean isReference(String key) {
		Attribute attr = getAttribute(key);
		if (attr != null) {
			return attr.isReference();
		}
		return false;
	}

	/**
	 * Get Link attribute value
	 *
	 * @param key
	 * @return
	 */
	public List<TreeNode> getLinkAttributeValue(String key) {
		return getLinkAttributeValue(key, null);
	}

	/**
	 * @param key
	 * @param def
	 * @return
	 */
	public int getIntAttributeValue(String key, int def) {
		Attribute value = getAttribute(key);
		// The value is unboxed, so a present attribute with a null value throws
		// NullPointerException and a non-Integer value throws ClassCastException. The default
		// covers only a missing attribute.
		return value != null ? (Integer) value.getGValue() : def;
	}

	/**
	 * @param key
	 * @return
	 */
	public int getIntAttributeValue(String key) {
		return getIntAttributeValue(key, 0);
	}

	/**
	 * @param key
	 * @param def
	 * @return
	 */
	public float getFloatAttributeValue(String key, float def) {
		Attribute value = getAttribute(key);
		// The same rules as the int getter apply, with a cast to Float.
		return value != null ? (Float) value.getGValue() : def;
	}

	/**
	 * @param key
	 * @return
	 */
	public float getFloatAttributeValue(String key) {
		return getFloatAttributeValue(key, 0);
	}

	/**
	 * Get boolean attribute value
	 *
	 * @param key
	 * @param def
	 * @return
	 */
	public boolean getBooleanAttributeValue(String key, boolean def) {
		Attribute value = getAttribute(key);
		if (value != null) {
			Object val = value.getGValue();
			if (val == null) {
				return def;
			}
			if (val instanceof Boolean) {
				return (Boolean) val;
			}
			// Non-Boolean values are parsed from their string form, so "TRUE" gives true and "yes"
			// gives false.
			return Boolean.parseBoolean(val.toString());
		}
		return def;
	}

	/**
	 * Get boolean attribute value
	 *
	 * @param key
	 * @return
	 */
	public boolean getBooleanAttributeValue(String key) {
		return getBooleanAttributeValue(key, false);
	}

	/**
	 * String attribute
	 *
	 * @param key
	 * @return
	 */
	public String getStringAttributeValue(String key) {
		return getStringAttributeValue(key, null);
	}

	/**
	 * Get String attribute value
	 *
	 * @param key
	 * @param def
	 * @return
	 */
	public String getStringAttributeValue(String key, String def) {
		return getStringAttributeValue(key, def, 10);
	}

	/**
	 * Get string attribute value
	 *
	 * @param key
	 * @param def
	 * @param depth
	 * @return
	 */
	public String getStringAttributeValue(String key, String def, int depth) {
		Attribute value = getAttribute(key);
		if (value == null) {
			return def;
		}
		Object o = value.getGValue();
		if (o == null) {
			return def;
		}
		// Enum values are rendered with the enum's own type. Everything else is rendered with the
		// attribute's type.
		if (o instanceof AppliedEnumValue) {
			return Attribute.valueToString(this, ((AppliedEnumValue) o).getType(), ((AppliedEnumValue) o).getValue());
		}
		return Attribute.valueToString(this, value.getType(), o);
	}

	/**
	 * Get string array attribute value
	 *
	 * @param key
	 * @return
	 */
	public String[] getStringArrayAttributeValue(String key) {
		return getStringArrayAttributeValue(key, new String[0]);
	}

	/**
	 * Get string array attribute value
	 *
	 * @param key
	 * @param def
	 * @return
	 */
	public String[] getStringArrayAttributeValue(String key, String[] def) {
		return getStringArrayAttributeValue(key, def, 10);
	}

	/**
	 * Get string array attribute value
	 *
	 * @param key
	 * @param def
	 * @param depth
	 * @return
	 */
	public String[] getStringArrayAttributeValue(String key, String[] def, int depth) {
		Attribute value = getAttribute(key);
		if (value == null) {
			return def;
		}
		return toStringArray(this, value, def);
	}

	public List<Object> getListAttributeValue(String key) {
		// The value is cast to ListValue, so a non-list attribute throws ClassCastException.
		ListValue lv = (ListValue) getAttributeValue(key, null);
		if (lv == null) {
			return null;
		}
		return lv.getValues();
	}

	public boolean containsKey(String s) {
		// Only instantiated attributes are checked, without the lock, so a virtual name that was
		// never fetched gives false.
		return attributes.containsKey(s);
	}


	/**
	 * Get iterator
	 *
	 * @return
	 */
	@Override
	public Iterator<Attribute> iterator() {
		// Builds a snapshot list. Virtual names that were never instantiated are skipped rather
		// than created, and later changes to the storage are not seen.
		List<Attribute> list = new LinkedList<Attribute>();
		Set<String> keys = getAllAttributeKeys();
		for (String s : keys) {
			Attribute attr = attributes.get(s);
			if (attr == null) {
				continue;
			}
			list.add(attr);
		}
		return list.iterator();
	}

	/**
	 * Get local attributes together with virtual attributes of the node
	 *
	 * @return
	 */
	public Map<String, Attribute> getAvailableAttributes() {
		Attribute ida = null;
		Map<String, Attribute> ret = new HashMap<String, Attribute>();

		ReentrantReadWriteLock.ReadLock lock = arwl.readLock();
		try {
			lock.lock();
			if (attributes == null) {
				return null;
			}
			ret.putAll(attributes);
		} finally {
			lock.unlock();
		}
		// Each virtual name is fetched through getAttribute, which instantiates it. Names with no
		// definition are stored with a null value, so callers must skip nulls.
		for (String s : getNode().getVirtAttrsNames()) {
			ida = null;
			Attribute attr = getAttribute(s);
			if (attr != null) {
				ida = attr;
			}
			ret.put(s, ida);
		}
		return ret;
	}

	/**
	 * Get local attribute
	 *
	 * @param key
	 * @return
	 */
	public Attribute getLocalAttribute(String key) {
		ReentrantReadWriteLock.ReadLock rl = arwl.readLock();
		try {
			rl.lock();
			return attributes.get(key);
		} finally {
			rl.unlock();
		}
	}

	/**
	 * @return
	 */
	public Map<String, Attribute> getActiveAttributes() {
		// Returns the live internal map without copying or locking, so changes made through it
		// bypass the change set and provider attachment.
		return attributes;
	}

	/**
	 * Take attributes to array
	 *
	 * @return
	 */
	public Attribute[] toArray() {
		return getLocalAttributes().values().toArray(new Attribute[0]);
	}

	/**
	 * Take attributes to type map
	 *
	 * @param newuid
	 * @param typeName
	 * @return
	 */
	public static Map<String, AttributeDefinition> formTypeMap(UUID newuid, String typeName) {
		Map<String, AttributeDefinition> map = new HashMap<String, AttributeDefinition>();
		// The type map holds a single LOCAL constant string "_type" with flags 0, which
		// getNodeRawTypeByAD reads back.
		map.put("_type", new AttributeDefinition(newuid, "_type", AttributeAvailability.LOCAL, new ConstValueProvider(AttributeType.STRING, typeName), 0));
		return map;
	}

	/**
	 * Order keys by their reverse dependencies, failing on a cycle.
	 *
	 * @param keySet
	 * @param revDep
	 * @return
	 */
	private static String[] tarian(Set<String> keySet, Map<String, Set<String>> revDep) {
		// Iterative depth-first walk over revDep. The colors read as 0 for unvisited, 1 for on the
		// current walk and 2 for finished, and reaching a key colored 1 throws. Each finished key
		// is pushed to the front of the result.
		Map<String, Byte> color = new HashMap<String, Byte>();
		Iterator<String> it = keySet.iterator();
		LinkedList<String> work = new LinkedList<String>();
		LinkedList<String> ret = new LinkedList<String>();

		while (it.hasNext()) {
			String next = it.next();
			if (color.get(next) == 0) {
				work.add(next);
				while (!work.isEmpty()) {
					String s = work.peekLast();
					color.put(s, (byte) 1);
					for (String s2 : revDep.get(s)) {
						if (color.get(s2) == 1) {
							throw new RuntimeException("");
						}
						if (color.get(s2) == 0) {
							work.addLast(s2);
						}
					}
					color.put(s, (byte) 2);
					ret.addFirst(s);
					work.pollLast();
				}
			}
		}
		return ret.toArray(new String[0]);
	}

	/**
	 * Take attribute collection
	 *
	 * @param attributesInList
	 * @return
	 */
	public static Collection<Attribute> toCollection(Map<String, Attribute> attributesInList) {
		LinkedList<Attribute> list = new LinkedList<Attribute>(attributesInList.values());
		// List.remove(Object) drops only the first null value, such as one stored by
		// getAvailableAttributes for an undefined virtual name.
		list.remove(null);
		return list;
	}

	/**
	 * @param target
	 * @return
	 */
	public Set<String> getDependencies(String target) {
		Set<String> rev = new HashSet<String>();
		// Virtual attributes report their dependencies against the node's storage. Otherwise a
		// pending definition takes priority over the instantiated one, and an unknown key yields
		// an empty set.
		if (TreeNode.getAllVirtAttrsNames(getNode()).contains(target)) {
			AttributeDefinition def = getNode().getVirtualAttributeDefinition(target);
			if (def != null) {
				return getNode().getVirtualAttributeDefinition(target).getDependencies(getNode().attrs());
			}
		}
		AttributeDefinition a = changes.getNew(target);
		if (a != null) {
			rev = new HashSet<String>(a.getDependencies(this));
		} else {
			Attribute attr = getAttribute(target);
			if (attr != null) {
				rev = attr.getDefinition().getDependencies(this);
			}
		}
		return rev;
	}

	/**
	 * Take local boolean attribute value
	 *
	 * @param key
	 * @param b
	 * @return
	 */
	public boolean getLocalBooleanAttributeValue(String key, boolean b) {
		Attribute value = getAttribute(key);
		if (value != null) {
			// Reads the typed value rather than the generic one. The default covers a missing
			// attribute, a missing typed value or a null value.
			TypedValue tv = value.getTValue();
			if (tv != null && tv.getValue() != null) {
				Object o = tv.getValue();
				if (o instanceof Boolean) {
					return (Boolean) o;
				}
				return Boolean.parseBoolean(o.toString());
			}
		}
		return b;
	}

	/**
	 * @param key
	 * @param def
	 * @return
	 */
	public String getLocalStringAttributeValue(String key, String def) {
		Attribute value = getAttribute(key);
		if (value == null) {
			return def;
		}
		// The typed value is rendered with toString, and def covers a missing attribute or value.
		TypedValue tv = value.getTValue();
		if (tv != null && tv.getValue() != null) {
			return tv.getValue().toString();
		}
		return def;
	}

	/**
	 * Take local attribute value
	 *
	 * @param key
	 * @return
	 */
	public String getLocalStringAttributeValue(String key) {
		return getLocalStringAttributeValue(key, null);
	}

	/**
	 * Compare attribute maps
	 *
	 * @param attributes1
	 * @param attributes2
	 * @return
	 */
	public static boolean attributesEquals(Map<String, Attribute> attributes1, Map<String, Attribute> attributes2) {
		// Maps are equal when they have the same size and each key of the first maps to an equal
		// value in the second. A null value matches a null or absent entry.
		if (attributes1.keySet().size() != attributes2.keySet().size()) {
			return false;
		}
		for (Iterator<String> iterator = attributes1.keySet().iterator(); iterator.hasNext(); ) {
			String s = iterator.next();
			Attribute a = attributes1.get(s);
			Attribute b = attributes2.get(s);
			if (a == null) {
				if (b != null) {
					return false;
				}
			} else if (b == null || !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get cached storage
	 * @param db
	 * @param cpuid
	 * @return
	 */
	public static AttributeStorage getCachedStorage(TreeDB db, UUID cpuid) {
		// Looks only in the root tree's cache and returns null for nodes that are not loaded.
		db = Instantiator.getRootTree(db);
		return db.getCache().containsKey(cpuid) ? db.getCache().get(cpuid).attrs() : null;
	}

	/**
	 * Merge attribute lists checking visibility and availability
	 * @param db
	 * @param where
	 * @param lists
	 * @return
	 */
	public static AttributeDefinition mergeAttrDefs(TreeDB db, UUID where, AttributeDefToMerge... lists) {
		AttributeDefinition res = null;
		for (AttributeDefToMerge merge : lists) {
			// A LOCAL attribute is skipped when its entry asks for NOTLOCAL.
			if (merge.attr == null || (merge.attr.getAvailability() == AttributeAvailability.LOCAL && merge.param == MergeParams.NOTLOCAL)) {
				continue;
			}
			// Later entries replace the result when marked ALLHP or when more visible from where,
			// so the last ALLHP entry wins unless a later entry outranks it.
			if (merge.param == MergeParams.ALLHP || res == null || merge.attr.isMoreVisible(db, res, where, true)) {
				res = merge.attr;
			}
		}
		return res;
	}

	/**
	 * Merge attribute lists checking visibility and availability
	 * @param db
	 * @param where
	 * @param lists
	 * @return
	 */
	public static Attribute mergeAttrs(TreeDB db, UUID where, AttributeToMerge... lists) {
		Attribute res = null;
		for (AttributeToMerge merge : lists) {
			if (merge.attr == null || (merge.attr.getAvailability() == AttributeAvailability.LOCAL && merge.param == MergeParams.NOTLOCAL)) {
				continue;
			}
			// Same selection rules as mergeAttrDefs, applied to instantiated attributes.
			if (merge.param == MergeParams.ALLHP || res == null || merge.attr.isMoreVisible(db, res, where, true)) {
				res = merge.attr;
			}
		}
		return res;
	}

	/**
	 * Used to get owner node
	 *
	 * @return
	 */
	public TreeNode getNode() {
		return node;
	}

	public static void removeCache(TreeDB db, UUID uuId) {
		uidstoup.remove(uuId);
	}

	public static void removeCache(UUID uuId) {
		removeCache(null,uuId);
	}

	public void setNode(TreeNode node) {
		this.node = node;
	}

	/**
	 * Are we have changes ?
	 *
	 * @return
	 */
	public boolean hasChanges() {
		// Only pending definition edits count. Attributes written straight into the map do not.
		if (changes.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * @param deep
	 * @param attrs
	 * @param where
	 * @param key
	 * @return
	 */
	public static Object getAttributeDefValue(TreeDB deep, Map<String, AttributeDefinition> attrs, UUID where, String key) {
		AttributeDefinition a = getAD(deep, attrs, where, key);
		// Returns the raw value of the resolved definition, or null.
		if (a != null && a.getRawValue() != null) {
			return a.getRawValue().getValue();
		}
		return null;
	}


	/**
	 * @param deep
	 * @param attrs
	 * @param where
	 * @param key
	 * @return
	 */
	public static Object getAttributeValue(TreeDB deep, Map<String, Attribute> attrs, UUID where, String key) {
		Attribute a = getAttribute(deep, attrs, where, key);
		if (a != null) {
			return a.getGValue();
		}
		return null;
	}

	/**
	 * @param deep
	 * @param attrs
	 * @param where
	 * @param key
	 * @return
	 */
	public static Attribute getAttribute(TreeDB deep, Map<String, Attribute> attrs, UUID where, String key) {
		if (attrs == null) {
			return null;
		}
		// An entry that originates at another node is resolved through that node's live storage,
		// cached or loaded, so the caller gets the current inherited value. If the origin node no
		// longer exists, the entry is removed from the caller's map and null is returned.
		Attribute a = attrs.get(key);
		if (a != null) {
			if (!a.getOrigin().equals(where)) {
				AttributeStorage storage = getCachedStorage(deep, a.getOrigin());
				if (storage != null) {
					return storage.getAttribute(key);
				} else {
					TreeNode node = deep.getNode(a.getOrigin());
					if (node != null) {
						return node.attrs().getAttribute(key);
					} else {
						attrs.remove(key);
						return null;
					}
				}
			} else {
				return a;
			}
		} else {
			return null;
		}
	}

	/**
	 * @param deep
	 * @param attrs
	 * @param where
	 * @param key
	 * @return
	 */
	public static AttributeDefinition getAD(TreeDB deep, Map<String, AttributeDefinition> attrs, UUID where, String key) {
		if (attrs == null) {
			return null;
		}
		// Works like the static getAttribute, but returns definitions. A live origin node without
		// the key also yields null, and in that case the caller's map is left unchanged.
		AttributeDefinition a = attrs.get(key);
		if (a != null) {
			if (!a.getOrigin().equals(where)) {
				AttributeStorage storage = getCachedStorage(deep, a.getOrigin());
				if (storage != null) {
					Attribute ab = storage.getAttribute(key);
					if (ab == null) {
						return null;
					}
					return ab.getDefinition();
				} else {
					TreeNode node = deep.getNode(a.getOrigin());
					if (node != null) {
						Attribute ab = node.attrs().getAttribute(key);
						if (ab != null) {
							return ab.getDefinition();
						}
						return null;
					} else {
						attrs.remove(key);
						return null;
					}
				}
			} else {
				return a;
			}
		} else {
			return null;
		}
	}

	public static void setAttribute(Map<String, Attribute> na, Attribute attribute) {
		na.put(attribute.getKey(), attribute);
	}

	public static boolean isMarkedUUIDs(TreeDB deep, UUID uuid) {
		// Marks are looked up under the root tree.
		deep = Instantiator.getRootTree(deep);
		return (uidstoup.containsKey(deep) && uidstoup.get(deep).contains(uuid));
	}

	public boolean hasVisibleChanges() {
		// A pending key is visible if its attribute is user-visible, or if it has no attribute,
		// does not start with "_" and is not a virtual name. getAttribute may instantiate virtual
		// attributes as a side effect.
		for (String s : changes.getAll()) {
			Attribute attr = getAttribute(s);
			if (attr != null && attr.isUserVisible()) {
				return true;
			} else if (attr == null && !s.startsWith("_")) {
				if (!TreeNode.isVirtName(getNode(), s)) {
					return true;
				}
			}
		}
		return false;
	}

	public List<TreeNode> getLinkAttributeValues(String s) {
		return getLinkAttributeValue(s);
	}

	public VersionsStorage getVersionsStorage() {
		return vs;
	}

	public static List<String> formList(String... defReferenceName) {
		// Arrays.asList returns a fixed-size list backed by the argument array.
		return Arrays.asList(defReferenceName);
	}

	public static Set<String> formSet(String... attrs) {
		Set<String> set = new HashSet<String>();
		set.addAll(Arrays.asList(attrs));
		return set;
	}

	public static Map<String, Attribute> formAttributeMap(Attribute... attrs) {
		Map<String, Attribute> nmap = new HashMap<String, Attribute>();
		for (Attribute attr : attrs) {
			if (attr != null) {
				nmap.put(attr.getKey(), attr);
			}
		}
		return nmap;
	}

	public static Map<String, AttributeDefinition> formAttributeDefMap(Attribute... attrs) {
		Map<String, AttributeDefinition> nmap = new HashMap<String, AttributeDefinition>();
		for (Attribute attr : attrs) {
			if (attr == null) {
				continue;
			}
			nmap.put(attr.getKey(), attr.getDefinition());
		}
		return nmap;
	}

	public static Map<String, AttributeDefinition> formAttributeDefMap(AttributeDefinition... attrs) {
		Map<String, AttributeDefinition> nmap = new HashMap<String, AttributeDefinition>();
		for (AttributeDefinition def : attrs) {
			nmap.put(def.getKey(), def);
		}
		return nmap;
	}

	public static boolean attributesDefsEquals(Map<String, AttributeDefinition> attributes1, Map<String, AttributeDefinition> attributes2) {
		// Key sets must match exactly, and definitions are compared by reference.
		Set<String> notwas = new HashSet<String>(attributes2.keySet());
		for (String s : attributes1.keySet()) {
			if (!notwas.contains(s)) {
				return false;
			}
			notwas.remove(s);
			AttributeDefinition ad1 = attributes1.get(s);
			AttributeDefinition ad2 = attributes2.get(s);
			if (ad1 != ad2) {
				return false;
			}
		}
		return notwas.isEmpty();
	}

	public AttributeDefinition createAttributeDescription(String key, IValueProvider vp) {
		// The definition uses this node as its origin.
		return new AttributeDefinition(getNode().getUUId(), key, vp);
	}

	public static String getNodeRawTypeByA(UUID uuid, Map<String, Attribute> attributes) {
		if (attributes == null) {
			return null;
		}
		Attribute typeAttr = attributes.get("_type");
		AttributeDefinition alist = typeAttr == null ? null : typeAttr.getDefinition();
		if (alist != null && alist.getRawValue() != null) {
			// The "_type" raw value is cast to String.
			return (String) alist.getRawValue().getValue();
		}
		return null;
	}

	public static String getNodeRawTypeByAD(UUID uuid, Map<String, AttributeDefinition> attributes) {
		if (attributes == null) {
			return null;
		}
		AttributeDefinition alist = attributes.get("_type");
		if (alist != null && alist.getRawValue() != null) {
			return (String) alist.getRawValue().getValue();
		}
		return null;
	}

	public Map<String, AttributeDefinition> getLocalDMap() {
		// Local keys are resolved through getAttribute, and definitions are collected for those
		// that resolve.
		Map<String, AttributeDefinition> map = new HashMap<String, AttributeDefinition>();
		for (String s : getLocalAttributeKeys()) {
			Attribute attr = getAttribute(s);
			if (attr != null) {
				map.put(s, attr.getDefinition());
			}
		}
		return map;
	}

	public Map<String, AttributeDefinition> getPropogatingAttributeDefs() {
		Map<String, AttributeDefinition> ad = new HashMap<String, AttributeDefinition>();
		Map<String, Attribute> attrMap = getActiveAttributes();
		Set<String> lates = null;
		for (Map.Entry<String, Attribute> entry : attrMap.entrySet()) {
			if (entry.getValue() != null) {
				AttributeAvailability av = entry.getValue().getAvailability();
				// && binds tighter than ||, so SUBTREE entries of any origin are taken, but
				// DIRECT_CHILDREN entries only when they originate here.
				if (av == AttributeAvailability.SUBTREE || av == AttributeAvailability.DIRECT_CHILDREN && entry.getValue().getOrigin().equals(getNode().getUUId())) {
					ad.put(entry.getKey(), entry.getValue().getDefinition());
				} else {
					// Other keys that some node has registered as inheritable are deferred to the
					// upward search below.
					Set<UUID> nodes = Instantiator.getRootTree(getNode().getTreeDB()).attrRootCache.get(entry.getKey());
					if (nodes != null && !nodes.isEmpty()) {
						if (lates == null) {
							lates = new HashSet<String>();
						}
						lates.add(entry.getKey());
					}
				}
			}
		}
		if (lates != null) {
			Set<TreeNode> washere = new HashSet<TreeNode>();
			LinkedList<TreeNode> toh = new LinkedList<TreeNode>();
			Map<TreeNode, Integer> deep = new HashMap<TreeNode, Integer>();
			Set<String> tor = new HashSet<String>();
			deep.put(this.node, 0);
			toh.add(this.node);
			// Breadth-first walk upward: clone parents keep the current depth and work parents add
			// one. For example, a key that is LOCAL here but defined as SUBTREE on parent P
			// resolves at depth 1 to P's definition. The walk stops once every deferred key is
			// found or no nodes remain.
			while (!toh.isEmpty() && !lates.isEmpty()) {
				TreeNode node = toh.remove(0);
				Integer dp = deep.get(node);
				tor.clear();
				for (String s : lates) {
					Attribute attr = node.attrs().getAttribute(s);
					if (attr != null) {
						AttributeAvailability av = attr.getAvailability();
						if (av == AttributeAvailability.DIRECT_CHILDREN) {
							// DIRECT_CHILDREN counts only at depth 0, meaning this node or its
							// clone-parent chain, and only at its own origin.
							if (dp == 0 && attr.getOrigin().equals(node.getUUId())) {
								ad.put(s, attr.getDefinition());
								tor.add(s);
							}
						} else {
							if (av == AttributeAvailability.SUBTREE) {
								ad.put(s, attr.getDefinition());
								tor.add(s);
							}
						}
					}
				}
				for (String s : tor) {
					lates.remove(s);
				}
				TreeNode cp = node.getCloneParent();
				if (cp != null && !washere.contains(cp)) {
					toh.add(cp);
					deep.put(cp, dp);
				}
				TreeNode par = node.getWorkParent();
				if (par != null && !washere.contains(par)) {
					toh.add(par);
					deep.put(par, dp + 1);
				}
			}
		}
		return ad;
	}

	public Map<String, AttributeDefinition> getActiveAttributeDefs() {
		Map<String, AttributeDefinition> ad = new HashMap<String, AttributeDefinition>();
		Map<String, Attribute> am = getActiveAttributes();
		for (String s : am.keySet()) {
			if (am.get(s) != null) {
				ad.put(s, am.get(s).getDefinition());
			}
		}
		return ad;
	}

	public Map<String, AttributeDefinition> getAvailableAttributeDefs() {
		Map<String, AttributeDefinition> ad = new HashMap<String, AttributeDefinition>();
		Map<String, Attribute> am = getAvailableAttributes();
		for (String s : am.keySet()) {
			// Virtual names without a definition map to null in getAvailableAttributes and are
			// skipped here.
			if (am.get(s) != null) {
				ad.put(s, am.get(s).getDefinition());
			}
		}
		return ad;
	}

	public Map<String, AttributeDefinition> getRawDMap() {
		Map<String, AttributeDefinition> adm = new HashMap<String, AttributeDefinition>();
		// Reads the map without the lock and assumes no null values.
		for (String s : attributes.keySet()) {
			adm.put(s, attributes.get(s).getDefinition());
		}
		return adm;
	}

	public static Map<String, AttributeDefinition> toDefMap(Map<String, Attribute> attributes) {
		Map<String, AttributeDefinition> ad = new HashMap<String, AttributeDefinition>();
		for (String s : attributes.keySet()) {
			// Unlike the other def-map builders, null entries are kept as null.
			if (attributes.get(s) != null) {
				ad.put(s, attributes.get(s).getDefinition());
			} else {
				ad.put(s, null);
			}
		}
		return ad;
	}

	public ChangesSet<AttributeDefinition> getChanged() {
		// Returns the live change set, not a copy.
		return changes;
	}

	public void setChanged(ChangesSet<AttributeDefinition> changesSet) {
		// Replaces the change set without locking, so later edits are recorded into the given set.
		changes = changesSet;
	}

	public static void updateMap(Map<String, AttributeDefinition> map, ChangesSet<Attribute> changes) {
		// Applies the new side of a change set: a null attribute removes the key, and anything
		// else stores its definition.
		Map<String, Attribute> newA = changes.getNewMap();
		for (Map.Entry<String, Attribute> entry : newA.entrySet()) {
			Attribute attr = entry.getValue();
			if (attr == null) {
				map.remove(entry.getKey());
			} else {
				map.put(entry.getKey(), entry.getValue().getDefinition());
			}
		}
	}

	public void clearChanges() {
		changes.clear();
	}


	public static Set<String> formPredDeps(String predicate, AttributeStorage storage) {
		String formula = predicate;
		if (formula == null) {
			return new HashSet<String>();
		}
		Set<String> dep = new HashSet<String>();

		for (String s : storage.getAllAttributeKeys()) {
			// Dependencies are found by substring match, so for predicate "prio > 2" the keys
			// "prio", "p" and "r" would all be included. A null predicate yields an empty set.
			if (formula.indexOf(s) > -1) {
				dep.add(s);
			}
		}
		return dep;
	}

	public void updateAttribute(String key) {
		Attribute attr = getAttribute(key);
		if (attr != null) {
			Object newValue = attr.getDefinition().getValue(this);
			// Proceeds only when the recomputed value differs from the cached one, with null equal
			// to null.
			if (!(attr.getValue() == null && newValue == null) && !(attr.getValue() != null && attr.getValue().equals(newValue))) {
				AttributeDefinition current = getWorkAttributeDefinition(key);
				// The same definition is forced into the change set so that commit re-instantiates
				// it. current is read before this, so a commit runs only if the working definition
				// already differed, for example because of an earlier pending change. Otherwise
				// the forced change stays pending.
				putToAttributes(attr.getDefinition(),true);
				if (current != attr.getDefinition()) {
					getNode().commitAttributes();
				}
			}
		} else {
			AttributeDefinition ad = getNode().getVirtualAttributeDefinition(key);
			if (ad != null) {
				// A key with no attribute but a virtual definition is forced into the change set
				// and committed at once.
				putToAttributes(ad,true);
				getNode().commitAttributes();
			}
		}
	}

	public AttributeDefinition getAttributeDefinition(String s) {
		// Pending changes are ignored here, unlike getWorkAttributeDefinition, and the map is read
		// without the lock.
		if (attributes.containsKey(s)) {
			Attribute attr = attributes.get(s);
			if (attr != null) {
				return attr.getDefinition();
			}
		}
		return node.getVirtualAttributeDefinition(s);
	}

	public void commitChanges(ChangesSet<Attribute> cs, boolean save) {
		Map<String, Attribute> newa = cs.getNewMap();
		// The map is updated first: null entries are removed with provider detach and cache
		// cleanup, and others are written through setAttribute(Attribute). Pending definitions are
		// then cleared and the change set is passed to the database commit.
		for (Map.Entry<String, Attribute> entry : newa.entrySet()) {
			Attribute newAttr = entry.getValue();
			if (newAttr == null) {
				actualRemoveFromAttributeList(entry.getKey());
			} else {
				setAttribute(newAttr);
			}
		}
		clearChanges();
		getNode().getTreeDB().commitAttributes(getNode(), cs, save);
	}

	public Attribute removeAttributeCommit(String key) {
		// Raw removal without the lock, provider detach or cache cleanup, unlike
		// actualRemoveFromAttributeList.
		return attributes.remove(key);
	}

	public static String[] toStringArray(AttributeStorage storage, Attribute attribute, String[] defvalue) {
		TypedValue tv = attribute.getTValue();
		if (tv != null && tv.getValue() != null) {
			// A LIST becomes one string per element, rendered with the list's element type, so a
			// two-element list gives a two-element array. Any other type gives a one-element
			// array, and def covers a missing or null value.
			if (tv.getType().equals(AttributeType.LIST)) {
				ListValue lv = (ListValue) tv.getGValue();
				String[] res = new String[lv.getValues().size()];
				int i = 0;
				for (Object o : lv) {
					res[i++] = Attribute.valueToString(storage, lv.getType(), o);
				}
				return res;
			} else {
				String[] res = new String[1];
				res[0] = Attribute.valueToString(storage, tv.getType(), tv.getValue());
				return res;
			}
		}
		return defvalue;
	}

	public String[] toStringArray(Attribute attribute, String[] def) {
		return toStringArray(this, attribute, def);
	}

}

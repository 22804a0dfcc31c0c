/*
 * Keeps a process-wide, static registry of instance trees. An instance tree is a virtual TreeDB,
 * loaded through a TreeInstancer from an instance node under a root tree's "/Instances" folder,
 * that clones the root tree's top-level nodes. Trees and instancers are keyed by strings made of a
 * tree name, "|" and a node UUID, built by getId from the tree reached through getRootTree.
 * loadDBs rebuilds the registry from stored instance nodes and their hidden attributes,
 * initVirtualTreeDB creates a new instance, and removeInstance, removeTempInstances and clearCache
 * take entries out again. Several methods guard the shared maps with one static
 * ReentrantReadWriteLock, and helpers answer clone questions through "_cloneparent" attributes and
 * the reuses map.
 */
package com.galdafen.requality.core.instancer;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.DefaultTreeChangeListener;
import com.galdafen.requality.core.DefaultUUIDGenerator;
import com.galdafen.requality.core.IStorageSource;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.NodeNotFoundException;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.TemplValueProvider;
import com.galdafen.requality.nodetypes.Requirement;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds only static fields and static methods, so the registry is shared by every caller in the
 * process.
 */
public class Instantiator {
	
	/**
	 * Hidden attribute on an instance node holding the full id (tree name, "|", UUID) of the tree
	 * it was created from; loadDBs reads it back and keeps only the part after the last "|".
	 */
	private static final String PARENT_ROOT = "_%parentRoot";
	/**
	 * Hidden attribute holding the name an instance was created under; loadDBs uses its value as
	 * the key in rootToInstances.
	 */
	private static final String INST_NAME = "_%instName";
	/**
	 * Key of the boolean attribute written by initVirtualTreeDB and read by removeTempInstances
	 * with a default of false.
	 */
	public static final String ATTR_TEMP = "_temporary";
	
	/**
	 * Instance name that stands for the base tree itself: initVirtualTreeDB and
	 * getExistVirtualTreeDBByInstName return the given db for it instead of creating or looking up
	 * an instance. It is public and not final, so any code can reassign it.
	 */
	public static String DEFAULT_INSTANCE_NAME = "_default";
	
	/**
	 * Maps an id string to its TreeDB: instance trees under their instance id and, through
	 * getRootTree and initVirtualTreeDB, base trees under their root node id.
	 */
	private static Map<String, TreeDB> rootToDBMap = new HashMap<String, TreeDB>();
	/**
	 * Caches one TreeInstancer per instance id, so loadOrCreateTi returns the same object on
	 * repeated calls.
	 */
	private static Map<String, TreeInstancer> rootToTI = new HashMap<String, TreeInstancer>();
	/**
	 * Maps each loaded instance tree to the tree it was instantiated from; getRootTree and
	 * getBaseTree use it to go one level up, and isVRoot treats every key as a virtual root.
	 */
	private static Map<TreeDB, TreeDB> iDBToRootDB = new HashMap<TreeDB, TreeDB>();
	/**
	 * Root ids for which loadDBs has already run, so later calls for the same tree return early.
	 */
	private static Set<String> initiated = new HashSet<String>();
	
	/**
	 * One lock for all the static maps. Being reentrant, it lets a thread holding the write lock
	 * take it or the read lock again, which the recursive methods here do.
	 */
	private static ReentrantReadWriteLock instLock = new ReentrantReadWriteLock();
	private static ReentrantReadWriteLock.ReadLock readLockObj = instLock.readLock();
	private static ReentrantReadWriteLock.WriteLock writeLockObj = instLock.writeLock();
	
	/**
	 * Maps a parent root id to its instances, name to instance id. An instance id can itself be a
	 * key, forming the nested instance tree that recInitInst, recClear and getVirtualTreeDBs walk.
	 */
	private static Map<String, Map<String, String>> rootToInstances = new HashMap<String, Map<String, String>>();

	/**
	 * Removes rid and, depth first, every instance registered under it from all the maps. The last
	 * loop then clears each rootToTI key that starts with the text of rid before its first "|". It
	 * iterates over a copy of the key set because the recursive calls remove keys. rid must
	 * contain "|", as every id from getId does.
	 */
	private static void recClear(String rid) {
		writeLock();
		try {
			if (rootToInstances.containsKey(rid)) {
				for (String name : rootToInstances.get(rid).keySet()) {
					recClear(rootToInstances.get(rid).get(name));
				}
				rootToInstances.remove(rid);
			}
			initiated.remove(rid);
			rootToTI.remove(rid);
			TreeDB db = rootToDBMap.remove(rid);
			if (db != null) {
				iDBToRootDB.remove(db);
			}
			for (String s : new HashSet<String>(rootToTI.keySet())) {
				if (s.startsWith(rid.substring(0, rid.indexOf("|")))) {
					recClear(s);
				}
			}
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Clears the registry entries reached from the db's root node id; a tree without a root node
	 * is left alone, and any exception is printed rather than thrown.
	 */
	public static void clearCache(TreeDB db) {
		try {
			TreeNode node = db.getRootNode();
			if (node == null)
				return;
			UUID root = node.getUUId();
			String rid = getId(root, db);
			recClear(rid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the id from the tree returned by getRootTree, so an id made through an instance tree
	 * carries its parent's name.
	 */
	public static String getId(UUID uid, TreeDB tree) {
		return getId(uid, tree, false);
	}

	/**
	 * Returns tree name, "|" and the UUID string; for example, a tree named Specs gives "Specs|"
	 * followed by the UUID. With isroot false the name comes from getRootTree(tree). A null uid
	 * yields null.
	 */
	public static String getId(UUID uid, TreeDB tree, boolean isroot) {
		if (uid == null)
			return null;
		if (!isroot)
			tree = getRootTree(tree);
		return tree.getName() + "|" + uid.toString();
	}

	public static TreeDB getRootTree(TreeDB db) {
		// Uses a depth of 4, the same value initVirtualTreeDB passes explicitly.
		return getRootTree(db, 4);
	}

	/**
	 * Goes up exactly one level: an instance tree listed in iDBToRootDB yields its parent. Any
	 * other loaded tree is registered in rootToDBMap under its own root id and returned itself.
	 * deep only stops the call when below 1 and does not limit further steps. Null or unloaded
	 * trees come back unchanged.
	 */
	public static TreeDB getRootTree(TreeDB db, int deep) {
		if (db == null)
			return db;
		if (!db.isLoaded())
			return db;
		if (deep < 1)
			return db;
		if (!iDBToRootDB.containsKey(db)) {
			String rootId = getId(db.getRootNodeUUID(), db, true);
			rootToDBMap.put(rootId, db);
			return db;
		} else {
			return iDBToRootDB.get(db);
		}
	}

	/**
	 * A non-virtual tree is its own base; a virtual one maps to its parent through iDBToRootDB, or
	 * to null when it is not registered.
	 */
	public static TreeDB getBaseTree(TreeDB fakedb) {
		readLock();
		try {
			if (!fakedb.isVirtual()) {
				return fakedb;
			} else {
				TreeDB root = iDBToRootDB.get(fakedb);
				if (root == null) {
					return null;
				}
				return root;
			}
		} finally {
			readUnlock();
		}
	}

	/**
	 * Trees for which initVirtualTreeDB is currently creating an instance node; a tree already
	 * listed here skips the creation step.
	 */
	private static List<TreeDB> instLoading = new ArrayList<TreeDB>();

	/**
	 * Reports whether a tree is registered in rootToDBMap under the id of uuId; a null uuId counts
	 * as present.
	 */
	public static boolean haveVirtualTreeDB(TreeDB db, UUID uuId) {
		readLock();
		try {
			db = getRootTree(db);
			if (uuId == null) {
				return true;
			}
			String id = getId(uuId, db);
			TreeDB existing = getExistVirtualTreeDBByRoot(db, id);
			if (existing == null) {
				return false;
			}
			return true;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Checks the instances directly under where first, then searches each child instance depth
	 * first, for the instance whose id equals what. Returns the name it was registered under, or
	 * null.
	 */
	private static String getVTreeName(String where, String what) {
		readLock();
		try {
			
			Map<String, String> map = rootToInstances.get(where);
			if (map != null) {
				for (String key : map.keySet()) {
					if (map.get(key).equals(what)) return key;
				}
				for (String key2 : map.keySet()) {
					String result = getVTreeName(map.get(key2), what);
					if (result != null) return result;
				}
			}
			return null;
		} finally {
			readUnlock();
		}
	}

	/**
	 * When uuId names a node of the root tree, returns the tree registered under that node's id,
	 * falling back to the root tree. When uuId is null or absent, returns db itself. When db has
	 * no root node UUID, returns the root tree.
	 */
	public static TreeDB getExistVirtualTreeDB(TreeDB db, UUID uuId) {
		TreeDB root = getRootTree(db);
		UUID uroot = db.getRootNodeUUID();
		if (uroot == null)
			return root;
		if (uuId != null && root.isNodeExist(uuId)) {
			String whid = getId(uuId, db);
			TreeDB rch = getExistVirtualTreeDBByRoot(db, whid);
			if (rch != null)
				return rch;
			else
				return getRootTree(db);
		} else {
			return db;
		}
	}

	/**
	 * Builds a listener for an instance tree. After a node that is its own virtual root is
	 * deleted, the whole instance is unregistered, and the base tree's "/Instances" folder is
	 * deleted once it has no work children left. Only the moment after deletion is handled.
	 */
	private static ITreeChangeListener delListener(final TreeDB db, final TreeDB instTree) {
		return new DefaultTreeChangeListener() {

			@Override
			public void deleted(TreeNode node, boolean internal, Moment m) {
				if (m == Moment.BEFORE)
					return;
				if (isVRoot(node)) {
					TreeDB root = getRootTree(node.getTreeDB());
					removeInstance(instTree, node.getUUId());
					TreeNode instancesNode = root.getNode("/Instances");
					if (instancesNode != null && instancesNode.getWorkChildrenUUIDs(true).size() == 0) {
						instancesNode.delete();
					}
				}
			}

		};
	}

	/**
	 * Returns the cached instancer for instR's id, or else creates one and caches it. Its base
	 * storage is prevInst when given, else db's storage, and rootId is the node id of instR in the
	 * root tree's storage.
	 */
	private static TreeInstancer loadOrCreateTi(UUID instR, final TreeDB db, final TreeInstancer prevInst, Map<String, Object> initPar) {
		String instId = getId(instR, db);
		if (rootToTI.containsKey(instId)) {
			return rootToTI.get(instId);
		}
		TreeInstancer ti = null;
		TreeDB rootT = getRootTree(db);
		String rootId = rootT.getStorage().getNodeId(instR);
		if (prevInst != null) {
			IStorageSource storageSource = new IStorageSource() {
				
				@Override
				public ITreeStorage getBaseStorage() {
					return prevInst;
				}
			};
			ti = new TreeInstancer(db, instR, rootId, storageSource, prevInst);
		} else {
			IStorageSource storageSource = new IStorageSource() {
				
				@Override
				public ITreeStorage getBaseStorage() {
					return db.getStorage();
				}
			};
			ti = new TreeInstancer(db, instR, rootId, storageSource);
		}
		rootToTI.put(instId, ti);
		return ti;
	}

	/**
	 * Parses the UUID after the last "|" of an id such as "Specs|" plus a UUID. Returns null when
	 * there is no "|"; UUID.fromString throws for a malformed tail.
	 */
	private static UUID getUUID(String instR) {
		int pos = instR.lastIndexOf("|");
		if (pos > -1)
			return UUID.fromString(instR.substring(pos + 1));
		else
			return null;
	}

	/**
	 * Rebuilds the registry for db once per root id. It reads every live child of the root's
	 * "Instances" node and files it as name to child id under the id of its parent. It then loads
	 * the nested instance trees through recInitInst and creates the type root's instancer. The id
	 * goes into initiated before any work, so a later call returns early even if this load failed;
	 * exceptions are printed, not thrown.
	 */
	public static void loadDBs(TreeDB db) {
		if (db == null)
			return;
		TreeDB root = getRootTree(db);
		String id = getId(db.getRootNodeUUID(), db);
		if (initiated.contains(id))
			return;
		writeLock();
		try {
			UUID rid = root.getRootNodeUUID();
			initiated.add(getId(rid, db));
			UUID instancesUUID = null;
			for (UUID uid : db.getStorage().getChildren(rid)) {
				if (db.getStorage().getNodeId(uid).equals("Instances")) {
					instancesUUID = uid;
					break;
				}
			}
			if (instancesUUID != null) {
				for (UUID child : db.getStorage().getChildren(instancesUUID)) {
					if (child != null && db.isNodeExist(child)) {
						Map<String, AttributeDefinition> attrs = db.getStorage().getAttributes(child);
						AttributeDefinition nameAttr = attrs.get(INST_NAME);
						String name = null;
						if (nameAttr != null && nameAttr.getRawValue() != null) {
							Object value = nameAttr.getRawValue().getValue();
							if (value != null)
								name = value.toString();
						}
						nameAttr = attrs.get(PARENT_ROOT);
						String parentRoot = null;
						if (nameAttr != null && nameAttr.getRawValue() != null) {
							Object value = nameAttr.getRawValue().getValue();
							if (value != null)
								parentRoot = value.toString();
						}
						// Children without a parent root value are not registered. Only the UUID
						// part of the stored id is kept, and the id is rebuilt from db. A child
						// without an _%instName value is filed under a null name.
						if (parentRoot != null) {
							UUID parentRootUUID = getUUID(parentRoot);
							String parentRootId = getId(parentRootUUID, db);
							String childId = getId(child, db);
							if (!rootToInstances.containsKey(parentRootId)) {
								rootToInstances.put(parentRootId, new HashMap<String, String>());
							}
							rootToInstances.get(parentRootId).put(name, childId);
						}
					}
				}
			}

			Map<String, String> inst = rootToInstances.get(id);
			if (inst != null) {
				for (String key : inst.keySet()) {
					recInitInst(db, rootToInstances.get(id).get(key));
				}
			}
			// The instancer stored in dbToInstancer starts at the requirement type root, or at the
			// tree root when no Instances folder was found; without either node nothing is stored.
			TreeNode typeRoot = db.getNode(Requirement.getTypeRootQId());
			if (instancesUUID == null) {
				typeRoot = db.getRootNode();
			}
			if (typeRoot == null) {
				return;
			}
			UUID instR = typeRoot.getUUId();

			TreeInstancer ti = loadOrCreateTi(instR, db, null, null);

			if (instR == null)
				RLogger.logInfo("instr null");
			dbToInstancer.put(db, ti);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			writeUnlock();
		}
	}

	/**
	 * Loads the instance tree for instId one abstraction level above db and registers it in
	 * rootToDBMap and iDBToRootDB. It then recurses with the new tree as the base for instances
	 * nested under it.
	 */
	private static void recInitInst(TreeDB db, String instId) {
		UUID rid = getUUID(instId);
		TreeInstancer ti = loadOrCreateTi(rid, db, null, null);
		TreeDB instTree = TreeDB.load(ti, new DefaultUUIDGenerator(), db.getLevelOfAbstraction() + 1, db);
		rootToDBMap.put(instId, instTree);
		iDBToRootDB.put(instTree, db);
		Map<String, String> inst = rootToInstances.get(instId);
		if (inst != null) {
			for (String key : inst.keySet()) {
				recInitInst(instTree, rootToInstances.get(instId).get(key));
			}
		}
	}
	/**
	 * Maps a node UUID to the virtual nodes that reuse it; isCloneEquals and getClonesAndVnodes
	 * treat those as clones of it.
	 */
	public static Map<UUID, Set<VirtualNode>> reuses = new HashMap<UUID, Set<VirtualNode>>();
	/**
	 * Reverse direction of reuses, from a virtual node to the UUID it reuses.
	 */
	public static Map<VirtualNode, UUID> revreuses = new HashMap<VirtualNode, UUID>();

	/**
	 * Adds the UUIDs of virtual nodes reusing uuId to the stored clones and drops uuId itself; it
	 * changes the fresh set that getClones returns.
	 */
	public static Collection<UUID> getClonesAndVnodes(UUID uuId, TreeDB db) {
		db = getRootTree(db);
		Collection<UUID> clones = getClones(uuId, db);
		if (reuses.containsKey(uuId)) {
			for (VirtualNode vn : reuses.get(uuId)) {
				clones.add(vn.getUUId());
			}
		}
		clones.remove(uuId);
		return clones;
	}

	/**
	 * Copies the clones found by TreeInstancer.getClones in the root tree into a new HashSet,
	 * removing duplicates.
	 */
	public static Collection<UUID> getClones(UUID uuId, TreeDB db) {
		db = getRootTree(db);
		HashSet<UUID> clones = new HashSet<UUID>();
		clones.addAll(TreeInstancer.getClones(db, db.getStorage(), uuId, null));
		return clones;
	}

	/**
	 * Tells whether uid is what or a clone of it. The result is true when a virtual node reusing
	 * uid has what's UUID, when uid equals what, or when some ancestor along the "_cloneparent"
	 * chain does; reuses are checked at each step. A node whose clone parent is itself, a missing
	 * attribute or a null uid ends the walk with false.
	 */
	private static boolean isCloneEquals(TreeDB db, UUID uid, UUID what) {
		Set<VirtualNode> ruses = reuses.get(uid);
		if (ruses != null) {
			for (VirtualNode v : ruses) {
				if (v.getUUId().equals(what))
					return true;
			}
		}
		if (uid == null)
			return false;
		if (uid.equals(what)) {
			return true;
		} else {

			Object parentValue = AttributeStorage.getAttributeDefValue(db, db.getStorage().getAttributes(uid), uid, "_cloneparent");
			if (parentValue != null) {
				String parentId = parentValue.toString();
				if (parentId.equals(uid.toString()))
					return false;
				return isCloneEquals(db, UUID.fromString(parentId), what);
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns, loaded from db, the first active work child of node that is fromString or comes
	 * from it through clone parents or reuses; otherwise null.
	 */
	public static TreeNode getChildOrClone(TreeDB db, TreeNode node, UUID fromString) {
		List<UUID> childs = node.getActiveWorkChildrenUUIDs();
		if (childs != null) {
			for (UUID uid : childs) {
				if (isCloneEquals(db, uid, fromString))
					return db.getNode(uid);
			}
		}
		return null;
	}

	/**
	 * A node is a virtual root when its _%virtstatus value equals its own UUID string, as
	 * initVirtualTreeDB writes on each instance node.
	 */
	protected static boolean isVRoot(TreeNode node) {
		Attribute attr = node.attrs().getAttribute("_%virtstatus");
		if (attr != null) {
			if (attr.getValue() != null) {
				Object value = attr.getValue();
				if (value != null) {
					if (value.equals(node.getUUId().toString())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Instancer for each tree's type root, filled by loadDBs and searched by gatherVirtualStorage.
	 */
	private static Map<TreeDB, TreeInstancer> dbToInstancer = new HashMap<TreeDB, TreeInstancer>();

	/**
	 * Finds the instance tree by name (the default name gives pdb itself), then its instancer.
	 * When none is found, one is created for the tree's root node. Returns null when no tree has
	 * that name.
	 */
	public static TreeInstancer getVirtualStorage(TreeDB pdb, String name) {
		TreeDB db = getExistVirtualTreeDBByInstName(pdb, name);
		if (db != null) {
			TreeInstancer ti = gatherVirtualStorage(db);
			if (ti == null) {
				ti = loadOrCreateTi(db.getRootNodeUUID(), db, null, null);
			}
			return ti;
		}
		return null;
	}

	/**
	 * A virtual tree gives its own VStorage. A base tree gives the instancer stored by loadDBs for
	 * any tree with the same resource name, found by a linear scan; otherwise the result is null.
	 */
	public static TreeInstancer gatherVirtualStorage(TreeDB rdb) {
		if (rdb != null) {
			if (rdb.isVirtual()) {
				return rdb.getVStorage();
			}
			if (!rdb.isVirtual()) {
				for (TreeDB db : dbToInstancer.keySet()) {
					if (db != null && db.getResName() != null)
						if (db.getResName().equals(rdb.getResName()))
							return dbToInstancer.get(db);
				}
			}
		}
		return null;
	}

	/**
	 * Closes instTree and drops it from the maps under the write lock. The parent is read from
	 * iDBToRootDB before that entry is removed. Only when a parent exists are the tree's storage
	 * deleted and the name entry pointing at this instance removed from the parent's map. The id
	 * is built through instTree, so its prefix is the parent tree's name, matching
	 * initVirtualTreeDB.
	 */
	public static void removeInstance(TreeDB instTree, UUID iroot) {
		writeLock();
		try {
			getRootTree(instTree);
			String iiroot = Instantiator.getId(iroot, instTree);
			TreeDB droot = iDBToRootDB.get(instTree);
			instTree.close();
			rootToDBMap.remove(iiroot);
			iDBToRootDB.remove(instTree);
			rootToInstances.remove(iiroot);
			String torem = null;
			if (droot != null) {
				instTree.getStorage().deleteStorage();
				String drid = Instantiator.getId(droot.getRootNodeUUID(), droot);
				if (rootToInstances.get(drid) != null) {
					for (String s : rootToInstances.get(drid).keySet()) {
						if (s != null)
							if (rootToInstances.get(drid).get(s).equals(iiroot)) {
								torem = s;
								break;
							}
					}
					if (torem != null) {
						rootToInstances.get(drid).remove(torem);
					}
				}
			}
		} finally {
			writeUnlock();
		}
	}

	private static void writeLock() {
		writeLockObj.lock();
	}

	private static void writeUnlock() {
		writeLockObj.unlock();
	}

	/**
	 * Callers outside this class may take the read lock too. A thread holding only the read lock
	 * blocks if it then enters a method here that takes the write lock, because
	 * ReentrantReadWriteLock does not upgrade a read lock.
	 */
	public static void readLock() {
		readLockObj.lock();
	}

	public static void readUnlock() {
		readLockObj.unlock();
	}

	/**
	 * Resolves each clone UUID to a node of the root tree through getCachedNodeOrVirt. Clones that
	 * come back null or throw are left out, so the list can be shorter than the UUID set.
	 */
	public static List<TreeNode> getClones(TreeDB db, TreeNode node) {
		readLock();
		try {
			TreeDB vdb = getRootTree(db);
			Collection<UUID> uids = getClones(node.getUUId(), vdb);
			List<TreeNode> nodes = new LinkedList<TreeNode>();
			for (UUID uid : uids) {
				try {
					TreeNode cloned = vdb.getCachedNodeOrVirt(uid);
					if (cloned != null) {
						nodes.add(cloned);
					}
				} catch (Exception e) {
					
				}
			}
			return nodes;
		} finally {
			readUnlock();
		}
	}

	/**
	 * Finds a cached instancer with the same root node as treeInstancer and returns the tree
	 * stored under that instancer's id. The result may be null when no tree is registered under
	 * it.
	 */
	public static TreeDB getVirtualTreeDB(TreeInstancer treeInstancer) {
		readLock();
		try {
			for (String s : rootToTI.keySet()) {
				if (rootToTI.get(s) != null) {
					if (rootToTI.get(s).getRootNode().equals(treeInstancer.getRootNode()))
						return rootToDBMap.get(s);
				}
			}
		} finally {
			readUnlock();
		}
		return null;
	}

	/**
	 * Every tree registered as an instance tree counts as a virtual root for any uuid; otherwise
	 * the _%virtstatus value from attrs must equal uuid's string.
	 */
	public static boolean isVRoot(TreeDB db, UUID uuid, Map<String, Attribute> attrs) {
		if (iDBToRootDB.containsKey(db)) {
			return true;
		}
		Object o = AttributeStorage.getAttributeValue(db, attrs, uuid, "_%virtstatus");
		if (o != null && uuid.toString().equals(o)) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as isVRoot, read from attribute definitions rather than resolved attributes.
	 */
	public static boolean isDefVRoot(TreeDB db, UUID uuid, Map<String, AttributeDefinition> attrs) {
		if (iDBToRootDB.containsKey(db)) {
			return true;
		}
		Object o = AttributeStorage.getAttributeDefValue(db, attrs, uuid, "_%virtstatus");
		if (o != null && uuid.toString().equals(o)) {
			return true;
		}
		return false;
	}

	/**
	 * Collects every instance tree below treeDB, descending through nested instances. Instances
	 * with no tree in rootToDBMap are skipped along with their descendants.
	 */
	public static Collection<? extends TreeDB> getVirtualTreeDBs(TreeDB treeDB) {
		readLock();
		try {
			Set<TreeDB> vtrees = new HashSet<TreeDB>();
			String iroot = getId(treeDB.getRootNodeUUID(), treeDB);
			Map<String, String> insts = rootToInstances.get(iroot);
			if (insts != null) {
				for (String instId : insts.values()) {
					if (rootToDBMap.containsKey(instId)) {
						vtrees.add(rootToDBMap.get(instId));
						vtrees.addAll(getVirtualTreeDBs(rootToDBMap.get(instId)));
					}
				}
			}
			return vtrees;
		} finally {
			readUnlock();
		}
	}

	/**
	 * name is an id string as made by getId, not an instance name. Returns null when db is null,
	 * not loaded or without storage, or when nothing is registered under that id.
	 */
	public static TreeDB getExistVirtualTreeDBByRoot(TreeDB db, String name) {
		if (db == null) {
			return null;
		}
		if (!db.isLoaded()){
			return null;
		}
		if (db.getStorage() == null){
			return null;
		}
		readLock();
		try {
			if (!rootToDBMap.containsKey(name)) {
				return null;
			} else {
				return rootToDBMap.get(name);
			}
		} finally {
			readUnlock();
		}
	}

	public static TreeDB getExistVirtualTreeDBByInstName(TreeDB db, String name) {
		if (db == null)
			return null;
		if (!db.isLoaded())
			return null;
		if (db.getStorage() == null)
			return null;
		readLock();
		try {
			String uroot = getId(db.getRootNodeUUID(), db);

			Map<String, String> map = rootToInstances.get(uroot);
			// The default name returns db itself before the instance map is searched, even when db
			// has no instances.
			if (name.equals(DEFAULT_INSTANCE_NAME))
				return db;
			if (map == null || !map.containsKey(name)) {
				return null;
			}
			return rootToDBMap.get(map.get(name));
		} finally {
			readUnlock();
		}
	}

	/**
	 * Creates or replaces the instance called name under db and returns its loaded virtual tree,
	 * or null on failure or an unusable db. A null or default name returns db itself, and a name
	 * equal to the storage name throws.
	 */
	public static TreeDB initVirtualTreeDB(TreeDB db, String name, Object initValue, Map<String, Object> initPar, boolean temp) {
		if (db == null)
			return null;
		if (!db.isLoaded())
			return null;
		if (db.getStorage() == null)
			return null;
		String uroot = getId(db.getRootNodeUUID(), db);
		if (uroot == null)
			return null;
		if (name == null || name.equals(DEFAULT_INSTANCE_NAME)) {
			return db;
		}
		if (db.getStorage().getName().equals(name)) {
			throw new RuntimeException("Name is already used!");
		}
		TreeDB root = getRootTree(db, 4);
		writeLock();
		boolean loading = false;
		String instR = null;
		Map<String, String> map = rootToInstances.get(uroot);
		if (map == null)
			map = new HashMap<String, String>();
		try {
			// The instance node is created only when db is not already in instLoading. loading
			// records that this call added the entry, so the finally removes only its own.
			if (!instLoading.contains(db)) {
				loading = instLoading.add(db);
				TreeNode node = root.getRootNode();
				if (node == null) {
					return null;
				}
				TreeNode insts = root.getRootNode().findWorkChild("Instances");
				if (insts == null) {
					insts = root.getRootNode().createChild("Instances", "InstancesFolder");
				}
				Map<String, AttributeDefinition> attrs = new HashMap<String, AttributeDefinition>();

				UUID instRU = UUID.randomUUID();
				instR = getId(instRU, db);

				// _%virtstatus holds the node's own UUID, which makes isVRoot true for it;
				// _%parentRoot holds the full parent id, which loadDBs later parses.
				AttributeDefinition def = new AttributeDefinition(instRU, "_%virtstatus", AttributeAvailability.LOCAL, new ConstValueProvider(AttributeType.STRING, instRU.toString()),
						Flag.HIDDEN);
				
				attrs.put("_%virtstatus", def);

				 def = new AttributeDefinition(instRU, INST_NAME, AttributeAvailability.LOCAL, new ConstValueProvider(AttributeType.STRING, name), Flag.HIDDEN);
				attrs.put(INST_NAME, def);
				// Marks whether the instance is temporary; removeTempInstances removes temporary ones.
				attrs.put(ATTR_TEMP, new AttributeDefinition(instRU, ATTR_TEMP, new ConstValueProvider(AttributeType.BOOL, temp), Flag.HIDDEN));
				 def = new AttributeDefinition(instRU, PARENT_ROOT, AttributeAvailability.LOCAL, new ConstValueProvider(AttributeType.STRING, uroot.toString()), Flag.HIDDEN);
				attrs.put(PARENT_ROOT, def);

				 def = new AttributeDefinition(instRU, "_type", AttributeAvailability.LOCAL, new ConstValueProvider(AttributeType.STRING, "InstancesFolder"), Flag.HIDDEN);
				attrs.put("_type", def);
				
				// Only parameters whose names do not start with "_" become SUBTREE attributes, so
				// they cannot replace the hidden ones above; each value is stored as its toString.
				if (initPar != null) {
					for (String s : initPar.keySet()) {
						if (!s.startsWith("_")) {
							AttributeDefinition parDef = new AttributeDefinition(instRU, s, AttributeAvailability.SUBTREE, new ConstValueProvider(AttributeType.STRING, initPar.get(s).toString()),
									AttributeDefinition.detectFlags(s));
							attrs.put(s, parDef);
						}
					}
				}
				// An existing instance node with the same name is deleted first, so creating an
				// instance again replaces it.
				TreeNode old = insts.findWorkChild(name);
				if (old != null) {
					old.delete();
				}
				if (!rootToDBMap.containsKey(uroot))
					rootToDBMap.put(uroot, db);
				// The map may have been created above, so it is put back under the base tree's id.
				map.put(name, instR);
				rootToInstances.put(uroot, map);
				instLoading.remove(db);
				insts.createChild(insts.getUUId(), instRU, name, attrs);

			}
			TreeDB instTree = rootToDBMap.get(instR);
			UUID finstR = getUUID(instR);
			TreeInstancer ti = loadOrCreateTi(finstR, db, null, initPar);

			// The instance tree sits one abstraction level above db and is registered with db as
			// its parent, so getRootTree on it returns db.
			instTree = TreeDB.load(ti, new DefaultUUIDGenerator(), db.getLevelOfAbstraction() + 1, db);
			instTree.setVirtualState(true);
			iDBToRootDB.put(instTree, db);
			// Nodes to clone are the Requirement work children of db's root; if there are none,
			// the TextNode ones are used, and if those are missing too, all work children.
			TreeNode[] reqs = db.getRootNode().getWorkChildren("Requirement", true, true, true);
			if (reqs == null || reqs.length == 0) {
				reqs = db.getRootNode().getWorkChildren("TextNode", true, true, true);
				if (reqs == null || reqs.length == 0) {
					reqs = db.getRootNode().getWorkChildren(null, true, true, true);
				}
			}
			if (instR == null)
				RLogger.logInfo("instr null");
			else
				rootToDBMap.put(instR, instTree);
			for (TreeNode rootreq : reqs) {
				// RestrictedFolder and InstancesFolder nodes are never cloned, so the Instances
				// folder is not copied into its own instance.
				if (!rootreq.getType().equals("RestrictedFolder") && !rootreq.getType().equals("InstancesFolder")) {
					Collection<UUID> childs = ti.getChildren(finstR);
					UUID iroot = null;
					// Reuses an existing child of the instance root with the same id instead of cloning again.
					if (childs != null) {
						for (UUID c : childs) {
							if (rootreq.getId().equals(ti.getNodeId(c))) {
								iroot = c;
								break;
							}
						}
					}
					TreeNode nroot = null;
					if (iroot == null) {
						// The UUID that cloneUUID returns is the one loaded, and that node then
						// has its children refreshed.
						iroot = UUID.randomUUID();
						instTree.setIsLoaded(true);
						iroot = ti.cloneUUID(instTree, iroot, rootreq, finstR, rootreq.getId());
						try {
							nroot = instTree.getNode(iroot, TreeDB.DEFAULT_DEPTH, true);
						} catch (NodeNotFoundException e) {
							e.printStackTrace();
						}
						instTree.updateNodeChildren(nroot);
					} else {
						try {
							nroot = instTree.getNode(iroot, TreeDB.DEFAULT_DEPTH, false);
						} catch (NodeNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
			

			// Deleting the instance's own virtual root in this tree later unregisters it through
			// delListener.
			instTree.addListener(delListener(db, instTree));
			instTree.setIsLoaded();

			// Brings the root attributes in line with initPar. Non-"_" SUBTREE attributes that
			// originate at the instance root start as removal candidates. Each non-"_" initPar key
			// is written as a template attribute and taken off that list, and the rest are
			// removed. For example, existing a and b with initPar {b, c} removes a and sets b and
			// c.
			if (initPar != null) {
				boolean changes = false;
				Set<String> torem = new HashSet<String>();
				for (Map.Entry<String, Attribute> entry : instTree.getRootNode().attrs().getLocalAttributes().entrySet()) {
					if (!entry.getKey().startsWith("_")) {
						Attribute attribute = entry.getValue();
						if (instTree.getRootNode() != null && attribute != null && attribute.getAvailability() == AttributeAvailability.SUBTREE
								&& attribute.getOrigin().equals(instTree.getRootNodeUUID())) {
							torem.add(entry.getKey());
							changes = true;
						}
					}
				}
				for (Map.Entry<String, Object> entry : initPar.entrySet()) {
					if (!entry.getKey().startsWith("_")) {
						torem.remove(entry.getKey());
						changes = true;
						AttributeDefinition ad = new AttributeDefinition(instTree.getRootNode().getUUId(), entry.getKey(), AttributeAvailability.SUBTREE, new TemplValueProvider(
								AttributeType.STRING, entry.getValue().toString()), 0);
						instTree.getRootNode().attrs().setAttribute(ad);
					}
				}
				for (String s : torem) {
					instTree.getRootNode().attrs().removeAttribute(s);
				}
				// Attributes are committed only when something was set or removed.
				if (changes)
					instTree.getRootNode().commitAttributes();
			}

			if (instR == null)
				return null;
			return instTree;

		} catch (Exception e) {
			// Any failure is logged with its stack trace and turned into a null result; the
			// finally clears this call's instLoading entry and releases the lock in every case.
			RLogger.logError("init instance error: " + CoreUtils.getTrace(e));
			return null;
		} finally {
			if (loading)
				instLoading.remove(db);
			writeUnlock();
		}
	}

	/**
	 * Removes each instance under "/Instances" whose _temporary flag is true. Its registered tree,
	 * when one exists, is unregistered through removeInstance, and its node is deleted. The folder
	 * itself is deleted once it has no work children.
	 */
	public static void removeTempInstances(TreeDB db) {
		TreeNode node = db.getNode("/Instances");
		if (node != null) {
			for (TreeNode child : node.getWorkChildren()) {
				if (child.attrs().getBooleanAttributeValue(ATTR_TEMP, false)) {
					TreeDB instTree = getExistVirtualTreeDBByRoot(db, getId(child.getUUId(), db));
					if (instTree != null)
						removeInstance(instTree, child.getUUId());
					child.delete();
				}
			}
			if (node.sizeWorkChildren() == 0) {
				node.delete();
			}
		}
	}

}

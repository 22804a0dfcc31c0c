/*
 * Presents an instance view of a source tree as a tree storage stacked on a base storage got from
 * an IStorageSource, where each node is either stored directly or a clone that points at another
 * node through hidden attributes. Clones carry "_cloneid" (their node id), "_cloneparent" (the
 * UUID of the node they copy) and "_%virtstatus" (the UUID of this instance's root), and these
 * attributes drive the virtual checks and the clone lookups. Reads ask the base storage first and,
 * when it has nothing, follow the clone parent for node ids, types, attributes and resources.
 * getChildren creates missing child clones on demand through pseudoCreateNode, which mutes the
 * base storage's delta listener while it writes, and renames, moves and resource writes go
 * straight to the base storage.
 */
package com.galdafen.requality.core.instancer;

import com.galdafen.requality.core.AbstractTreeStorage;
import com.galdafen.requality.core.CacheStorage;
import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.IStorageDeltaListener;
import com.galdafen.requality.core.IStorageSource;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefToMerge;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.Flag;
import com.galdafen.requality.core.attribute.MergeParams;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.Version;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class TreeInstancer extends AbstractTreeStorage {

	/**
	 * Versions live in the base storage only; this layer adds none of its own.
	 */
	@Override
	public Map<String, Version> getVersions(UUID uuid) {
		return getBaseStorage().getVersions(uuid);
	}
		
	@Override
	public void saveVersions(UUID uuid, ChangesSet<Version> changes) {
		getBaseStorage().saveVersions(uuid, changes);		
	}

	/**
	 * The source is asked for the base storage on every call, so each call uses whatever storage
	 * it returns at that moment.
	 */
	@Override
	public ITreeStorage getBaseStorage() {
		return baseStorageF.getBaseStorage();
	}
	
	public TreeInstancer(TreeDB db, UUID ci, String instName, IStorageSource st) {
		super();
		srcTree = db;
		baseStorageF = st;
		name = instName;
		cloneid = ci;
		loadChanges();
		// The default instance shares the base storage's cache storage; any other name gets its
		// own CacheStorage bound to this instancer.
		if (instName.equals(Instantiator.DEFAULT_INSTANCE_NAME)) {
			cs = st.getBaseStorage().getCacheStorage();			
		} else {
			cs = new CacheStorage(this, "");	
		}
	}

	public TreeInstancer(TreeDB db, UUID ci, String instName, IStorageSource st, TreeInstancer ti) {
		this(db, ci, instName, st);
	}

	/**
	 * Key of the hidden attribute holding a clone's node id; the methods below spell the same key
	 * as a literal.
	 */
	public static final String ATTR_CLONE_ID = "_cloneid";

	private IStorageSource baseStorageF;
	/**
	 * Tree whose nodes are cloned; also the fallback TreeDB when no virtual tree exists for this
	 * instance, and the tree used to find cached attribute storages.
	 */
	private TreeDB srcTree;
	private String name;

	/**
	 * UUID of this instance's root clone; canLoad and isVirtual count it as loadable and virtual
	 * without looking at its attributes.
	 */
	private UUID cloneid = null;
	
	@Override
	public UUID getRootNode() {
		if (cloneid!=null) {
			return cloneid;
		}
		return null;
	}


	/**
	 * Returns UUId of specified node parent
	 * 
	 * @param uuid
	 *            UUID of node
	 * @return parent UUID
	 */
	@Override
	public UUID getParent(UUID uuid) {
		UUID uid = null;
		uid = getBaseStorage().getParent(uuid);
		if (uid!=null) {
			return uid;
		}
		return uid;		
	}

	/**
	 * Evaluates every attribute of the root through its value provider with a null context, then
	 * returns the "_error" value cast to String, or "" when the root has no attributes or no such
	 * value.
	 */
	public String getErrors() {
		UUID root = getRootNode();
		Map<String, Object> attr = new HashMap<String, Object>();
		Map<String, AttributeDefinition> map = getAttributes(root);
		if (map!=null) {
			for (String key: map.keySet()) {
				AttributeDefinition sel = map.get(key);
				attr.put(sel.getKey(), sel.getValueProvider().getTypedValue(sel.getKey(), null));
			}
			Object r = attr.get("_error");
			if (r!=null) {
				return (String)r;
			}
		}
		return "";
	}

	/**
	 * A later attribute with a duplicate key replaces the earlier one; a null collection gives
	 * null and an empty one an empty map.
	 */
	public static Map<String, Attribute> toMap(Collection<Attribute> cl) {
		if (cl == null) {
			return null;
		}
		Map<String, Attribute> map = new HashMap<String, Attribute>();
		for (Attribute a : cl) {
			map.put(a.getKey(), a);
		}
		return map;
	}

	/**
	 * Builds the attributes of a new clone newid: "_cloneid" set to id, "_cloneparent" as a
	 * reference to cloneparent when one is given, then the caller's extra attributes, and finally
	 * "_%virtstatus" set to this instance's root UUID.
	 */
	private HashMap<String, AttributeDefinition> formCloneAttributes(TreeDB db, UUID newid, String id, UUID cloneparent, UUID parent,
			Map<String, AttributeDefinition> attrs) {

		HashMap<String, AttributeDefinition> ret = new HashMap<String, AttributeDefinition>();
		AttributeDefinition temp = new AttributeDefinition(newid, "_cloneid", AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.STRING, id),Flag.HIDDEN);
		ret.put("_cloneid", temp);
		if (cloneparent != null) {
			temp =  new AttributeDefinition(newid, "_cloneparent", AttributeAvailability.LOCAL,
					new ReferenceValueProvider(AttributeType.REFERENCE, cloneparent.toString()),Flag.HIDDEN);
			ret.put("_cloneparent", temp);

		}
		if (attrs != null) {
			for (String s : attrs.keySet()) {
				AttributeDefinition toa = null;
				AttributeDefinition a = attrs.get(s);
				if (a != null) {
					toa = a;
				}
				// Only "_cloneid" or "_cloneparent" can already be present, so a caller attribute
				// with one of those keys is merged with the generated one using MergeParams.ALL
				// instead of replacing it.
				if (!ret.containsKey(s)) {
					ret.put(s, toa);
				} else {
					ret.put(s, AttributeStorage.mergeAttrDefs(db, newid, new AttributeDefToMerge(toa, MergeParams.ALL, false),
							new AttributeDefToMerge(ret.get(s), MergeParams.ALL, false)));
				}
			}
		}

		// Set after the merge loop, so the mark always names this instance's root whatever the
		// caller passed; getRootNode must not be null here.
		temp =  new AttributeDefinition(newid, "_%virtstatus", AttributeAvailability.LOCAL,
				new ConstValueProvider(AttributeType.STRING, getRootNode().toString()),Flag.HIDDEN);
		ret.put("_%virtstatus", temp);
		Set<String> allkeys = new HashSet<String>();
		allkeys.addAll(ret.keySet());
		return ret;
	}

	public UUID cloneUUID(TreeDB db, UUID newid, TreeNode cloneParent, UUID master, String id) {
		// Reads the children of master itself and adds no extra attributes.
		return cloneUUID(db, newid, cloneParent, master, id, null, null);
	}

	
	public UUID cloneUUID(TreeDB db, UUID newid, TreeNode cloneParent, UUID master, String id, Collection<UUID> childs,
			Map<String, AttributeDefinition> addattrs) {
		
		// A null id defaults to "01" and a null newid to a random UUID.
		if (id == null) {
			id = "01";
		}
		if (newid == null) {
			newid = UUID.randomUUID();
		}

		Map<String, UUID> occupiedIds = new HashMap<String, UUID>();
		// Without a given list, children come through this instancer when it can load master, so
		// getChildren may first create missing clones; otherwise they are read from the base
		// storage.
		if (childs == null) {
			if (canLoad(master)) {
				childs = getChildren(master);
			} else {
				childs = getBaseStorage().getChildren(master);				
			}
		}
		for (UUID pid : childs) {
			// The first child whose clone id, clone parent and parent all match is returned
			// unchanged, so repeating a call for the same clone returns the same UUID and creates
			// nothing.
			if (isSame(pid, cloneParent.getUUId(), master, id)) {
				return pid;
			}
			occupiedIds.put(getNodeId(pid), pid);
		}
		if (canLoad(newid)) {
			occupiedIds.remove(getNodeId(newid));
		}

		Map<String, AttributeDefinition> attrs = formCloneAttributes(db, newid, id, cloneParent.getUUId(), master, addattrs);
		// The node is created only when no storage in the base chain holds newid yet; an exception
		// from createNode is printed and newid is still returned.
		if (!canBaseLoad(newid)) {
			try {
				createNode(master, newid, id, attrs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return newid;
	}

	/**
	 * True when pid's "_cloneid" equals id, its "_cloneparent" equals cloneParent2 as a string and
	 * its parent equals masteruid, with null on both sides counting as a match; for example a
	 * child with clone id "01", clone parent X and parent M matches (X, M, "01") but not (X, M,
	 * "02").
	 */
	private boolean isSame(UUID pid, UUID cloneParent2, UUID masteruid, String id) {
		Map<String, AttributeDefinition> atrs = getAttributes(pid);
		AttributeDefinition ca = atrs.get("_cloneid");
		Object cloneid = null;
		if (ca != null && ca.getRawValue() != null) {
			cloneid = ca.getRawValue().getValue();
		}
		if ((cloneid != null && cloneid.equals(id) || cloneid == null && id == null)) {
			ca = atrs.get("_cloneparent");
			Object cp = null;
			if (ca != null && ca.getRawValue() != null) {
				cp = ca.getRawValue().getValue();
			}
			if (((cp != null && cp.equals(cloneParent2.toString()) || cp == null && cloneParent2 == null))
					&& ( (getParent(pid) != null && getParent(pid).equals(masteruid) || getParent(pid) == null && masteruid == null))) {
				return true;
			}
		}

		return false;
	}	
	
	/**
	 * A null predicate is replaced by the node's own; each attribute's raw value is bound under
	 * its key in the engine scope before evaluation, and a null result or any exception comes back
	 * as the exception's text rather than being thrown.
	 */
	public String evaluatePredicateString(UUID id, String predicate) {
		if (predicate == null) {
			predicate = getPredicate(id);
		}
		if (predicate == null || predicate.length()==0)
			return "";
			

		UUID sid = id;
		String contextResult = "";
		try {
			ScriptEngineManager factory = new ScriptEngineManager();
			ScriptEngine engine = factory.getEngineByName("nashorn");
			ScriptContext context = engine.getContext();
			Map<String, AttributeDefinition> map = getAttributes(sid);
			if (map != null) {
				for (AttributeDefinition sel : map.values()) {
					TypedValue tv = sel.getRawValue();
					context.setAttribute(sel.getKey(), tv == null ? null : tv.getValue(), ScriptContext.ENGINE_SCOPE);
				}
			}
			Object res = engine.eval(predicate, context);
			contextResult = res.toString();
			return contextResult;
		} catch (Exception e) {
			return e.toString();
		}

	}
	
	
	public String checkPredicate(UUID id) {
		return checkPredicate(id, null);
	}
	
	/**
	 * No predicate counts as a pass ("1"); otherwise the predicate is evaluated by the node's
	 * AttributeStorage in this instance's virtual TreeDB, or the source tree when there is none,
	 * with dependencies from formPredDeps.
	 */
	public String checkPredicate(UUID id, String predicate) {
		if (predicate == null) {
			predicate = getPredicate(id);
		}		
		String result = "1";
		if (predicate == null || predicate.equals("")) {
			return result;
		}
		TreeDB db = Instantiator.getVirtualTreeDB(this);
		if (db==null) {
			db = srcTree;
		}
		TreeNode node = db.getNode (id);
		result =  node.attrs().evaluatePredicateString(predicate, AttributeStorage.formPredDeps(predicate, node.attrs()));
		return result;
	}
	
	public String getPredicate(UUID id) {
		TreeDB db = srcTree;
		// A non-virtual source tree is swapped for the existing virtual TreeDB of this instance's
		// name; a missing node or any exception during lookup yields null.
		if (!db.isVirtual()) {
			db = Instantiator.getExistVirtualTreeDBByInstName(db,this.getName());
		}
		try {
			TreeNode node = db.getNode(id);
			if (node==null) {
				return null;
			}
			return node.getPredicate();		
		} catch (Exception e) {
			return null;
		}
	}
	

	/**
	 * The result starts with "1" or "0" followed by any error text; for example a predicate that
	 * evaluates to 5 gives "1'5' returns undefined value", and a failing one gives "1" plus
	 * "causes an error" and the message.
	 */
	private String evaluatePredicateWithErrors (   String predicate, Map<String, Object> map) {
		if (predicate == null || predicate.length()==0)
			return "1";
			
		String error = "";
		Boolean contextResult = true;
		try {
			ScriptEngineManager factory = new ScriptEngineManager();
			ScriptEngine engine = factory.getEngineByName("nashorn");
			ScriptContext context = engine.getContext();
			Object o = engine.eval(predicate, context);			
			if (o instanceof Boolean) {
				contextResult = (Boolean)o;
			} else {
				error+="'"+predicate+"' returns undefined value";
			}
		} catch (Exception e) {
			error += "'"+predicate+"' causes an error: "+e.getMessage();
		}		

		
		return (contextResult?"1":"0")+error;
		
		
	}
	
	
	/**
	 * Writes a clone straight to the base storage with its delta target switched to the source
	 * tree's null listener, so no change events are sent; finally restores the previous listener
	 * even when creation throws.
	 */
	public void pseudoCreateNode(UUID parentUUId, UUID uuid, String id, Map<String, AttributeDefinition> attrs) {
		if (!canBaseLoad(uuid)) {
			IStorageDeltaListener delta = getBaseStorage().getDeltaTarget();
			try {
				getBaseStorage().setDeltaTarget(srcTree.getNullDeltaListener());
				if (parentUUId!=null) {
					// Missing ancestors are created first, recursively, so the base storage never
					// receives a child under a parent it does not hold.
					if (!canBaseLoad(parentUUId)) {
						pseudoCreateNode(getParent(parentUUId), parentUUId, getNodeId(parentUUId), getAttributes(parentUUId));
					}
				}
				if (!canBaseLoad(uuid)) {
					// Only nodes passing the weak virtual check, meaning the root or any node with
					// a "_%virtstatus" mark, are written.
					if (isVirtual(uuid, id, attrs, true)) {
						getBaseStorage().createNode(parentUUId, uuid, id, attrs);
						// Loading the new node's children creates its own child clones, so one
						// call fills in the whole cloned subtree below it.
						getChildren(uuid);
					}
				}
			} finally {
				getBaseStorage().setDeltaTarget(delta);
			}
		}
	}
	
	
	@Override
	public void createStorageNode(UUID parentUUId, UUID uuid, String id, Map<String, AttributeDefinition> attrs) {
		// Works like pseudoCreateNode but keeps the delta listener, goes through createNode for
		// missing parents, skips nodes with a null id and does not load the new node's children.
		if (!canBaseLoad(uuid)) {
			if (parentUUId!=null) {
				if (!canBaseLoad(parentUUId)) {
					createNode(getParent(parentUUId), parentUUId, getNodeId(parentUUId), getAttributes(parentUUId));				
				}
			}
			if (!canBaseLoad(uuid)) {
				if (isVirtual(uuid, id, attrs, true)) {
					if (id!=null) {
						getBaseStorage().createNode(parentUUId, uuid, id, attrs);
					}
				}
			} 
		}
	}
	
	
	@SuppressWarnings("unused")
	public void remove(UUID node, Set<UUID> washere) {
		// delete from base storage
		getBaseStorage().remove(node);		
	}	
	
	@Override
	public void remove(UUID node) {
		Set<UUID> washere = new HashSet<UUID>();
		remove(node, washere);	
	}
	
	@Override
	public String getNodeId(UUID uuid) {
		String id = getBaseStorage().getNodeId(uuid);
		if (id == null) {
			if (hasCloneParent(uuid)) {				
				id = getNodeId(getCloneParent(uuid));
			}
		}  
		if (id!=null) {
			return id;
		}  
		return null;
	}	

	@Override
	public void changeNodeId(UUID node, String id) {
		getBaseStorage().changeNodeId(node, id);
	}
	
	
	public boolean hasCloneParent(UUID uid) {
		UUID cloneP = getCloneParent(uid);
		// Excluding a self reference keeps the recursive fallbacks that follow the clone parent
		// from looping on the same node.
		return (cloneP != null) && !(uid.equals(cloneP));
	}

	public Map<String, AttributeDefinition> getChangedAttributes(UUID uuid) {
		// Nodes the base chain does not hold give null, so a clone that has not been written yet
		// reports no changes.
		if (canBaseLoad(uuid)) {
			Map<String, AttributeDefinition> ch = getCachedOrBaseAttributes(uuid);
			if (ch!=null) {
				return ch;
			}
		}
		return null;
	}
	
	
	/**
	 * Asks the base storage and then, while that storage is itself an instancer, its base in turn;
	 * true as soon as any level can load uid.
	 */
	public boolean canBaseLoad(UUID uid) {
		ITreeStorage ts = getBaseStorage();
		if ( ts.canLoad(uid)) {
			return true;
		} 
		if (ts instanceof TreeInstancer) {
			return ((TreeInstancer)ts ).canBaseLoad(uid);
		} 
		return false;
	}
	
	
	public Map<String, AttributeDefinition> getBaseAttributes(UUID uid) {
		// Returns the first non-null attribute map found going down the chain of base storages.
		ITreeStorage ts = getBaseStorage();
		Map<String, AttributeDefinition> a = ts.getAttributes(uid);
		if (a!=null) {
			return a;
		}
		if (ts instanceof TreeInstancer) {
			return ((TreeInstancer)ts).getBaseAttributes(uid);
		}
		return null;		
	}
	
	@Override
	public Map<String, AttributeDefinition> getStorageAttributes(UUID uuid) {
		Map<String, AttributeDefinition> map = null;
		if (canBaseLoad(uuid)) {
			map = getBaseAttributes(uuid);
		} 
		if (map==null) {
			// fall back to the attributes of the clone parent
			UUID clonep = getCloneParent(uuid);
			if (clonep != null && !clonep.equals(uuid) && canBaseLoad(clonep)) {
				map = new HashMap<String, AttributeDefinition>(getAttributes(clonep));
				map.put("_%virtstatus", new AttributeDefinition(uuid, "_%virtstatus", AttributeAvailability.LOCAL, 
						new ConstValueProvider(AttributeType.STRING, getRootNode().toString()),Flag.HIDDEN));
			}
			
			
			
			if (map==null) {
				map = new HashMap<String, AttributeDefinition>();
				
			}			
		}
		return map;
	}

	@Override
	public void saveStorageAttributes(UUID node,
			ChangesSet<Attribute> what) {
		saveAttributes(node, what);
	}
	
	@Override
	public void saveAttributes(UUID node, ChangesSet<Attribute> changes) {
		// Works on a copy of the changes; an empty set writes nothing, and a virtual node not yet
		// stored is created with the new values as its attributes instead of being updated.
		ChangesSet<Attribute> changed = new ChangesSet<Attribute>(changes);
		if (!changed.isEmpty()) {
			if (!canBaseLoad(node) && isVirtual(node)) {
				// node is clone
				createNode(getParent(node), node, getNodeId(node), AttributeStorage.toDefMap(changed.getNewMap()));
			} else {
					getBaseStorage().saveAttributes(node, changed);
			}
		}
	}
	
	public void saveChanges() {
	}

	private void loadChanges() {
	}




	@Override
	public void moveNodeTo(UUID node, UUID parent) {
		// Failures are printed and swallowed, so the caller gets no signal that the move did not
		// happen.
		try {
			getBaseStorage().moveNodeTo(node, parent);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getNodeRawType(UUID uuid) {
		try {
			String s = null;
			s = getBaseStorage().getNodeRawType(uuid);
			if (s!=null) {
				return s;
			}
			UUID uid = uuid;
			if (!hasCloneParent(uid)) {
				return s;
			}
			uid = getCloneParent(uid);
			s = getNodeRawType(uid);
			if (s == null) {
				return s;

	        }
			return s;
		} catch (Exception e) {
			return null;
		}
		
	}	
	
	public boolean isVirtual (UUID uid) {
		// Strict check using the node's own id and its looked-up attributes.
		return isVirtual(uid, getNodeId(uid), null, false );
	}

	public Map<String, AttributeDefinition> getBAttributes (UUID uid) {
		// Reads only the direct base storage, and only when some level of the chain holds the
		// node.
		if (canBaseLoad(uid)) {
			return getBaseStorage().getAttributes(uid);
		}
		return null;
	}

	public String getVMark(UUID uid, Map<String, AttributeDefinition> attrs) {
		// With no attributes given, a cached AttributeStorage for the source tree answers first
		// and its answer is final, even when it has no mark.
		if (attrs==null) {
			AttributeStorage as = AttributeStorage.getCachedStorage(srcTree, uid);
			if (as!=null) {
				Object a = as.getAttributeValue("_%virtstatus");
				if (a!=null) {
					return a.toString();
				}
				return null;
			}
		}
		
		if (attrs==null) {
			attrs = getAttributes(uid);
		}
		if (attrs==null) {
			return null;
		}
		if (!attrs.containsKey("_%virtstatus")) {
			return null;			
		}
		AttributeDefinition a = attrs.get("_%virtstatus");
		if (a==null) return null;
		if (a.getRawValue()==null) return null;
		if (a.getRawValue().getValue()==null) return null;
		return a.getRawValue().getValue().toString();
	}
	
	/**
	 * The root is always virtual; a weak check accepts any mark, a strict one only a mark equal to
	 * this root, so with mark "A" and root "B" weak gives true and strict false.
	 */
	public boolean isVirtual (UUID uid, String id, Map<String, AttributeDefinition> attrs, boolean week) {
		if (uid.equals(cloneid)) {
			return true;
		}
		String vmark = getVMark(uid, attrs);
		if (vmark!=null) {
			if (week) {
				return true;
			}
			return vmark.equals(getRootNode().toString());
		}
		return false;
	}		
	

	@Override
	public boolean canLoad(UUID uuid) {
		// Besides the root, a node must be held by the base chain and be either a strict virtual
		// node of this instance or a default virtual root, so nodes marked by other instances are
		// not loadable here.
		if (cloneid.equals(uuid)){
			return true;
		}
		
		if (canBaseLoad(uuid)) {
			return isVirtual(uuid) || Instantiator.isDefVRoot(srcTree, uuid, getAttributes(uuid));
		}
		return false;
	}	
	
	
	@Override
	public URI getNodeResourcePath(UUID uuId) {
		boolean base = true;
		
		if (hasCloneParent(uuId)) {
			base = false;
			uuId = getCloneParent(uuId);
		}
		
		if (!base) {
			return getNodeResourcePath(uuId);
		} else {
			return getBaseStorage().getNodeResourcePath(uuId);
		}

    }

	@Override
	public InputStream getResourceContents(UUID uuid, String resName) {
		InputStream is = getBaseStorage().getResourceContents(uuid, resName);
		if (is != null) {
			return is;
		}
		if (hasCloneParent(uuid)) {
			return getResourceContents(getCloneParent(uuid), resName);
		}
		return null;
	}
	
	@Override
	public void setResourceContents(UUID uuid, String resName, InputStream in, Object data) {
		getBaseStorage().setResourceContents(uuid, resName, in, data);
	}
	
	@Override
	public boolean isResourceExists(UUID uuid, String resName) {
		boolean b = getBaseStorage().isResourceExists(uuid, resName);
		if (!b) {
			if (hasCloneParent(uuid)) {
				if (!uuid.equals(getCloneParent(uuid))) {
					
					uuid = getCloneParent(uuid);
					return isResourceExists(uuid, resName);
				}
			}
		}
		return b;
	}

	@Override
	public void deleteResource(UUID uuid, String resName) {
		getBaseStorage().deleteResource(uuid, resName);
	}


	/**
	 * A null listing from the base storage becomes an empty set.
	 */
	private Set<String> getRess(UUID uuid) {
		Set<String> res = getBaseStorage().listResources(uuid);

		if (res != null) {
			return res;
		}
		return Collections.emptySet();
	}

	
	@Override
	public Set<String> listResources(UUID uuid) {
		Set<String> b = new HashSet<String>(getRess(uuid));
		if (hasCloneParent(uuid)) {
			b.addAll(getRess(getCloneParent(uuid)));
		}
		return b;
	}


	@Override
	public void createStorage(String name) {
	}

	@Override
	public void deleteStorage() {
		cs.remove();
	}

	@Override
	public String getName() {
		return name;
	}

	public Set<UUID> getClones(TreeDB db, UUID uuId) {
		// Searches the storage of the root tree of the source tree, with no parent filter.
		return getClones(db, Instantiator.getRootTree(srcTree).getStorage(), uuId, null);
	}

	
	/**
	 * Finds clones through the link resolver's reverse links on "_cloneparent"; when uuid2 is
	 * given only clones whose parent is uuid2 are kept; a null uuId gives null and a node the
	 * storage cannot load gives an empty set.
	 */
	public static Set<UUID> getClones (TreeDB db, ITreeStorage st, UUID uuId, UUID uuid2) {
		if (uuId==null) {
			return null;
		}
		Set<UUID> uids = new HashSet<UUID>(); 
		if (st.canLoad(uuId)) {
			AttributeStorage as = db.getNode(uuId).attrs();
			Map<String, AttributeDefinition> attrs = null;
			if ( as !=null) { 
				attrs = as.getActiveAttributeDefs();
			} else {
				attrs = st.getAttributes(uuId);
			}				
			if (attrs!=null) {
				if (as!=null) {
					Map<String, Set<TreeNode>> map =  db.getLinkResolver().getRevertLinks(as.getNode());
					if (map!=null) {
						String se = "_cloneparent";
						Set<TreeNode> nodes = map.get(se);
						if (nodes!=null) {
							for (TreeNode node:nodes) {
								UUID uid = node.getUUId();
								if (uid!=null) {
									if (uuid2!=null) {
										UUID pu = st.getParent(uid);
										if (!uuid2.equals(pu)) {
											continue;
										}
									}
									uids.add(node.getUUId());
								}
							}
						}						
					}
				}			
			}
		}
		return uids;
	}
	
	
	
	public Map<String, AttributeDefinition> getCachedOrBaseAttributes(UUID uid) {
		// Prefers the active attribute definitions of a cached storage for the source tree, else
		// the base chain's attributes.
		AttributeStorage as = AttributeStorage.getCachedStorage(srcTree, uid);
		if (as!=null) {
			return as.getActiveAttributeDefs();
		}
		return getBaseAttributes(uid);
		
	}
	
	public UUID getCloneParent(UUID uid) {
		// Only nodes held by the base chain are checked; the stored value must be a UUID string,
		// since UUID.fromString throws IllegalArgumentException otherwise.
		if (uid == null) {
			return null;
		}
		if (canBaseLoad(uid)) {
			Map<String, AttributeDefinition> attrs = getCachedOrBaseAttributes(uid);
			if (attrs != null) {
				AttributeDefinition at = attrs.get("_cloneparent");
				if (at != null && at.getRawValue() != null && at.getRawValue().getValue() != null) {
					return UUID.fromString(at.getRawValue().getValue().toString());
				}
			}
		}
		return null;
	}	

	/**
	 * The children of a clone are the clones of its clone parent's work children: a missing one is
	 * created quietly by pseudoCreateNode, which goes on to its own children in turn. A clone of a
	 * VirtualNode builds its children through its own child iterator.
	 */
	@Override
	public Collection<UUID> getChildren(UUID uuid) {
		// Children stored in the base storage are the starting list, to which missing clones are
		// added below.
		Collection<UUID> childs = getBaseStorage().getChildren(uuid);
		if (hasCloneParent(uuid)) {
			TreeDB db = Instantiator.getVirtualTreeDB(this);
			if (db == null) {
				db = srcTree;
			}
			TreeNode cp = db.getNode(getCloneParent(uuid));
			if (cp != null && !"VirtualNode".equals(cp.getType())) {
				boolean created = false;
				for (TreeNode child : cp.getWorkChildren()) {
					boolean exists = false;
					for (UUID pid : childs) {
						// A clone of a work child counts as present when a stored child has that
						// child's id as clone id, the child as clone parent and this clone as
						// parent.
						if (isSame(pid, child.getUUId(), uuid, child.getId())) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						// The type is stored with the clone, as a node is only loaded with one; the
						// other attributes come from the clone parent when the clone is loaded.
						UUID newid = UUID.randomUUID();
						Map<String, AttributeDefinition> type = new HashMap<String, AttributeDefinition>();
						type.put("_type", new AttributeDefinition(newid, "_type",
								new ConstValueProvider(AttributeType.STRING, child.getType()), Flag.HIDDEN));
						pseudoCreateNode(uuid, newid, child.getId(),
								formCloneAttributes(db, newid, child.getId(), child.getUUId(), uuid, type));
						created = true;
					}
				}
				// The list is read again so that clones created above are returned; for example
				// with work children A and B and only A cloned, B's clone is made and both come
				// back.
				if (created) {
					childs = getBaseStorage().getChildren(uuid);
				}
			}
		}
		return childs;
	}

	@Override
	public File getResource(UUID uuid, String resName) {
		File is = getBaseStorage().getResource(uuid, resName);
		if (is!=null) {
			return is;
		}
		if (hasCloneParent(uuid)) {
			return getResource(getCloneParent(uuid), resName);
		}
		return null;
	}

	@Override
	public Path getLocation() {
		return getBaseStorage().getLocation();
	}


}

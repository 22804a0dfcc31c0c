/*
 * Keeps an editable overlay on top of a TreeDB's storage: per-node attribute changes, clone links,
 * parent overrides and soft removals live in maps, and reads of parent, children, id, type and
 * attributes consult those maps before falling back to the storage. A clone resolves its type,
 * resources and base attributes by following cloneParent to its source node, and reading a clone's
 * children creates or reuses clones of the source's children. Mutations are reported to the delta
 * target inherited from AbstractTreeStorage. saveChanges serializes the overlay into "@"-prefixed
 * attributes on the root of the source tree, and loadChanges, run by the two-argument constructor,
 * restores it; a read-only instance built from another one passes saveChanges on to it. Node
 * predicates are JavaScript run through Rhino in a scope built from the node's merged attributes.
 */
package com.galdafen.requality.core.instancer;

import com.galdafen.requality.core.AbstractTreeStorage;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.nodetypes.VirtualNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

public class TreeInstancer extends AbstractTreeStorage {

	private TreeInstancer oldti=null; // связанный ТИ (можно только при ридонли=true)
	/**
	 * String defaults taken from the constructor map; getAttributes adds them to a merged result
	 * only for keys no other layer supplies.
	 */
	private Map<String,Attribute> initalAttribute = new HashMap<String,Attribute>();
	/**
	 * Per-node overlay of non-generated attributes, also holding bookkeeping keys such as _id,
	 * __cloneid, __baseparent, _hidden, _error and _predicate; it is persisted by saveChanges.
	 */
	private Map<UUID,Map<String,Attribute>> changedAttribute = new HashMap<UUID,Map<String,Attribute>>();
	/**
	 * Per-node attributes whose isGenerated() is true; saveChanges does not write them out, so
	 * they exist only in memory.
	 */
	private Map<UUID,Map<String,Attribute>> generatedAttribute = new HashMap<UUID,Map<String,Attribute>>();
	/**
	 * Maps a clone to its source node; a chain of entries leads from a clone of a clone back to
	 * the original storage node.
	 */
	private Map<UUID,UUID> cloneParent = new ConcurrentHashMap<UUID,UUID>();
	/**
	 * Overrides the storage parent of a node; clones get an entry here pointing at the node they
	 * were cloned under.
	 */
	private Map<UUID,UUID> parentReplace = new HashMap<UUID,UUID>();
	/**
	 * Nodes removed softly: they stay in the maps but count as hidden and are left out of
	 * getClones and getRepChildren.
	 */
	private Set<UUID> removed = new HashSet<UUID>();

	/**
	 * A later attribute with an already seen key replaces the earlier value.
	 */
	private static Map<String,Object> attributesToObjects(Collection<Attribute> col) {
		Map<String,Object> vals = new HashMap<String, Object>();
		for (Attribute a:col) {
			vals.put(a.getKey(), a.getValue());
		};
		return vals;
	}
	
	public TreeInstancer(TreeDB db) {
		this(db,Collections.EMPTY_MAP);
	}
	
	/**
	 * Each map value is stored by its toString() as a STRING attribute whose origin is the tree's
	 * root node.
	 */
	public TreeInstancer(TreeDB db,Map<String,Object> map) {
		initalAttribute = new HashMap<String, Attribute>();
		for (String s:map.keySet()) {
			initalAttribute.put(s, new Attribute(db.getRootNode(),
					AttributeType.STRING, s, map.get(s).toString()));
		};
		srcTree = db;
		
		// Replaces the overlay maps with what saveChanges last persisted on the root node.
		loadChanges();
	}
	
	/**
	 * Starts from a copy of another instancer's overlay instead of loading the persisted one;
	 * saveChanges on this instance is passed to ti.
	 */
	public TreeInstancer(TreeDB db,Map<String,Object> map, TreeInstancer ti) {
		readOnly=true; oldti=ti;
		initalAttribute = new HashMap<String, Attribute>();
		for (String s:map.keySet()) {
			initalAttribute.put(s, new Attribute(db.getRootNode(),
					AttributeType.STRING, s, map.get(s).toString()));
		};
		srcTree = db;
		
		generatedAttribute.clear();
		changedAttribute.clear();
		// Each per-node map is copied so puts and removes here do not change ti's maps, though the
		// Attribute objects themselves are shared.
		for (UUID uid:ti.changedAttribute.keySet()) {
			changedAttribute.put(uid, new HashMap(ti.changedAttribute.get(uid)));  
		};
		
		for (UUID uid:ti.generatedAttribute.keySet()) {
			generatedAttribute.put(uid, new HashMap(ti.generatedAttribute.get(uid))); 
		};
		
		// These copies are plain HashMap and HashSet, so cloneParent is no longer the concurrent
		// map it starts as.
		cloneParent = new HashMap(ti.cloneParent);
		removed = new HashSet(ti.removed);
		parentReplace = new HashMap(ti.parentReplace);
	}

	/**
	 * The tree whose storage is overlaid; saveChanges may replace a virtual tree here with its
	 * base tree.
	 */
	private TreeDB srcTree;

	/**
	 * For a virtual tree, reads go to the storage of its base tree.
	 */
	private ITreeStorage getStorage(){
		TreeDB db = srcTree; if (db.isVirtual()) db=VirtualNode.getBaseTree(db);
		return db.getStorage();
	};

	public UUID getRootNode(){return getStorage().getRootNode();};

	/**
	 * An override from moveNodeTo or cloning takes precedence over the storage parent.
	 */
	public UUID getParent(UUID uuId){
		if (parentReplace.containsKey(uuId)) {
			return parentReplace.get(uuId);
		};
		return getStorage().getParent(uuId);
	};
	
	/**
	 * Reads _error from the root's merged attributes, where registerError collects one line per
	 * failing node; gives "" if none.
	 */
	public String getErrors() {
		UUID root = getRootNode();
		Map<String,Object> attr = getAttributesMap(root);
		if (attr!=null) {
			Object r = attr.get("_error");
			if (r!=null) return (String)r;
		};
		return "";
	}

	public Collection<UUID> getChildren(UUID uuId){
		
		// в этом методе базовое узло может быть другое!!
		
		UUID baseuid = uuId;
		// For a clone, every child found below is replaced by a clone of that child placed under
		// uuId, so this call can create new nodes.
		boolean childClone = hasCloneParent(uuId);
		
		UUID uid2 = uuId;
		Collection<UUID> result = new HashSet<UUID>();		
		// Storage children are read only for nodes the storage knows and that are not VirtualNode.
		if (getStorage().canLoad(uuId)&&!getNodeType(uuId).equals("VirtualNode")){
			for (UUID uid:getStorage().getChildren(uuId)){
				
				UUID cid = uid;
				
				if (childClone) {
					// The child's own id becomes the clone id, which lets cloneChild find and
					// reuse a clone made by an earlier call with the same id and parent.
					cid = cloneChild(uid, uuId, getNodeId(uid));
				};
				
				// Children whose effective parent was moved elsewhere are dropped here;
				// getRepChildren below brings in nodes moved to this one.
				if (getParent(cid)!=null && getParent(cid).equals(uuId)){					
					result.add(cid);
				};
			};		
		};
		
		result.addAll(getRepChildren(uuId));
		
		// A clone also shows the children of its source; a VirtualNode source ends the walk.
		uid2 = cloneParent.get(uid2);
		if ((uid2==null)||("VirtualNode".equals(getNodeType(uid2)))) {
			return result;
		};
		
		// Recurses on the source, so the children of a clone of a clone are collected along the
		// whole chain; a source child is kept only when its clone's parent resolves to uuId.
		for (UUID uid:getChildren(uid2)){
			
			UUID cid = uid;
			
			if (childClone) {
				cid = cloneChild(uid, uuId, getNodeId(uid));
			};
			
			if ((uuId.equals(getParent(cid)))){
				
				result.add(cid);
			};						
		};
		
		return result;		
	}

    /**
     * Appends to any existing _error text with a newline: existing "a" plus "b" gives "a\nb".
     */
    private void addToErrorAttribute(UUID id,String value){
    	if (!changedAttribute.containsKey(id)){
    		changedAttribute.put(id, new HashMap<String,Attribute>());
    	};
    	
    	Map<String,Attribute> map = changedAttribute.get(id);
    	String val = "";
    	
    	if (map.containsKey("_error")){
    		val = (String)map.get("_error").getValue()+"\n";
    	};
    	
    	map.put("_error", new Attribute(id,AttributeType.STRING, "_error",val+value));
    	changedAttribute.put(id, map);
	}        
	
    /**
     * Records the message on the node and a summary naming the node's path on the root, where
     * getErrors reads it.
     */
    private void registerError(UUID id, String error){
		UUID root = getRootNode();
		String nid=getQualifyingId(id);
		addToErrorAttribute(id, error);
        addToErrorAttribute(root, "Node '"+nid+"' has errors: "+error);
	}
	
    /**
     * Returns the clone of uid that sits under newp with clone id id, reusing a matching one if
     * any; id defaults to "01".
     */
    public UUID cloneChild(UUID uid, UUID newp, String id) {

    	if (id==null) id="01";
		UUID newid=UUID.randomUUID(); boolean find=false;
		for (UUID pid:cloneParent.keySet()) {
			// An existing clone of uid matches when its __cloneid and __baseparent are either
			// absent or equal to id and newp.
			if (cloneParent.get(pid).equals(uid) && (!changedAttribute.containsKey(pid) || !changedAttribute.get(pid).containsKey("__cloneid") || changedAttribute.get(pid).get("__cloneid").getValue().equals(id)) && (!changedAttribute.containsKey(pid) || !changedAttribute.get(pid).containsKey("__baseparent") || changedAttribute.get(pid).get("__baseparent").getValue().equals(newp.toString()))) {
				newid = pid; find=true; break;
			};
		};

		// The link and the _id, __cloneid and __baseparent attributes are rewritten even for a
		// reused clone; the parent override is set only if none exists, so a clone moved elsewhere
		// stays there.
		cloneParent.put(newid, uid);
		putAttribute(newid,new Attribute(newid,AttributeType.STRING, "_id", id));
		
		putAttribute(newid,new Attribute(newid,AttributeType.STRING, "__cloneid", id));
		putAttribute(newid,new Attribute(newid,AttributeType.STRING, "__baseparent", newp.toString()));
		
        if (!parentReplace.containsKey(newid)) {
        	parentReplace.put(newid, newp);
        };
	
	    // A node is created only for a new UUID, so repeated calls do not create duplicates.
	    if (!find) {
	        TreeDB db = srcTree;
	        if (!db.isVirtual()) db = VirtualNode.getVirtualTreeDB(db);
	        
	        createNode(newp, newid,getNodeType(uid),id);
	    };
	    
		return newid;
    }
    
    /**
     * Same matching and reuse rule as cloneChild, with masteruid as the parent; here the parent
     * override is recorded before the attributes are written.
     */
    public UUID cloneUUID(UUID uid,UUID masteruid,String id){

    	if (id==null) id="01";
    	
        UUID newid=UUID.randomUUID(); boolean find=false;
    	for (UUID pid:cloneParent.keySet()) {
    		if (cloneParent.get(pid).equals(uid) && (!changedAttribute.containsKey(pid) || !changedAttribute.get(pid).containsKey("__cloneid") || changedAttribute.get(pid).get("__cloneid").getValue().equals(id)) && (!changedAttribute.containsKey(pid) || !changedAttribute.get(pid).containsKey("__baseparent") || changedAttribute.get(pid).get("__baseparent").getValue().equals(masteruid.toString()))) {
    			newid = pid; find=true; break;
    		};
    	};
    	
    	cloneParent.put(newid, uid);
        
        if (!parentReplace.containsKey(newid)) {
        	parentReplace.put(newid, masteruid);
        };
        
        putAttribute(newid,new Attribute(newid,AttributeType.STRING, "_id", id));
		putAttribute(newid,new Attribute(newid,AttributeType.STRING, "__cloneid", id));
		putAttribute(newid,new Attribute(newid,AttributeType.STRING, "__baseparent", masteruid.toString()));
			            
	    if (!find) {
	        TreeDB db = srcTree;
	        if (!db.isVirtual()) db = VirtualNode.getVirtualTreeDB(db);
	        
	        createNode(masteruid, newid,getNodeType(uid),id);
	        
	        TreeNode newnode = db.getNode(newid);	        
	    };
	    
		return newid;
	}
		
	/**
	 * Joins ids from the root down with "/"; a root id of "/" is dropped so that with root "/",
	 * child "a" and grandchild "b" the result is "/a/b".
	 */
	private String getQualifyingId(UUID id) {
		String s = getNodeId(id);
		UUID par = getParent(id);
        if (par!=null) {
        	String qid = getQualifyingId(par);            	
        	if (qid.equals("/")) qid="";
        	
        	s = qid+"/"+s;
        };
		return s;
	}

    /**
     * Returns the predicate's result as text, unwrapping Java objects; any exception returns its
     * toString() instead.
     */
    public String evaluatePredicateString(UUID id, String predicate){
    	
		if (predicate==null){
    		predicate=getPredicate(id);
    	};
        
    	if ((predicate==null)||(predicate.length()==0)) return "";
        
    	UUID sid = id;
        // After this loop id holds the final clone source, while the scope is built from sid, the
        // clone's own merged attributes.
        while (hasCloneParent(id)) {
        	id = cloneParent.get(id); 
        };
        
    	String contextResult="";
    	try {
	        Context context = Context.enter();
	        WrapFactory wrapFactory = new WrapFactory();
	        context.setWrapFactory(wrapFactory);     
	        // Attribute values become script variables, so a predicate such as "status == 'done'"
	        // refers to attributes by key.
	        Scriptable scope = createScope(context, getAttributesMap(sid));
	        Object res = context.evaluateString(scope, predicate, "", 1, null);
	        if (res instanceof NativeJavaObject) {
	        	contextResult = ((NativeJavaObject)res).unwrap().toString();
	        } else contextResult = res.toString();
	        
    	} catch (Exception e){
    		return e.toString();
    	} finally {
            Context.exit();
    	};
     
    	return contextResult;
    };

    public String checkPredicate(UUID id){
    	return checkPredicate(id,null);
    };
    
    /**
     * The stored map's keys are used as names, not the Attribute keys.
     */
    private Map<String,Object> attrsToValues(Map<String,Attribute> attrs) {
    	Map<String,Object> vals = new HashMap<String,Object>(); 
    	for (String s:attrs.keySet()){
    		vals.put(s, attrs.get(s).getValue());
    	};
    	return vals;
    }
    
    /**
     * Evaluates against a supplied attribute map rather than a stored node; "" for no predicate,
     * else "1" or "0" followed by any error text.
     */
    public String checkPredicate(Map<String,Attribute> attrs, String predicate){
    	
		if ((predicate==null)||(predicate.equals(""))) {
			return "";
		};
		
    	String result = "1";    	
        result = evaluatePredicateWithErrors(predicate, attrsToValues(attrs));        	
         
        return result;
    };
    
    /**
     * Without a predicate the result is "1"; otherwise evaluation is delegated to the node from
     * the virtual view of the tree.
     */
    public String checkPredicate(UUID id, String predicate){
    	
    	if (predicate==null) predicate=getPredicate(id);
    	
    	String result = "1";
    	if ((predicate!=null)&&(!predicate.equals(""))) {
            
            TreeDB db = getTreeDB();
            if (!db.isVirtual()) db = VirtualNode.getVirtualTreeDB(db);
        	TreeNode node = db.getNode(id);    	        	
        	result = node.evaluatePredicateString(node, predicate);            	             
    	};
    	return result;
    }
    
	/**
	 * A _predicate in the overlay wins over the node's own predicate; a missing node or an
	 * exception gives null.
	 */
	public String getPredicate(UUID id){
    	if ((changedAttribute.containsKey(id))&&(changedAttribute.get(id).containsKey("_predicate")))
    		return (String) changedAttribute.get(id).get("_predicate").getValue();
    	
        TreeDB db = srcTree;
        if (!db.isVirtual()) db = VirtualNode.getVirtualTreeDB(db);
		try {
	    	TreeNode node = db.getNode(id);
	    	if (node==null) return null;	    	
	    	return node.getPredicate();
    	}catch(Exception e){
    		return null;
    	}    	
	}
		
	/**
	 * Joins two parts with a logical and: "a" and "b" give "(a) && (b)", while an empty or
	 * identical part returns the other unchanged.
	 */
	private String concatPredicate(String full, String newPart) {		
		if (full.length()==0) return newPart;
		if (newPart.length()==0) return full; 		
		if (full.equals(newPart)) return full;

		return "("+full+") && ("+newPart+")";
	}
	
	private Map<String,Object> getAttributesMap(UUID id) {
		return attributesToObjects(getAttributes(id));
	}
	
    /**
     * Only the leading flag counts; appended error text is ignored.
     */
    private boolean evaluatePredicate(String predicate, Map<String,Object> map){
    	String s = evaluatePredicateWithErrors(predicate, map);
    	if (s.charAt(0)=='1'){
    		return true;
    	};
    	return false;
    };
    
    /**
     * Result starts with "1" or "0" and carries any error text after it; an empty predicate counts
     * as true.
     */
    private String evaluatePredicateWithErrors(String predicate, Map<String,Object> map){
        
    	if ((predicate==null)||(predicate.length()==0)) return "1";
        
        String error="";
		// Starts true and stays true unless a Boolean false is returned, so a non-boolean result
		// or an exception yields "1" plus a message, e.g. "1'p' causes an error: ...".
		Boolean contextResult = true;
        
		try {
	        Context context = Context.enter();
	        WrapFactory wrapFactory = new WrapFactory();
	        context.setWrapFactory(wrapFactory);     
	        Scriptable scope = createScope(context, map);
	        Object o = context.evaluateString(scope, predicate, "", 1, null);
			
	        if (o instanceof Boolean) {
				contextResult = (Boolean) o;
	        } else if (o instanceof NativeJavaObject) {				
				o = ((NativeJavaObject)o).unwrap();
				if (o instanceof Boolean) contextResult = (Boolean) o;
				else {
					error=error+"'"+predicate+"' returns not boolean value";
				};
	        } else {
				error=error+"'"+predicate+"' returns undefined value";
	        };
			
		}catch(Exception e){
			// getMessage() can be null, which is appended as the text "null".
			error=error+"'"+predicate+"' causes an error: "+e.getMessage();
		}
		finally{
            Context.exit();
		}
		    	
    	// Context.exit in finally pairs with the enter above so the thread's Rhino context is
    	// released even on failure.
    	return (contextResult?"1":"0")+error;
    }

    /**
     * Builds a fresh scope whose prototype holds the standard JavaScript objects, so attribute
     * names shadow nothing but can use the built-ins.
     */
    private Scriptable createScope(Context context, Map<String,Object> attributes) {
        // The third argument seals the standard objects so scripts cannot redefine them.
        Scriptable topScope = ScriptRuntime.initStandardObjects(context, null, true);
        Scriptable scope = new NativeObject();
        scope.setParentScope(null);
        scope.setPrototype(topScope);

       for (String attrName : attributes.keySet()) {
           Object value = attributes.get(attrName);
           // Non-array values are passed as strings, so a number attribute compares as text;
           // arrays keep their elements. A null value throws here, and callers turn that into an
           // error result.
           if (!value.getClass().isArray()) {
        	   value = value.toString();
           };
           
           Object obj = context.getWrapFactory().wrap(context, scope, value, value.getClass());
           scope.put(attrName, scope, obj);
       }
               
       return scope;
   }

    /*
     * Изменяющие методы
     */
    
	public void createNode(UUID parentUUId, UUID uuid, String id,
			Collection<Attribute> attrs) {
		// Only clears a soft removal and reports creation; the parent, id and attributes passed in
		// are not recorded by this method.
		if (removed.contains(uuid)) {
			removed.remove(uuid);
		};
		
		getDeltaTarget().created(uuid,true);
	}
	
	public void remove(UUID node) {
		remove(node,false);
	}
	
	/**
	 * Soft removal only marks nodes in removed; a real removal also drops their clone links,
	 * parent overrides and attribute overlays.
	 */
	public void remove(UUID node, boolean real) {
		Set<UUID> washere = new HashSet<UUID>();
		ArrayList<UUID> its = new ArrayList<UUID>();
		
		its.add(node);
		// its grows while iterated, collecting the node and the clones of each collected node;
		// washere stops a node already visited from being added again.
		for (int i=0;i<its.size();i++) {
			UUID uid = its.get(i); 
			washere.add(uid);
			
			for (UUID id:getClones(uid)) {
				if (!washere.contains(id)) {
					its.add(id);
				};
			};
			
			// Children are removed first by recursion, before the node and its clones are marked.
			for (UUID id:getChildren(uid)) {
				remove(id,real);
			};
		};
		
		// Marks and reports in reverse collection order, so clones are reported before the node
		// they were found from.
		for (int j=its.size()-1; j>=0; j--) {
			UUID uid = its.get(j);

			if (!real) removed.add(uid);
			else {
				cloneParent.remove(uid);
				parentReplace.remove(uid);
				
				removed.remove(uid);
				changedAttribute.remove(uid);
				generatedAttribute.remove(uid);
			};
			
			getDeltaTarget().deleted(uid, true);
		};
		
	}
	
	/**
	 * An overlay _id wins, then the id of the clone source, then the storage id.
	 */
	public String getNodeId(UUID uuid){
	    if ((changedAttribute.containsKey(uuid))&&(changedAttribute.get(uuid).containsKey("_id"))){
	    	return (String)changedAttribute.get(uuid).get("_id").getValue();
	    }else 
	    	if (hasCloneParent(uuid)) {
	    		return getNodeId(cloneParent.get(uuid));
	    	} else return getStorage().getNodeId(uuid);
	};

	/**
	 * Records the new id in the overlay and reports a change of the _id key only.
	 */
	public void changeNodeId(UUID node,String id){
		if (!changedAttribute.containsKey(node)) {
			changedAttribute.put(node, new HashMap<String,Attribute>());
		}
		changedAttribute.get(node).put("_id", new Attribute(node, AttributeType.STRING, "_id", id));

		getDeltaTarget().changed(node, new HashSet<String>(){{add("_id");}}, true);		
	}	

	/**
	 * A node mapped to itself is not treated as a clone, which keeps clone-chain loops from
	 * spinning on such an entry.
	 */
	public boolean hasCloneParent(UUID uid) {
		if (cloneParent.containsKey(uid)&&(!uid.equals(cloneParent.get(uid)))) 
			return true;
		
		return false;
	}

	/**
	 * Returns the stored map itself, so a caller's edits change the overlay; null when the node
	 * has no changes.
	 */
	public Map<String,Attribute> getChangedAttributes(UUID uuid){
		if (changedAttribute.containsKey(uuid)){
			return changedAttribute.get(uuid);
		};
		return null;
	}
	
	/**
	 * Merges attributes from the clone source, each clone layer and the defaults; later layers
	 * override earlier ones.
	 */
	public Collection<Attribute> getAttributes(UUID uuid){
		// A node with no overlay that the source storage knows is served straight from storage,
		// without the constructor defaults.
		if (!changedAttribute.containsKey(uuid) && srcTree.getStorage().canLoad(uuid)) {
			return srcTree.getStorage().getAttributes(uuid);
		};
		
		Map<String,Attribute> map = new HashMap<String,Attribute>();
		UUID uuid2 = uuid;
		// The node and every intermediate clone are pushed, but not the final source, whose
		// attributes come from storage.
		Stack<UUID> pars = new Stack<UUID>(); pars.add(uuid2);
		
		while (hasCloneParent(uuid2)) {
			uuid2 = cloneParent.get(uuid2);
			if (hasCloneParent(uuid2)) pars.add(uuid2);
		};

		if (getStorage().canLoad(uuid2)) {
			Collection<Attribute> attrs = getStorage().getAttributes(uuid2);
			if (attrs!=null) for (Attribute a:attrs) {
				if (a!=null) map.put(a.getKey(), a);
			};
		};
				
		// Pops from the layer nearest the source down to the node itself, so with A cloned from B
		// cloned from C, C's storage values are overridden by B's and then A's; within a layer
		// changed attributes override generated ones.
		while (!pars.isEmpty()) {				
			uuid2 = pars.pop();
			
			if (generatedAttribute.containsKey(uuid2))
				for (Attribute a:generatedAttribute.get(uuid2).values()) {
					map.put(a.getKey(), a);
				};
			
			if (changedAttribute.containsKey(uuid2))
				for (Attribute a:changedAttribute.get(uuid2).values()) {
					map.put(a.getKey(), a);
				};
		};

		// Defaults only fill keys that no layer set.
		for (String s:initalAttribute.keySet()) {
			if (!map.containsKey(s)) map.put(s, initalAttribute.get(s));
		};

		return map.values();
	}	
	
	public void saveAttributes(UUID node, Set<String> what, Collection<Attribute> attributes){
		saveAttributes(node,attributes,what);
	};
	
	/**
	 * Null equals only null; two lists are compared element by element using this same rule.
	 */
	private boolean equals(Object a, Object b) {
		if ((a==null)&&(b==null)) return true;
		if (a!=null) {
			if ((a instanceof List)&&(b instanceof List)) {
				List l1 = ((List)a); List l2 = ((List)b);
				if (l1.size()!=l2.size()) return false;
				for (int i=0;i<l1.size();i++) {
					if (!equals(l1.get(i),l2.get(i))) {
						return false;
					};
				};
				return true;
			};
			
			return a.equals(b);
		};
		return b.equals(a);
	}
	
	/**
	 * Rebuilds the node's overlay from the attributes whose keys are listed in changes, splitting
	 * generated from other attributes; the previous overlay maps for the node are replaced as a
	 * whole.
	 */
	public void saveAttributes(UUID node, Collection<Attribute> attributes,
			Set<String> changes){
		Map<String,Attribute> map = new HashMap<String,Attribute>();
		Map<String,Attribute> genmap = new HashMap<String,Attribute>();
		List<String> keys = new ArrayList<String>(); boolean changed=false;
		
		// Keys left in oldKeys after the loop were in the overlay but are absent from the new
		// attributes, which also counts as a change.
		Set<String> oldKeys = new HashSet<String>();
		if (changedAttribute.containsKey(node)) oldKeys.addAll(changedAttribute.get(node).keySet());
		
		for (Attribute a:attributes) {
			oldKeys.remove(a.getKey());
			boolean skip=false;
			
			Attribute b = null;
			// An attribute is taken only when its key is in changes.
			if (changes.contains(a.getKey())&&
					!((changedAttribute==null||(changedAttribute.containsKey(a.getKey())&&changedAttribute.get(a.getKey()).equals(a))) && 
					(generatedAttribute==null||(generatedAttribute.containsKey(a.getKey())&&generatedAttribute.get(a.getKey()).equals(a)))))
			{
				changed=true;
				if(!a.isGenerated()) {
					map.put(a.getKey(), a);
				} else {
					genmap.put(a.getKey(), a);
				};
			};
		};
	
		if (!oldKeys.isEmpty()) changed=true;
				
		if (changed) {
			// Replacing both maps means overlay attributes not listed in changes are dropped, and
			// the delta target hears of the listed keys.
			changedAttribute.put(node, map);
			generatedAttribute.put(node, genmap);
			getDeltaTarget().changed(node, changes, true);
		};
	}

	/**
	 * The virtual view of the tree, used to reach TreeNode objects for predicates.
	 */
	private TreeDB getTreeDB() {
		return VirtualNode.getVirtualTreeDB(srcTree);
	};
	
	/**
	 * Creation is reported only when uid was actually removed softly.
	 */
	public void undeleteHidden(UUID uid) {
		boolean remres = removed.remove(uid);
		if (remres) {
			getDeltaTarget().created(uid, true);
		};
	}
	
	/**
	 * Sets or clears the _hidden flag in the overlay without notifying the delta target.
	 */
	public void setHidden(UUID uid, boolean state) {
		if (state) {
			if (!changedAttribute.containsKey(uid)) {
				changedAttribute.put(uid, new HashMap<String,Attribute>());
			};
			changedAttribute.get(uid).put("_hidden",
					new Attribute(uid,AttributeType.STRING,"_hidden","true"));
		} else {
			if (changedAttribute.containsKey(uid) &&
					changedAttribute.get(uid).containsKey("_hidden")) {
				changedAttribute.get(uid).remove("_hidden");
			};
		};
	}
	
	/**
	 * Soft removal also counts as hidden.
	 */
	public boolean isHidden(UUID uid) {
		if (removed.contains(uid)||
				(changedAttribute.containsKey(uid) &&
				 changedAttribute.get(uid).containsKey("_hidden") &&
				 changedAttribute.get(uid).get("_hidden").getValue().equals("true"))
			) 
			return true;
		
		return false;
	}	
	
	/**
	 * Writes the whole overlay into the root node of the base tree as "@"-prefixed attributes and
	 * saves the root once.
	 */
	public void  saveChanges() { 
		
		// A read-only instance writes nothing of its own; it saves through the linked instancer.
		if (readOnly) {
			if (oldti!=null) oldti.saveChanges();
			return;
		};
		
		boolean changes = false;

		if(srcTree.isVirtual()) srcTree = VirtualNode.getBaseTree(srcTree);

		TreeNode root = null;
		try {
			root = srcTree == null ? null : srcTree.getRootNode();
		}catch(Exception e){}

		Set<String> keys;
		if (root==null || root.getAttributeKeys()==null) {
			keys = new HashSet<String>();
		}
		else keys = new HashSet<String>(root.getAttributeKeys());

		// Old "@" entries are cleared first so nodes no longer in the overlay leave no stale
		// records.
		for(String s : keys){
			if (s.startsWith("@")) {
				root.removeAttribute(s);
				changes = true;
			};
		}

		// Every node that has any overlay entry gets written.
		Set<UUID> tolook = new HashSet<UUID>(cloneParent.keySet());
		tolook.addAll(changedAttribute.keySet());
		tolook.addAll(parentReplace.keySet());
		tolook.addAll(removed);

		for(UUID uid:tolook) {
			List<Object> saved = new ArrayList<Object>();
			StringBuilder saveRow = new StringBuilder();

			Map<String,Attribute> ca = changedAttribute.get(uid);

			if (ca!=null) 
				for(String s : ca.keySet()) {
					Attribute a = ca.get(s);
					// Each changed attribute becomes "@<uuid>|<key>" with its raw type and value,
					// which loadChanges splits back at the "|".
					root.rawPutAttribute(new Attribute(a.getOrigin(), a.getRawType(), "@"+uid.toString()+"|"+a.getKey(), null, a.getRawValue()));
					changes = true;
				}

			if ((cloneParent.containsKey(uid)) ||
					(parentReplace.containsKey(uid)) || (removed.contains(uid))) {
				saved.add(cloneParent.get(uid)!=null?cloneParent.get(uid).toString():"");
				saved.add(parentReplace.get(uid)!=null?parentReplace.get(uid).toString():"");
				if (removed.contains(uid)) saved.add(uid.toString());

				// The structural record "@<uuid>" is a list of the clone source, the parent
				// override (each "" if absent) and, for a removed node, a third item; loadChanges
				// reads removal from the list length alone.
				root.rawPutAttribute(new Attribute(root, AttributeType.LIST, "@"+uid.toString(), new ListValue(AttributeType.STRING, saved)));
				changes = true;
			}
		}

		// The root is saved only when something was written and its storage can load it.
		if (root!=null && root.getTreeDB().getStorage().canLoad(root.getUUId()) && changes){
			root.rawSaveAttributes(Collections.EMPTY_SET);
		}
	}

	/**
	 * Rebuilds the overlay from the "@" attributes written by saveChanges.
	 */
	private void loadChanges() {
		TreeNode root = srcTree.getRootNode();
		generatedAttribute.clear();
		cloneParent.clear();
		changedAttribute.clear();

		removed.clear();
		if (root == null || root.getAttributeKeys() == null) return;

		for (String s:root.getAttributeKeys()){
			if (s.startsWith("@")) {
				Attribute a = root.getAttribute(s);

				// Keys without "|" are structural records; a malformed one is skipped silently.
				if (s.indexOf("|")==-1) {
					try{
						UUID uid = UUID.fromString(s.substring(1,s.length()));
						List<String> setts = (List<String>) a.getValue();
						// Empty or "null" entries mean no clone source or no parent override.
						if ((setts.get(0)!=null)&&!setts.get(0).equals("")&&!setts.get(0).equals("null")) {
							cloneParent.put(uid, UUID.fromString(setts.get(0)));
						};
						if ((setts.size()>1)&&(setts.get(1)!=null)&&!setts.get(1).equals("")&&!setts.get(1).equals("null")) {
							parentReplace.put(uid, UUID.fromString(setts.get(1)));
						};
						// Any third list item marks the node as removed.
						if (setts.size()>2) {
							removed.add(uid);
						};
					}catch(Exception e){};
				}
				else {
					// For "@<uuid>|_id" the attribute is restored under key "_id" for that node.
					UUID uid = UUID.fromString(s.substring(1, s.indexOf("|")));
					String name = s.substring(s.indexOf("|")+1);
					Attribute b = new Attribute(uid, a.getRawType(), name, a.getValue(), a.getRawValue(), a.getGenerator());

					if (!changedAttribute.containsKey(uid)) {
						changedAttribute.put(uid, new HashMap<String,Attribute>());
					}

					changedAttribute.get(uid).put(name, b);
				}
			};
		}
	}
	
	/**
	 * A null parent clears the override so the storage parent applies again; the move is reported
	 * with the previous effective parent.
	 */
	public void moveNodeTo(UUID node,UUID parent) {
		UUID oldparent = getParent(node);
		if (parent!=null) parentReplace.put(node, parent);
		else parentReplace.remove(node); 
		
		getDeltaTarget().moved(node, oldparent, parent, true);
	};

	/**
	 * The type comes from the final clone source; if the storage has none the base class is asked
	 * with the original node, and any exception gives null.
	 */
	public String getNodeType(UUID uuid)	{
		try{
			UUID uid = uuid;
			while (hasCloneParent(uid)) uid=getCloneParent(uid);
			String s = getStorage().getNodeType(uid);
			if (s==null) return super.getNodeType(uuid);
			return s;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Nodes that exist only in the overlay count as loadable when their type can be resolved.
	 */
	public boolean canLoad(UUID uuid) {
	    if (((changedAttribute.containsKey(uuid))||(cloneParent.containsKey(uuid))||(parentReplace.containsKey(uuid)))&&(getNodeType(uuid)!=null)) return true;

        else return getStorage().canLoad(uuid);        
    }
		
	/**
	 * Resources of a clone are read from its final source node.
	 */
	public String getNodeResourcePath(final UUID uuId){
		UUID uuid = uuId;
		while (hasCloneParent(uuid)) uuid=cloneParent.get(uuid);
		return getStorage().getNodeResourcePath(uuid);
	}

	public InputStream getResourceContents(UUID uuid, String resName){
		while (hasCloneParent(uuid)) uuid=cloneParent.get(uuid);
		return getStorage().getResourceContents(uuid, resName);
	};

	/**
	 * Resource writes are not supported through the overlay.
	 */
	public void setResourceContents(UUID uuid, String resName,	InputStream in, Object data) {
		throw new UnsupportedOperationException();
	};
	
	public boolean isResourceExists(UUID uuid, String resName){
		while (hasCloneParent(uuid)) uuid=cloneParent.get(uuid);
		return getStorage().isResourceExists(uuid, resName);
	}

	public void deleteResource(UUID uuid, String resName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Gives an empty array when the storage does not know the source node.
	 */
	public String[] listResources(UUID uuid){
		while (hasCloneParent(uuid)) uuid=cloneParent.get(uuid);
		if (getStorage().canLoad(uuid)){
			return getStorage().listResources(uuid);
		}	
		else return new String[]{};
	}

	public void createStorage(String name) {}

	public void deleteStorage() {}
	
	/**
	 * Prefixes the source tree name with ":".
	 */
	public String getName() {
		return ":"+srcTree.getName();
	}

	public List<UUID> getClones(UUID uuId){
		return getClones(uuId, null);
	}
	
	/**
	 * Lists loadable, not removed clones of uuId, narrowed to those whose parent override is uuid2
	 * when uuid2 is given.
	 */
	public List<UUID> getClones(UUID uuId,UUID uuid2) {
    	List<UUID> uids = new ArrayList<UUID>();
    	
    	for (UUID id:cloneParent.keySet()) {
    		if ( canLoad(id)&&cloneParent.get(id).equals(uuId)&&
    				(uuid2==null||parentReplace.get(id).equals(uuid2))&&
    				!removed.contains(id)) 
    		{
				uids.add(id);
			};
    	};
    	return uids;
    }
	
	public UUID getCloneParent(UUID uid) {
		return cloneParent.get(uid);
	}
	
	/**
	 * Routes the attribute to the generated or the changed overlay by isGenerated(); no change is
	 * reported to the delta target.
	 */
	public void putAttribute(UUID uid, Attribute a) {
		if (!a.isGenerated()) {
			if (!changedAttribute.containsKey(uid)) {
				changedAttribute.put(uid, new ConcurrentHashMap<String,Attribute>());
			};
			changedAttribute.get(uid).put(a.getKey(), a);
		}
		else {
			if (!generatedAttribute.containsKey(uid)) {
				generatedAttribute.put(uid, new ConcurrentHashMap<String,Attribute>());
			};
			generatedAttribute.get(uid).put(a.getKey(), a);
		};
	};
	
	/**
	 * Lists loadable nodes moved under uuId; any such node already removed softly is removed for
	 * real instead of being listed.
	 */
	public List<UUID> getRepChildren(UUID uuId){
    	List<UUID> uids = new ArrayList<UUID>();
    	
    	// Iterates a copy because remove(id, true) deletes entries from parentReplace during the
    	// loop.
    	Set<UUID> iter = new HashSet<UUID>(parentReplace.keySet());
    	
    	for (UUID id:iter) {
    		if (id!=null&&parentReplace.containsKey(id)&&parentReplace.get(id).equals(uuId) && canLoad(id)){
        		if (!removed.contains(id)) uids.add(id);
        		else remove(id, true);
        	};
    	};
    	
    	return uids;
    }
	
	/**
	 * When true, saveChanges writes nothing itself and only delegates to oldti if one is set.
	 */
	private boolean readOnly=false;
	public void setReadOnly(boolean b) {
		readOnly=b;
	};
	
};

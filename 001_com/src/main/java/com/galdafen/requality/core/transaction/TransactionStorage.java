/*
 * Records edits to a tree of nodes (create, delete, rename, move, attribute and version saves,
 * resource changes) in an overlay over a base storage, and queues one TreeOperation per edit.
 * Reads check the overlay maps first and fall back to the base storage. The current* helpers fill
 * overlay entries lazily, copying base state into a pair of "new" and "old" maps. Most mutators
 * update the overlay, queue an operation and notify the delta target before and after. apply
 * replays the queue on a storage and rollback replays it in reverse. Transaction listeners are
 * told execute on the first apply, redo on later applies and undo after a rollback.
 */
package com.galdafen.requality.core.transaction;

import com.galdafen.requality.core.AbstractTreeStorage;
import com.galdafen.requality.core.CacheStorage;
import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.Version;
import com.galdafen.requality.core.instancer.TreeInstancer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class TransactionStorage extends AbstractTreeStorage {

	
	/**
	 * Prefix for the temp files that hold the old and new contents of resources changed in this
	 * transaction.
	 */
	private static final String TMP_RESOURCE_PREFIX = "requality";
	
	private ITreeStorage storage;
	private TreeInstancer vstorage;
	
	/**
	 * Pairs an executed operation with the data it reported right after running; apply and
	 * rollback fill getLastOperationsData with these.
	 */
	public class OperationData
	{
		private TreeOperation operation;
		private Object data;
		
		public OperationData(TreeOperation operation, Object data)
		{
			this.operation = operation;
			this.data = data;
			}

		public TreeOperation getOperation() {
			return operation;
		}
		
		public Object getData() {
			return data;
		}
	}	
	
    /**
     * Both maps are built on every call. The overlay result from super is used once this
     * transaction has saved versions for the uuid; otherwise a copy of the base storage's map is
     * returned.
     */
    public Map<String, Version> getVersions(UUID uuid){
        Map<String, Version> base = new HashMap<String, Version>(storage.getVersions(uuid));
        Map<String, Version> vers = super.getVersions(uuid);
        if (versstorage.containsKey(uuid))
            return vers;
        else
            return base;
    }
    
	@Override
	public void saveVersions(UUID uuid, ChangesSet<Version> changes) {
        // Clones each Version so the SaveVersions operation keeps snapshots that later changes to
        // the shared Version objects cannot alter.
        Map<String, Version> newA = new HashMap<String, Version>(changes.getNewMap());
        for (String s : newA.keySet()){
            newA.put(s, newA.get(s).clone());
        }
        
        // The old map must be read before super.saveVersions, because afterwards getVersions
        // already returns the new versions.
        Map<String, Version> old = new HashMap<String, Version>(getVersions(uuid));
        for (String s : old.keySet()){
            old.put(s, old.get(s).clone());
        }

        getDeltaTarget().versionChanged(uuid, changes, Moment.BEFORE,true);
        super.saveVersions(uuid, changes);
        SaveVersions saveOperation = new SaveVersions(uuid, changes, old, newA);
		operations.add(saveOperation);
		getDeltaTarget().versionChanged(uuid, changes, Moment.AFTER,true);
	}


	private String transactionName = "complex operation";
	/**
	 * A node's id as changed in this transaction. remove deletes the entry so that getNodeId falls
	 * back to the base storage's id.
	 */
	private Map<UUID, String> newId   = new HashMap<UUID, String>(); 
	/**
	 * The id before this transaction; null for nodes created here.
	 */
	private Map<UUID, String> oldId   = new HashMap<UUID, String>(); 
	/**
	 * Children lists per parent as edited; the entries are filled lazily by currentChildren.
	 */
	private Map<UUID, Collection<UUID>> newChildren = new ConcurrentHashMap<UUID, Collection<UUID>>();
	/**
	 * Snapshot of each parent's children taken when it was first loaded; getOldParent uses it to
	 * find parents of nodes since detached.
	 */
	private Map<UUID, Collection<UUID>> oldChildren = new ConcurrentHashMap<UUID, Collection<UUID>>();
	private Map<UUID, Map<String, AttributeDefinition>> newAttr = new ConcurrentHashMap<UUID, Map<String, AttributeDefinition>>();
	private Map<UUID, Map<String, AttributeDefinition>> oldAttr = new ConcurrentHashMap<UUID, Map<String, AttributeDefinition>>();
	
	/**
	 * Per node, maps a resource name to a temp file path with new contents, to OLD for unchanged
	 * base resources, or to null for deleted ones.
	 */
	private Map<UUID, HashMap<String, String>> resourcesByNode = new LinkedHashMap<UUID, HashMap<String,String>>();
	private ConcurrentLinkedQueue<TreeOperation> operations = new ConcurrentLinkedQueue<TreeOperation>();
	private LinkedList<OperationData> operationsData = new LinkedList<OperationData>();
	private List<ITransactionListener> tListeners;
	/**
	 * True until the first apply completes; it picks execute over redo for listeners.
	 */
	private boolean execute = true;

	private boolean verbose = false;

	public TransactionStorage(ITreeStorage storage, TreeInstancer vstorage, 
			List<ITransactionListener> tListeners) {
		super();
		this.storage = storage;
		this.vstorage = vstorage;
		this.tListeners = tListeners;
		// Shares the base storage's cache storage.
		this.cs = storage.getCacheStorage();
	}
    public String getName() {
        return transactionName;
    }
    public void setName(String name){
    	this.transactionName = name;
    }

	public UUID getRootNode() {
		return storage.getRootNode();
	}
	
	/**
	 * A parent found in the edited children wins. Next comes the pre-transaction snapshot, so a
	 * node removed here still reports its former parent. Last comes the base storage.
	 */
	public UUID getParent(UUID uuid) {
		for (UUID pUUId : newChildren.keySet()) {
			if (pUUId!=null&&newChildren.get(pUUId)!=null)
			if (newChildren.get(pUUId).contains(uuid)) {
				return pUUId;
			}
		}
		UUID oldParentUUID = getOldParent(uuid);
		if (oldParentUUID!=null) return oldParentUUID;
		UUID pid = storage.getParent(uuid);
		if (pid != null) return pid;
		return null;
	}

	public String getNodeId(UUID uuid) {
		String id = null;
		if (newId.containsKey(uuid)) id = newId.get(uuid); 
		if (id==null)
			id = storage.getNodeId(uuid);
		return id;
	}

	@Override
	public Map<String, AttributeDefinition> getStorageAttributes(UUID uuid) {
		return currentAttrs(uuid);
	}
	
	@Override
	public Collection<UUID> getChildren(UUID uuid) {
		return currentChildren(uuid);
	}

	/**
	 * The root is always loadable. Any other node must be listed among its parent's current
	 * children, so a node removed in this transaction gives false even though getParent still
	 * finds its old parent.
	 */
	@Override
	public boolean canLoad(UUID uuid) {
		if (uuid.equals(getRootNode())) return true;
		if (getParent(uuid) == null) return false;
		return currentChildren(getParent(uuid)).contains(uuid);
	}

	
	/**
	 * When the base storage has no path, one is derived from the parent's path, recursing up to an
	 * ancestor that has one. For a parent path file:/w/a/p_resources with parent id p and node id
	 * n, the result is the directory file:/w/a plus the encoded "/p/n_resources". If no ancestor
	 * has a path, or encoding fails, the result is null.
	 */
	public URI getNodeResourcePath(UUID uuId) {
		URI path=null;
		URI s = storage.getNodeResourcePath(uuId);
		if (s!=null) 
			path=s;
		if (path==null) {
			UUID par = getParent(uuId);
			if (par==null) return null;
			s = getNodeResourcePath(par);
			URI ppath = null;
			if (s!=null) 
				ppath = new File(s).getParentFile().toURI();
			if (ppath!=null) {
		    	try {
					return new URI(ppath+
							URIUtil.encodeQuery("/" + getNodeId(getParent(uuId)) + "/" + getNodeId(uuId) + "_resources"));
				} catch (URIException e1) {
					e1.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
		return path;
	}

	public Set<String> listResources(UUID uuid) {
		return new HashSet<String>(currentResources(uuid).keySet());
	}

	public ITreeStorage getStorage() {
		return storage;
	}

	private UUID getOldParent(UUID uuid) {
		for (UUID pUUId : oldChildren.keySet()) {
			if (oldChildren.get(pUUId).contains(uuid)) {
				return pUUId;
			}
		}
		return null;
	}

	/**
	 * oldId null and an empty oldAttr record that the node did not exist before this transaction.
	 * currentChildren loads the parent's base children before the new node is added.
	 */
	@Override
	public void createStorageNode(UUID parentUUId, UUID uuid, String id, Map<String, AttributeDefinition> attrs) {
		if (getDeltaTarget()!=null)
			getDeltaTarget().beforeCreated(uuid, parentUUId, attrs, true);
		newId.put(uuid, id);
		oldId.put(uuid, null);
		currentChildren(parentUUId).add(uuid);
		newAttr.put(uuid, new HashMap<String, AttributeDefinition>(attrs));
		oldAttr.put(uuid, new HashMap<String, AttributeDefinition>());
		CreateNode createOp = new CreateNode(parentUUId, uuid, id, new HashMap<String, AttributeDefinition>(attrs));  
		operations.add(createOp);
		if (getDeltaTarget()!=null)
			getDeltaTarget().created(uuid, true);
	}

	@Override
	public void remove(UUID uuid) {
		if (getDeltaTarget()!=null)
			getDeltaTarget().deleted(uuid,Moment.BEFORE, true);
		// Parent, id and attributes are read before the overlay is changed, because the DeleteNode
		// operation needs them to restore the node on rollback.
		UUID pUUID = getParent(uuid);
		String id = getNodeId(uuid);
		Map<String, AttributeDefinition> attrs = getAttributes(uuid);
		newId.remove(uuid); oldId.put(uuid, id);
		if (pUUID!=null)
			currentChildren(pUUID).remove(uuid);
		// Each of the node's resources is deleted first, so each queues its own ChangeResource
		// ahead of the DeleteNode.
		Map<String, String> resources = currentResources(uuid);
		for (String key : resources.keySet()){
			deleteResource(uuid, key);
		}
		DeleteNode deleteOperation = new DeleteNode(pUUID, uuid, id, new HashMap<String, AttributeDefinition>(attrs));  
		operations.add(deleteOperation);
		if (getDeltaTarget()!=null)
			getDeltaTarget().deleted(uuid, Moment.AFTER, true);
	}

	@Override
	public void changeNodeId(UUID uuid, String newNodeId) {
		// RenameNode(UUID uuid, String oldNodeId, String newNodeId)
		String oldNodeId = getNodeId(uuid);
		oldId.put(uuid, oldNodeId);
		newId.put(uuid, newNodeId);
		RenameNode moveOperation = new RenameNode(uuid, oldNodeId, newNodeId);  
		operations.add(moveOperation);
	}

	@Override
	public void saveStorageAttributes(UUID uuid, ChangesSet<Attribute> attrs) {
		// SaveAttributes(UUID uuid, ChangesSet<Attribute> attrs)
		currentAttrs(uuid); 
		Map<String, AttributeDefinition> ad = newAttr.get(uuid);
		if (ad!=null) {
		    Map<String, Attribute> newa = attrs.getNewMap();
		    // A null attribute in the new map means that the attribute is removed.
		    for (Map.Entry<String, Attribute> e : newa.entrySet())
		        if (e.getValue()==null)
		            ad.remove(e.getKey());
		        else
	                ad.put(e.getKey(), e.getValue().getDefinition());
		}
		SaveAttributes saveOperation = new SaveAttributes(uuid, attrs);  
		operations.add(saveOperation);
	}

	@Override
	public void moveNodeTo(UUID uuid, UUID newParent) {
		// MoveNode(UUID uuid, UUID oldParent, UUID newParent)
		UUID oldParent = getParent(uuid);
	    getDeltaTarget().moved(uuid,oldParent,newParent, Moment.BEFORE,true);
		if (oldParent!=null)
			currentChildren(oldParent).remove(uuid);
		currentChildren(newParent).add(uuid);
		MoveNode moveOperation = new MoveNode(uuid, oldParent, newParent);  
		operations.add(moveOperation);
		getDeltaTarget().moved(uuid,oldParent,newParent,Moment.AFTER, true);
	}

	/**
	 * A null uuid is rejected unless the base storage has no name. The children are kept in a
	 * TreeSet, so they are ordered by UUID, not by insertion, and null children from the base are
	 * dropped. The new and old sets are separate copies, so edits never reach the snapshot.
	 */
	private Collection<UUID> currentChildren(UUID uuid) {
		if (uuid == null && storage.getName() != null)
			throw new IllegalArgumentException("uuid is null");
		if (!newChildren.containsKey(uuid)) {
			TreeSet<UUID> initalData = new TreeSet<UUID>();
			Collection<UUID> children = storage.getChildren(uuid);
			if (children != null)
				for (UUID uid : children)
					if (uid != null)
						initalData.add(uid);
			newChildren.put(uuid, new TreeSet<UUID>(initalData));
			oldChildren.put(uuid, new TreeSet<UUID>(initalData));
		}
		return newChildren.get(uuid);
	}
	
	/**
	 * Same lazy copy-on-first-access scheme as currentChildren, applied to attributes.
	 */
	private Map<String, AttributeDefinition> currentAttrs(UUID uuid) {
		if (!newAttr.containsKey(uuid)) {
			Map<String, AttributeDefinition> initalData = new HashMap<String, AttributeDefinition>();
			Map<String, AttributeDefinition> attrs = storage.getAttributes(uuid);
			if (attrs != null)
				for (String s : attrs.keySet()) {
					initalData.put(s, attrs.get(s));
				}
			newAttr.put(uuid, new HashMap<String, AttributeDefinition>(initalData));
			oldAttr.put(uuid, new HashMap<String, AttributeDefinition>(initalData));
		}
		return newAttr.get(uuid);
	}
	/**
	 * Marker meaning "unchanged, read from the base storage"; it is compared with equals and never
	 * used as a file path.
	 */
	private static String OLD = "~~~old~~~|placeh";
	/**
	 * On first access every base resource is marked OLD; later edits replace a marker with a temp
	 * file path or null.
	 */
	private Map<String, String> currentResources(UUID uuid) {
		if (!resourcesByNode.containsKey(uuid)){
			resourcesByNode.put(uuid, new HashMap<String, String>());
			for (String s : storage.listResources(uuid)) {
				resourcesByNode.get(uuid).put(s, OLD);
			}
		}
		return resourcesByNode.get(uuid);
	}

	public void apply() {
		apply(storage);
	}
	
	/**
	 * The loop runs in passes. Each pass takes and clears the queue, then applies every operation
	 * in it, so operations queued during a pass run in the next one. The loop ends after a pass
	 * that held no operation other than SaveVersions. For example, with 3 queued operations and
	 * none added, pass 1 counts j=3 and pass 2 finds an empty queue, so j=0.
	 */
	public void apply(ITreeStorage aStorage) {
		operationsData.clear();
		int ops = operations.size();
		int i = 0;
		if (verbose)
			RLogger.logInfo(ops + " operations to be performed");
		LinkedList<TreeOperation> opss = new LinkedList<TreeOperation>();
		int j = operations.size();
		try {
		while (j>0){
			LinkedList<TreeOperation> q = new LinkedList<TreeOperation>(operations);
			j=0;
			opss.addAll(operations);
			operations.clear();
		   	for(TreeOperation op : q) {
		   		if (!(op instanceof SaveVersions))
		   			j++;
		   		i++;
				if (i%10==0){ 
					if (verbose)
						RLogger.logInfo(i + " operations out of " + opss.size() + " were completed");
				}
				if (verbose)
					RLogger.logInfo("applying operation " + op);
				
				// commitCache runs only when startCacheTransaction returned null; the finally
				// block makes sure that commit also happens when an operation throws.
				String b = storage.getCacheStorage().startCacheTransaction("Start db transaction", CacheStorage.COMMIT_SINGLE);
				try {
					op.apply(aStorage);
				} finally {
					if (b==null)
					    storage.getCacheStorage().commitCache();
				}

				operationsData.add(new OperationData(op, op.getData()));
			}
		}
		} catch (RuntimeException e) {
			opss.addAll(operations);
			operations.clear();
			operations.addAll(opss);
			throw e;
		}
		operations.addAll(opss);
		// Clears the overlay versions, so getVersions falls back to the storage once the edits are
		// applied.
		versstorage.clear();
		// Iterates over a copy, so listeners may change tListeners while being notified.
		List<ITransactionListener> tmpListeners = new ArrayList<ITransactionListener>(tListeners);
		for (ITransactionListener tl : tmpListeners){
			if (this.execute) {
				tl.execute(this);
			} else {
				tl.redo(this);
			}
		}
		this.execute = false;
	}
	
	public void rollback() {
		rollback(storage);
	}

	/**
	 * Runs each operation's rollback in reverse order, then restores the original order. For
	 * example, a queue [A,B,C] is undone C, B, A and ends as [A,B,C] again.
	 */
	public void rollback(ITreeStorage aStorage) {
		operationsData.clear();
		LinkedList<TreeOperation> reverceOperations = new LinkedList<TreeOperation>(this.operations); 
		Collections.reverse(reverceOperations);
		operations.clear();
		operations.addAll(reverceOperations);
		int ops = reverceOperations.size();
		int i = 0;
		if (verbose)
			RLogger.logInfo(ops + " operations to be reverted");
		LinkedList<TreeOperation> opss = new LinkedList<TreeOperation>();
		int j = operations.size();
		j=0;
		LinkedList<TreeOperation> q = new LinkedList<TreeOperation>(operations);
		opss.addAll(operations);
		operations.clear();
	   	for(TreeOperation op : q) {
	   		if (!(op instanceof SaveVersions))
	   			j++;
	   		i++;
			if (i%10==0){ 
				if (verbose)
					RLogger.logInfo(i + " operations out of " + operations.size() + " were completed");
			}
			if (verbose)
				RLogger.logInfo("applying operation " + op);
			
			String b = storage.getCacheStorage().startCacheTransaction("Init db rollback", CacheStorage.COMMIT_SINGLE);
			op.rollback(aStorage);
			if (b==null)
			    storage.getCacheStorage().commitCache();

			operationsData.add(new OperationData(op, op.getData()));
		}
		// Listeners are told undo only when the target is not another TransactionStorage.
		boolean st = aStorage instanceof TransactionStorage;
		if (!st){
			List<ITransactionListener> tmpListeners = new ArrayList<ITransactionListener>(tListeners);
			for (ITransactionListener tl : tmpListeners){
				tl.undo(this);
			}
		}
		reverceOperations = new LinkedList<TreeOperation>(opss);
		Collections.reverse(reverceOperations);
		operations.clear();
		operations.addAll(reverceOperations);
	}

	/**
	 * True only when the resource was written or deleted in this transaction, meaning its entry is
	 * a temp file path or null rather than OLD.
	 */
	public boolean isResourceInTransaction(UUID uuid, String resName) {
		HashMap<String, String> nodeResources = resourcesByNode.get(uuid);
		if (nodeResources==null)
			return false;
		if (nodeResources.containsKey(resName) && !OLD.equals(nodeResources.get(resName)))
			return true;
		else
			return false;
	}

	@Override
	public boolean isResourceExists(UUID uuid, String resName) {
		if (isResourceInTransaction(uuid, resName)) {
			// A null entry marks a resource deleted in this transaction.
			if (resourcesByNode.get(uuid).containsKey(resName)&&resourcesByNode.get(uuid).get(resName)==null) { 
				return false;
			} else {
				return true;
			}
		} else if (storage.isResourceExists(uuid, resName)) {
			if (!resourcesByNode.containsValue(uuid))
				return true;
			if (!resourcesByNode.get(uuid).containsKey(resName))
				return true;
			else if (resourcesByNode.get(uuid).get(resName)!=null) 
				return true;
			else 
				return false;
		} else
			return false;
	}

	@Override
	public InputStream getResourceContents(UUID uuid, String resName) {
		long t_start = System.currentTimeMillis();
		
		if (isResourceInTransaction(uuid, resName)) {
			try {
				// A null entry means the resource was deleted here, so no stream is returned;
				// otherwise the new contents are read from the temp file. If that file is missing,
				// the error is printed and the base storage is read.
				if (resourcesByNode.get(uuid).get(resName)==null)
					return null; // deleted
				if (OLD.equals(resourcesByNode.get(uuid).get(resName)))
					return storage.getResourceContents(uuid, resName);
				return new FileInputStream(resourcesByNode.get(uuid).get(resName));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (verbose) {
			long t_end = System.currentTimeMillis();
			RLogger.logInfo("time TransactionStorage.getResourceContents(" + uuid + ", " + resName + ") = " + (t_end - t_start));
		}
		return storage.getResourceContents(uuid, resName);
	}

	@Override
	public void setResourceContents(UUID uuid, String resName, InputStream in, Object data) {
		long t_start = System.currentTimeMillis();
		try {
			getDeltaTarget().resourceChanged(uuid,resName,Moment.BEFORE,true);

			Map<String, String> nodeResources = currentResources(uuid);
			String oldContentFile = null;
			// The current contents are copied to an "old" temp file, so that ChangeResource can
			// restore them on rollback; a resource that does not exist yet keeps a null old file.
			if (isResourceExists(uuid, resName)) {
				File tmpOldFile = File.createTempFile(TMP_RESOURCE_PREFIX, "old");
				oldContentFile = tmpOldFile.getAbsolutePath();
				InputStream oldIn = getResourceContents(uuid, resName);
				OutputStream out = new FileOutputStream(tmpOldFile);
				ChangeResource.copy(oldIn, out);
				out.close();
				oldIn.close();
			}

			
			File tmpNewFile = File.createTempFile(TMP_RESOURCE_PREFIX, "new");
			String newContentFile = tmpNewFile.getAbsolutePath();
			OutputStream out = new FileOutputStream(tmpNewFile);

			// A null input stream leaves the new temp file empty.
			if (in!=null){
				ChangeResource.copy(in, out);
				in.close();
			}
			out.close();

			// Later reads through this storage see the new temp file.
			nodeResources.put(resName, newContentFile);

			ChangeResource operation = new ChangeResource(uuid, resName, oldContentFile, newContentFile, data);
			operations.add(operation);
			getDeltaTarget().resourceChanged(uuid,resName,Moment.AFTER,true);
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (verbose) {
			long t_end = System.currentTimeMillis();
			RLogger.logInfo("time TransactionStorage.setResourceContents(" + uuid + ", " + resName + ", ...) = " + (t_end - t_start));
		}
	}

	@Override
	public void deleteResource(UUID uuid, String resName) {
		try {
			getDeltaTarget().resourceChanged(uuid, resName,Moment.BEFORE,true);
			// The current contents, or nothing if none are found, are saved to a temp file that
			// ChangeResource keeps as the old content for rollback.
			File tmpOldFile = File.createTempFile(TMP_RESOURCE_PREFIX, "new");
	        OutputStream out = new FileOutputStream(tmpOldFile);
			String oldContentFile = tmpOldFile.getAbsolutePath();
			InputStream in = getResourceContents(uuid, resName);
			try {
				if (in!=null){
					ChangeResource.copy(in, out);
				}
			} finally {
				if (in!=null){
					in.close();
				}
				out.close();
			}
			Map<String, String> nodeResources = currentResources(uuid);
			// A null entry marks the deletion for the read methods; the operation likewise carries
			// null as its new file.
			nodeResources.put(resName, null);
			ChangeResource operation = new ChangeResource(uuid, resName, oldContentFile, null, null);
			operations.add(operation);
			getDeltaTarget().resourceChanged(uuid, resName,Moment.AFTER,true);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Passes dispose to each queued operation.
	 */
	public void dispose() {
		for (TreeOperation op : operations)
			op.dispose();
	}

	@Override
	public void createStorage(String name) {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public void deleteStorage() {
		throw new UnsupportedOperationException("not implemented");
	}

	/**
	 * Holds data from the most recent apply or rollback, in the order the operations ran; each of
	 * those calls clears it first.
	 */
	public LinkedList<OperationData> getLastOperationsData() {
		return operationsData;
	}

	public ITreeStorage getVStorage() {
		return vstorage;
	}

	public ITreeStorage getBaseStorage() {
		return storage;
	}

	@Override
	public void clearCachedCache(UUID uid) {
		storage.clearCachedCache(uid);
	}

	@Override
	public void clearCaches() {
		storage.clearCaches();
	}

	/**
	 * Same resolution as getResourceContents, but returns a File: a temp file for new contents,
	 * null for a deleted resource, or the base storage's file.
	 */
	@Override
	public File getResource(UUID uuid, String resName) {
		long t_start = System.currentTimeMillis();
		
		if (isResourceInTransaction(uuid, resName)) {
			if (resourcesByNode.get(uuid).get(resName)!=null) { 
			    if (OLD.equals(resourcesByNode.get(uuid).get(resName))){
                    return storage.getResource(uuid, resName);
			    }
			    return new File(resourcesByNode.get(uuid).get(resName));
			}
			return null;
		}
		if (verbose) {
			long t_end = System.currentTimeMillis();
			RLogger.logInfo("time TransactionStorage.getResourceContents(" + uuid + ", " + resName + ") = " + (t_end - t_start));
		}
		return storage.getResource(uuid, resName);	
	}

    @Override
    public Path getLocation() {
        return storage.getLocation();
    }
}

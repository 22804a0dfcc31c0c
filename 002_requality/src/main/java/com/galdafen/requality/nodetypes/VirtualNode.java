package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.FSStorage;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.ITreeChangeListener;
import com.galdafen.requality.core.ITreeStorage;
import com.galdafen.requality.core.NodeDesc;
import com.galdafen.requality.core.TreeChangeListener;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.TreeNodeChangeEvent;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.core.nodeiterators.RequalityChildIterator;
import com.galdafen.requality.core.nodeiterators.RequalityIterator;
import com.galdafen.requality.core.nodeiterators.RequalityIteratorType;
import com.galdafen.requality.core.transaction.TransactionStorage;
import com.galdafen.requality.eclipse.core.TreesTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.resources.IProject;

/**
 * TreeNode, built during instancing process
 * 
 * 
 */
public class VirtualNode extends TreeNode
{
	/**
	 * Notation string of Virtual Node type
	 */
    public static final String TYPE_NAME = "VirtualNode";
    
    /**
     * Child iterator attribute name
     */
    public static final String ATTR_CHILD_ITERATOR = "_childiterators";
    
    /**
     * Target reference attribute name
     */
    public static final String ATTR_TARGET = "_target";
    
    /**
     * Attribute name to store tree changes
     */
    public static final String ATTR_TREECHANGES = "_changes";
    
    /**
     * Hidden state attribute name
     */
    public static final String ATTR_HIDDEN_STATUS = "_hiddenstate";
   
    /**
     * Target node
     */
    private TreeNode target;


    /**
     * List of Instancers for each TreeDB, used to generate all virtual elements 
     */
    private static Map<TreeDB, TreeInstancer> instanceStorages = new HashMap<TreeDB, TreeInstancer>();
    
    /**
     * Mapping of TreeDBs to their Virtual counterparts.
     */
    private static HashMap<TreeDB, TreeDB> instanceTreeDBs = new HashMap<TreeDB, TreeDB>();
 
    /**
     * Reverse mapping of Virtual TreeDBs for its generation bases
     */
    private static HashMap<TreeDB, TreeDB> revInstanceTreeDBs = new HashMap<TreeDB, TreeDB>();

    /**
     * Attribute generator
     */
    private AttributeGenerator iditeration;
 
    /**
     * Child node iterator
     */
    private RequalityChildIterator childiterator;
    
    /**
     * Flag set to true, if children are loaded into node
     */
    private boolean childrenLoaded = false;
       
   
    /**
     * Listener tracking change of target in reference tree
     */
    private INodeChangeListener targetChange = new INodeChangeListener()
	{

		@Override
		public void moved(TreeNode source, TreeNode oldParent, TreeNode newParent)
		{
		}

		@Override
		public void deleted(TreeNode source)
		{
			try
			{
				// When the target is deleted, this node is left untargeted and saved.
				setTarget(null);
				saveAttributes();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public void attributeChange(TreeNode source, String what)
		{
		}
	};

    public boolean hide;
   
    @Override
    public void setParent(TreeNode parent)
    {
        TreeNode targ = getTarget();
        try
        {
			// Clearing the target writes an empty _target attribute, which removes the existing
			// clones before the move. The old target is restored only when checkTarget returns
			// null for it; otherwise the node stays untargeted.
			setTarget(null);
	        super.setParent(parent);
	        if (getChildIterator().checkTarget(targ) == null)
	        {
	        	setTarget(targ);
	        }
			saveAttributes();
		}
        catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Gets instance of {@link RequalityChildIterator} defined in node
     * @return
     */
    public RequalityChildIterator getChildIterator()
    {
        if (childiterator == null)
        {
	        Attribute attribute = getAttribute(ATTR_CHILD_ITERATOR);
	        if (attribute!=null)
	        {
	            String val = (String)attribute.getValue();
	            if (val != null)
	            {   
	                // Splits on '|' only where an even number of double quotes follows, so a '|'
	                // inside a quoted section does not split. More than one part means a composite
	                // child-iterator string; a single part is parsed as a plain iterator for this
	                // node's UUID.
	                String []parts = val.split("\\|(?=(?:[^\"]*[\"][^\"]*[\"])*[^\"]*$)");
	                if (parts.length > 1)
	                {
	                    childiterator = RequalityChildIterator.fromAttributeString(
	                          null, this, val);
	                }
	                else
	                    childiterator = (RequalityChildIterator)RequalityIterator.fromAttributeString(getUUId(), val);
	            }
	        }
        }
        if (childiterator == null) 
        {
           childiterator = (RequalityChildIterator)RequalityChildIterator.getOne(null, getUUId(), RequalityIteratorType.CHILD);
           if (childiterator.getMasterListener()!=null) addChangeListener(childiterator.getMasterListener());
        }
        
        return childiterator;
    }
    
    /**
     * Children of a virtual node are its clones, so direct child-UUID edits are ignored.
     */
    @Override
    protected void removeChildUUID(UUID uid)
    {
    	
    }
    
    @Override
    protected void addChildUUID(UUID uid)
    {
    	
    }
    
    /**
     * Removes all nodes, attached to clones of current node.
     */
    public void removeClones()
    {
        // childrenLoaded is reset, so the next read rebuilds the children after the clones are
        // deleted.
        List<UUID> clones = getClones(true);
        childrenLoaded = false;
        if (clones != null)
        {
            for (UUID uid : clones)
            {
                getVirtualTreeDB().getNode(uid).delete();
            }
        }
    }

    /**
     * Sets current child iterator to node
     * @param rci child iterator
     */
    public void setChildIterator(RequalityChildIterator rci)
    {
        String childIteratorNow = (String)getStringAttributeValue(ATTR_CHILD_ITERATOR);
        String toSave = rci.toAttributeString();
        
        // The attribute is rewritten only when the serialized iterator differs, which avoids a
        // needless change event.
        if (childIteratorNow == null || !childIteratorNow.equals(toSave))
        	putAttribute(new Attribute(this,AttributeType.STRING, ATTR_CHILD_ITERATOR, 
                					toSave));
    }

    @Override
    public void setChildrenUUIDs(List<UUID> childUUIDs)
    {
    	super.setChildrenUUIDs(childUUIDs);
        if (childiterator != null)
        {
            // With an iterator in place, the given list is replaced by the raw clones. The visible
            // subset and the parent's child list are then recomputed.
            children = new ArrayList<UUID>(getClones(true));
            outchildren = updateVisablility(getVirtualTreeDB(),children);

            getTreeDB().updateNodeChildren(getParent(true));
        }
    }

    /** 
     * Gets the base for instance tree database
     * @param db the instance tree database
     * @return the base database
     */
    public static TreeDB getRootTree(TreeDB db)
    {
    	// Follows the reverse mapping until it reaches a tree that is not virtual. getBaseTree
    	// goes only one step and returns null for a non-virtual tree.
    	if (revInstanceTreeDBs.containsKey(db))
    		return getRootTree(revInstanceTreeDBs.get(db));
    	else
    		return db;
    }

    /**
     * @param fakedb
     */
	public static TreeDB getBaseTree(TreeDB fakedb) {
		return revInstanceTreeDBs.get(fakedb);
	}

	/* (non-Javadoc)
	 * @see com.galdafen.requality.core.TreeNode#reactAfterAttributeChange(java.lang.String, com.galdafen.requality.core.attribute.Attribute, com.galdafen.requality.core.attribute.Attribute)
	 */
    @Override
    public void reactAfterAttributeChange(String name, Attribute oldAttribute, Attribute attribute)
    {
    	super.reactAfterAttributeChange(name, oldAttribute, attribute);
        if (name.equals(ATTR_TARGET))
        {
        	// An empty string means "no target": clones are removed before the target is cleared.
        	// childrenLoaded is reset so the next read rebuilds the children.
        	String value = attribute.getValue().toString();
        	if (value.equals(""))
        		removeClones();
        	TreeNode oldt = target;
        	target = value.equals("")? null:getTreeDB().getNode(value);
            childrenLoaded = false;
            // The listener swaps and the rebuild run only when the resolved target actually
            // changed. The rebuild happens before the listener is attached to the new target.
            if (oldt == null && target != null 
            	|| oldt!=null && !oldt.equals(target))
            {
            	if (oldt != null)
            		oldt.removeChangeListener(targetChange);
            	updateChildrenIfNeeded();
            	if (target != null)
            		target.addChangeListener(targetChange);
            }
        }
 
        if (name.equals(ATTR_CHILD_ITERATOR))
        {
        	// Clones are removed only when a previous iterator with a master listener existed and
        	// its string differs from the new value.
        	String old = null;
        	if (childiterator!=null && childiterator.getMasterListener()!=null)
        	{
        		removeChangeListener(childiterator.getMasterListener());
        		old = childiterator.toAttributeString();
        	}
            childiterator = null;
            if (old != null && !old.equals(attribute.getValue().toString()))
            	removeClones();
            if (attribute != null)
            {
                // Dependencies are resolved against this node's tree before the children are
                // rebuilt with the new iterator.
                childiterator = RequalityChildIterator.fromAttributeString(null, this, attribute.getValue().toString());
                childiterator.updateDependencies(getTreeDB());
                updateChildrenIfNeeded();
                if (childiterator!=null && childiterator.getMasterListener()!=null) 
                	addChangeListener(childiterator.getMasterListener());

            }
            childrenLoaded = false;
        }
        
        if (name.equals(ATTR_HIDDEN_STATUS))
        {
        	try
        	{
	        	// A non-virtual parent lives in the base tree, so its children are refreshed
	        	// there, falling back to this node's own tree when it has no base.
	        	TreeNode par = getParent(true);
	        	if (!par.isVirtual())
	        	{
	        		TreeDB db = getBaseTree(getTreeDB());
	        		if (db==null)
	        			db = getTreeDB();
	        		db.updateNodeChildren(par);
	        	}
	        	else
	        	{
	        		getTreeDB().updateNodeChildren(par);
	        	}
        	}
        	catch (RuntimeException re)
        	{
        		re.printStackTrace();
        	}
        }
    }
    
    /**
     * Sets target, where node will be built by its Child iterator
     * @param node target
     * @throws Exception
     */    
    public void setTarget(TreeNode node) throws Exception
    {
    	// A node may not target one of its own ancestors. A node "a/b/c" targeting "a/b" is
    	// refused because "a/b/c" contains "a/b/". Any qualified id containing the target id plus
    	// "/" is refused, not only a prefix match.
    	if (node!=null && getQualifiedId().contains(node.getQualifiedId()+"/"))
    		throw new RuntimeException("Recursion on targeting mechanism is prohibited");
        // With no current target, the attribute is always rewritten. Otherwise it is rewritten
        // only when a different node object is given.
        boolean changes = true;
        if (target!=null)
            changes = (target!=node);
        if (changes)
        {
        	String s = getStringAttributeValue(ATTR_TARGET);
        	if (node == null || !node.getQualifiedId().equals(s))
        		putAttribute(new Attribute(this, AttributeType.STRING, 
                   ATTR_TARGET, node!=null?
                           node.getQualifiedId():""));
        }
    }
    
    /**
     * Gets target for child iterator
     * @return
     */    
    public TreeNode getTarget()
    {
        String tid = (String)getAttributeValue(ATTR_TARGET);
        try
        {
	        // Resolves the target lazily and attaches the delete listener on first resolution. Any
	        // failure, including a missing _target value, leaves target null.
	        if (target == null && !tid.equals(""))
	        {
	        	target = getTreeDB().getNode(tid);
	        	if (target != null)
	        		target.addChangeListener(targetChange);
	        }
        }
        catch (Exception e)
        {
        	
        }
        return target;
    }
    
    /**
     * Returns number of nodes, built by iterator
     * @return number of nodes
     */
    public int getCloneCount()
    {
    	// Returns 0 without a target. Otherwise returns the number of clones whose predicate does
    	// not evaluate to false.
    	if (getTarget() == null)
    		return 0;
    	else
    		return  getClones().size();
    }
    
    /**
     * Returns null when the storage, after unwrapping any TransactionStorage layers, is an
     * FSStorage; otherwise returns the workspace tracker.
     */
    private static TreesTracker getTracker(TreeDB db)
    {
        if (db.getStorage() instanceof FSStorage)
        	return null;
        ITreeStorage ts = db.getStorage();
        
        while (ts instanceof TransactionStorage)
             ts = ((TransactionStorage)ts).getStorage();
        if (ts instanceof FSStorage)
        	return null;
        return TreesTracker.getTracker();
    }
    
    /**
     * Gets instance Database for current node
     * @returns {@link TreeDB} - instance of current database
     */
    public TreeDB getVirtualTreeDB()
    {
        TreeDB db = getTreeDB();
        
        if (db.isVirtual())
        	return db;
        else
        	return getVirtualTreeDB(getTreeDB());
    }
    
    /**
     * Gets instance database for specified database
     * @param db database to moke clone of
     * @return instance database of db
     */
    public static TreeDB getVirtualTreeDB(TreeDB db)
    {
        // Tree objects of the same tracked project are replaced by the tracker's tree, so all of
        // them share one virtual tree.
        TreesTracker tt = getTracker(db);
		if (tt!=null)
    	{
			IProject p = tt.getProject(db);
			if (p!=null)
			{
				db = tt.getTree(p);
			}
    	}
    	// The virtual tree is created lazily and entered in both the forward and reverse maps. The
    	// base-tree listener is attached once per base, because getOldToNewDBListener caches it.
    	if (!instanceTreeDBs.containsKey(db))
        {
    		TreeDB instanceDB = TreeDB.load(getVirtualStorage(db));
    		instanceTreeDBs.put(db, instanceDB);
    		revInstanceTreeDBs.put(instanceDB, db);
    		instanceDB.setVirtualState(true);
    		db.addListener(getOldToNewDBListener(db));
        }
        return instanceTreeDBs.get(db);
    }
    
    private static Map<TreeDB,ITreeChangeListener> oldtonewlistenters = new HashMap<TreeDB, ITreeChangeListener>();
	/**
	 * Retrieves a listener that propagates changes of the base database to its virtual counterpart
	 * @param db
	 * @return
	 */
	private static ITreeChangeListener getOldToNewDBListener(final TreeDB db)
	{
		if (!oldtonewlistenters.containsKey(db))
		{
			oldtonewlistenters.put(db, new TreeChangeListener()
			{
				
				@Override
				public void created(TreeNode node)
				{
					TreeDB db = node.getTreeDB();
					TreeDB basedb = db;
					List<UUID> ids = getVirtualStorage(db).getClones(node.getParentUUId(true));
					List<UUID> worked = new ArrayList<UUID>();
					// The start and stop of the change row must hit the same tree. db is
					// reassigned inside the sibling loop, so the original is kept in basedb for
					// stopChangeRow.
					db.startChangeRow();
					for (UUID uid : ids)
					{
						if (worked.contains(uid))
							continue;
						worked.add(uid);
						if (TYPE_NAME.equals(getVirtualStorage(db).getNodeType(uid)))
							getVirtualStorage(db).cloneChild(node.getUUId(), uid, node.getId());
						getVirtualTreeDB(db).updateNodeChildren(getVirtualTreeDB(db).getNode(uid));
					}
					
					// Second pass: clones of the first sibling that has any give the parents that
					// also need the new node. Only that first sibling is used, because stop ends
					// the outer loop after it.
					boolean stop = false;
					TreeNode parent = node.getParent(true);
					if (parent!=null)
					{
						if (parent.sizeRawChildren() > 0)
						{
							List<UUID> childs = parent.getRawChildrenUUIDs();
							for (int i = 0; i < childs.size() && !stop;i++)
							{
								UUID childUUID = childs.get(i);
								ids = getVirtualStorage(db).getClones(childUUID);
								for (int j = 0; j < ids.size();j++)
								{
									UUID uid = ids.get(j);
									db = getVirtualTreeDB(db);
									TreeNode unode = db.getNode(uid);
									UUID par = unode.getParentUUId(true);
									if (par !=null)
									{
										// Walks from the virtual tree back towards its bases until
										// one whose storage can load the parent node.
										while (db!=null && !db.getStorage().canLoad(par))
											db = getBaseTree(db);
										TreeNode parN = db.getNode(par);
										// A parent is cloned into only if it was not handled yet,
										// and it is either not a VirtualNode or a VirtualNode
										// whose CHILD iterator is of BASEREQ type.
										if (!worked.contains(par) && (
												!TYPE_NAME.equals(parN.getType()) ||
												((VirtualNode)parN).getChildIterator().getType().equals(RequalityIteratorType.CHILD) &&
												((VirtualNode)parN).getChildIterator().getChildIteratorType().equals(RequalityChildIterator.RequalityChildIteratorType.BASEREQ)))
										{
											getVirtualStorage(db).cloneChild(node.getUUId(), par, node.getId());
											worked.add(par);
											db.updateNodeChildren(parN);
										}
									}
								}
								if (ids.size()>0)
									stop = true;
							}
						}
					}
					basedb.stopChangeRow();
				}

				@Override
				public void deleted(NodeDesc node)
				{
					delete(node.getUUId(), node.getParentUUId());
				}
				
				private void delete(UUID node, UUID parent)
				{
					TreeDB db2 = db;
					// Nothing to do when the deleted node had no parent, its parent is outside the
					// virtual storage, or it has no clones.
					if (parent == null || !getVirtualStorage(db).canLoad(parent))
						return;
					
					TreeInstancer virtST = getVirtualStorage(db2);
					if (virtST.getClones(node).size() == 0)
						return;
					
					getVirtualTreeDB(db).startChangeRow();
					TreeDB db1 = getVirtualTreeDB(db2);
					for (UUID uid : virtST.getClones(node))
					{
						TreeNode nde = db1.getNode(uid);
						TreeNode par = nde.getParent(true);
						db2 = db1;
						// A clone whose parent is not itself a clone parent is refreshed through
						// the node in the base tree. The parent is switched back to the virtual
						// tree when the instancer reports it as a clone parent.
						if (!getVirtualStorage(db2).hasCloneParent(par.getUUId()) && db2.isVirtual())
						{
							db2 = getBaseTree(db2);
							if (db2!=null)
								par = db2.getNode(par.getUUId());								
						}
						nde.delete();
						getVirtualStorage(db1).remove(nde.getUUId(),true);
						if (getVirtualStorage(db2).hasCloneParent(par.getUUId()))
							db2 = db1;
						
						db2.updateNodeChildren(par);
					}
					getVirtualTreeDB(db1).stopChangeRow();
				}

				@Override
				public void moved(TreeNode node, TreeNode oldParent)
				{
					// A move is handled as a delete under the old parent followed by a create
					// under the new one. Then every clone related to either parent has its
					// children refreshed, and BASEREQ virtual parents are rebuilt by force.
					db.startChangeRow();
			        {
						TreeDB db2 = db.isVirtual()?getBaseTree(db):db;
						delete(node.getUUId(), oldParent.getUUId());
						created(node);
						for (UUID uid : findParent(oldParent.getUUId()))
						{
							TreeNode par = db2.getNode(uid);
							if (TYPE_NAME.equals(par.getType()) &&
									((VirtualNode)par).getChildIterator().getChildIteratorType().equals(RequalityChildIterator.RequalityChildIteratorType.BASEREQ))
								((VirtualNode)par).updateChildrenIfNeeded(true);
							par.getTreeDB().updateNodeChildren(par);
						}
						for (UUID uid : findParent(node.getParentUUId(true)))
						{
							TreeNode par = db2.getNode(uid);
							if (TYPE_NAME.equals(par.getType()) && 
									((VirtualNode)par).getChildIterator().getChildIteratorType().equals(RequalityChildIterator.RequalityChildIteratorType.BASEREQ))
								((VirtualNode)par).updateChildrenIfNeeded(true);
							par.getTreeDB().updateNodeChildren(par);
						}
			       
					}
					db.stopChangeRow();
				}

				// Collects, without duplicates, the clones of the given node and the parents of
				// the clones of each of its children.
				private List<UUID> findParent(UUID parent)
				{
					List<UUID> ids = getVirtualStorage(db).getClones(parent);
					List<UUID> worked = new ArrayList<UUID>();
		
					for (UUID uid : ids)
					{
						if (worked.contains(uid))
							continue;
						worked.add(uid);
					}
					for (UUID chi : db.getNode(parent).getChildrenUUIds())
						for (UUID clone : getVirtualStorage(db).getClones(chi))
						{
							TreeNode cl = db.getNode(clone);
							if (!worked.contains(cl.getParentUUId()))
								worked.add(cl.getParentUUId());
						}
					return worked;
				}

				@Override
				public void changed(TreeNode node, Set<String> what)
				{
				}

				@Override
				public void changed(List<TreeNodeChangeEvent> changes)
				{
					for (TreeNodeChangeEvent ce : changes)
						switch (ce.getType())
						{
						// arguments[0] is the Boolean flag passed on to the typed handler. For
						// CHANGE, arguments[1] holds the changed attribute names; for MOVE, it
						// holds the old parent.
						case CREATE:
							created(ce.getTreeNodeTarget(), (Boolean)ce.getArguments()[0]);
							break;
						case CHANGE:
							changed(ce.getTreeNodeTarget(), (java.util.Set<String>)ce.getArguments()[1], (Boolean)ce.getArguments()[0]);
							break;
						case DELETE:
							deleted(ce.getNodeDescTarget(), (Boolean)ce.getArguments()[0]);
							break;
						case MOVE:
							moved(ce.getTreeNodeTarget(), (TreeNode)ce.getArguments()[1], (Boolean)ce.getArguments()[0]);
							break;
						}
				}
			});

			
		}
		return oldtonewlistenters.get(db);
	}

	/**
	 * Gets map of TreeDBs to its Virtual Counterparts
	 * @return {@link HashMap} of TreeDBs to its Virtual Counterparts
	 */
    public static HashMap<TreeDB, TreeDB> getRealToVirtualDBMap()
    {

    	return instanceTreeDBs;
    }

    /**
     * Default constructor 
     */
    public VirtualNode()
    {    
        this(null, null);
    }
    
    private void updateChildrenIfNeeded()
    {
    	updateChildrenIfNeeded(false);
    }
    
    /**
     * Updates child invisability state in node and saves it to database.
     * @param db input {@link TreeDB} with virtual prefix
     * @param nodes {@link List} of nodeUUIDS to update
     * @return {@link List} of visible nodeUUIDS.
     */
    public static List<UUID> updateVisablility(TreeDB db, List<UUID> nodes)
    {
    	// Null or empty input is returned as the same object. Otherwise only the UUIDs that end up
    	// not hidden are returned.
    	if (nodes==null || nodes.size() == 0)
    		return nodes;
    	Set<TreeNode> toupdate = new HashSet<TreeNode>();
        List<UUID> rnodes = new ArrayList<UUID>();
        db.startChangeRow();
        if (nodes!=null) 
            for (UUID uid : nodes)
            {
                // Each node is first marked visible, so a node that cannot be loaded is skipped as
                // visible.
                getVirtualStorage(db).setHidden(uid, false);
                TreeNode node = null;
                try
                {	
                	node = db.getNode(uid);
                }
            	catch (Exception e)
            	{
            		
            	}
                if (node == null)
                	continue;
                // If predicate evaluation throws, "1" is used, so the node stays visible.
                String s = "1";
                try {
					s = getVirtualStorage(db).checkPredicate(node.getUUId(), getVirtualStorage(db).getPredicate(uid));
				} catch (Exception e) {
					e.printStackTrace();
				}
                // a node whose own predicate is "false" is kept visible
                if ((s.startsWith("0") || s.equals("false")) && !node.getPredicate().equals("false"))
                {
                    boolean changes = !getVirtualStorage(db).isHidden(uid);
                    getVirtualStorage(db).setHidden(uid,true);
                    if (changes)
                        toupdate.add(node.getParent(true));
                }
                else
                {
                	boolean changes = getVirtualStorage(db).isHidden(uid);
                	getVirtualStorage(db).setHidden(uid, false);
                	if (changes)
                		toupdate.add(node.getParent(true));
                }
                if (!getVirtualStorage(db).isHidden(uid))
                    rnodes.add(uid);     
            }
        
        db.stopChangeRow();
        return rnodes;
    }

    @Override
	public TreeNode findChild(String id)
	{
    	for (UUID clone : getClones(true))
    	{
    		TreeNode node = getVirtualTreeDB().getNode(clone);
    		if (node.getStringAttributeValue("__cloneid").equals(id))
    			return node;
    	}
		return null;
	}

	public void updateChildrenIfNeeded(boolean force)
    {
        // childrenLoaded is set before the rebuild, so a call back into this method during it
        // returns without rebuilding again.
        if (!childrenLoaded || force)
        {
            childiterator = getChildIterator();
            childrenLoaded = true;
    		if (childiterator!=null)
    		{
    			// The whole rebuild, including renaming and saving every raw clone, is one change
    			// row on the virtual tree.
    			getVirtualTreeDB().startChangeRow();
    			childiterator.updateChildren(getTreeDB());
    				
    			List<UUID> clones = getClones(true);
    			if (clones!=null)
    			{
		    		for (UUID uid : clones )
	            	{
		    			TreeNode node = getVirtualTreeDB().getNode(uid);
	            		node.virtualReplaceNames();
	            		node.saveAttributes();
	            	}
    			}
    			getTreeDB().updateNodeChildren(this);
    			getVirtualTreeDB().stopChangeRow();
    		}
    	}
    }
    
    @Override
    public void delete()
    {
        try
		{
			// Clearing the target first removes this node's clones before the node itself is
			// deleted.
			setTarget(null);
			saveAttributes();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	super.delete();
    }
    
    @Override
    public TreeNode getChild(int i)
    {
        updateChildrenIfNeeded();
        UUID uid = getCloneUUID(i);
        if (uid == null)
            return null;
        return getVirtualTreeDB().getNode(uid);
    }
    
    @Override
    public List<UUID> getRawChildrenUUIDs()
    {
    	updateChildrenIfNeeded();
    	// The stored child list is replaced by the raw clones before the superclass returns it.
    	List<UUID> clones = getClones(true);
    	if (clones!=null)
            children = new ArrayList<UUID>(clones);
    	return super.getRawChildrenUUIDs();
    }

    @Override
    public List<UUID> getChildrenUUIds()
    {
    	getRawChildrenUUIDs();        
        outchildren = updateVisablility(getVirtualTreeDB(), children);
        return outchildren;
    }

    @Override
    public int sizeChildren()
    {
        updateChildrenIfNeeded();
        return getClones().size();
    }

    /**
     * Gets TreeInstancer for input TreeDB
     * @param db
     * @return {@link TreeInstancer} for db.
     */    
    public static TreeInstancer getVirtualStorage(TreeDB db)
    {
    	return getVirtualStorage(db, false);
    }   
    public static TreeInstancer getVirtualStorage(TreeDB db, boolean forceNew)
    {
    	return getVirtualStorage(db,forceNew, Collections.<String,Object>emptyMap());
    } 
    public static TreeInstancer getVirtualStorage(TreeDB db, boolean forceNew, Map<String, Object> initpar)
    {
    	return getVirtualStorage(db,forceNew, initpar,null);
    }
    
    public static TreeInstancer getVirtualStorage(TreeDB db, boolean forceNew, Map<String, Object> initpar, TreeInstancer oldti)
    {
    	// Virtual trees are unwrapped to their outermost base, so a base and its virtual trees
    	// share one instancer.
    	while (db.isVirtual())
    		db = getBaseTree(db);

        TreeInstancer ti = null;
        TreesTracker tt = getTracker(db);
        if (tt!=null)
    	{
			IProject p = tt.getProject(db);
			
			if (p!=null)
			{
				db = tt.getTree(p);
			}
    	}
        if (!instanceStorages.containsKey(db) || forceNew)
        {
        	if (oldti != null)
        		ti = new TreeInstancer(db, initpar,oldti);
        	else
        		ti = new TreeInstancer(db, initpar);
        	// With forceNew, a fresh instancer is returned without being cached, and any cached
        	// one is left in place.
        	if (forceNew) return ti;
        	instanceStorages.put(db, ti);
        }
        return instanceStorages.get(db);
    }
    
    /**
     * Gets Virtual Storage of current table
     * @return {@link TreeInstancer} class for current node
     */
    public TreeInstancer getVirtualStorage()
    {
        return getVirtualStorage(getTreeDB());
    }
    
    /**
     * Gets UUID of child clone
     * @param i number of child
     * @return UUID of child in virtual table
     */
    public UUID getCloneUUID(int i)
    {
        List<UUID> clones = getClones();
        // An index at or past the filtered clone count gives null; a negative index goes straight
        // to List.get.
        if (i < clones.size())
            return clones.get(i);
        return null;
    }
    
    /**
     * Constructor for virtual nodes
     * @param db
     * @param uuid
     */
    public VirtualNode(TreeDB db, UUID uuid)
    {
        super(db, uuid);
    }
    
    /**
     * Saves Child Iterator to attribute
     */
    public void saveChildIterator()
    {
        setChildIterator(getChildIterator());
    }
    
    /**
     * Sets visibility state as attribute
     * @param state hidden flag
     */
    public void setHiddenState(boolean state)
    {
        putAttribute(new Attribute(this, AttributeType.BOOL, ATTR_HIDDEN_STATUS, state));
        saveAttributes();
    }
    
    /**
     * Gets visibility state from attribute
     * @return {@code true} if node is hidden.
     */
    public boolean isHidden()
    {
        Object value = getAttributeValue(ATTR_HIDDEN_STATUS);
        boolean hiddenLayer;
        // A Boolean is used as is, a String counts as hidden only when it equals "true" ignoring
        // case, and anything else is not hidden.
        if (value instanceof Boolean)
            hiddenLayer = (Boolean)value;
        else if (value instanceof String)
            hiddenLayer = ((String)value).toLowerCase().equals("true");
        else
            hiddenLayer = false;
        return hiddenLayer;
    }
    
    /**
     * Gets clones of current node
     * @return {@link List} of {@link UUID} of clones
     */    
    public List<UUID> getClones()
    {
    	return getClones(false);
    }
    
    /**
     * @param raw if false, clones whose predicate evaluates to false are left out
     * @return
     */
    public List<UUID> getClones(boolean raw)
    {
        List<UUID> childs = getVirtualStorage().getRepChildren(getUUId());
        // The loop runs over a copy, so removing from childs inside it does not break the
        // iteration. An empty predicate result keeps the clone.
        List<UUID> tosee = new ArrayList<UUID>(childs);
        TreeDB db = getTreeDB();
        if (!db.isVirtual())
        	db = getVirtualTreeDB(db);
        if (!raw)
	        for (UUID uid : tosee)
	        {
	        	TreeNode node = db.getNode(uid);
	        	String s = node.evaluatePredicateString(node, getVirtualStorage().getPredicate(uid));
	        	if (!s.equals("") && (s.startsWith("0") || s.equals("false")) )
	        		childs.remove(uid);
	        }        
        return childs;
    }
    
    /**
     * @param treeNode
     * @param adi
     * @param notchange
     */
    public static void updateClonesAttributes(TreeNode treeNode,Map<String,Attribute> adi, boolean notchange)
    {
    	// The incoming map is copied because it is rewritten while clones are processed.
    	Map<String,Attribute> adiff = new HashMap<String, Attribute>(adi);
    	TreeDB db = treeNode.getTreeDB();
    	if (!db.isVirtual())
    		db = getVirtualTreeDB(db);
        TreeInstancer ti = getVirtualStorage(db);   
        List<UUID> list = ti.getClones(treeNode.getUUId());
        if (list.size()==0)
        	return;
        List<String> toup = new ArrayList<String>();
        List<Attribute> toput = new ArrayList<Attribute>();
        List<String> torem = new ArrayList<String>();


        treeNode.getAttributes();
        db.startChangeRow();
        for (UUID id : list)
        {
        	toup.clear();
        	toput.clear();
        	torem.clear();
        	// Clones outside the loadable storage are skipped. Disposed clones are deleted instead
        	// of updated.
        	if (!db.getStorage().canLoad(id))
        		continue;
        	TreeNode node = db.getNode(id);
        	if (node.isDisposed())
        	{
        		node.delete();
        		continue;
        	}
           	Map<String,Attribute> ci = ti.getChangedAttributes(id);
            boolean changed = false;
            Map<String,Attribute> diff = new HashMap<String, Attribute>();
        	for (String k : adiff.keySet()) 
        	{
        		Attribute a = Attribute.deepCopy(adiff.get(k));
        			
				// An attribute that the clone itself changed (its origin is the clone's UUID)
				// overrides the incoming value.
				if (ci!=null && ci.containsKey(k) && ci.get(k).getOrigin().equals(id))
				{
					diff.put(k,ci.get(k));
					adiff.put(k,ci.get(k));
					continue;
				}
    
				// A null value in the map means the attribute is removed from the clone.
				if (a == null)
				{
					Attribute temp =  node.getAttribute(k);
					if (temp != null)
					{
						changed = true;
						torem.add(k);
					}
				}
				else
				{
					// Generated attributes are recomputed for the clone by their generator, or
					// removed when they have none.
					if (a.isGenerated())
					{
						if (a.getGenerator()!=null)
							a.getGenerator().updateValue(node);
						else
						{
							a=null;
							torem.add(k);
						}
					}
					if (a!=null)
					{
						a = node.getUpdatedAttribute(a);
						toput.add(a);
						toup.add(k);
						changed = true;
					}
				}
			}
			if (changed)
			{
		        for (Attribute attr : toput)
		            diff.put(attr.getKey(),node.putAttribute(Attribute.deepCopy(attr),notchange,true));

				for (String s : torem)
				{
					diff.put(s, node.removeAttribute(node.getAttribute(s).getOrigin(),s,notchange,true));
				}
			}
            
        	// Every key gets a change notification, even when nothing was put or removed for this
        	// clone.
        	for (String k:adiff.keySet())
        		node.reactAfterAttributeChange(k, diff.get(k), adiff.get(k)); 
        	node.saveAttributes();
        }

        db.stopChangeRow();
    }
    
    
    /**
     * @param instTree
     * @param db
     * @param ti
     */
    public static void markInstanceDB(TreeDB instTree, TreeDB db, TreeInstancer ti)
    {
        TreesTracker tt = getTracker(db);
		if (tt!=null)
    	{
			IProject p = tt.getProject(db);
			if (p!=null)
			{
				db = tt.getTree(p);
			}
    	}

		// Registers all three maps under the same tracked tree that getVirtualTreeDB and
		// getVirtualStorage resolve to.
		instanceTreeDBs.put(db, instTree);
		revInstanceTreeDBs.put(instTree, db);
		instanceStorages.put(db, ti);
    }
    
    /**
     * @param treeNode
     */
    public static void updateClonesChildren(TreeNode treeNode)
    {
    	TreeDB db = treeNode.getTreeDB();
    	if (!db.isVirtual())
    		db = getVirtualTreeDB(db);
        TreeInstancer ti = getVirtualStorage(db); 
        
        List<UUID> clones = ti.getClones(treeNode.getUUId());
        
        // The base node's raw child list is copied to its virtual counterpart before every clone's
        // children are refreshed.
        if (!treeNode.isVirtual())
        	db.getNode(treeNode.getUUId()).setChildrenUUIDs(treeNode.getRawChildrenUUIDs());
        for (UUID uid :clones)
        	db.updateNodeChildren(db.getNode(uid));
    }
    
    /**
     * @param instTree
     * @param db
     * @param ti
     */
    public static void clearInstanceInfo(TreeDB instTree, TreeDB db, TreeInstancer ti)
    {
    	TreesTracker tt = getTracker(db);
		if (tt!=null)
    	{
			IProject p = tt.getProject(db);
			if (p!=null)
			{
				db = tt.getTree(p);
			}
    	}

		// Removes the same three entries that markInstanceDB adds.
		instanceTreeDBs.remove(db);
		revInstanceTreeDBs.remove(instTree);
		instanceStorages.remove(db);
    }
	@Override
	public boolean hasUserAttributes()
	{
		return true;
	}
	
}

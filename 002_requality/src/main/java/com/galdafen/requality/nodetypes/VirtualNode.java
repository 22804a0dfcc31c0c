package com.galdafen.requality.nodetypes;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.instancer.Instantiator;
import com.galdafen.requality.core.instancer.TreeInstancer;
import com.galdafen.requality.core.nodeiterators.RequalityChildIterator;
import com.galdafen.requality.core.nodeiterators.RequalityIterator;
import com.galdafen.requality.core.nodeiterators.RequalityIteratorType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * TreeNode, built during instancing process. Its clones of the target are stored as its
 * children through the instancer of its instance tree; Instantiator keeps which virtual nodes
 * reuse which node.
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
		public void moved(TreeNode source, TreeNode oldParent, boolean internal)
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
		public void attributeChange(TreeNode source, String what, Attribute old)
		{
		}

		@Override
		public void attributesChange(TreeNode source, ChangesSet<Attribute> what)
		{
		}

		@Override
		public void fireNodeResourceChange(TreeNode source, String resName, Moment m, boolean inner)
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
			// The target is cleared for the move and restored only when checkTarget returns null
			// for it from the new place; otherwise the node stays untargeted.
			setTarget(null);
	        super.setParent(parent);
	        if (getChildIterator().checkTarget(this, targ) == null)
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
           if (childiterator.getMasterListener(this)!=null) addChangeListener(childiterator.getMasterListener(this));
        }
        
        return childiterator;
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
        String childIteratorNow = getStringAttributeValue(ATTR_CHILD_ITERATOR);
        String toSave = rci.toAttributeString();
        
        // The attribute is rewritten only when the serialized iterator differs, which avoids a
        // needless change event.
        if (childIteratorNow == null || !childIteratorNow.equals(toSave))
        	putAttribute(new Attribute(this,AttributeType.STRING, ATTR_CHILD_ITERATOR, 
                					toSave));
    }

    /** 
     * Gets the base for instance tree database
     * @param db the instance tree database
     * @return the base database
     */
    public static TreeDB getRootTree(TreeDB db)
    {
    	return Instantiator.getRootTree(db);
    }

    /**
     * @param fakedb
     */
	public static TreeDB getBaseTree(TreeDB fakedb) {
		return Instantiator.getBaseTree(fakedb);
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
        	// An empty string or a removed attribute means "no target": clones are removed before
        	// the target is cleared. childrenLoaded is reset so the next read rebuilds the children.
        	String value = (attribute == null || attribute.getValue() == null) ? "" : attribute.getValue().toString();
        	if (value.equals(""))
        		removeClones();
        	TreeNode oldt = target;
        	target = value.equals("")? null:resolveTarget(value);
        	registerReuse(target);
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
        	if (childiterator!=null && childiterator.getMasterListener(this)!=null)
        	{
        		removeChangeListener(childiterator.getMasterListener(this));
        		old = childiterator.toAttributeString();
        	}
            childiterator = null;
            if (old != null && (attribute == null || !old.equals(attribute.getValue().toString())))
            	removeClones();
            if (attribute != null)
            {
                // Dependencies are resolved against this node's tree before the children are
                // rebuilt with the new iterator.
                childiterator = RequalityChildIterator.fromAttributeString(null, this, attribute.getValue().toString());
                childiterator.updateDependencies(this, getTreeDB());
                updateChildrenIfNeeded();
                if (childiterator!=null && childiterator.getMasterListener(this)!=null) 
                	addChangeListener(childiterator.getMasterListener(this));

            }
            childrenLoaded = false;
        }
        
        if (name.equals(ATTR_HIDDEN_STATUS))
        {
        	try
        	{
	        	// Collapsing shows the children in the parent's place, so the parent's shown
	        	// children are built again.
	        	TreeNode par = getWorkParent();
	        	if (par != null)
	        	{
	        		par.clearShownChildren();
	        		TreeDB.updateNodeChildren(par, false);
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
        	// The target is stored by its UUID text.
        	String s = getStringAttributeValue(ATTR_TARGET);
        	if (node == null || !node.getUUId().toString().equals(s))
        		putAttribute(new Attribute(this, AttributeType.STRING, 
                   ATTR_TARGET, node!=null?
                           node.getUUId().toString():""));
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
	        	target = resolveTarget(tid);
	        	if (target != null)
	        	{
	        		target.addChangeListener(targetChange);
	        		registerReuse(target);
	        	}
	        }
        }
        catch (Exception e)
        {
        	
        }
        return target;
    }

    /**
     * Targets are stored by UUID; older trees stored the qualified id.
     */
    private TreeNode resolveTarget(String tid)
    {
    	try
    	{
    		return getTreeDB().getNode(UUID.fromString(tid));
    	}
    	catch (IllegalArgumentException e)
    	{
    		return getTreeDB().getNode(tid);
    	}
    }

    /**
     * Records in Instantiator that this node reuses targ, dropping the record of a previous target.
     */
    private void registerReuse(TreeNode targ)
    {
    	UUID old = Instantiator.revreuses.remove(this);
    	if (old != null && Instantiator.reuses.containsKey(old))
    	{
    		Instantiator.reuses.get(old).remove(this);
    		if (Instantiator.reuses.get(old).isEmpty())
    			Instantiator.reuses.remove(old);
    	}
    	if (targ != null)
    	{
    		Set<VirtualNode> set = Instantiator.reuses.get(targ.getUUId());
    		if (set == null)
    		{
    			set = new HashSet<VirtualNode>();
    			Instantiator.reuses.put(targ.getUUId(), set);
    		}
    		set.add(this);
    		Instantiator.revreuses.put(this, targ.getUUId());
    	}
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
     * Collapsed: the node is left out of the shown tree and its children take its place.
     */
    public boolean isCollapsed()
    {
    	return isHidden();
    }

    /**
     * Collapses the node; it takes effect when the attributes are committed.
     */
    public void collapse()
    {
        putAttribute(new Attribute(this, AttributeType.BOOL, ATTR_HIDDEN_STATUS, true));
    }

    /**
     * Called after the node was moved: a target that has become its ancestor, or is otherwise no
     * longer allowed from the new place, is dropped, and the clones are built again on the next
     * read.
     */
    public void markMoved()
    {
    	TreeNode targ = getTarget();
    	try
    	{
    		if (targ != null && getChildIterator().checkTarget(this, targ) != null)
    		{
    			setTarget(null);
    			saveAttributes();
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	childrenLoaded = false;
    }
    
    /**
     * Gets instance Database for current node
     * @returns {@link TreeDB} - instance of current database
     */
    public TreeDB getVirtualTreeDB()
    {
        return Instantiator.getExistVirtualTreeDB(getTreeDB(), getVRoot());
    }
    
    /**
     * Gets instance database for specified database
     * @param db database to moke clone of
     * @return instance database of db
     */
    public static TreeDB getVirtualTreeDB(TreeDB db)
    {
        return Instantiator.getExistVirtualTreeDBByInstName(db, Instantiator.DEFAULT_INSTANCE_NAME);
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
    	return TreeDB.updateVisablility(db, nodes);
    }

	public void updateChildrenIfNeeded(boolean force)
    {
        // childrenLoaded is set before the rebuild, so a call back into this method during it
        // returns without rebuilding again. Nothing is built while the tree is still loading.
        if ((!childrenLoaded || force) && getTreeDB() != null && getTreeDB().isLoaded())
        {
            childiterator = getChildIterator();
            childrenLoaded = true;
    		if (childiterator!=null)
    		{
    			// The whole rebuild, including renaming and saving every raw clone, is one change
    			// row on the virtual tree.
    			getVirtualTreeDB().startChangeRow();
    			childiterator.updateChildren(this, getTreeDB());
    				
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
    
    /**
     * Reading the children first builds the clones if they are not built yet. The active work
     * children (ignoreCPUP) are read as they stand, as the node's versions do while its
     * attributes are still being loaded.
     */
    @Override
    public List<UUID> getWorkChildrenUUIDs(boolean onlyloaded, boolean ignoreCPUP)
    {
        if (!ignoreCPUP)
        	updateChildrenIfNeeded();
        return super.getWorkChildrenUUIDs(onlyloaded, ignoreCPUP);
    }

    /**
     * Gets TreeInstancer for input TreeDB
     * @param db
     * @return {@link TreeInstancer} for db.
     */    
    public static TreeInstancer getVirtualStorage(TreeDB db)
    {
    	return db.getVStorage();
    }   

    /**
     * Gets Virtual Storage of current table
     * @return {@link TreeInstancer} class for current node
     */
    public TreeInstancer getVirtualStorage()
    {
        return getVirtualTreeDB().getVStorage();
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
        // The clones are the children in storage that have a clone parent; they are read from
        // storage, so building them does not read this node's children.
        TreeDB db = getVirtualTreeDB();
        TreeInstancer ti = db.getVStorage();
        List<UUID> childs = new ArrayList<UUID>();
        for (UUID uid : db.getStorage().getChildren(getUUId()))
        {
        	if (ti != null && ti.getCloneParent(uid) != null)
        		childs.add(uid);
        }
        // The loop runs over a copy, so removing from childs inside it does not break the
        // iteration. An empty predicate result keeps the clone.
        List<UUID> tosee = new ArrayList<UUID>(childs);
        if (!raw)
	        for (UUID uid : tosee)
	        {
	        	TreeNode node = db.getNode(uid);
	        	String s = node.evaluatePredicateString(node, ti.getPredicate(uid));
	        	if (!s.equals("") && (s.startsWith("0") || s.equals("false")) )
	        		childs.remove(uid);
	        }        
        return childs;
    }
    
    /**
     * Called when the children of treeNode changed: every loaded clone of it reads its children
     * again, and the virtual nodes reusing it build their clones again on the next read when their
     * iterator asks for it.
     * @param treeNode
     */
    public static void updateClonesChildren(TreeNode treeNode)
    {
    	TreeDB db = treeNode.getTreeDB();
    	if (db == null || !db.isLoaded())
    		return;
        for (TreeNode clone : Instantiator.getClones(db, treeNode))
        	TreeDB.updateNodeChildren(clone, false);
        Set<VirtualNode> reusing = Instantiator.reuses.get(treeNode.getUUId());
        if (reusing != null)
        	for (VirtualNode vn : new ArrayList<VirtualNode>(reusing))
        		if (vn.getChildIterator().needUpdate(vn))
        			vn.childrenLoaded = false;
    }
	@Override
	public boolean hasUserAttributes()
	{
		return true;
	}
	
}
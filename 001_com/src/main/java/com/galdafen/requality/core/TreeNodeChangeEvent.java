/*
 * Carries one tree change notification: a kind from TreeNodeChangeEventType, a target that may be
 * a TreeNode or a NodeDesc, and free-form arguments. Its typed accessors return null when the
 * stored object is not of the requested type.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.instancer.Instantiator;

import java.util.UUID;

public class TreeNodeChangeEvent
{

	public enum TreeNodeChangeEventType
	{
		CREATE, CHANGE, DELETE, MOVE, SETFOCUS, CACHE_CHANGE, CHILDREN_ORDER_CHANGE
	}

	private TreeNodeChangeEventType type;
	private Object target;
	private Object[] args;

	
	
	public TreeNodeChangeEvent(final TreeNodeChangeEventType tp, final Object targ, final Object... arg)
	{
		this.type = tp;
		this.target = targ;
		this.args = arg;
	}

	public TreeNodeChangeEventType getType()
	{
		return this.type;
	}

	public Object[] getArguments()
	{
		return this.args;
	}
	
	public NodeDesc getNodeDescArgument(int i)
	{
		// An index outside args, or an argument that is not a NodeDesc, gives null rather than an
		// exception.
		if(i< 0 || i>= args.length)
			return null;
		
		Object o = args[i];
		
		if (o instanceof NodeDesc)
			return (NodeDesc) o;
		else
			return null;
	}
	
	public TreeNode getTreeNodeTarget()
	{
		TreeNode node = null;
		if(target instanceof TreeNode)
			node = (TreeNode) target;
		// A virtual node that is not disposed, from a non-virtual tree DB, is looked up again by
		// UUID. The lookup uses the virtual tree DB for its VRoot when it has one, else its own
		// tree DB; any exception keeps the original node.
		if(node != null && node.isVirtual())
		{
			if(! node.isDisposed())
			{
				if(node.getTreeDB() != null )
				{
					if(!node.getTreeDB().isVirtual())
					{
						try{
							UUID uid = node.getVRoot();
							if(uid!=null)
								node = Instantiator.getExistVirtualTreeDB(node.getTreeDB(), uid).getNode(node.getUUId());
							else
								node = node.getTreeDB().getNode(node.getUUId());
						}
						catch(Exception e)
						{}
					}
				}
			}
		}
		return node;
	}
	
	public NodeDesc getNodeDescTarget()
	{
		if(target instanceof NodeDesc)
			return (NodeDesc) target;
		else
			return null;
	}

	@Override
	public String toString() 
	{
		return type+" "+target.toString()+" "+args.length+" "+args;
	}
	
	
}

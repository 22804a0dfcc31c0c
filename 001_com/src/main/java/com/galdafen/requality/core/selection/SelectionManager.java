/*
 * Keeps, per event source, the selected tree nodes grouped by node type, and spreads a selection
 * made in one source to the others. setActiveNodes stores the first node set for the caller and
 * GENERAL and the second set for the explorer, editor, LCNF and properties sources as linking
 * allows; sourcesSetNodeAction notifies a source's listeners when its stored selection changes.
 * Each selected node carries a shared deletion listener, so deleting one moves the selection to
 * its parent.
 */
package com.galdafen.requality.core.selection;

import com.galdafen.requality.core.ChangesSet;
import com.galdafen.requality.core.EventSource;
import com.galdafen.requality.core.INodeChangeListener;
import com.galdafen.requality.core.ISelectionProvider;
import com.galdafen.requality.core.Moment;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.SharedConsts;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class is responsible for synchronization of active TreeNodes between components of the system
 *
 */
public class SelectionManager {
	/**
	 * Milliseconds after each setActiveNodes call during which setSource does nothing.
	 */
	private static long SEL_TL=200L;

	/**
	 * Event source id to node type to selected nodes; a source with no entry reads as empty.
	 */
	private Map<String,Map<String,List<TreeNode>>> activeNodes=new HashMap<>();
	private static  SelectionManager sm;
	/**
	 * Source of the last accepted setActiveNodes call, read by the getSelectedNodes overloads
	 * without an es argument.
	 */
	private String lastES=EventSource.GENERAL;

	private Set<ISelectionProvider> prov=new HashSet<ISelectionProvider>();

	private SelectionManager() {
	}

	/**
	 * Add {@link ISelectionProvider} for event source.
	 * @param p
	 */
	public void registerProvider(ISelectionProvider p) {
		if (p != null) {
			prov.add(p);
		}
	}

	/**
	 * Remove {@link ISelectionProvider}
	 * @param p
	 */
	public void unregisterProvider(ISelectionProvider p) {
		prov.remove(p);
	}

	/**
	 * List of listeners for functions binded to active node changes
	 */
	private Map<String,List<IUIStateChangeListener>> listeners=new HashMap<String,List<IUIStateChangeListener>>();

	/**
	 * Removal actions check
	 */
	private INodeChangeListener nodeRemListener=new INodeChangeListener() {
		@Override
		public void deleted(TreeNode source) {
			if (source == null)
				return;

			for (String es : EventSource.values()) {
				// a copy of the selection of es, so that the change is seen when it is set again
				Map<String,List<TreeNode>> map=toMap(getSelectedNodes(es));
				if (map.containsKey(source.getType())) {
					boolean rem = false;
					Iterator<TreeNode> it = map.get(source.getType()).iterator();
					while (it.hasNext()) {
						TreeNode node = it.next();
						// Drops a selected node when its id plus a slash occurs in the deleted
						// node's id plus a slash: deleting r/a/b drops r/a/b itself and r/a, since
						// r/a/b/ contains r/a/, while the slash keeps r/a from matching a deleted
						// r/ab.
						if((source.getQualifiedId(true)+"/").contains(node.getQualifiedId(true)+"/")){
							rem = true;
							it.remove();
						}
					}
					if (rem) {
						TreeNode node=null;
						// An exception here leaves node null, so that source's selection is then
						// left as it was.
						try {
							node= source.getTreeDB().getNode(source.getWorkParentUUID());
						} catch (Exception e) {
						}
						// The parent joins the remaining nodes and is applied as both node sets,
						// which also reaches the other sources.
						if (node != null && !node.isDisposed()) {
							if (!map.containsKey(node.getType()))
								map.put(node.getType(),new ArrayList<TreeNode>());
							map.get(node.getType()).add(node);
							setActiveNodes(map, map, es);
						}
					}
				}
			}

		}

		@Override
		public void attributeChange(TreeNode source, String what, Attribute old) {
		}

		@Override
		public void moved(TreeNode source,TreeNode oldParent, boolean internal) {
		}

		@Override
		public void attributesChange(TreeNode source, ChangesSet<Attribute> what) {
		}

		@Override
		public void fireNodeResourceChange(TreeNode treeNode, String resName,
				Moment m, boolean b) {
		}
	};

	public void setSource(String src) {
		// The source's stored selection is compared with itself, so it only propagates when src
		// differs from lastES; either way the window restarts.
		if (ignoreSet == -1 || ignoreSet < System.currentTimeMillis()) {
			ignoreSet = -1;
			setActiveNodes(getActiveNodes(src), getActiveNodes(src), src);
		}
	}
	/**
	 * Initializes SelectionManager instance
	 */
	public static SelectionManager getOne() {
		if (sm == null)
			sm=new SelectionManager();
		return sm;
	}

	/**
	 * Set active TreeNode and fire event {@link #setActiveNodes(List, List, String)}
	 * @param node
	 * @param type
	 * @param es Event source string id
	 */
	public void setActiveNode(TreeNode node, String type,String es) {
		// A null node gives an empty list, clearing the selection of es and of the sources it
		// feeds.
		LinkedList<TreeNode> nodes = new LinkedList<TreeNode>();
		if (node != null)
			nodes.add(node);
		setActiveNodes(nodes, nodes,es);
	}

	public static Map<String, List<TreeNode>> toMap(List<TreeNode> lnodes){
		// Types come out sorted; within a type the input order is kept; a null list gives an empty
		// map.
		Map<String, List<TreeNode>> nodes= new TreeMap<String, List<TreeNode>>();
		if (lnodes != null) {
			for (TreeNode node : lnodes) {
				if (!nodes.containsKey(node.getType()))
					nodes.put(node.getType(), new LinkedList<TreeNode>());
				nodes.get(node.getType()).add(node);
			}
		}
		return nodes;
	}

	public void setActiveNodes(List<TreeNode> lnodes, List<TreeNode> expnodes,String es) {
		setActiveNodes(toMap(lnodes),toMap(expnodes),es);
	}
	/**
	 * Epoch-millisecond end of the current SEL_TL window, or -1 when none is open.
	 */
	private long ignoreSet=-1;


	public void sourcesSetNodeAction(Map<String,List<TreeNode>> nodes, Map<String,List<TreeNode>> expnodes, String es) {
		// When the stored selection of es already matches nodes, nothing is stored and no listener
		// is called.
		boolean changed=checkChanged(nodes,es);
		if (changed) {
			Map<String,List<TreeNode>> current=getActiveNodes(es,true);
			// Detaches the deletion listener from the old nodes first, so deleting a node no
			// longer selected does not move the selection.
			for (String s : current.keySet()) {
				for (TreeNode node : current.get(s)) {
					if (!node.isDisposed())
						node.removeGuiChangeListener(nodeRemListener);
				}
			}
			// A new map, but it holds the caller's lists themselves.
			current=new HashMap<String,List<TreeNode>>();
			List<TreeNode> allNodes=new ArrayList<TreeNode>();
			for (String s: nodes.keySet()){
				current.put(s, nodes.get(s));
				allNodes.addAll(nodes.get(s));
				for (TreeNode node:nodes.get(s))
					node.addGuiChangeListener(nodeRemListener);
			}
			activeNodes.put(es, current);
			List<IUIStateChangeListener> list=listeners.get(es);
			if (list != null)
				for (IUIStateChangeListener listener : list) {
					listener.newActiveNodes(allNodes);
				}
		}

	}
	private boolean checkChanged(Map<String,List<TreeNode>> nodes,String es) {
		Map<String,List<TreeNode>> current=getActiveNodes(es,true);
		// Over the union of type keys, a key on only one side or lists differing by List.equals,
		// order included, count as a change; stored {A:[x]} against new {A:[x], B:[y]} differs at
		// B.
		Set<String> keys=new HashSet<String>(nodes.keySet());
		keys.addAll(current.keySet());
		boolean eq=true;
		for (String s: keys) {
				List<TreeNode> oldList = current.get(s);
				List<TreeNode> newList = nodes.get(s);
				if (oldList == null || !oldList.equals(newList)) {
					eq = false;
					break;
				}
		}
		return !eq;
	}
	public void setActiveNodes(Map<String,List<TreeNode>> nodes,Map<String,List<TreeNode>> expnodes, String es) {

		long previousIgnoreSet = ignoreSet;
		ignoreSet=System.currentTimeMillis()+SEL_TL;

		RLogger.logDebug("Set source(active: "+lastES+") and nodes: "+es + " " + Arrays.toString(nodes.keySet().toArray()),2);

		// Also proceeds for an unchanged selection when the caller differs from the last source.
		if (checkChanged(nodes, es) || !es.equals(lastES)) {
			RLogger.logDebug("	succeed",2);
			lastES=es;
			// The explorer takes expnodes unless it is the caller, or the caller is the editor
			// with linking off; the editor rule mirrors this.
			if (!es.equals(EventSource.EXPLORER) && (!es.equals(EventSource.EDITOR) || SharedConsts.isNavigatorLinkingEnabled)){

				 sourcesSetNodeAction(expnodes, expnodes,EventSource.EXPLORER);

			}

			if (!es.equals(EventSource.EDITOR) && (!es.equals(EventSource.EXPLORER) || SharedConsts.isNavigatorLinkingEnabled))
				sourcesSetNodeAction(expnodes, expnodes,EventSource.EDITOR);

			if (!es.equals(EventSource.LCNF))
				sourcesSetNodeAction(expnodes, expnodes,EventSource.LCNF);

			if (!es.equals(EventSource.PROPERTIES))
				sourcesSetNodeAction(expnodes,expnodes, EventSource.PROPERTIES);

			// With es EDITOR and linking off, LCNF and PROPERTIES have already taken expnodes,
			// EDITOR and GENERAL take nodes, and the explorer is untouched.
			sourcesSetNodeAction(nodes, expnodes,es);

			if (!es.equals(EventSource.GENERAL)){
				sourcesSetNodeAction(nodes, expnodes,EventSource.GENERAL);
			}




		}
	}

	/**
	 * Return selected nodes for source es
	 * @param es Event source string id
	 * @return
	 */
	public synchronized List<TreeNode> getSelectedNodes(String es,boolean sleep) {
		List<TreeNode> sel=new ArrayList<TreeNode>();

		Map<String, List<TreeNode>> list = getActiveNodes(es,sleep);
		if (list != null)
			for (String s: list.keySet())
				sel.addAll(list.get(s));
		return sel;
	}
	public synchronized  List<TreeNode> getSelectedNodes(String es){
		return getSelectedNodes(es,false);
	}

	/**
	 * Return selection with the last active {@link EventSource}
	 * @return
	 */
	public synchronized List<TreeNode> getSelectedNodes(boolean sleep) {
		return getSelectedNodes(lastES,sleep);
	}


	public synchronized List<TreeNode> getSelectedNodes() {
		return getSelectedNodes(false);
	}
	public synchronized Map<String,List<TreeNode>>getActiveNodes(String es) {
		return getActiveNodes(es, false);
	}

	public synchronized Map<String,List<TreeNode>> getActiveNodes(String es, boolean sleep) {
		// Returns the stored map itself, so changing it changes the selection; a missing source
		// yields a fresh map that is not stored.
		Map<String,List<TreeNode>> list=activeNodes.get(es);
		if (list != null)
			return list;
		return new HashMap<String,List<TreeNode>>();
	}

	private boolean equals(Map<String, List<TreeNode>> sel,Map<String, List<TreeNode>> map) {
		if (map==null)
			return false;
		Set<String> set=new HashSet<String>(sel.keySet());
		set.addAll(map.keySet());
		for (String s : set) {
			List<TreeNode> list1=sel.get(s), list2=map.get(s);
			if (list1 != null && list2 != null)
				if (list1.size()!=list2.size())
					return false;
				else {
					int cnt=0;
					for (TreeNode node: list1)
						if (list2.contains(node))
							cnt++;
					return cnt==list1.size();
				}
			else
				return false;
		}
		return false;
	}

	public synchronized List<TreeNode> getActiveNodes(String type, String es, boolean sleep) {
		Map<String,List<TreeNode>> list=getActiveNodes(es, sleep);
		if (list==null) return null;
		return list.get(type);
	}

	/**
	 * Add listener for active nodes change event
	 * @param es Event source string id
	 * @param listener
	 * @return
	 */
	public synchronized boolean addChangeListener(String es,IUIStateChangeListener listener){
		// The same listener can be added twice and is then notified twice.
		if (!listeners.containsKey(es))
			listeners.put(es, new ArrayList<IUIStateChangeListener>());
		return listeners.get(es).add(listener);
	}

	public synchronized boolean removeChangeListener(String es,IUIStateChangeListener listener){
		List<IUIStateChangeListener> list=listeners.get(es);
		// Removes one occurrence; false when the source has no list or the listener is absent.
		if (list != null)
			return list.remove(listener);
		else
			return false;
	}
}

/*
 * Computes an edit script between two DOM trees. mapping pairs tree1 nodes with equal tree2 nodes
 * greedily in tree1's linearized order, picking for each unmapped node the candidate whose matched
 * fragment is largest. createActionsList turns that pairing into INSERT and DELETE actions. Both
 * public entry points build the mapping again, and the identity maps keep separate nodes apart
 * even when they look equal.
 */
package com.galdafen.requality.xml.diff;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Node;

public class DiffX {
	private static String CLASS_NAME = DiffX.class.getName();
	private static String PKG_NAME = DiffX.class.getPackage().getName();
	private static Logger log = Logger.getLogger(PKG_NAME);

	private Map<Node, Node> mapping(Node tree1, Node tree2) {
		Object[] args = {tree1, tree2};
		log.entering(CLASS_NAME, "mapping()", args);
		Map<Node, Node> map = new IdentityHashMap<Node, Node>();
		
		try {
			List<Node> orderedNodes1 = Util.linearizeTree(tree1);
			List<Node> orderedNodes2 = Util.linearizeTree(tree2);
			
			for (int i = 0; i < orderedNodes1.size(); i++){
				Node x = orderedNodes1.get(i);
				// Nodes already paired as part of an earlier fragment are not matched again.
				if (!map.containsKey(x)){
					List<Node> y = new ArrayList<Node>();
					
					for (int j = 0; j < orderedNodes2.size(); j++){
						if (Util.nodeEquals(x, orderedNodes2.get(j))){
								y.add(orderedNodes2.get(j));	
						}
					}
					
					Map<Node, Node> map2 = new IdentityHashMap<Node, Node>();
					
					// keep the largest matching fragment among the candidates
					for (int k = 0; k < y.size(); k++){
						if (!map.containsValue(y.get(k))){
							Map<Node, Node> map1 = matchFragment(x, y.get(k), map);
							// The strict > keeps the earliest tree2 candidate on ties; if every
							// candidate is already taken, map2 stays empty and x stays unmapped,
							// so it later becomes a DELETE.
							if (map1.size() > map2.size()) {
								map2 = map1;
							}
						}
					}
					map.putAll(map2);
				}
			}
				
			return map;
		} finally {
			log.exiting(CLASS_NAME, "mapping()", map);
		}	
	}
	
	/**
	 * Pairs the two linearized subtrees index by index. Example: x yields 5 nodes and y 3, so only
	 * 3 pairs are compared; a pair is kept when neither side is already in map and Util.nodeEquals
	 * holds. The result holds only the new pairs.
	 */
	private Map<Node, Node> matchFragment(Node x, Node y, Map<Node,Node> map){
		Object[] args = {x, y, map};
		log.entering(CLASS_NAME, "matchFragment()", args);
		Map<Node, Node> map1 = new IdentityHashMap<Node, Node>();
		
		try {
			List<Node> orderedNodes1 = Util.linearizeTree(x);
			List<Node> orderedNodes2 = Util.linearizeTree(y);
			
			int min_childs = 0;
			if (orderedNodes1.size() > orderedNodes2.size()){
				min_childs = orderedNodes2.size() ;
			} else {
				min_childs = orderedNodes1.size();
			}
			
			for (int i = 0; i < min_childs; i++){
				// The parameters are reused as loop variables; their first values are no longer
				// needed after linearizing.
				x = orderedNodes1.get(i);
				y = orderedNodes2.get(i);
				
				if (!map.containsKey(x) && !map.containsValue(y)){
					if (Util.nodeEquals(x, y)){
							map1.put(x, y);
					}
				}
			}
			
			return map1;
		} finally {
			log.exiting(CLASS_NAME, "matchFragment()", map1);
		}
	}
	
	/**
	 * Emits actions in tree2 order first, then a DELETE for each unmapped tree1 node in tree1
	 * order.
	 */
	private List<Action> createActionsList(Node tree1, Node tree2, Map<Node, Node> map){
		Object[] args = {tree1, tree2, map};
		log.entering(CLASS_NAME, "createActionsList()", args);
		List<Action> actionList  = new ArrayList<Action>();
		
		try {
			List<Node> orderedNodes1 = Util.linearizeTree(tree1);
			List<Node> orderedNodes2 = Util.linearizeTree(tree2);
			
			for (int i = 0; i < orderedNodes2.size(); i++){
				Node y = orderedNodes2.get(i);
				if (map.containsValue(y)){
					// Reverse lookup by scanning all keys, linear in the map size for each tree2
					// node.
					Iterator<Node> keys = map.keySet().iterator();
					Node x = null;
					
					while (keys.hasNext()){
					   Node current_key = keys.next();
					   if (map.get(current_key).isSameNode(y)){
						   x = current_key;
						   break;
					   }
					}
					
					// The two roots never produce move actions.
					if (x != null && !x.isSameNode(tree1) && !y.isSameNode(tree2)){
						// When neither parent is mapped, the node counts as moved: delete at its
						// old path and insert at its new path. The 3-argument constructor leaves
						// the insert position at 0.
						if (!map.containsKey(x.getParentNode()) && !map.containsValue(y.getParentNode())){
							actionList.add(new Action(Action.ActionType.DELETE, x, Util.getPath(x)));
							actionList.add(new Action(Action.ActionType.INSERT, x, Util.getPath(y)));
						} else if (Util.getPosition(x) != Util.getPosition(y) || !Util.nodeEquals(x.getParentNode(), y.getParentNode())){
							actionList.add(new Action(Action.ActionType.DELETE, x, Util.getPath(x)));
							actionList.add(new Action(Action.ActionType.INSERT, x, Util.getPath(y)));
						}
					} 
				} else {
					// An unmapped tree2 node is inserted with its own position in tree2.
					actionList.add(new Action(Action.ActionType.INSERT, y, Util.getPath(y), Util.getPosition(y)));
				}
			}
			
			for (int j = 0; j < orderedNodes1.size(); j++){
				Node x = orderedNodes1.get(j);
				if (!map.containsKey(x)){
					actionList.add(new Action(Action.ActionType.DELETE, x, Util.getPath(x)));
				}
			}
			return actionList;		
		} finally {
			log.exiting(CLASS_NAME, "createActionsList()", actionList);
		}
	}

	public static List<Action> getActionsList(Node tree1, Node tree2){
		DiffX diffx = new DiffX();
		Map<Node, Node> map = diffx.mapping(tree1, tree2);
		return diffx.createActionsList(tree1, tree2, map);
	}
	
   /**
    * Returns the tree1 side of the mapping. IdentityHashMap iteration order is unspecified, so the
    * list does not follow document order.
    */
   public static List<Node> getEqualNodes(Node tree1, Node tree2){
	   DiffX diffx = new DiffX();
	   Map<Node, Node> map = diffx.mapping(tree1, tree2);
	   List<Node> nodeList = new ArrayList<Node>();
	   
	   Iterator<Node> i = map.keySet().iterator();
	   while (i.hasNext()){
		   nodeList.add(i.next());
	   }
	   return nodeList;
   }
}

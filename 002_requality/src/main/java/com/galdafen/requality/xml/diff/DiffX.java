package com.galdafen.requality.xml.diff;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Node;

import com.galdafen.requality.xml.diff.Action.ActionType;

/**
 * XML comparison module
 */

public class DiffX {

	private static String CLASS_NAME = DiffX.class.getName();
	private static String PKG_NAME = DiffX.class.getPackage().getName();
	private static Logger log = Logger.getLogger(PKG_NAME);
	
	/** Builds mapping between trees
	 *
	 * @param tree1 Source XML-tree
	 * @param tree2 Destination XML-tree
	 * @return Map of similar subtrees
	 */
	private Map<Node, Node> mapping(Node tree1, Node tree2) {
		Object[] args = {tree1, tree2};
		log.entering(CLASS_NAME, "mapping()", args);
		
		// Identity map: DOM nodes are matched by reference, not by equals.
		Map<Node, Node> map = new IdentityHashMap<Node, Node>();
		try {

			List<Node> orderedNodes1 = Util.linearizeTree(tree1);
			List<Node> orderedNodes2 = Util.linearizeTree(tree2);
	
			// Map nodes
			for (int i=0; i<orderedNodes1.size(); i++) {
				Node x = orderedNodes1.get(i);
				if (!map.containsKey(x)) {
					// find all candidates list
					List<Node> y = new ArrayList<Node>();
					for (int j=0; j<orderedNodes2.size(); j++) {
						if (Util.nodeEquals(x, orderedNodes2.get(j))) // compare signatures
							y.add(orderedNodes2.get(j));
					}
					// pick biggest matching
					Map<Node, Node> map2 = new IdentityHashMap<Node, Node>();
					for (int k=0; k<y.size(); k++) {
						if (!map.containsValue(y.get(k))) { // check conflict
							Map<Node, Node> map1 = matchFragment(x, y.get(k), map);
							if (map1.size() > map2.size())
								map2 = map1;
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
	
	/**	Compares corresponding subtrees
	 *
	 * @param x Source node
	 * @param y Destination node
	 * @param map Nodes map already found
	 * @return New nodes map
	 */
	private Map<Node, Node> matchFragment(Node x, Node y, Map<Node, Node> map) {
		
		Object[] args = {x, y, map};
		log.entering(CLASS_NAME, "matchFragment()", args);
		
		Map<Node, Node> map1 = new IdentityHashMap<Node, Node>();
		try {

			List<Node> orderedNodes1 = Util.linearizeTree(x);
			List<Node> orderedNodes2 = Util.linearizeTree(y);
	
			// Compare only as many nodes as the smaller tree contains
			int min_childs;
			if (orderedNodes1.size() > orderedNodes2.size())
				min_childs = orderedNodes2.size();
			else
				min_childs = orderedNodes1.size();
	
			for (int i=0; i<min_childs; i++) {
				x = orderedNodes1.get(i);
				y = orderedNodes2.get(i);
				if ( !map.containsKey(x) && !map.containsValue(y) ) {
					// compare signatures
					if (Util.nodeEquals(x, y)) {
						map1.put(x, y);
					}
				}
			}
	
			return map1;
			
		} finally {
			
			log.exiting(CLASS_NAME, "matchFragment()", map1);
		}
	}

	/**	Builds list of changes for source tree
	 *
	 * @param tree1 Source XML-tree
	 * @param tree2 Destination XML-tree
	 * @param map Nodes mapping between trees
	 * @return Ordered list of actions
	 */
	private List< Action > createActionsList(Node tree1, Node tree2, Map<Node, Node> map) {
		
		Object[] args = {tree1, tree2, map};
		log.entering(CLASS_NAME, "createActionsList()", args);
		
		List< Action > actionList = new ArrayList<Action>();
		try {

			List<Node> orderedNodes1 = Util.linearizeTree(tree1);
			List<Node> orderedNodes2 = Util.linearizeTree(tree2);
	
			// Create list of actions
			for (int i=0; i<orderedNodes2.size(); i++) {
				Node y = orderedNodes2.get(i);
				if ( map.containsValue(y) ) { // map node
					// Find x
					Iterator<Node> keys = map.keySet().iterator();
					Node x = null; 
					while (keys.hasNext()) {
						Node current_key = keys.next();
						if ( map.get(current_key).isSameNode(y) ) {
							x = current_key;
							break;
						}
					}
					if ( ! x.isSameNode(tree1) ) {
						if ( ! y.isSameNode(tree2) ) {
							if (map.containsKey(x.getParentNode()) || map.containsValue(y.getParentNode())) {
								// check position
								if ( (Util.getPosition(x) != Util.getPosition(y)) || (!Util.nodeEquals(x.getParentNode(), y.getParentNode()) ) ) {
									actionList.add(new Action(ActionType.DELETE, x, Util.getPath(x)));
									// The insert carries the source node but the destination path,
									// and no position, so it defaults to 0.
									actionList.add(new Action(ActionType.INSERT, x, Util.getPath(y)));
								}
							}
							else {
								// corresponding nodes do not exist on previous level
								actionList.add(new Action(ActionType.DELETE, x, Util.getPath(x)));
								actionList.add(new Action(ActionType.INSERT, x, Util.getPath(y)));
							}
						}
					}
				}
				else {
					// append new node
					actionList.add(new Action(ActionType.INSERT, y, Util.getPath(y), Util.getPosition(y)));
				}
			}
			// process rest of nodes in tree1
			for (int j=0; j<orderedNodes1.size(); j++) {
				Node x = orderedNodes1.get(j);
				if ( !map.containsKey(x) ) {
					actionList.add(new Action(ActionType.DELETE, x, Util.getPath(x)));
				}
			}
	
			return actionList;
			
		} finally {
			
			log.exiting(CLASS_NAME, "createActionsList()", actionList);
		}
	}

	/** Gets the list of changes between trees
	 *
	 * @param tree1 Source XML-tree
	 * @param tree2 Destination XML-tree
	 * @return Ordered list of actions
	 */
	public static List<Action> getActionsList(Node tree1, Node tree2) {
		DiffX diffx = new DiffX();
		Map<Node, Node> map = diffx.mapping(tree1, tree2);
		return diffx.createActionsList(tree1, tree2, map);
	}

	/** Gets the list of similar nodes
	 *
	 * @param tree1 Source XML-tree
	 * @param tree2 Destination XML-tree
	 * @return List of similar nodes
	 */
	public static List<Node> getEqualNodes(Node tree1, Node tree2) {
		DiffX diffx = new DiffX();
		Map<Node, Node> map = diffx.mapping(tree1, tree2);
		List<Node> nodeList = new ArrayList<Node>();
		for (Iterator<Node> i = map.keySet().iterator(); i.hasNext(); ) {
			nodeList.add(i.next());
		}
		return nodeList;
	}

}

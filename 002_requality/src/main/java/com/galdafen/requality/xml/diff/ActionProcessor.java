/*
 * Interprets diff actions around requirement markup: an action whose node has a class containing
 * requality_text is an anchor, and the text after id_ is its requirement id. Anchors are grouped
 * by id and by the anchor node's parent, together with their related actions and a later text
 * action of the opposite type. A group counts as persistent when an opposite-type text contains a
 * same-type text. The static entry points create a fresh instance per call; rebuildTree replays
 * actions onto a DOM tree in place.
 */
package com.galdafen.requality.xml.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.galdafen.requality.xml.diff.Action.ActionType;

public class ActionProcessor {

	private static String CLASS_NAME = ActionProcessor.class.getName();
	private static String PKG_NAME = ActionProcessor.class.getPackage().getName();
	private static Logger log = Logger.getLogger(PKG_NAME);

	public static List<Action> getRequirementMergeActions (List<Node> equalNodesList, List<Action> mergeActionList) {
		return new ActionProcessor().filterActionList(equalNodesList, mergeActionList);
	}

	/**
	 * Collects distinct ids, in first-seen order, from the anchor actions that survive filtering;
	 * non-anchor actions yield no id.
	 */
	public static List<String> getPersistentReqIdList (List<Node> equalNodesList, List<Action> mergeActionList) {
		ActionProcessor ap = new ActionProcessor();
		List<Action> filteredList = ap.filterActionList(equalNodesList, mergeActionList);
		List<String> persistentIds = new ArrayList<String>();

		for (int i=0; i<filteredList.size(); i++) {
			Action a = filteredList.get(i);
			String id = ap.getLocationId(a);
			if ( (id != null) && (!persistentIds.contains(id)) )
				persistentIds.add(id);

		}

		return persistentIds;
	}

	/**
	 * Ids of anchors in the full list that are not persistent. Duplicates are not removed, so an
	 * id with two such anchors appears twice.
	 */
	public static List<String> getNonPersistentReqIdList (List<Node> equalNodesList, List<Action> mergeActionList) {
		ActionProcessor ap = new ActionProcessor();
		List<String> persistentIds = getPersistentReqIdList(equalNodesList, mergeActionList);
		List<String> nonPersistentIds = new ArrayList<String>();
		
		for (int i=0; i<mergeActionList.size(); i++) {
			Action a = mergeActionList.get(i);
			String id = ap.getLocationId(a);
			if ( (id != null) && (!persistentIds.contains(id)) )
				nonPersistentIds.add(id);

		}

		return nonPersistentIds;
	}

	public List<Action> filterActionList (List<Node> nodeList, List<Action> actionList) {
		// The list is copied, but the Action objects are shared: fixContext rewrites their paths,
		// so the caller's actions may come back with changed paths.
		Map<String, Map<Node, List<Action>>> requirementMapping = selectRequirementRelatedActions(new ArrayList<Action>(actionList));
		List<Action> filteredList = new ArrayList<Action>();

		for (Iterator<String> i = requirementMapping.keySet().iterator(); i.hasNext();) {
			String id = i.next();
			Map<Node, List<Action>> mapping = requirementMapping.get(id);

			for (Iterator<Node> j = mapping.keySet().iterator(); j.hasNext();) {
				List<Action> reqRelatedActions = mapping.get(j.next());
				// Each group is judged on its own, so one id can have both persistent and
				// non-persistent groups.
				if (isPersistent(reqRelatedActions)) {
					for (int k=0; k<reqRelatedActions.size(); k++)
						filteredList.add(reqRelatedActions.get(k));
				}
			}

		}

		// Perform an intersection between the non-filtered action list and current one
		List<Action> result = new ArrayList<Action>();
		// Result keeps the caller's order; an action included in several groups is added once per
		// group.
		for (int j=0; j<actionList.size(); j++) {
			Action a = actionList.get(j);
			for (int k=0; k<filteredList.size(); k++)
				if (a == filteredList.get(k))
					result.add(a);
		}

		return result;
	}

	/**
	 * For each group of the id, concatenates the texts of same-type text actions whose parent path
	 * equals the anchor's path. Group order follows HashMap iteration and is unspecified; an
	 * unknown id gives "".
	 */
	public static String getLocationText(String id, List<Action> markupActions) {
		ActionProcessor ap = new ActionProcessor();
		Map<String, Map<Node, List<Action>>> requirementMapping = ap.selectRequirementRelatedActions(new ArrayList<Action>(markupActions));

		if (requirementMapping.containsKey(id)) {

			Map<Node, List<Action>> actionMapping = requirementMapping.get(id);
			String locationText = "";
			for (Node parent : actionMapping.keySet()) {
				List<Action> localActions = actionMapping.get(parent);
				// The anchor is always first in its group, because selectRequirementRelatedActions
				// adds it first and later merges only append.
				Action spanAction = localActions.get(0);
				ActionType spanActionType = spanAction.getType();
				for (Action a: localActions) {
					if ( (a.getType() == spanActionType) && (a.getNode().getNodeType() == Node.TEXT_NODE) ) {
						String parentPath = Util.getParentPath(a.getNodePath());
						if (parentPath.equals(Util.getPath(spanAction.getNode()))) {
							locationText = locationText.concat(a.getNode().getNodeValue());
						}

					}

				}

			}

			return locationText;
		}

		return "";
	}

	/**
	 * Expects a non-empty group. Example: anchor DELETE, DELETE text "shall log", INSERT text "The
	 * system shall log errors" gives true, since the insert text contains the delete text.
	 */
	private boolean isPersistent(List<Action> actionList) {
		Action spanAction = actionList.get(0);
		ActionType spanActionType = spanAction.getType();

		for (Action a: actionList) {
			if ( (a.getType() != spanActionType) && (a.getNode().getNodeType() == Node.TEXT_NODE) ) {

				for (Action b: actionList) {
					if ( (b.getType() == spanActionType) && (b.getNode().getNodeType() == Node.TEXT_NODE) ) {
						if (a.getNode().getNodeValue().contains(b.getNode().getNodeValue()))
							return true;
					}

				}
			}

		}

		return false;
	}
	
	/**
	 * Returns everything after the first "id_" in the class value; "requality_text id_42" gives
	 * "42".
	 */
	private String getLocationId(Action a) {
		Node x = a.getNode();		
		if(x.hasAttributes()) {
			Node attribute = x.getAttributes().getNamedItem("class");
			
			if(attribute != null) {
				String id = attribute.getNodeValue();
				if (id.contains("requality_text")) {
					// Obtain identifier
					id = id.substring(id.indexOf("id_") + 3);
					return id;
				} 
			}
		}
		return null;
	}

	/**
	 * Collects actions whose parent path equals the anchor's path, meaning its children, plus
	 * actions on the anchor's immediate previous or next sibling.
	 */
	private List<Action> getRelatedActions(Action a, List<Action> actionList) {
		List<Action> relatedList = new ArrayList<Action>();
		Node x = a.getNode();
		
		for (int i=0; i<actionList.size(); i++) {
				Action b = actionList.get(i);
				Node y = b.getNode();
	
				String parentPath = Util.getParentPath(b.getNodePath());
	
				//Consider only children of the span containing desired requirement
				if (parentPath.equals(Util.getPath(a.getNode()))) {
					relatedList.add(b);
				}
	
				// Consider only actions for one-node markups
				if ( y.isSameNode(x.getNextSibling()) || y.isSameNode(x.getPreviousSibling()) ) {
					relatedList.add(b);
				}
	
		}

		return relatedList;
	}

	/**
	 * Uses the last non-blank direct text child of the anchor as location text and returns the
	 * first action of opposite type whose text contains it, or null with a log entry.
	 */
	private Action getReplacingAction(Action a, List<Action> actionList) {
		Node span = a.getNode();
		NodeList childs = span.getChildNodes();
		String locationText = "";

		for (int i=0; i<childs.getLength(); i++) {
			Node child = childs.item(i);
			if ( child.getNodeType() == Node.TEXT_NODE && !child.getNodeValue().trim().isEmpty() ) {
				// The value is stored untrimmed; later text children overwrite earlier ones.
				locationText = child.getNodeValue();
			}
		}

		if (locationText.isEmpty()) {
			log.severe("Location text not found");
			return null;
		}

		for (int i=0; i<actionList.size(); i++) {
			Action b = actionList.get(i);
			Node x = b.getNode();

			if ( (x.getNodeType() == Node.TEXT_NODE) && (x.getNodeValue().contains(locationText)) && (b.getType() != a.getType()) ) {
				return b;
			}

		}

		log.info("Corresponding delete action not found for " + a);
		return null;
	}

	/**
	 * The first action is re-based under the replacement's parent path, and every other action
	 * under the first one's new path, so the first must be updated before the loop. Actions are
	 * changed in place.
	 */
	private List<Action> fixContext(Action replace, List<Action> actionList) {

		String parentContext = Util.getParentPath(replace.getNodePath());
		actionList.get(0).setNodePath(Util.switchContext(parentContext, actionList.get(0)));
		parentContext = actionList.get(0).getNodePath();

		for (int i=1; i<actionList.size(); i++) {
			actionList.get(i).setNodePath(Util.switchContext(parentContext, actionList.get(i)));
		}

		return actionList;
	}

	/**
	 * Visits anchors in list order and builds the group: anchor, related actions, then the
	 * replacement if found. Anchors with the same id and the same parent node are merged into one
	 * list.
	 */
	private Map<String, Map<Node, List<Action>>> selectRequirementRelatedActions (List<Action> actionList) {
		
		log.entering(CLASS_NAME, "selectRequirementRelatedActions()", actionList);
		Map<String, Map<Node, List<Action>>> reqMapping = new HashMap<String, Map<Node, List<Action>>>();
		try { 

			for (int i=0; i<actionList.size(); i++) {
				Action a = actionList.get(i);
				Node x = a.getNode();
				String id = getLocationId(a);
				if (id != null) {
					Map<Node, List<Action>> reqChunksMapping;
	
					if ( reqMapping.containsKey(id) )
						reqChunksMapping = reqMapping.get(id);
					else
						reqChunksMapping = new HashMap<Node, List<Action>>();
	
					List<Action> reqRelatedActionList = new ArrayList<Action>();
					reqRelatedActionList.add(a);
					reqRelatedActionList.addAll(getRelatedActions(a, actionList));
	
					// Find corresponding action of opposite type
					Action replace = getReplacingAction(a, actionList.subList(i+1, actionList.size()));
	
					if (replace != null) {
						// Fix context of a related action
						reqRelatedActionList = fixContext (replace, reqRelatedActionList);
						reqRelatedActionList.add(replace);
					}
	
					if (reqChunksMapping.containsKey(x.getParentNode())) {
						List<Action> relatedActionList = reqChunksMapping.get(x.getParentNode());
						relatedActionList.addAll(reqRelatedActionList);
						reqChunksMapping.put(x.getParentNode(), relatedActionList);
					}
					else
						reqChunksMapping.put(x.getParentNode(), reqRelatedActionList);
	
					reqMapping.put(id, reqChunksMapping);
				}
			}
	
			return reqMapping;
		
		} finally {
			
			// Logged in finally, so the exit is recorded even when an exception escapes.
			log.exiting(CLASS_NAME, "selectRequirementRelatedActions()", reqMapping);
		}
	}
	
	/** Rebuilds the source XML-tree using action list provided
	 */
	public static Node rebuildTree(Node tree, List<Action> actionList) throws ParserConfigurationException {
		// Applies the actions in order; the tree is linearized again after each change so later
		// scans see the current structure.
		Object[] args = {tree, actionList};
		log.entering(CLASS_NAME, "rebuildTree()", args);
		try {
			List<Node> orderedTree = Util.linearizeTree(tree);
	
			for (int i=0; i<actionList.size(); i++) {
				Action a = actionList.get(i);
				String parentPath = Util.getParentPath(a.getNodePath());
				Node x = a.getNode();
	
				for (int j=0; j<orderedTree.size(); j++) {
					Node current = orderedTree.get(j);
					switch(a.getType()) {
					case INSERT:
						if (current.getParentNode() != null) {
							if (parentPath.equals(Util.getPath(current))) {
								// A shallow import copies only the node itself. If the position is
								// past the last child, item returns null and insertBefore appends.
								Node newNode = current.getOwnerDocument().importNode(x, false);
								current.insertBefore(newNode, current.getChildNodes().item(a.getNodePosition()));
								// Update linear repres.
								orderedTree = Util.linearizeTree(tree);
								// Update positions of next insert actions
								for (int k=i+1; k<actionList.size(); k++) {
									Action b = actionList.get(k);
									String path = Util.getParentPath(b.getNodePath());
									 if (parentPath.equals(path))
										 b.setNodePosition(b.getNodePosition() + 1);			
								}
							}
						}
						break;
					case DELETE:
						// Deletion matches by node identity, so only nodes belonging to this very
						// tree are removed.
						if (x.isSameNode(current)) {
							current.getParentNode().removeChild(current);
							orderedTree = Util.linearizeTree(tree);
						}
						break;
					default:
						break;
					}
				}
			}
	
			return tree;
			
		} finally {
			
			log.exiting(CLASS_NAME, "rebuildTree()", tree);
		}
	}
	
}

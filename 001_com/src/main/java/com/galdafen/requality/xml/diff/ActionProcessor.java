/*
 * Groups diff actions by a requirement id read from a "requality_text" class attribute and decides
 * which groups survive the edit. A group is persistent when the text of one action type is
 * contained in the text of the other type. selectRequirementRelatedActions builds the id → parent
 * node → actions map that filterActionList, getLocationText and the id-list helpers all read.
 * rebuildTree replays a list of actions onto a DOM tree and rescans the tree after each change.
 * Working lists are copies, but fixContext rewrites paths on the shared Action objects themselves.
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

public class ActionProcessor {
	/**
	 * CLASS_NAME tags the entering/exiting trace records; the logger is named after the package,
	 * so DiffX writes to the same logger.
	 */
	private static String CLASS_NAME = ActionProcessor.class.getName();
	private static String PKG_NAME = ActionProcessor.class.getPackage().getName();
	private static Logger log = Logger.getLogger(PKG_NAME);
	
	public static List<Action> getRequirementMergeActions(List<Node> equalNodesList, List<Action> mergeActionList){
		ActionProcessor ap = new ActionProcessor();
		return ap.filterActionList(equalNodesList, mergeActionList);
	}

	/**
	 * Keeps ids in first-seen order and drops repeats; actions whose node has no requirement class
	 * give a null id and are skipped.
	 */
	public static List<String> getPersistentReqIdList(List<Node> equalNodesList, List<Action> mergeActionList){
		ActionProcessor ap = new ActionProcessor();
	
		List<Action> filteredList = ap.filterActionList(equalNodesList, mergeActionList);
		List<String> persistentIds = new ArrayList<String>();
		
		for (int i = 0; i < filteredList.size(); i++){
			Action a = filteredList.get(i);
			String id = ap.getLocationId(a);
			if (id != null && !persistentIds.contains(id)){
				persistentIds.add(id);
			}
		}
		
		return persistentIds;
	}
	
	/**
	 * Walks the full action list rather than the filtered one, and adds an id once for every
	 * action that carries it, so repeats are kept here.
	 */
	public static List<String> getNonPersistentReqIdList(List<Node> equalNodesList, List<Action> mergeActionList){
		ActionProcessor ap = new ActionProcessor();
		
		List<String> persistentIds = ActionProcessor.getPersistentReqIdList(equalNodesList, mergeActionList);
		List<String> nonPersistentIds = new ArrayList<String>();
		
		for (int i = 0; i < mergeActionList.size(); i++){
			Action a = mergeActionList.get(i);
			String id = ap.getLocationId(a);
			if (id != null && !persistentIds.contains(id)){
				nonPersistentIds.add(id);
			}
		}
		
		return nonPersistentIds;
	}
	
	/**
	 * Keeps the actions of persistent chunks, then rebuilds the result by walking actionList, so
	 * the output follows input order and holds the same objects, with any paths fixContext
	 * rewrote.
	 */
	public List<Action> filterActionList(List<Node> nodeList, List<Action> actionList){
		// The list is copied, but the Action objects are not, so path rewrites during grouping are
		// visible to the caller.
		Map<String, Map<Node, List<Action>>> requirementMapping = selectRequirementRelatedActions(new ArrayList<Action>(actionList));
		List<Action> filteredList = new ArrayList<Action>();
		
		Iterator<String> i = requirementMapping.keySet().iterator();
		while (i.hasNext()){
			String id = i.next();
			Map<Node, List<Action>> mapping = requirementMapping.get(id);
			Iterator<Node> j = mapping.keySet().iterator();
			while (j.hasNext()){
				List<Action> reqRelatedActions = mapping.get(j.next());
				// Each parent-node chunk is judged on its own, so one id can keep some chunks and
				// drop others.
				if (this.isPersistent(reqRelatedActions)){
					for (int k = 0; k < reqRelatedActions.size(); k++){
						filteredList.add(reqRelatedActions.get(k));
					}
				}
			}
		}
		
		List<Action> result = new ArrayList<Action>();
		for (int j = 0; j < actionList.size(); j++){
			Action a = actionList.get(j);
			for (int k = 0; k < filteredList.size(); k++){
				// Reference identity, not equality: only the exact objects gathered above are
				// kept.
				if (a == filteredList.get(k)){
					result.add(a);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Concatenates the text of text-node actions that share the type of each chunk's first action
	 * and whose parent path equals that action's node path. Returns "" when the id is unknown or
	 * nothing matches.
	 */
	public static String getLocationText(String id, List<Action> markupActions){
		ActionProcessor ap = new ActionProcessor();
		
		Map<String, Map<Node, List<Action>>> requirementMapping = ap.selectRequirementRelatedActions(new ArrayList<Action>(markupActions));
		if (requirementMapping.containsKey(id)){
			Map<Node, List<Action>> actionMapping = requirementMapping.get(id);
			String locationText = "";
			for (Node parent : actionMapping.keySet()){
				List<Action> localActions = actionMapping.get(parent);
				
				// The first entry of every chunk is a span action, because
				// selectRequirementRelatedActions adds the span first and merges by appending.
				Action spanAction = localActions.get(0);
				Action.ActionType spanActionType = spanAction.getType();
								
				for (Action a : localActions){
					if (a.getType() == spanActionType && a.getNode().getNodeType() == Node.TEXT_NODE){
						String parentPath = Util.getParentPath(a.getNodePath());
						if (parentPath.equals(Util.getPath(spanAction.getNode()))){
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
	 * Example: a chunk starts with DELETE span, holds DELETE text "shall log errors" and INSERT
	 * text "The system shall log errors daily"; the INSERT value contains the DELETE value, so the
	 * result is true.
	 */
	private boolean isPersistent(List<Action> actionList){
		Action spanAction = actionList.get(0);
		Action.ActionType spanActionType = spanAction.getType();
	
		for (Action a : actionList){
			if (a.getType() != spanActionType && a.getNode().getNodeType() == Node.TEXT_NODE){
				for (Action b : actionList){
				    if (b.getType() == spanActionType && b.getNode().getNodeType() == Node.TEXT_NODE){
						String otherText = a.getNode().getNodeValue();
						String spanText = b.getNode().getNodeValue();
						if (otherText.contains(spanText)) {
					        return true;
		                }
				    }
				}
			}
		}
		return false;
	}
	
	/**
	 * Example: class "requality_text id_R12" returns "R12", everything after the first "id_".
	 * Nodes without that class marker give null.
	 */
	private String getLocationId(Action a){
		Node x = a.getNode();
		
		if (x.hasAttributes()){
			Node attribute = x.getAttributes().getNamedItem("class");
			if (attribute != null){
				String id = attribute.getNodeValue();
				if (id.contains("requality_text")){
					id = id.substring(id.indexOf("id_")+3);
					return id;
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects actions whose parent path equals the path of a's node, plus actions on a's node's
	 * immediate siblings; an action passing both tests is added twice.
	 */
	private List<Action> getRelatedActions(Action a, List<Action> actionList){
		List<Action> relatedList = new ArrayList<Action>();
		Node x = a.getNode();
		
		for (int i = 0; i < actionList.size(); i++){
			Action b = actionList.get(i);
			Node y = b.getNode();
			String parentPath = Util.getParentPath(b.getNodePath());
			if (parentPath.equals(Util.getPath(a.getNode()))){
				relatedList.add(b);
			}
			if (y.isSameNode(x.getNextSibling()) || y.isSameNode(x.getPreviousSibling())){
				relatedList.add(b);
			}
		}
		return relatedList;
	}
	/**
	 * Uses the last non-blank text child of the span as the location text. Returns the first
	 * action in actionList on a text node of the other type whose value contains that text, or
	 * null.
	 */
	private Action getReplacingAction(Action a, List<Action> actionList){
		Node span = a.getNode();
		NodeList childs = span.getChildNodes();
		
		String locationText = "";	
		for (int i = 0; i < childs.getLength(); i++){
			Node child = childs.item(i);
			if (child.getNodeType() == Node.TEXT_NODE && !child.getNodeValue().trim().isEmpty()){
				locationText = child.getNodeValue();	
			}
		}
		
		// A span with no non-blank text gets no replacing action, so its chunk keeps its original
		// paths.
		if (locationText.isEmpty()){
			log.severe("Location text not found");
			return null;
		}
		
		for (int i = 0; i < actionList.size(); i++){
			Action b = actionList.get(i);
			Node x = b.getNode();
			if (x.getNodeType() == Node.TEXT_NODE && x.getNodeValue().contains(locationText) && b.getType() != a.getType()){
				return b;
			}	
		}
		log.info("Corresponding delete action not found for " + a);
		return null;
	}	
	
	
	/**
	 * Rewrites paths in place against the replacing action's parent path: the span, its siblings
	 * and its children move into the element that holds the span's text in the new version.
	 */
	private List<Action> fixContext(Action replace, List<Action> actionList) {
		String parentContext = Util.getParentPath(replace.getNodePath());
		
		for (int i = 0; i < actionList.size(); i++){
			// setNodePath changes the shared Action, so the same object in any other list now
			// carries the new path.
			actionList.get(i).setNodePath(Util.switchContext(parentContext, actionList.get(i)));
		}				
		
		return actionList;
	}
	
	/**
	 * Maps requirement id → the span's parent node → actions. Each chunk holds the span action,
	 * its related actions, and the replacing action if one is found, with paths rewritten against
	 * it. Spans with the same id and parent merge into one list.
	 */
	private Map<String, Map<Node, List<Action>>> selectRequirementRelatedActions(List<Action> actionList){
		log.entering(CLASS_NAME, "selectRequirementRelatedActions()", actionList);
		Map<String, Map<Node, List<Action>>> reqMapping  = new HashMap<String, Map<Node, List<Action>>>();
		
		try {
			for (int i = 0; i < actionList.size(); i++){
				Action a = actionList.get(i);
				Node x = a.getNode();
							
				String id = this.getLocationId(a);
				if (id != null) {
					Map<Node, List<Action>> reqChunksMapping;
					
					if (reqMapping.containsKey(id)){
						reqChunksMapping = reqMapping.get(id);
					} else {
						reqChunksMapping = new HashMap<Node, List<Action>>();
					}
					
					List<Action> reqRelatedActionList = new ArrayList<Action>();
					reqRelatedActionList.add(a);
					reqRelatedActionList.addAll(this.getRelatedActions(a, actionList));
																	
					// Only actions after i are searched, so a replacing action must come later in
					// list order.
					Action replace = getReplacingAction(a, actionList.subList(i+1, actionList.size()));
					if (replace != null){
						reqRelatedActionList = this.fixContext(replace, reqRelatedActionList);
						reqRelatedActionList.add(replace);
					}
					
					if (reqChunksMapping.containsKey(x.getParentNode())){
						List<Action> relatedActionList = reqChunksMapping.get(x.getParentNode());
						relatedActionList.addAll(reqRelatedActionList);
						reqChunksMapping.put(x.getParentNode(), relatedActionList);
					} else {
						reqChunksMapping.put(x.getParentNode(), reqRelatedActionList);
					}
					
					// Needed when the inner map was just created; when it already exists, the call
					// puts the same map back.
					reqMapping.put(id, reqChunksMapping);
				}
			}
			
			return reqMapping;
		} finally {
			log.exiting(CLASS_NAME, "selectRequirementRelatedActions()", reqMapping);
		}
	}
	
	/**
	 * Applies actions in list order and returns the same tree, changed in place. DELETE removes
	 * the node identical to the action's node, so delete actions must refer to nodes of this tree.
	 * INSERT places a shallow importNode copy, without children, under every node whose path
	 * equals the action's parent path, before the child at the stored position. An index past the
	 * end makes item return null, and insertBefore then appends.
	 */
	public static Node rebuildTree(Node tree, List<Action> actionList) throws ParserConfigurationException {
		Object[] args = {tree, actionList};
		log.entering(CLASS_NAME, "rebuildTree()", args);
		try {
			List<Node> orderedTree = Util.linearizeTree(tree);
						
			for (int i = 0; i < actionList.size(); i++){
				Action a = actionList.get(i);
				String parentPath = Util.getParentPath(a.getNodePath());
				Node x = a.getNode();
				
				for (int j = 0; j < orderedTree.size(); j++){
					Node current = orderedTree.get(j);
					
					switch (a.getType()){
						case DELETE:
							if (x.isSameNode(current)){
								current.getParentNode().removeChild(current);
								// The tree is linearized again so the scan sees the current
								// structure; the loop continues at the next index of the new list.
								orderedTree = Util.linearizeTree(tree);
							}
							break;
							
						case INSERT:
							if (current.getParentNode() != null && parentPath.equals(Util.getPath(current))){
								Node newNode = current.getOwnerDocument().importNode(x, false);
								current.insertBefore(newNode, current.getChildNodes().item(a.getNodePosition()));
								orderedTree = Util.linearizeTree(tree);
								
								// later inserts under the same parent shift by one
								for (int k = i+1; k < actionList.size(); k++){
									// Example: two inserts under one parent both at position 0;
									// after the first, the second moves to 1 and lands after it.
									Action b = actionList.get(k);
									String path = Util.getParentPath(b.getNodePath());
									if (parentPath.equals(path)){
										b.setNodePosition(b.getNodePosition()+1);
									}
								}
							}
							break;
							
						default:
							break;
					}
				}
								
			} 
		} finally {
			log.exiting(CLASS_NAME, "rebuildTree()",  tree);
		}
			
		return tree;
	}
}

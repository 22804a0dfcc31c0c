/*
 * Records one edit step on a DOM tree: whether a node is inserted or deleted, the path it applies
 * at, and, for inserts, the child index under the parent at that path. Path and position can be
 * changed after creation so that later steps can rewrite them.
 */
package com.galdafen.requality.xml.diff;

import org.w3c.dom.Node;

public class Action {
	private ActionType type;
	private Node node;
	private String nodePath;
	private int position;
	
	public static enum ActionType {INSERT, DELETE}

	/**
	 * Position keeps the int default of 0.
	 */
	public Action(ActionType type, Node node, String path) {
		this.type = type;
		this.node = node;
		this.nodePath = path;
	}
	
	public Action(ActionType type, Node node, String path, int position){
		this.type = type;
		this.node = node;
		this.nodePath = path;
		this.position = position;
	}
	
	public ActionType getType() {
		return type;
	}
	public Node getNode() {
		return node;
	}
	public String getNodePath() {
		return nodePath;
	}
	
	public void setNodePath(String path) {
		this.nodePath = path;
	}
	
	public int getNodePosition() {
		return this.position;
	}
	
	public void setNodePosition(int p){
		this.position = p;
	}
	@Override
	public String toString() {
		// Text nodes print their value; other nodes print their name.
		String str;
		if (node.getNodeType() == Node.TEXT_NODE) {
			str = type.toString() + " " + node.getNodeValue() + " at " + nodePath;
		} else {
			str = type.toString() + " " + node.getNodeName() + " at " + nodePath;
		}
		return str;
	}
}

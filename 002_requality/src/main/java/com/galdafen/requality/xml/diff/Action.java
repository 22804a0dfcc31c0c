/*
 * Records one step of a tree diff: inserting or deleting a DOM node, the path string where it
 * applies and, for inserts, a child index. Path and position are mutable so later processing can
 * re-anchor or shift an action after it is built.
 */
package com.galdafen.requality.xml.diff;

import org.w3c.dom.Node;

public class Action {
	
	public enum ActionType {INSERT, DELETE}
	
	private ActionType type;
	private Node node;
	private String nodePath;
	/**
	 * Stays 0 when the three-argument constructor is used.
	 */
	private int position;

	public Action(ActionType type, Node node, String path) {
		this.type = type;
		this.node = node;
		this.nodePath = path;
	}

	public Action(ActionType type, Node node, String path, int position) {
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
		return position;
	}
	
	public void setNodePosition(int p) {
		this.position = p;
	}

	@Override
	public String toString() {
		String str;

		// Text nodes print their content, other nodes their name.
		if (node.getNodeType() == Node.TEXT_NODE) {
			str = type.toString() + " " + node.getNodeValue() + " at " + nodePath;
		}
		else {
			str = type.toString() + " " + node.getNodeName() + " at " + nodePath;
		}

		return str;
	}

}

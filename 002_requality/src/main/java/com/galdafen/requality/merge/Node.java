/*
 * Wraps a DOM node as a tree node that holds its name, a leaf flag, a child list, a parent link
 * and a Context built from the parent's context. The two-argument constructor links the new node
 * into its parent, so a tree is built top-down by constructing each child after its parent, as the
 * level-order builder in Tree does. The structural checks isParent and isSibling, and isRelated
 * through them, compare nodes with isEqual, which looks at node type, name and trimmed text.
 * isSame compares DOM identity, while equals compares contexts.
 */
package com.galdafen.requality.merge;

import java.util.ArrayList;
import java.util.List;

public class Node {
	
	private String nodeName;
	private org.w3c.dom.Node domNode;
	private boolean isLeaf;
	private List<Node> childs;
	private Node parent;
	private Context ctx;
	
	/**
	 * Every node starts as a leaf with no children; a child's constructor later clears its
	 * parent's flag and appends itself to the parent's list.
	 */
	private Node() {
		isLeaf = true;
		childs = new ArrayList<>();
	}
	
	public Node(org.w3c.dom.Node domNode) {
		this();
		this.domNode = domNode;
		nodeName = domNode.getNodeName();
		parent = null;
		ctx = new Context(this);
	}

	public Node(Node parentNode, org.w3c.dom.Node domNode) {
		this();
		parent = parentNode;
		this.domNode = domNode;
		nodeName = domNode.getNodeName();
		ctx = new Context(this, parent.getContext());
		parentNode.isLeaf = false;
		parentNode.childs.add(this);
	}
	
	public org.w3c.dom.Node getDomNode() {
		return domNode;
	}
	
	public String getNodeName() {
		return nodeName;
	}
	
	public boolean isLeaf() {
		return isLeaf;
	}
	
	public List<Node> getChilds() {
		return childs;
	}
	
	public boolean isRoot() {
		if(parent == null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Text nodes must also have equal trimmed values, so "a " matches "a"; other node types match
	 * on type and name alone.
	 */
	public boolean isEqual(Node node) {
		org.w3c.dom.Node otherDomNode = node.getDomNode();
		if(domNode.getNodeType() != otherDomNode.getNodeType())
			return false;
		else if(domNode.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
			if(!domNode.getNodeValue().trim().equals(otherDomNode.getNodeValue().trim()))
				return false;
		}
		if(!domNode.getNodeName().equals(otherDomNode.getNodeName()))
			return false;
		return true;
	}
	
	public Context getContext() {
		return ctx;
	}
	
	public Node getParent() {
		return parent;
	}
	
	/* generate an xpath to current node (based on internal context index) */
	@Override
	public String toString() {
		// Recursion through parents puts the root first: with indices 0 and 1, element p under
		// root doc gives /doc[0]/p[1], and non-blank text shows as its trimmed value without an
		// index.
		String str = "";
		if(parent!=null)
			str = parent+"/";
		else 
			str = str+"/";
		
		if(domNode.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
			if(domNode.getNodeValue().trim().isEmpty()) 
				str = str+"Whitespace"+"["+ctx.getIndex()+"]";
			else
				str = str+domNode.getNodeValue().trim();
		} else {
			str = str+domNode.getNodeName()+"["+ctx.getIndex()+"]";
		}
		return str;		
	}
	
	public boolean isRelated(Node x) {
		if(isParent(x) || x.isParent(this))
			return true;
		else if(isSibling(x))
			return true;
		else 
			return false;
	}
	
	public boolean isParent(Node x) {
		// Either branch needs x to be non-root; x's parent is then matched to this by isEqual, so
		// any node of the same type and name counts as the parent.
		if((isRoot() && !x.isRoot()) || (!isRoot() && !x.isRoot())) {
			if(x.getParent().isEqual(this))
				return true;
			else
				return false;
		} else
			return false;
	}
	
	public boolean isSibling(Node x) {
		if(parent!=null && x.parent!=null) {
			if(getParent().isEqual(x.getParent())) 
				return true;
			else 
				return false;
		} else
			return false;
	}
	
	public boolean equals(Node x) {
		return ctx.equals(x.ctx);
	}
	
	public boolean isText() {
		if(domNode.getNodeType() == org.w3c.dom.Node.TEXT_NODE)
			return true;
		else
			return false;
	}
	
	public String getText() {
		String text = "";
		if(isText()) {
			return domNode.getNodeValue();
		} else if(isLeaf)
			return "";
		else {
			// Joins the text nodes of the subtree in child order; element leaves add nothing.
			for(Node child: childs) {
				text+=child.getText(); 
			}
		}
		return text;
	}
	
	/* compare the identity of the underlying DOM nodes */
	public boolean isSame(Node other) {
		if(domNode.isSameNode(other.domNode)) 
			return true;
		else
			return false;
	}
	
	public Node getPreviousSibling() {
		if(parent!=null) {
			List<Node> siblings = parent.childs;
			int thisIndex = siblings.indexOf(this);
			if(thisIndex!=0)
				return siblings.get(thisIndex-1);
		} else
			return null;
		return null;
	}
	
	public Node getNextSibling() {
		if(parent!=null) {
			List<Node> siblings = parent.childs;
			int thisIndex = siblings.indexOf(this);
			if(thisIndex!=siblings.size()-1)
				return siblings.get(thisIndex+1);
		} else
			return null;
		return null;
	}
	
	public List<Node> getDescendants() {
		// Breadth-first, starting with this node: with children a and b and a grandchild c under
		// a, the result is [this, a, b, c].
		List<Node> descendants = new ArrayList<>();
		descendants.add(this);
		int i = 0;
		while(i<descendants.size()) {
			Node currentNode = descendants.get(i);
			if(!currentNode.childs.isEmpty()) {
				for(Node child: currentNode.childs) {
					descendants.add(child);
				}
			}
			i++;
		}
		return descendants;
	}
}

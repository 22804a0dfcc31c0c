package com.galdafen.requality.merge;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DocumentFragment;

/**
 * Describes a fragment of an XML or HTML file in the context of merging.
 * Based on a Tree.
 *
 */
public class Fragment extends Tree {
	
	/**
	 * Holds the nodes imported into a private empty document. The fragment never owns nodes of the
	 * source document.
	 */
	private DocumentFragment docFrag;
	
	public Fragment() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			docFrag = builder.newDocument().createDocumentFragment();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a tree node to the fragment document fragment.
	 * @param node the node to import
	 * @param deep whether the subtree of the node is imported as well
	 */
	public void attachNode(Node node, boolean deep) {
		// A DOM node cannot be appended across documents, so it is first imported into the
		// fragment's document.
		org.w3c.dom.Node newNode = docFrag.getOwnerDocument().importNode(node.getDomNode(), deep);
		boolean attached = false;
		if (node.getParent() != null) {
			// The copy goes under the first traversed node accepted by isParent. With no parent or
			// no such node, it becomes a top-level child of the fragment.
			for (Node x : super.getTraversalSequence()) {
				if (x.isParent(node)) {
					x.getDomNode().appendChild(newNode);
					attached = true;
					break;
				}
			}
		}
		if (!attached) {
			docFrag.appendChild(newNode);
		}
		// The traversal sequence is rebuilt after every attach, so later attaches can find this
		// node as a parent.
		super.makeLevelOrderedTraversalSequence(docFrag);
	}

}

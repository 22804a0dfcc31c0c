package com.galdafen.requality.xml.diff;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *Utility functions
 */
public class Util {
	
	/** Returns true if two nodes have the same type, tag names, trimmed text values (for text nodes) and attribute sets (names and values)
	 * @param node1 first node
	 * @param node2 second node
	 * @return true if two nodes have the same type, tag names, trimmed text values (for text nodes) and attribute sets (names and values)
	 */
	public static boolean nodeEquals(Node node1, Node node2)
	{
		// The type is checked first, so the text comparison below always sees two text nodes.
		if(node1.getNodeType() != node2.getNodeType())
			return false;
		// Values are compared only for text nodes, and leading and trailing whitespace is ignored,
		// so " a\n" equals "a".
		if(node1.getNodeType() == Node.TEXT_NODE && !node1.getNodeValue().trim().equals(node2.getNodeValue().trim()))
			return false;
		// This uses the qualified name, so a prefix counts: "x:p" and "p" differ.
		if(!node1.getNodeName().equals(node2.getNodeName()))
			return false;			
		// Children are never compared, so this is a one-level match.
		if((node1.hasAttributes() && !node2.hasAttributes()) || 
			!node1.hasAttributes() && node2.hasAttributes())
			return false;
		if(node1.hasAttributes())
		{
			NamedNodeMap map1 = node1.getAttributes();
			NamedNodeMap map2 = node2.getAttributes();
			if(map1.getLength() != map2.getLength())
				return false;
			// Attributes are paired by index, so both maps must list them in the same order to
			// match.
			for (int j = 0; j < map1.getLength(); j++)
			{
				if(!map1.item(j).getNodeName().equals(map2.item(j).getNodeName()))
					return false;
				if(!map1.item(j).getNodeValue().equals(map2.item(j).getNodeValue()))
					return false;
			}
			return true;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns a linearized list of XML tree nodes. Nodes are linearized through a breadth-first expansion.
	 * @param tree live document tree
	 * @return a linearized list of XML tree nodes, in breadth-first order.
	 */
	public static List<Node> linearizeTree(Node tree)
	{
		// The list doubles as the breadth-first queue and grows while i walks it. A root r with
		// children a and b, and a grandchild c under a, gives [r, a, b, c]. Attributes are not
		// included.
		List<Node> orderedNodes = new ArrayList<Node>();
		orderedNodes.add(tree);
		for (int i = 0; i < orderedNodes.size(); i++) {
			if(orderedNodes.get(i).hasChildNodes())
			{
				// All children but the last are added here and the last one after the loop.
				// Together that adds every child once, in document order.
				Node x = orderedNodes.get(i).getFirstChild();
				while(x.getNextSibling() != null)
				{
					orderedNodes.add(x);
					x = x.getNextSibling();
				}
				orderedNodes.add(orderedNodes.get(i).getLastChild());
			}
		}
		return orderedNodes;
	}
	
	/**
	 * Returns an XPath that corresponds to Node 'node' according to the DiffX TreeDiff XPath notation.
	 * @param node Node to return path for.
	 * @return an XPath that corresponds to Node 'node' according to the DiffX TreeDiff notation.
	 */
	public static String getPath(Node node)
	{
		String path = "";

		// The recursion stops at the parentless node, usually the Document, which adds nothing. A
		// document element html gives "/html[1]".
		if(node.getParentNode() == null)
			return path;

		NodeList siblings = node.getParentNode().getChildNodes();

		int counter = 1;
		int i = 0;

		// counter is 1-based among preceding siblings with the same node name. All text nodes
		// share the name "#text", so the third text child becomes text()[3]. For siblings p,
		// #text, p, the second p is "/p[2]".
		while(i < siblings.getLength() && !siblings.item(i).isSameNode(node))
		{
			if(siblings.item(i).getNodeName().equals(node.getNodeName()) )
				counter++;
			i++;
		}

		if(node.getNodeType() == Node.TEXT_NODE)
			path = "/".concat("text()["+counter+"]").concat(path);
		else
			path = "/".concat(node.getNodeName() +"[" + counter +"]").concat(path);

		return getPath(node.getParentNode()).concat(path);
	}
	
	/**
	 * Returns the position of a node in its immediate parent's child list 
	 * @param node Node to return position for
	 * @return the position of a node in its immediate parent's child list
	 */
	public static int getPosition(Node node) {
		// The position is 1-based and counts every preceding sibling, whatever its type. A
		// parentless node also gets 1.
		if (node.getParentNode() == null)
			return 1;
		int position = 1;

		Node n = node;
		while (n.getPreviousSibling() != null) {
			n = n.getPreviousSibling();
			position++;
		}
		
		return position;
	}
	
	/**
	 * Returns the depth of an action in the tree of origin, using the absolute (old) path.
	 * @param action action
	 * @return the depth of an action in the tree of origin, using the absolute (old) path.
	 */
	public static int getDepth(Action action)
	{
		String path = action.getNodePath();
		int counter = 0;
		// Depth is the number of '/' characters, so "/sect[1]/p[2]" is 2 and "" is 0.
		while(path.indexOf("/") != -1)
		{
			path = path.substring(path.indexOf("/") + 1);
			counter ++;
		}
		return counter;
	}
	
	/**
	 * Returns the depth of a path in the tree of origin, using the absolute (old) path.
	 * @param path path to compute depth for 
	 * @return the depth of a path in the tree of origin, using the absolute (old) path.
	 */
	public static int getDepth(String path)
	{
		int counter = 0;
		while(path.indexOf("/") != -1)
		{
			path = path.substring(path.indexOf("/") + 1);
			counter ++;
		}
		return counter;
	}
	
	
	/**
	 * Returns the parent path of a specified path 
	 * @param path to obtain parent path for
	 * @return the parent path of a specified path
	 */
	public static String getParentPath(String path)
	{
		// "/sect[1]/p[2]" gives "/sect[1]", and "/sect[1]" gives "". A path with no '/' makes
		// substring throw StringIndexOutOfBoundsException.
		path = path.substring(0, path.lastIndexOf("/"));
		return path;
	}
	
	/**
	 * Returns true if node x equals an ancestor (immediate or otherwise) of node y.
	 * @param x ancestor node
	 * @param y descendant node
	 * @return true if node x equals an ancestor (immediate or otherwise) of node y.
	 */
	public static boolean isAscendant(Node x, Node y)
	{
		// y itself is not tested. Ancestors match by nodeEquals, so any ancestor with the same
		// name and attributes counts, not only the same node.
		while(y.getParentNode() != null)
		{
			if(nodeEquals(x, y.getParentNode()) )
				return true;
			y = y.getParentNode();
		}
		return false;
	}
	
	/**
	 * Switches an action's path to a specified context.
	 * So if the action path "/sect[1]/p[2]/list[1]/item[2]" needs to be switched to the "/sect[6]/text()[1]" context,
	 * the switched path will be "/sect[6]/text()[1]/list[1]/item[2]". If the path already contains the context,
	 * or is not deeper than the context, this method just returns the path of the action as it is.
	 * @param context Context path that action must be switched to
	 * @param action Action to switch
	 * @return The original path with the changed context prefix 
	 */
	public static String switchContext(String context, Action action)
	{
		int contextDepth = getDepth(context);
		int aDepth = getDepth(action);
		String aPath = action.getNodePath();
		// contains is a substring test, not a prefix test, so the context may appear anywhere in
		// the path.
		if(!aPath.contains(context))
		{
			int switchDepth = aDepth - contextDepth;
			if(switchDepth > 0)
			{
				// The extra pass drops the empty segment before the leading '/', and the other
				// passes drop as many steps as the context has. In the example above, three passes
				// leave "list[1]/item[2]".
				for (int i = 0; i < (contextDepth + 1) ; i++)
					aPath = aPath.substring(aPath.indexOf("/") + 1);
				aPath = context.concat("/".concat(aPath));
				return aPath;
			}
		}				
		return aPath;
	}
	
}

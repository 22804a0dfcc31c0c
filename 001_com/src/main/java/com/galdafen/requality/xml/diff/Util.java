package com.galdafen.requality.xml.diff;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Util {

  /**
   * Method - Compare two nodes with the following rules: - Both nodes should be of the same type -
   * Text nodes should have identical trimmed values - Names should be identical - Both node should
   * have same attributes - Attributes should have identical values in both nodes
   */
  public static boolean nodeEquals(Node node1, Node node2) {
    if (node1.getNodeType() != node2.getNodeType())
      return false;

    // Only text values are compared, after trimming, so " a " equals "a". Comment or CDATA nodes
    // match whatever their content.
    if ((node1.getNodeType() == Node.TEXT_NODE)
        && !node1.getNodeValue().trim().equals(node2.getNodeValue().trim()))
      return false;

    if (!node1.getNodeName().equals(node2.getNodeName()))
      return false;

    if (node1.hasAttributes() && !node2.hasAttributes() || !node1.hasAttributes()
        && node2.hasAttributes())
      return false;

    if (node1.hasAttributes()) {
      NamedNodeMap map1 = node1.getAttributes();
      NamedNodeMap map2 = node2.getAttributes();

      if (map1.getLength() != map2.getLength())
        return false;

      // Attributes are compared position by position, so the same set listed in a different order
      // counts as unequal.
      for (int j = 0; j < map1.getLength(); j++) {
        if (!map1.item(j).getNodeName().equals(map2.item(j).getNodeName()))
          return false;
        if (!map1.item(j).getNodeValue().equals(map2.item(j).getNodeValue()))
          return false;
      }
    }
    return true;
  }

  /**
   * Method - Returns the nodes of the tree in breadth-first order, starting with the root
   */
  public static List<Node> linearizeTree(Node tree) {
    List<Node> orderedNodes = new ArrayList<Node>();

    orderedNodes.add(tree);
    int i = 0;
    // The list doubles as the queue. Nodes appended while scanning are visited later by index,
    // which gives breadth-first order.
    while (i < orderedNodes.size()) {
      if (orderedNodes.get(i).hasChildNodes()) {
        Node x = orderedNodes.get(i).getFirstChild();

        while (x.getNextSibling() != null) {
          orderedNodes.add(x);
          x = x.getNextSibling();
        }

        // The inner loop stops before the last child, which is added here. With children a, b, c
        // the loop adds a and b, then this line adds c. A single child is added only here.
        orderedNodes.add(orderedNodes.get(i).getLastChild());
      }
      i++;
    }
    return orderedNodes;
  }

  /**
   * Method - Generates the xpath for a given node
   */
  public static String getPath(Node node) {
    String path = "";

    // The document node has no parent and yields "", so paths start at the root element.
    if (node.getParentNode() == null)
      return path;

    NodeList siblings = node.getParentNode().getChildNodes();
    int counter = 1;

    // Counts earlier siblings with the same node name, starting at 1. All text nodes are named
    // #text, so a second text child gives text()[2], as in /html[1]/body[1]/text()[2].
    for (int i = 0; i < siblings.getLength() && !siblings.item(i).isSameNode(node); i++)
      if (siblings.item(i).getNodeName().equals(node.getNodeName()))
        counter++;

    if (node.getNodeType() == Node.TEXT_NODE)
      path = "/".concat("text()[" + counter + "]").concat(path);
    else
      path = "/".concat(node.getNodeName() + "[" + counter + "]").concat(path);

    path = Util.getPath(node.getParentNode()).concat(path);
    return path;
  }

  /**
   * Method - Returns the position of a given node among its siblings
   */
  public static int getPosition(Node node) {

    if (node.getParentNode() == null)
      return 1;

    // Counts preceding siblings of every node type, starting at 1.
    int position = 1;
    while (node.getPreviousSibling() != null) {
      node = node.getPreviousSibling();
      position++;
    }
    return position;

  }

  /**
   * Method - Returns the depth of a given action in its tree
   */
  public static int getDepth(Action action) {
    String path = action.getNodePath();
    int counter = 0;

    // Depth is the number of slashes: "/html[1]/body[1]" gives 2 and "" gives 0.
    while (path.indexOf("/") != -1) {
      path = path.substring(path.indexOf("/") + 1);
      counter++;
    }

    return counter;
  }

  /**
   * Method - Returns the depth of a given path in its tree
   */
  public static int getDepth(String path) {
    int counter = 0;

    while (path.indexOf("/") != -1) {
      path = path.substring(path.indexOf("/") + 1);
      counter++;
    }

    return counter;
  }

  /**
   * Method - Returns the path of the parent for a given path
   */
  public static String getParentPath(String path) {
    // "/html[1]/body[1]" gives "/html[1]". A path without a slash throws
    // StringIndexOutOfBoundsException.
    path = path.substring(0, path.lastIndexOf("/"));
    return path;
  }

  /**
   * Method - Verifies whether one node equals an ascendant of the other
   */
  public static boolean isAscendant(Node x, Node y) {

    while (y.getParentNode() != null) {
      // Ancestors are matched with nodeEquals, not identity, and y itself is never compared.
      if (Util.nodeEquals(x, y.getParentNode())) {
        return true;
      }

      y = y.getParentNode();
    }

    return false;
  }

  /**
   * Method - Tries to map two areas in the tree
   */
  public static String switchContext(String context, Action action) {
    int contextDepth = Util.getDepth(context);
    int aDepth = Util.getDepth(action);
    String aPath = action.getNodePath();

    // This is a substring test, not a prefix test. In a deeper path the first contextDepth
    // segments are replaced by context, so "/a[1]/b[1]/c[1]/d[1]" with "/x[1]/y[1]" becomes
    // "/x[1]/y[1]/c[1]/d[1]". Shallower or equal-depth paths are returned unchanged.
    if (!aPath.contains(context)) {
      int switchDepth = aDepth - contextDepth;

      if (switchDepth > 0) {
        for (int i = 0; i < contextDepth + 1; i++)
          aPath = aPath.substring(aPath.indexOf("/") + 1);

        aPath = context.concat("/".concat(aPath));
      }
    }
    return aPath;
  }

}

/*
 * Presents a TreeNode as a read-only W3C DOM element built on the Xerces ElementImpl, so DOM-based
 * code can walk the tree and read its attributes. Names, children and attributes are read from the
 * wrapped node on each call. Attributes are handed out through RequalityW3CAttribute.toAttr, and
 * children are handed out as further wrappers. toElement(int, TreeNode) caches one wrapper per
 * node in a static map, and parent lookup returns only nodes already in that cache. The overridden
 * mutators change nothing and return null, and namespace arguments are dropped in favour of the
 * local name.
 */
package com.galdafen.requality.core.domproxy;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

@SuppressWarnings("restriction")
public class RequalityW3CElement extends ElementImpl {

	/**
	 * Position of this node among its parent's children, fixed when the wrapper is created;
	 * getNextSibling and getPreviousSibling step from it.
	 */
	private int index;
	/**
	 * Wrapped tree node; every read on this element delegates to it.
	 */
	private TreeNode targ;

	public RequalityW3CElement(int index, TreeNode targ) {
		super();
		this.targ = targ;
		this.index = index;
	}

	/**
	 * Structural edits are not supported: this and the other mutators below return null or do
	 * nothing, leaving the wrapped node untouched.
	 */
	@Override
	public Node appendChild(Node newChild) throws DOMException {
		return null;
	}

	@Override
	public Node cloneNode(boolean deep) {
		return null;
	}

	/**
	 * Builds a new map view on each call, with the attribute map captured here and its key list
	 * copied once, so names are resolved against the keys present at this call.
	 */
	@Override
	public NamedNodeMap getAttributes() {
		final Map<String, Attribute> map = targ.getAttributes();

		final ArrayList<String> keys = new ArrayList<String>(map.keySet());
		return new NamedNodeMap() {

			@Override
			public Node setNamedItemNS(Node arg) throws DOMException {
				return null;
			}

			@Override
			public Node setNamedItem(Node arg) throws DOMException {
				return null;
			}

			@Override
			public Node removeNamedItemNS(String namespaceURI, String localName)
					throws DOMException {
				return null;
			}

			@Override
			public Node removeNamedItem(String name) throws DOMException {
				return null;
			}

			@Override
			public Node item(int index) {
				// An out-of-range index gives null rather than an exception.
				if (index < 0 || index >= this.getLength()) {
					return null;
				}

				// Position i is the i-th entry of the map's values in iteration order; the
				// attribute is built with this index and its owning element.
				return RequalityW3CAttribute.toAttr(index,
						RequalityW3CElement.this, (Attribute) map.values()
								.toArray()[index]);
			}

			@Override
			public Node getNamedItemNS(String namespaceURI, String localName)
					throws DOMException {
				// The namespace is discarded and the lookup is by local name only.
				return getNamedItem(localName);
			}

			@Override
			public Node getNamedItem(String name) {
				// An unknown name gives null; otherwise the attribute's index is its position in
				// the key snapshot, e.g. keys [a, b] and name b give index 1.
				if (keys.indexOf(name) < 0) {
					return null;
				}

				return RequalityW3CAttribute.toAttr(keys.indexOf(name),
						RequalityW3CElement.this, map.get(name));
			}

			@Override
			public int getLength() {
				return map.values().size();
			}
		};
	}

	@Override
	public NodeList getChildNodes() {
		return new NodeList() {

			@Override
			public Node item(int index) {
				if (index < 0 || index >= this.getLength()) {
					return null;
				}
				// Indexed by raw child order via getChild, as are getFirstChild and getLastChild.
				return RequalityW3CElement.toElement(index,
						targ.getChild(index));
			}

			@Override
			public int getLength() {
				return targ.sizeChildren();
			}
		};
	}

	@Override
	public Node getFirstChild() {
		// Emptiness is judged on the length of the sorted child array.
		TreeNode[] nodes = targ.getSortedChildren();
		if (nodes.length == 0) {
			return null;
		} else {
			// The first child is taken in raw order, matching getChildNodes.
			return RequalityW3CElement.toElement(0,
					targ.getChild(0));
		}
	}

	@Override
	public Node getLastChild() {
		TreeNode[] nodes = targ.getSortedChildren();
		if (nodes.length == 0) {
			return null;
		} else {
			// The last index comes from the sorted array's length and is applied to raw order;
			// with three children this wraps getChild(2) at index 2.
			return RequalityW3CElement.toElement(nodes.length - 1,
					targ.getChild(nodes.length - 1));
		}
	}

	@Override
	public String getLocalName() {
		return targ.getType();
	}

	@Override
	public Node getNextSibling() {
		// Siblings come from the parent's getChildNodes, so they follow raw child order; with no
		// cached parent wrapper there are no siblings.
		Node parent = this.getParentNode();
		if (parent == null) {
			return null;
		}
		NodeList siblings = parent.getChildNodes();
		if (this.index >= siblings.getLength()) {
			return null;
		}

		// For the last child, index + 1 equals the list length, so item returns null.
		return siblings.item(this.index + 1);
	}

	@Override
	public String getNodeName() {
		return targ.getType();
	}

	@Override
	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	@Override
	public String getNodeValue() throws DOMException {
		return "";
	}

	@Override
	public Document getOwnerDocument() {
		return null;
	}

	@Override
	public Node getParentNode() {
		// Lookup only: unlike toElement(int, TreeNode) this never creates a wrapper, so the parent
		// is null until toElement(int, TreeNode) has wrapped it.
		return toElement(targ.getParent());
	}

	@Override
	public String getPrefix() {
		return "";
	}

	@Override
	public Node getPreviousSibling() {
		Node parent = this.getParentNode();
		if (parent == null) {
			return null;
		}
		NodeList siblings = parent.getChildNodes();
		// Index 0 is the first child and has no previous sibling.
		if (this.index <= 0) {
			return null;
		}

		return siblings.item(this.index - 1);
	}

	@Override
	public String getTextContent() throws DOMException {
		return "";
	}

	@Override
	public boolean hasAttributes() {
		if (targ.getAttributeKeys().size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasChildNodes() {
		if (targ.sizeChildren() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEqualNode(Node arg) {
		// Any Node that is not a RequalityW3CElement is never equal.
		if (!(arg instanceof RequalityW3CElement)) {
			return false;
		}
		// Equality is delegated to TreeNode.equals, so two wrappers of equal nodes compare equal.
		return ((RequalityW3CElement) arg).getWrappedTreeNode().equals(
				this.getWrappedTreeNode());
	}

	public TreeNode getWrappedTreeNode() {
		return targ;
	}

	@Override
	public boolean isSameNode(Node other) {
		// Sameness uses the isEqualNode test, not reference comparison.
		return this.isEqualNode(other);
	}

	@Override
	public boolean isSupported(String feature, String version) {
		// Reports support for every feature and version.
		return true;
	}

	@Override
	public Node removeChild(Node oldChild) throws DOMException {
		return null;
	}

	@Override
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		return null;
	}

	@Override
	public void setNodeValue(String nodeValue) throws DOMException {
	}

	@Override
	public void setPrefix(String prefix) throws DOMException {
	}

	@Override
	public void setTextContent(String textContent) throws DOMException {
	}

	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return null;
	}

	// ------------------------------------------------------------------- Statics

	private static Map<TreeNode, RequalityW3CElement> map = new HashMap<TreeNode, RequalityW3CElement>();

	/**
	 * Creates and caches a wrapper on the first request for a node; later calls return the cached
	 * one and ignore their index, so the index given first is kept.
	 */
	public static RequalityW3CElement toElement(int index, TreeNode targ) {
		if (!map.containsKey(targ)) {
			map.put(targ, new RequalityW3CElement(index, targ));
		}
		return map.get(targ);
	}

	/**
	 * Returns null for any node that the two-argument toElement has not wrapped yet.
	 */
	public static RequalityW3CElement toElement(TreeNode targ) {
		if (!map.containsKey(targ)) {
			return null;
		}
		return map.get(targ);
	}

	@Override
	public String getAttribute(String name) {
		// Returns the empty string when the attribute is absent, because getNamedItem returns
		// null.
		final Node attr = this.getAttributes().getNamedItem(name);
		return attr == null ? "" : ((RequalityW3CAttribute) attr).getValue();
	}

	@Override
	public String getAttributeNS(String namespaceURI, String localName)
			throws DOMException {
		// namespaceURI has no effect because getNamedItemNS ignores it.
		final Node attr = this.getAttributes().getNamedItemNS(namespaceURI,
				localName);
		return attr == null ? "" : ((RequalityW3CAttribute) attr).getValue();
	}

	@Override
	public Attr getAttributeNode(String name) {
		// Null when the name is absent.
		return (RequalityW3CAttribute) this.getAttributes().getNamedItem(name);
	}

	@Override
	public Attr getAttributeNodeNS(String namespaceURI, String localName)
			throws DOMException {
		return (RequalityW3CAttribute) this.getAttributes().getNamedItemNS(
				namespaceURI, localName);
	}

	@Override
	public NodeList getElementsByTagName(String tagName) {
		// Matches come from the sorted children filtered by tag name and are fixed at this call.
		final TreeNode[] children = targ.getSortedChildren(tagName);
		return new NodeList() {
			@Override
			public Node item(int index) {
				if (index < 0 || index >= this.getLength()) {
					return null;
				}
				// Each match is wrapped with its raw child position, found by scanning getChild;
				// if no raw child equals it, its list index is used. Example: list index 0 that is
				// raw child 2 gets index 2.
				int pos = index;
				for (int i = 0; i < targ.sizeChildren(); i++) {
					if (targ.getChild(i).equals(children[index])) {
						pos = i;
						break;
					}
				}
				return RequalityW3CElement.toElement(pos, children[index]);
			}

			@Override
			public int getLength() {
				return children.length;
			}
		};
	}

	@Override
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
			throws DOMException {
		// The namespace is ignored; this behaves as a lookup by local name.
		return getElementsByTagName(localName); 
	}

	@Override
	public String getTagName() {
		return targ.getType(); 
	}

	@Override
	public boolean hasAttribute(String name) {
		// Reads the node's attribute directly rather than the map built by getAttributes.
		if (targ.getAttribute(name)!=null){
			return true;
		}
		return false; 
	}

	@Override
	public boolean hasAttributeNS(String namespaceURI, String localName)
			throws DOMException {
		return this.hasAttribute(localName); 
	}

	@Override
	public void removeAttribute(String name) throws DOMException {
		
	}

	@Override
	public void removeAttributeNS(String namespaceURI, String localName)
			throws DOMException {
		
	}

	@Override
	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		return null;
	}

	@Override
	public void setAttribute(String name, String value) throws DOMException {
		
	}

	@Override
	public void setAttributeNS(String namespaceURI, String qualifiedName,
			String value) throws DOMException {
		
	}

	@Override
	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		return null;
	}

	@Override
	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		return null;
	}

	@Override
	public void setIdAttribute(String name, boolean isId) throws DOMException {
		
	}

	@Override
	public void setIdAttributeNS(String namespaceURI, String localName,
			boolean isId) throws DOMException {
		
	}

	@Override
	public void setIdAttributeNode(Attr idAttr, boolean isId)
			throws DOMException {
		
	}

}

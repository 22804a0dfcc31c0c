/*
 * Wraps a TreeNode as a read-only dom4j element so that dom4j XPath can walk the requirement tree
 * directly. The element name is the node type, and the children are the node's sorted children.
 * The attributes are the node's own attributes followed by three synthetic ones: uuid, id and
 * nameorid. A static map hands out one wrapper per TreeNode. The add, remove and set methods
 * overridden here do nothing and return nothing, null or false.
 */
package com.galdafen.requality.core.domproxy;

import com.galdafen.requality.core.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.Text;
import org.dom4j.tree.DefaultElement;

public class RequalityElement extends DefaultElement {

	private static final long serialVersionUID = -8086379531810371502L;
	/**
	 * The wrapped node; each read method derives its answer from it rather than from dom4j's own
	 * content storage.
	 */
	public TreeNode targ;

	/**
	 * The mutators from here down do nothing, so this view cannot change the tree.
	 */
	@Override
	public void add(Attribute attribute) {
	}

	@Override
	public void add(CDATA cdata) {
	}

	@Override
	public void add(Comment comment) {
	}

	@Override
	public void add(Element element) {
	}

	@Override
	public void add(Entity entity) {
	}

	@Override
	public void add(Text text) {
	}

	public void add(Node node) {
	}

	@Override
	public Element addAttribute(String name, String value) {
		return null;
	}

	@Override
	public Element addAttribute(QName qname, String value) {
		return null;
	}

	@Override
	public Element addCDATA(String text) {
		return null;
	}

	@Override
	public Element addComment(String text) {
		return null;
	}

	@Override
	public Element addElement(String name) {
		return null;
	}

	@Override
	public Element addElement(QName qname) {
		return null;
	}

	@Override
	public Element addElement(String name, String namespaceUri) {
		return null;
	}

	@Override
	public Element addEntity(String name, String text) {
		return null;
	}

	@Override
	public Element addProcessingInstruction(String target, String data) {
		return null;
	}

	@Override
	public Element addProcessingInstruction(String target, Map data) {
		return null;
	}

	@Override
	public Element addText(String text) {
		return null;
	}

	@Override
	public void appendAttributes(Element attributes) {
	}

	@Override
	public void clearContent() {
	}

	@Override
	public Attribute attribute(int index) {
		// the three synthetic attributes follow the node's own attributes
		int i = index - targ.getAttributes().size();
		// Example: with two own attributes, index 2 gives uuid, 3 gives id and 4 gives nameorid.
		// Indexes 0 and 1 make i negative and fall through to the own attribute at that position.
		if (i == 0)
			return RequalityAttribute.getUUIDAttribute(targ);
		if (i == 1)
			return RequalityAttribute.getIdAttribute(targ);
		if (i == 2)
			return RequalityAttribute.getNameOrIdAttribute(targ);
		// Own attributes are taken by position, in the order the node's attribute map yields its
		// values.
		return RequalityAttribute.toAttribute((com.galdafen.requality.core.attribute.Attribute) targ.getAttributes().values().toArray()[index]);
	}

	@Override
	public Attribute attribute(String name) {
		// The synthetic names are checked first, so an own attribute keyed uuid, id or nameorid is
		// hidden behind them.
		if (name.equals("uuid")) {
			return RequalityAttribute.getUUIDAttribute(targ);
		}
		if (name.equals("id")) {
			return RequalityAttribute.getIdAttribute(targ);
		}
		if (name.equals("nameorid")) {
			return RequalityAttribute.getNameOrIdAttribute(targ);
		}
		return RequalityAttribute.toAttribute(targ.getAttribute(name));
	}

	@Override
	public Attribute attribute(QName qname) {
		return attribute(qname.getName());
	}

	@Override
	public int attributeCount() {
		// Counts the own attributes plus the three synthetic ones, matching attribute(int) and
		// attributeIterator.
		return targ.getAttributes().values().size()+3;
	}

	@Override
	public Iterator attributeIterator() {
		Iterator<com.galdafen.requality.core.attribute.Attribute> attrs = targ.getAttributes().values().iterator();
		return new Iterator<RequalityAttribute>() {
			int cnt = 0;
			
			@Override
			public boolean hasNext() {
				if (attrs.hasNext())
					return true;
				if (cnt > 2)
					return false;
				return true;
			}

			@Override
			public RequalityAttribute next() {
				if (attrs.hasNext())
					return RequalityAttribute.toAttribute(attrs.next());
				// Trace: the first synthetic call sees cnt 0, returns uuid and leaves cnt at 1.
				// The next sees 1, bumps it to 2 and returns id. The third bumps it to 3 and
				// returns nameorid, after which hasNext reports false.
				if (cnt++ == 0)
					return RequalityAttribute.getUUIDAttribute(targ);
				if (cnt == 2)
					return RequalityAttribute.getIdAttribute(targ);
				return RequalityAttribute.getNameOrIdAttribute(targ);
			}

			@Override
			public void remove() {
			}
		};
	}

	@Override
	public String attributeValue(String name) {
		return attribute(name).getValue();
	}

	@Override
	public String attributeValue(QName qname) {
		return attribute(qname).getValue();
	}

	@Override
	public String attributeValue(String name, String defaultValue) {
		Attribute ra = attribute(name);
		if (ra == null)
			return defaultValue;
		return ra.getValue();
	}

	@Override
	public String attributeValue(QName qname, String defaultValue) {
		Attribute ra = attribute(qname);
		if (ra == null)
			return defaultValue;
		return ra.getValue();
	}

	/**
	 * Lists only the own attributes, without the synthetic three.
	 */
	@Override
	public List attributes() {
		List l = new ArrayList();
		for (com.galdafen.requality.core.attribute.Attribute a : targ.getAttributes().values())
			l.add(RequalityAttribute.toAttribute(a));
		return l;
	}

	@Override
	public List content() {
		return toElementList(targ);
	}

	@Override
	public Element createCopy() {
		return null;
	}

	@Override
	public Element createCopy(String name) {
		return null;
	}

	@Override
	public Element createCopy(QName qname) {
		return null;
	}

	@Override
	public Element element(String name) {
		// Returns the first sorted child of that type, or null when there is none.
		Iterator i = elementIterator(name);
		if (i.hasNext())
			return (Element) i.next();
		return null;
	}

	@Override
	public Element element(QName qname) {
		Iterator i = elementIterator(qname);
		if (i.hasNext())
			return (Element) i.next();
		return null;
	}

	@Override
	public Element elementByID(String id) {
		TreeNode node = targ.findChild(id);
		if (node != null)
			return toElement(node);
		return null;
	}

	@Override
	public Iterator elementIterator() {
		return nodeIterator();
	}

	@Override
	public Iterator elementIterator(String name) {
		// Children are filtered by type name, which is the same string getName returns for a
		// child.
		final TreeNode[] list = targ.getSortedChildren(name);
		return new Iterator<RequalityElement>() {
			int i = 0;

			@Override
			public boolean hasNext() {
				if (i < list.length)
					return true;
				return false;
			}

			@Override
			public RequalityElement next() {
				return toElement(list[i++]);
			}

			@Override
			public void remove() {

			}
		};
	}

	@Override
	public Iterator elementIterator(QName qname) {
		// Only the local name of the QName is used.
		final TreeNode[] list = targ.getSortedChildren(qname.getName());
		return new Iterator<RequalityElement>() {
			int i = 0;

			@Override
			public boolean hasNext() {
				if (i < list.length)
					return true;
				return false;
			}

			@Override
			public RequalityElement next() {
				return toElement(list[i++]);
			}

			@Override
			public void remove() {

			}
		};
	}

	@Override
	public List elements() {
		List l = new ArrayList();
		for (TreeNode node : targ.getSortedChildren())
			l.add(toElement(node));
		return l;
	}

	@Override
	public List elements(String name) {
		List l = new ArrayList();
		for (TreeNode node : targ.getSortedChildren(name))
			l.add(toElement(node));
		return l;
	}

	@Override
	public List elements(QName qname) {
		return elements(qname.getName());
	}

	@Override
	public Object getData() {
		// Elements carry no text, so the data and text read as empty strings.
		return "";
	}

	@Override
	public int indexOf(Node child) {
		// A child's index is its position among the sorted children, found by comparing wrapped
		// nodes for equality; anything else gives -1.
		if (child instanceof RequalityElement) {
			TreeNode[] nodes = targ.getSortedChildren();
			for (int i = 0; i < nodes.length; i++) {
				TreeNode node = nodes[i];
				if (((RequalityElement) child).getWrappedTreeNode().equals(node))
					return i;
			}
			return -1;
		} else
			return -1;
	}

	@Override
	public String getName() {
		// The node type serves as the element name, which is what XPath name tests match against.
		return targ.getType();
	}

	@Override
	public Node node(int index) throws IndexOutOfBoundsException {
		if (index > targ.sizeChildren())
			throw new IndexOutOfBoundsException();
		return toElement(targ.getSortedChildren()[index]);
	}

	@Override
	public int nodeCount() {
		return targ.sizeChildren();
	}

	@Override
	public Iterator nodeIterator() {
		final TreeNode[] nodes = targ.getSortedChildren();
		return new Iterator<RequalityElement>() {
			int i = 0;

			@Override
			public boolean hasNext() {
				if (i < nodes.length)
					return true;
				return false;
			}

			@Override
			public RequalityElement next() {
				return toElement(nodes[i++]);
			}

			@Override
			public void remove() {
			}
		};
	}

	@Override
	public Element getParent() {
		// The parent is computed from the wrapped node on each call, using getParent(true).
		return toElement(targ.getParent(true));
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	public String getTextTrim() {
		return "";
	}

	@Override
	public boolean hasContent() {
		if (targ.sizeChildren() > 0)
			return true;
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isRootElement() {
		// True only for the tree database's root node.
		return targ.equals(targ.getTreeDB().getRootNode());
	}

	@Override
	public boolean isTextOnly() {
		return false;
	}

	@Override
	public boolean remove(Attribute attribute) {
		return false;
	}

	@Override
	public boolean remove(CDATA cdata) {
		return false;
	}

	@Override
	public boolean remove(Comment comment) {
		return false;
	}

	@Override
	public boolean remove(Element element) {
		return false;
	}

	@Override
	public boolean remove(Entity entity) {
		return false;
	}

	@Override
	public boolean remove(Namespace namespace) {
		return false;
	}

	@Override
	public boolean remove(Text text) {
		return false;
	}

	public boolean remove(Node node) {
		return false;
	}

	@Override
	public void setAttributeValue(String name, String value) {
	}

	@Override
	public void setAttributeValue(QName qname, String value) {
	}

	@Override
	public void setAttributes(List attributes) {
	}

	@Override
	public void setContent(List content) {
	}

	@Override
	public void setData(Object data) {
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public void setParent(Element parent) {
	}

	@Override
	public void setQName(QName qname) {
	}

	@Override
	public void setText(String text) {
	}

	@Override
	public Node detach() {
		return null;
	}

	/**
	 * Because the parent is wrapped through toElement before this wrapper is stored in the map,
	 * building one element also builds and caches wrappers for any unwrapped ancestors, up to a
	 * node with no parent.
	 */
	public RequalityElement(TreeNode node) {
		super(node.getType());
		targ = node;
		setNamespace(Namespace.NO_NAMESPACE);
		setParent(RequalityElement.toElement(node.getParent()));
		// The document is taken from the parent's wrapper. A parentless node gets none here;
		// LinkResolver sets it on the root.
		if (node.getParent() != null)
			setDocument(RequalityElement.toElement(node.getParent()).getDocument());
	}

	/**
	 * Holds one wrapper per TreeNode, keyed by the node's equals and hashCode. An entry is created
	 * on first request and reused afterwards, and nothing in this class removes entries.
	 */
	private static Map<TreeNode, RequalityElement> map = new HashMap<TreeNode, RequalityElement>();

	/**
	 * Only the pattern "/" is recognised, and it matches just the root node; any other pattern
	 * returns false.
	 */
	public boolean matches(String patternText) {
		if (patternText.equals("/"))
			return targ.getTreeDB().getRootNode().equals(targ);
		return false;
	}

	public static RequalityElement toElement(TreeNode node) {
		if (node == null)
			return null;
		if (!map.containsKey(node))
			map.put(node, new RequalityElement(node));
		return map.get(node);
	}

	@SuppressWarnings("unchecked")
	public static List toElementList(TreeNode targ) {
		List l = new ArrayList();
		for (TreeNode node : targ.getSortedChildren())
			l.add(toElement(node));
		return l;
	}

	public TreeNode getWrappedTreeNode() {
		return targ;
	}

}

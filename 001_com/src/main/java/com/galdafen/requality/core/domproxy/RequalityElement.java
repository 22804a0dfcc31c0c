/*
 * Presents a TreeDB node tree as a read-only dom4j element tree, so dom4j navigation and attribute
 * lookups can run over tree nodes. Each RequalityElement wraps one TreeNode: children come from
 * the node's work children, the parent from its work parent, and the element name from the node
 * type. Elements are created and cached through the static toElement methods, keyed by TreeDB and
 * node UUID, so repeated lookups return the same instance. Attributes are the node's own
 * attributes followed by three computed ones, uuid, id and nameorid. Mutating dom4j methods are
 * overridden to do nothing or return null or false.
 */
package com.galdafen.requality.core.domproxy;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

/**
 * <p>
 * Extends <code>DefaultElement</code> and supports as many methods as possible.
 * It is read-only.
 * </p>
 * 
 */
public class RequalityElement extends DefaultElement {

	private static final long serialVersionUID = -8086379531810371502L;
	/**
	 * The wrapped tree node; navigation and attribute methods read from it rather than from
	 * dom4j's own content list.
	 */
	public TreeNode targ;

	/**
	 * Mutators from here on have empty bodies or return null or false, so dom4j code that tries to
	 * change the tree leaves the wrapped TreeNode untouched.
	 */
	@Override
	public void add(Node node) {
	}

	@Override
	public void add(Comment comment) {
	}

	@Override
	public void add(Element element) {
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
	public Element addElement(String name, String value) {
		return null;
	}

	@Override
	public void clearContent() {

	}

	/**
	 * Builds an element named after the node type, with no namespace. Looking up the parent
	 * through toElement creates and caches any missing ancestor elements first, so constructing a
	 * deep node builds its whole ancestor chain.
	 */
	public RequalityElement(TreeNode node) {
		super(node.getType());
		this.targ = node;
		setNamespace(Namespace.NO_NAMESPACE);
		// This call also places the parent element in the cache; getParent later finds the parent
		// again from the work parent on each call.
		setParent(toElement(node.getRoot().getUUId(), node.getWorkParent()));
		// A node with no work parent gets no document here; otherwise it takes the document of its
		// parent element, which this second toElement call finds already cached.
		if (node.getWorkParent() != null)
			setDocument(toElement(node.getRoot().getUUId(), node.getWorkParent())
					.getDocument());
	}

	/**
	 * Cache of created elements: the outer key is the TreeDB, the inner key the node UUID. It is
	 * static, so it spans every tree, and toElement only adds or replaces entries.
	 */
	private static Map<TreeDB, Map<UUID, RequalityElement>> map = new HashMap<TreeDB, Map<UUID, RequalityElement>>();

	@Override
	public boolean matches(String patternText) {
		// Only the pattern "/" is recognised, and it matches only the root node of this element's
		// TreeDB; any other pattern gives false.
		if (patternText.equals("/"))
			return targ.getTreeDB().getRootNode().equals(targ);
		return false;
	}

	public boolean isRootElement() {
		return this.targ.equals(this.targ.getTreeDB().getRootNode());
	}

	/**
	 * The root UUID is passed along, but the cache lookup is keyed by TreeDB and node UUID alone.
	 */
	public static RequalityElement toElement(UUID root, TreeNode node) {
		return toElement(root, node, false);
	}

	public static RequalityElement toElement(TreeNode node) {
		return toElement(node.getRoot().getUUId(), node);
	}

	/**
	 * Returns the cached element for the node, kept per tree database.
	 * @param force
	 *            create a new element even if one is already cached
	 */
	public static RequalityElement toElement(UUID root, TreeNode node,
			boolean force) {
		// A null node gives null, which lets the constructor pass a missing work parent straight
		// through as a null parent.
		if (node == null)
			return null;
		// Creates the per-TreeDB map on first use, so the inner lookups below never see a null
		// map.
		if (map.containsKey(node.getTreeDB()) == false)
			map.put(node.getTreeDB(), new HashMap<UUID, RequalityElement>());
		// With force set the cached element is replaced by a new one; otherwise an existing
		// instance is returned as is, so two calls for the same node give the same object.
		if (map.get(node.getTreeDB()).containsKey(node.getUUId()) == false
				|| force)
			map.get(node.getTreeDB()).put(node.getUUId(),
					new RequalityElement(node));
		return map.get(node.getTreeDB()).get(node.getUUId());
	}

	/**
	 * Wraps the work children of the node as elements.
	 */
	public static List<RequalityElement> toElementList(TreeNode targ) {
		// Keeps getWorkChildren order, unlike elements(), which uses the sorted children.
		List<RequalityElement> l = new ArrayList<RequalityElement>();
		for (TreeNode node : targ.getWorkChildren())
			l.add(toElement(node.getRoot().getUUId(), node));
		return l;
	}

	@Override
	public List<Node> content() {
		// Content holds only child elements, in work-children order, with no text or comment
		// nodes. A new list is built on each call, so changing it does not change the tree.
		return new ArrayList<Node>(toElementList(targ));
	}

	@Override
	public Element elementByID(String id) {
		// Delegates the search to findWorkChild on the wrapped node and wraps the hit, or returns
		// null when none is found.
		TreeNode node = targ.findWorkChild(id);
		if (node != null)
			return toElement(node.getRoot().getUUId(), node);
		return null;
	}

	public TreeNode getWrappedTreeNode() {
		return targ;
	}

	@Override
	public int indexOf(Node element) {
		if (element instanceof RequalityElement) {
			// Positions count in getWorkChildren order, as node(int) and nodeIterator do.
			// Anything that is not a RequalityElement gives -1.
			TreeNode[] nodes = targ.getWorkChildren();
			for (int i = 0; i < nodes.length; i++) {
				TreeNode node = nodes[i];
				if (((RequalityElement) element).getWrappedTreeNode().equals(
						node))
					return i;
			}
		}
		return -1;
	}

	@Override
	public Node node(int index) throws IndexOutOfBoundsException {
		if (index > targ.sizeWorkChildren())
			throw new IndexOutOfBoundsException();
		// The index counts in getWorkChildren order, the same order used by indexOf and
		// nodeIterator.
		TreeNode node = targ.getWorkChildren()[index];
		return toElement(node.getRoot().getUUId(), node);
	}

	@Override
	public int nodeCount() {
		return targ.sizeWorkChildren();
	}

	@Override
	public Iterator<Node> nodeIterator() {
		// Takes the children array once, when the iterator is created; each element is wrapped
		// through the cache only as next is called.
		final TreeNode[] nodes = targ.getWorkChildren();
		return new Iterator<Node>() {
			int i = 0;

			@Override
			public boolean hasNext() {
				return i < nodes.length;
			}

			@Override
			public Node next() {
				TreeNode node = nodes[i++];
				return toElement(node.getRoot().getUUId(), node);
			}

			// Removal does nothing, keeping the view read-only.
			@Override
			public void remove() {

			}
		};
	}

	@Override
	public boolean remove(Node node) {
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
	public void setContent(List content) {

	}

	@Override
	public Node detach() {
		return null;
	}

	@Override
	public String getName() {
		// The name is the node type, the same string the constructor passed to DefaultElement.
		return targ.getType();
	}

	@Override
	public Element getParent() {
		// Computed from the work parent on each call rather than from a stored field; a missing
		// parent, or a parent with no root, gives null and ends upward navigation.
		TreeNode node = targ.getWorkParent();
		if (node != null && node.getRoot()!=null)
			return toElement(node.getRoot().getUUId(), node);
		return null;
	}

	@Override
	public boolean hasContent() {
		return targ.sizeWorkChildren() > 0;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public void setParent(Element parent) {

	}

	@Override
	public void setText(String text) {
	}

	@Override
	public void add(Attribute attribute) {
	}

	@Override
	public void add(CDATA cdata) {
	}

	@Override
	public void add(Entity entity) {
	}

	@Override
	public void add(Text text) {
	}

	@Override
	public Element addAttribute(String name, String value) {
		return null;
	}

	@Override
	public Element addAttribute(QName name, String value) {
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
	public Element addEntity(String name, String text) {
		return null;
	}

	@Override
	public Element addProcessingInstruction(String target, String text) {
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
	public void appendAttributes(Element element) {
	}

	@Override
	public Attribute attribute(int index) {
		// Index layout: local attributes first, then the three computed ones, and i is the offset
		// past the local ones. With 4 local attribute keys, index 4 gives uuid, 5 gives id, 6
		// gives nameorid, and index 2 gives the third entry of attrs().toArray().
		int i = index
				- targ.attrs().getLocalAttributeKeys().size();
		if (i == 0)
			return RequalityAttribute.getUUIDAttribute(targ);
		if (i == 1)
			return RequalityAttribute.getIdAttribute(targ);
		if (i == 2)
			return RequalityAttribute.getNameOrIdAttribute(targ);
		return RequalityAttribute.toAttribute(targ,
				targ.attrs().toArray()[index]);
	}

	@Override
	public Attribute attribute(String name) {
		// The computed names are checked first, so a node attribute keyed uuid, id or nameorid is
		// never returned here; other names go to the node's attribute set, and a missing one gives
		// null.
		if (name.equals("uuid")) {
			return RequalityAttribute
					.getUUIDAttribute(targ);
		}
		if (name.equals("id")) {
			return RequalityAttribute
					.getIdAttribute(targ);
		}
		if (name.equals("nameorid")) {
			return RequalityAttribute
					.getNameOrIdAttribute(targ);
		}
		return RequalityAttribute.toAttribute(targ,
				targ.attrs().getAttribute(name));
	}

	@Override
	public Attribute attribute(QName name) {
		// Only the local part of the QName is used; its namespace plays no part in the lookup.
		return attribute(name.getName());
	}

	@Override
	public int attributeCount() {
		// Three added for uuid, id and nameorid, matching the index layout of attribute(int).
		return targ.attrs().getLocalAttributeKeys().size()
				+ 3;
	}

	@Override
	public Iterator<Attribute> attributeIterator() {
		// Yields every attribute from attrs() first, then the three computed ones; cnt counts the
		// computed attributes handed out, and hasNext stays true until cnt passes 2.
		final Iterator<com.galdafen.requality.core.attribute.Attribute> attrs = targ.attrs()
				.iterator();
		return new Iterator<Attribute>() {
			int cnt = 0;

			public boolean hasNext() {
				if (attrs.hasNext()) {
					return true;
				}
				if (cnt > 2)
					return false;
				return true;
			}

			public Attribute next() {
				if (attrs.hasNext())
					return RequalityAttribute.toAttribute(targ,
							attrs.next());
				// Trace once attrs is exhausted: the first call sees cnt 0 and returns uuid (cnt
				// becomes 1), the second returns id (cnt becomes 2), the third returns nameorid
				// (cnt becomes 3), after which hasNext gives false.
				if (cnt++ == 0)
					return RequalityAttribute
							.getUUIDAttribute(targ);
				if (cnt == 2)
					return RequalityAttribute
							.getIdAttribute(targ);
				return RequalityAttribute
						.getNameOrIdAttribute(targ);
			}

			public void remove() {

			}
		};
	}

	@Override
	public String attributeValue(String name) {
		// attribute returns null for an unknown name, and that null is passed on; the two-argument
		// forms below return defaultValue instead.
		Attribute ra = attribute(name);
		if (ra == null)
			return null;
		return ra.getValue();
	}

	@Override
	public String attributeValue(QName name) {
		Attribute ra = attribute(name);
		if (ra == null)
			return null;
		return ra.getValue();
	}

	@Override
	public String attributeValue(String name, String defaultValue) {
		// The default applies only when the attribute is absent; a present attribute whose value
		// is null still yields null.
		Attribute ra = attribute(name);
		if (ra == null)
			return defaultValue;
		return ra.getValue();
	}

	@Override
	public String attributeValue(QName name, String defaultValue) {
		Attribute ra = attribute(name);
		if (ra == null)
			return defaultValue;
		return ra.getValue();
	}

	@Override
	public List<Attribute> attributes() {
		// Lists only the node's own attributes; uuid, id and nameorid are left out here, though
		// attributeIterator and attributeCount include them.
		List<Attribute> l = new ArrayList<Attribute>();
		for (com.galdafen.requality.core.attribute.Attribute a : targ.attrs())
			l.add(RequalityAttribute.toAttribute(targ, a));
		return l;
	}

	@Override
	public Element createCopy() {
		// Copies are not supported; each createCopy form returns null.
		return null;
	}

	@Override
	public Element createCopy(String name) {
		return null;
	}

	@Override
	public Element createCopy(QName name) {
		return null;
	}

	@Override
	public Element element(String name) {
		// Returns the first match from the sorted children of that name, or null when there is
		// none.
		Iterator<Element> i = elementIterator(name);
		if (i.hasNext())
			return i.next();
		return null;
	}

	@Override
	public Element element(QName name) {
		Iterator<Element> i = elementIterator(name);
		if (i.hasNext())
			return i.next();
		return null;
	}

	@Override
	public Iterator<Element> elementIterator() {
		// Uses work-children order, while the named iterators and elements() use the sorted order.
		return new ArrayList<Element>(toElementList(targ)).iterator();
	}

	@Override
	public Iterator<Element> elementIterator(String name) {
		final TreeNode[] list;
		// The children come from getSortedWorkChildren with the given name, and the iterator below
		// holds that array.
		list = targ.getSortedWorkChildren(name);

		return new Iterator<Element>() {
			int i = 0;

			@Override
			public boolean hasNext() {
				return i < list.length;
			}

			@Override
			public Element next() {
				TreeNode node = list[i++];
				return toElement(node.getRoot().getUUId(), node);
			}

			@Override
			public void remove() {

			}
		};
	}

	@Override
	public Iterator<Element> elementIterator(QName name) {
		final TreeNode[] list;
		// Same as the String form, using only the QName's local name.
		list = targ.getSortedWorkChildren(name.getName());

		return new Iterator<Element>() {
			int i = 0;

			@Override
			public boolean hasNext() {
				return i < list.length;
			}

			@Override
			public Element next() {
				TreeNode node = list[i++];
				return toElement(node.getRoot().getUUId(), node);
			}

			@Override
			public void remove() {
			}
		};
	}

	@Override
	public List<Element> elements() {
		// Sorted order, so elements() and content() can list the same children in different
		// orders.
		List<Element> l = new ArrayList<Element>();
		for (TreeNode node : targ.getSortedWorkChildren())
			l.add(toElement(node.getRoot().getUUId(), node));
		return l;
	}

	@Override
	public List<Element> elements(String name) {
		List<Element> l = new ArrayList<Element>();
		for (TreeNode node : targ.getSortedWorkChildren(name))
			l.add(toElement(node.getRoot().getUUId(), node));
		return l;
	}

	@Override
	public List<Element> elements(QName name) {
		return elements(name.getName());
	}

	@Override
	public Object getData() {
		// The element carries no text: data, text and trimmed text are all the empty string, never
		// null.
		return "";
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

	/**
	 * Attribute writes are ignored; attribute values come only from the wrapped node.
	 */
	@Override
	public void setAttributeValue(String name, String value) {
	}

	@Override
	public void setAttributeValue(QName name, String value) {
	}

	@Override
	public void setAttributes(List attributes) {
	}

	@Override
	public void setData(Object data) {
	}

	@Override
	public void setQName(QName qname) {
	}

}

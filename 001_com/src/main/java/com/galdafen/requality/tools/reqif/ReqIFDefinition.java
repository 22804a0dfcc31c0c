/*
 * Base for ReqIF elements. It keeps an element's XML attributes as a map from local name to a pair
 * of namespace part and value, reads that map from a DOM node, and writes it back on save.
 * Subclasses supply generateId and their own save, which calls save(tag, ...) to create the
 * element, copy the attributes and append it before adding children.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class ReqIFDefinition {

	public static final String CREATED_PARAM = "Created On";
	public static final String LAST_MOD = "Last Modified On";
	public int sort=Integer.MAX_VALUE;

	public ReqIFDefinition(Map<String, Pair<String, String>> attrs) {
		this.attributes = attrs;
	}

	/**
	 * The id is created lazily: when IDENTIFIER is missing or has no value, a generated one is
	 * stored in attributes, so later calls and the saved output see the same value.
	 */
	public String getId() {
		Pair<String, String> id = attributes.get(ID_PARAM);
		if (id == null || id.getSecond() == null) {
			id = new Pair<>(null, generateId());
			attributes.put(ID_PARAM, id);
		}
		return id.getSecond();
	}

	public final String getNamespace(ReqIFModel model) {
		return model.getNamespaceURI(getNameSpacePrefix());
	}

	public abstract String generateId();

	public String getName() {
		if (!attributes.containsKey(NAME_PARAM))
			return null;
		return attributes.get(NAME_PARAM).getSecond();
	}

	public String getLastChange() {
		return attributes.get(CHANGE_PARAM).getSecond();
	}

	public String getDesc() {
		if (!attributes.containsKey(ATTR_DESC))
			return null;
		return attributes.get(ATTR_DESC).getSecond();
	}

	/**
	 * A prefixed name such as xml:lang becomes key lang with first part xml, so the pair holds the
	 * prefix text. Unprefixed names keep the DOM namespace URI, which may be null. Attributes
	 * sharing a local name overwrite one another, and the last one read wins.
	 */
	public static Map<String, Pair<String, String>> loadAttributes(Node node) {
		Map<String, Pair<String, String>> attributes = new HashMap<>();
		NamedNodeMap nnm = node.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			Node attribute = nnm.item(i);
			String key = attribute.getNodeName();
			String ns = attribute.getNamespaceURI();
			if (key.contains(":")) {
				ns = key.substring(0, key.indexOf(":"));
				key = key.substring(key.indexOf(":") + 1);
			}
			attributes.put(key, new Pair<>(ns, attribute.getNodeValue()));
		}
		return attributes;
	}

	public abstract Node save(Node par, Document doc, ReqIFModel model);

	public Node save(String tag, Node par, Document doc, ReqIFModel model) {
		Element node = null;
		// The element goes into the definition's own namespace when that is non-empty, otherwise
		// into the model's default namespace. A non-empty prefix is joined to the tag with a
		// colon, so prefix req and tag HEADER give req:HEADER.
		String ns = this.getNamespace(model);
		String pre = getNameSpacePrefix();
		if (pre != null && !pre.isEmpty()) {
			if (!pre.isEmpty())
				pre += ":";
		} else {
			pre = "";

		}
		if (ns != null && !ns.isEmpty())
			node = createElement(doc, ns, pre + tag);
		else {
			node = createElement(doc, model.getNamespaceURI(""), pre + tag);
		}
		// Attributes with a recorded first part are written under the namespace the model maps
		// that part to; the others use the default namespace.
		for (String s : attributes.keySet()) {
			Pair<String, String> pair = attributes.get(s);
			if (pair.getFirst() != null) {
				setAttributeNS(node, model.getNamespaceURI(pair.getFirst()), s, pair.getFirst() + ":" + pair.getSecond());
			} else {
				setAttributeNS(node, model.getNamespaceURI(""), s, pair.getSecond());
			}
		}
		// A newline text node follows each saved element, so the output has one element per line.
		par.appendChild(node);
		par.appendChild(doc.createTextNode("\n"));
		return node;
	}

	/**
	 * Uses the plain, non-namespaced DOM call when the namespace URI is null or empty;
	 * createElement below follows the same rule.
	 */
	static void setAttributeNS(Element node, String first, String s, String second) {
		if (first == null || first.isEmpty()) {
			node.setAttribute(s, second);
		} else
			node.setAttributeNS(first, s, second);
	}

	public static Element createElement(Document doc, String namespaceURI, String string) {
		if (namespaceURI == null || namespaceURI.isEmpty()) {
			return doc.createElement(string);
		} else
			return doc.createElementNS(namespaceURI, string);
	}

	/**
	 * The default of null makes save use no prefix; an overriding subclass can supply one.
	 */
	public String getNameSpacePrefix() {
		return null;
	}

	public static String ID_PARAM = "IDENTIFIER";
	public static String NAME_PARAM = "LONG-NAME";
	public static String CHANGE_PARAM = "LAST-CHANGE";

	public static String ATTR_DESC = "DESC";
	public Map<String, Pair<String, String>> attributes;
}

/*
 * Reads and writes the REQ-IF-HEADER element as a flat set of named values. load records each
 * child element's name and full text in map, and save writes each entry back as a child element in
 * the model's default namespace.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReqIFHeader extends ReqIFDefinition {

	public static String KEY_TIME = "CREATION-TIME";
	public static String KEY_REPID = "REPOSITORY-ID";
	public static String KEY_REQTOOLID = "REQ-IF-TOOL-ID";
	public static String KEY_TOOLVERSION = "REQ-IF-VERSION";
	public static String KEY_SRCTOOLID = "SOURCE-TOOL-ID";
	public static String KEY_TITLE = "TITLE";
	private static String TAG = "REQ-IF-HEADER";

	public ReqIFHeader(Map<String, Pair<String, String>> attrs) {
		super(attrs);
	}

	/**
	 * Keys are child element names as read, including any prefix, and values are their text
	 * content, with nested markup flattened to text.
	 */
	public Map<String, String> map = new HashMap<>();

	/*** Load header ***/
	public static ReqIFHeader load(Node node) {
		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(node);
		ReqIFHeader head = new ReqIFHeader(attrs);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String name = children.item(i).getNodeName();
			// Names starting with '#' belong to DOM text and comment nodes, such as whitespace
			// between elements, and are skipped.
			if (name != null && !name.startsWith("#")) {
				head.map.put(name, children.item(i).getTextContent());
			}

		}
		return head;
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node node = super.save(TAG, par, doc, model);
		// map is a HashMap, so the children are written in no defined order rather than in the
		// order they were read.
		for (String s : map.keySet()) {
			Element keyElement = createElement(doc, model.getNamespaceURI(""), s);
			keyElement.setTextContent(map.get(s));
			node.appendChild(keyElement);
			node.appendChild(doc.createTextNode("\n"));
		}
		return node;
	}

	@Override
	public String generateId() {
		return "_" + UUID.randomUUID().toString();
	}

}

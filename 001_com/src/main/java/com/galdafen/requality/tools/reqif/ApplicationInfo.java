/*
 * Holds the APPLICATION-INFO block of a DOORS tool extension as a flat map from child element
 * names to their text. load strips any prefix from each name and skips nodes whose name starts
 * with "#", such as text nodes. save writes each entry back as a doors:<key> element, each
 * followed by a newline. Entries come out in HashMap order, not the order they were read in. This
 * block has no id, so generateId returns null.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationInfo extends ReqIFDefinition {

	public static String KEY_VERSION = "VERSION";
	public static String KEY_DOORSREQIFVERSION = "DOORS-REQ-IF-VERSION";
	public static String KEY_BUILDNUMBER = "BUILD-NUMBER";
	public static String KEY_BUILDDATE = "BUILD-DATE";
	public static String TAG = "APPLICATION-INFO";

	@Override
	public String getNameSpacePrefix() {
		return "doors";
	}

	public ApplicationInfo() {
		super(Collections.<String, Pair<String, String>> emptyMap());
	}

	/**
	 * Keys are local element names without prefix, such as VERSION; values are the whole text
	 * content of that element.
	 */
	public Map<String, String> map = new HashMap<String, String>();

	public static ApplicationInfo load(Node node) {
		ApplicationInfo head = new ApplicationInfo();
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			String name = nl.item(i).getNodeName();
			if (name != null && !name.startsWith("#")) {
				// A prefixed name such as "doors:VERSION" is stored under "VERSION"; if the same
				// local name occurs twice, the later text overwrites the earlier.
				if (name.contains(":")) {
					name = name.substring(name.indexOf(":") + 1);
				}
				head.map.put(name, nl.item(i).getTextContent());
			}
		}
		return head;
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node node = super.save(TAG, par, doc, model);
		for (String s : map.keySet()) {
			// Keys starting with "#" are skipped so a name taken from a non-element node is never
			// written as a tag.
			if (s.startsWith("#")) {
				continue;
			}
			Element kwp = ReqIFDefinition.createElement(doc, getNamespace(model), getNameSpacePrefix() + ":" + s);
			kwp.setTextContent(map.get(s));
			node.appendChild(kwp);
			node.appendChild(doc.createTextNode("\n"));
		}
		return node;
	}

	@Override
	public String generateId() {
		return null;
	}

}

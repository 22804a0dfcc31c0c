/*
 * Carries the KEY, OTHER-CONTENT and text of an EMBEDDED-VALUE element, the embedded presentation
 * that an EnumValue keeps under PROPERTIES, and reads and writes it.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Embedded presentation for enumerated object
 */
public class EmbeddedValue {
	private static String TAG = "EMBEDDED-VALUE";
	public static String KEY = "KEY";
	public static String OTHER = "OTHER-CONTENT";

	public String key;
	public String other_content;
	public String value;

	public EmbeddedValue(String key, String other, String val) {
		this.key = key;
		this.other_content = other;
		this.value = val;
	}

	/**
	 * Load from node
	 */
	public static EmbeddedValue load(Node child) {
		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(child);
		// Both KEY and OTHER-CONTENT must be in the loaded attribute map; if either lookup returns
		// null, getSecond throws NullPointerException.
		return new EmbeddedValue(attrs.get(KEY).getSecond(), attrs.get(OTHER).getSecond(), child.getTextContent());
	}

	/**
	 * save to node
	 */
	public void save(Node parent, Document doc, ReqIFModel model) {
		Element el = ReqIFDefinition.createElement(doc, model.getNamespaceURI(""), TAG);
		el.setAttribute(KEY, key);
		el.setAttribute(OTHER, other_content);
		el.setTextContent(value);
		parent.appendChild(el);
		// The newline only formats the output.
		parent.appendChild(doc.createTextNode("\n"));
	}
}

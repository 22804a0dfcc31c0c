/*
 * Represents one enumeration literal with its embedded presentation, read from and written to an
 * ENUM-VALUE element with a PROPERTIES child. Its sort field, set by DatatypeDefinition.addValue,
 * orders values through compareTo.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Enumerator value
 */
public class EnumValue extends ReqIFDefinition implements Comparable<EnumValue> {
	private static String TAG = "ENUM-VALUE";
	private static String TAG_PROP = "PROPERTIES";

	public EmbeddedValue val;

	public EnumValue(Map<String, Pair<String, String>> attributes, EmbeddedValue val) {
		super(attributes);
		this.val = val;
	}

	/**
	 * Save to node, with the embedded presentation of the enumerator
	 */
	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node nd = super.save(TAG, par, doc, model);
		// A value built with a null val is written without PROPERTIES.
		if (val != null) {
			Node props = ReqIFDefinition.createElement(doc, model.getNamespaceURI(""), TAG_PROP);
			nd.appendChild(props);
			nd.appendChild(doc.createTextNode("\n"));
			val.save(props, doc, model);
		}
		return nd;
	}

	/**
	 * Load from node
	 */
	public static EnumValue load(Node node) {
		Map<String, Pair<String, String>> params = loadAttributes(node);
		EmbeddedValue ev = null;
		Node props = ReqIFModel.getFirstChild(node, TAG_PROP);
		if (props != null) {
			NodeList nl = props.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node child = nl.item(i);
				// If PROPERTIES holds several EMBEDDED children, the last one is kept.
				if (child.getNodeName() != null && child.getNodeName().startsWith("EMBEDDED")) {
					ev = EmbeddedValue.load(child);
				}
			}
		}
		if (ev == null) {
			// A value without an embedded presentation is rejected, so values returned by load
			// have val set.
			throw new RuntimeException("Enum value was not found!");
		}
		return new EnumValue(params, ev);
	}

	@Override
	public String generateId() {
		return "_" + UUID.randomUUID().toString();
	}

	@Override
	public int compareTo(EnumValue o) {
		// Positions come from DatatypeDefinition.addValue; equal positions compare as equal.
		return Integer.compare(sort, o.sort);
	}
}

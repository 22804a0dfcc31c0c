/*
 * Builds spec objects from XML and gives them new ids that keep a previous foreign id visible.
 * load resolves the object's type from its TYPE child, then loads each value element through
 * ReqIFModel.loadValue and stores it under its attribute definition id. clone copies the
 * attributes and values into a fresh object of the same type.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Requirement
 */
public class DoorsSpecObject extends SpecObject {
	public DoorsSpecObject(Map<String, Pair<String, String>> attrs, SpecObjectType definition) {
		super(attrs, definition);
	}

	@Override
	public String generateId() {
		// use old ID
		String val = getValueByName("ReqIF.ForeignID");
		// A foreign id of 42 gives _42_ followed by a random UUID, which Deleted.save then orders
		// by 42; a missing, empty or 0 value gives only _ and a UUID.
		if (val != null && !val.equals("0") && !val.isEmpty()) {
			return "_" + val + "_" + UUID.randomUUID();
		}
		return "_" + UUID.randomUUID();
	}

	/**
	 * Load from node
	 */
	public static SpecObject load(Node node, ReqIFModel model) {
		String def = null;
		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(node);
		/// read type
		Node tp = ReqIFModel.getFirstChild(node, TYPE_TAG);
		// Without a TYPE child null is returned; with one, an unknown type reference throws.
		if (tp != null) {
			Node sot = ReqIFModel.getFirstChild(tp, SOTR_TAG);
			if (sot != null) {
				def = sot.getTextContent();
			}
			SpecObjectType adef = model.specObjectTypesById.get(def);
			if (adef == null) {
				throw new RuntimeException("Spec type not found! " + def);
			}
			SpecObject so = new DoorsSpecObject(attrs, adef);
			/// read all values
			Node vals = ReqIFModel.getFirstChild(node, VALUES_TAG);
			if (vals != null) {
				NodeList nl = vals.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					Node av = nl.item(i);
					// Names starting with # belong to text or comment nodes, which carry no
					// values.
					if (av.getNodeName() != null && !av.getNodeName().startsWith("#")) {
						AbstractAttributeValue val = ReqIFModel.loadValue(av, adef);
						so.setValue(val.definition.getId(), val);
					}
				}
			}
			return so;
		}
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Map<String, Pair<String, String>> atrs = new HashMap<>();
		for (String s : attributes.keySet()) {
			// Each Pair is rebuilt so the clone shares no attribute pairs with the original; the
			// type definition itself is shared.
			atrs.put(s, new Pair<String, String>(attributes.get(s).getFirst(), attributes.get(s).getSecond()));
		}
		DoorsSpecObject dso = new DoorsSpecObject(atrs, definition);
		for (String s : values.valuesByAttributeId.keySet()) {
			dso.setValue(s, (AbstractAttributeValue) values.valuesByAttributeId.get(s).clone());
		}
		return dso;
	}
}

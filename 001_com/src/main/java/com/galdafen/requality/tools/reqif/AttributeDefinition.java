/*
 * Describes one typed ReqIF attribute definition: its datatype, its type suffix such as STRING,
 * and a list of default values. load parses the element and resolves the datatype by id through
 * the model. It registers the new definition with its SpecObjectType and then reads any
 * DEFAULT-VALUE children. save writes the same structure back. clone copies the XML attributes and
 * can give the copy a new id.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;
import com.galdafen.requality.core.RLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AttributeDefinition extends ReqIFDefinition {

	private static String TAG = "ATTRIBUTE-DEFINITION-";
	private static String TAG_TYPE = "TYPE";
	private static String TAG_DV = "DEFAULT-VALUE";
	public DatatypeDefinition datatype;
	/**
	 * Taken from the tag name and reused on save for both the definition tag and its datatype
	 * reference tag.
	 */
	public String suffix;
	public boolean isEditable;
	public List<AbstractAttributeValue> defvalues = new LinkedList<AbstractAttributeValue>();

	public AttributeDefinition(DatatypeDefinition datatypeid, Map<String, Pair<String, String>> attrs, String suffix) {
		super(attrs);
		datatype = datatypeid;
		this.suffix = suffix;
	}

	/**
	 * Example: a node named ATTRIBUTE-DEFINITION-STRING gets the suffix "STRING". The datatype id
	 * is the text of the first child under TYPE whose name starts with "DATA". Throws
	 * RuntimeException if that id is missing or unknown in model.dataDefsById.
	 */
	public static AttributeDefinition load(Node node, SpecObjectType sot, ReqIFModel model) {
		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(node);
		String suff = node.getNodeName().substring(node.getNodeName().lastIndexOf("-") + 1);
		String dttp = null;
		Node tp = ReqIFModel.getFirstChild(node, TAG_TYPE);
		if (tp != null) {
			Node tpc = tp.getFirstChild();
			while (tpc != null && (tpc.getNodeName() == null || !tpc.getNodeName().startsWith("DATA"))) {
				tpc = tpc.getNextSibling();
			}
			if (tpc != null) {
				dttp = tpc.getTextContent();
			}
		}
		DatatypeDefinition def = null;
		if (dttp != null) {
			def = model.dataDefsById.get(dttp);
		}
		if (def == null) {
			throw new RuntimeException("Datatype definition not found! " + dttp);
		}
		AttributeDefinition dd = new AttributeDefinition(def, attrs, suff);
		// Registered in sot before the DEFAULT-VALUE children are parsed with the same sot.
		sot.attributesMap.put(dd.getId(), dd);

		Node childs = ReqIFModel.getFirstChild(node, TAG_DV);
		if (childs != null) {
			NodeList nl = childs.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Object adef = ReqIFModel.loadUValue(nl.item(i), sot);
				if (adef != null) {
					if (adef instanceof AbstractAttributeValue) {
						dd.defvalues.add((AbstractAttributeValue) adef);
					} else {
						RLogger.logInfo("Type misunderstood!");
						try {
							throw new Exception("Incorrect value");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return dd;
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node dd = super.save(TAG + suffix, par, doc, model);
		Element tp = ReqIFDefinition.createElement(doc, getNamespace(model), TAG_TYPE);
		dd.appendChild(tp);
		dd.appendChild(doc.createTextNode("\n"));
		Element ref = ReqIFDefinition.createElement(doc, getNamespace(model), "DATATYPE-DEFINITION-" + suffix + "-REF");
		tp.appendChild(ref);
		tp.appendChild(doc.createTextNode("\n"));
		ref.setTextContent(datatype.getId());

		// DEFAULT-VALUE is written only when at least one default exists, so a definition without
		// defaults produces no empty element.
		if (!defvalues.isEmpty()) {
			Node sf = ReqIFDefinition.createElement(doc, getNamespace(model), TAG_DV);
			dd.appendChild(sf);
			dd.appendChild(doc.createTextNode("\n"));
			for (AbstractAttributeValue def : defvalues) {
				def.save(sf, doc, model);
			}
		}

		return dd;
	}

	public List<AbstractAttributeValue> getValues() {
		return defvalues;
	}

	@Override
	public String generateId() {
		// Gives "_" followed by a random 36-character UUID, e.g. "_" plus
		// "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".
		return "_" + UUID.randomUUID().toString();
	}

	public String getFullName() {
		return TAG + suffix;
	}

	/**
	 * The copy shares the datatype and suffix but starts with an empty default value list. With
	 * newid, the ID parameter is replaced by a fresh "_"+UUID value with a null first element, so
	 * the copy no longer shares its id.
	 */
	public AttributeDefinition clone(boolean newid) {
		Map<String, Pair<String, String>> atrs = new HashMap<String, Pair<String, String>>();
		for (String s : attributes.keySet()) {
			atrs.put(s, new Pair<String, String>(attributes.get(s).getFirst(), attributes.get(s).getSecond()));
		}
		if (newid) {
			atrs.put(ReqIFDefinition.ID_PARAM, new Pair<String, String>(null, "_" + UUID.randomUUID()));
		}
		return new AttributeDefinition(datatype, atrs, suffix);
	}
}

/*
 * Holds an attribute value that refers to one or more enum values of the attribute's datatype.
 * load resolves the attribute definition from the element's definition child and turns every child
 * of VALUES whose name ends in REF into an EnumValueRef. save writes those references back under
 * VALUES in list order. Both constructors set the suffix to ENUMERATION.
 */
package com.galdafen.requality.tools.reqif;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * List of enumerated values
 */
public class EnumAttributeValue extends AbstractAttributeValue {
	private static String TAG_VALUES = "VALUES";

	private List<EnumValueRef> values = new LinkedList<>();

	public EnumAttributeValue(AttributeDefinition definition, EnumValueRef ev) {
		super(definition, "ENUMERATION");
		values.add(ev);
	}

	public EnumAttributeValue(AttributeDefinition definition, List<EnumValueRef> evs) {
		super(definition, "ENUMERATION");
		// The given list is stored, not copied, so later changes to it show up in this value.
		this.values = evs;
	}

	public void addValue(EnumValueRef val) { values.add(val); }
	
	public List<EnumValueRef> getValues() { return values; }
	public void setValues(List<EnumValueRef> value) { values = value; }

	/**
	 * Save it to node
	 */
	@Override
	public Element save(Node par, Document doc, ReqIFModel model) {
		Element node = super.save(par, doc, model);
		Element el = ReqIFDefinition.createElement(doc, getNamespace(model), TAG_VALUES);
		node.appendChild(el);
		node.appendChild(doc.createTextNode("\n"));

		for (EnumValueRef evr : values) {
			evr.save(el, doc, model);
		}
		return node;
	}

	/**
	 * Load from node
	 */
	public static AbstractAttributeValue load(Node node, SpecObjectType sot) {
		Node def = ReqIFModel.getFirstChild(node, DEF);
		String dval = null;
		if (def != null) {
			Node adef = def.getFirstChild();
			while (adef != null && (adef.getNodeName() == null || !adef.getNodeName().startsWith(DEF_TAG))) {
				adef = adef.getNextSibling();
			}
			if (adef != null) {
				dval = adef.getTextContent();
			}
		}
		node.getNodeName().substring(node.getNodeName().lastIndexOf("-") + 1);
		AttributeDefinition ad = sot.getAttributeDefinition(dval);
		if (ad == null) {
			throw new RuntimeException("Attribute definition not found! " + dval);
		}
		List<EnumValueRef> vals = new LinkedList<>();
		Node vl = ReqIFModel.getFirstChild(node, TAG_VALUES);
		if (vl != null) {
			NodeList nl = vl.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node chi = nl.item(i);
				// Each reference is resolved at once; an id missing from the datatype throws in
				// EnumValueRef.load.
				if (chi.getNodeName() != null && chi.getNodeName().endsWith("REF")) {
					vals.add(EnumValueRef.load(chi, ad));
				}
			}
		}
		return new EnumAttributeValue(ad, vals);
	}

	@Override
	public String getString() {
		// return the first value
		if (values != null && !values.isEmpty()) {
			// Uses the name of the referenced EnumValue; with no references the result is null.
			return values.iterator().next().definition.getName();
		}
		return null;
	}

	@Override
	public String getNameSpaceTag() {
		return null;
	}

	@Override
	public Object clone() { return new EnumAttributeValue(definition, new ArrayList<EnumValueRef>(getValues())); }

	@Override
	public void setString(String doorsOLECrutch) {
		 // Enum values change only through addValue or setValues.
		 throw new UnsupportedOperationException("Cannot set the value of enum");
	}
}

/*
 * Represents an attribute value carried as a plain string in the THE-VALUE XML attribute. load
 * resolves the attribute definition named inside the element's definition child and takes the type
 * suffix from the element name. It then reads THE-VALUE, or the datatype's default when that
 * attribute is absent; save writes THE-VALUE back only when it has text.
 */
package com.galdafen.requality.tools.reqif;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Typical way when value is presented as string
 */
public class DefaultAttributeValue extends AbstractStringAttributeValue {
	private static String TV = "THE-VALUE";

	public DefaultAttributeValue(AttributeDefinition definition, String suffix, String val) {
		super(definition, suffix);
		value = val;
	}

	/**
	 * Save to the doc
	 */
	@Override
	public Element save(Node par, Document doc, ReqIFModel model) {
		Element nd = super.save(par, doc, model);
		// A null or empty value produces no THE-VALUE attribute, so an empty default read in load
		// is not written out.
		if (value != null && !value.isEmpty()) {
			ReqIFDefinition.setAttributeNS(nd, model.getNamespaceURI(getNamespace(model)), TV, value);
		}
		return nd;
	}

	/**
	 * Load from node
	 */
	public static AbstractAttributeValue load(Node node, SpecObjectType sot) {
		Node def = ReqIFModel.getFirstChild(node, DEF);
		String dval = null;
		if (def != null) {
			Node adef = def.getFirstChild();
			// Skips whitespace and other children until one whose name starts with DEF_TAG; its
			// text is the attribute definition reference.
			while (adef != null && (adef.getNodeName() == null || !adef.getNodeName().startsWith(DEF_TAG))) {
				adef = adef.getNextSibling();
			}
			if (adef != null) {
				dval = adef.getTextContent();
			}
		}
		// For example, ATTRIBUTE-VALUE-STRING gives the suffix STRING.
		String suff = node.getNodeName().substring(node.getNodeName().lastIndexOf("-") + 1);
		AttributeDefinition ad = sot.getAttributeDefinition(dval);
		if (ad == null) {
			throw new RuntimeException("Attribute definition was not found! " + dval);
		}
		Node vl = node.getAttributes().getNamedItem(TV);
		String val = null;
		if (vl != null) {
			val = vl.getNodeValue();
		} else {
			val = ad.datatype.getDefault();
		}
		return new DefaultAttributeValue(ad, suff, val);
	}

	@Override
	public String getNameSpaceTag() {
		return null;
	}

	@Override
	public Object clone() { return new DefaultAttributeValue(definition, suffix, getString()); }

	@Override
	public void setString(String doorsOLECrutch) { value = doorsOLECrutch; }
}

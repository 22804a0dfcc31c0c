/*
 * Base for one ReqIF attribute value tied to its AttributeDefinition. save writes
 * ATTRIBUTE-VALUE-<suffix>, with the namespace tag as a prefix when the subclass gives one. Inside
 * it goes DEFINITION, holding an ATTRIBUTE-DEFINITION-<suffix>-REF with the definition's id. For
 * example, suffix "STRING" gives ATTRIBUTE-VALUE-STRING. Subclasses supply the string form, the
 * namespace tag and clone.
 */
package com.galdafen.requality.tools.reqif;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractAttributeValue {

	protected static String DEF = "DEFINITION";
	protected static String TAG_PREFIX = "ATTRIBUTE-VALUE-";
	protected static String DEF_TAG = "ATTRIBUTE-DEFINITION-";
	public String suffix;
	public AttributeDefinition definition;

	public AbstractAttributeValue(AttributeDefinition definition, String suffix) {
		this.definition = definition;
		this.suffix = suffix;
	}

	public Element save(Node par, Document doc, ReqIFModel model) {
		String pre = this.getNameSpaceTag();
		if (pre != null && !pre.isEmpty()) {
			pre = pre + ":";
		} else {
			pre = "";
		}
		Element el = ReqIFDefinition.createElement(doc, this.getNamespace(model), pre + TAG_PREFIX + suffix);
		par.appendChild(el);

		// Only the outer element carries the prefix; DEFINITION and the reference are created with
		// the same namespace URI but no prefix.
		Element def = ReqIFDefinition.createElement(doc, this.getNamespace(model), DEF);
		el.appendChild(def);

		Element ref = ReqIFDefinition.createElement(doc, this.getNamespace(model), DEF_TAG + suffix + "-REF");
		ref.setTextContent(definition.getId());
		def.appendChild(ref);
		return el;
	}

	protected String getNamespace(ReqIFModel model) {
		return model.getNamespaceURI(this.getNameSpaceTag());
	}

	public abstract String getString();

	public abstract void setString(String value);

	public abstract String getNameSpaceTag();

	@Override
	public abstract Object clone();
}

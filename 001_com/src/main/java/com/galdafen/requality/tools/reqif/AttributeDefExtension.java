/*
 * Records a rm-reqif SAME-AS link for either a datatype definition or an attribute definition.
 * Each constructor sets just one of those two fields. load resolves the references through the
 * model. save writes a reference element for whichever definition is set, followed by the SAME-AS
 * text. This block has no id, so generateId returns null.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;
import com.galdafen.requality.core.RLogger;

import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AttributeDefExtension extends ReqIFDefinition {

	public static String TAG = "ATTRIBUTE-DEFINITION-EXTENSION";
	public static String SATAG = "SAME-AS";
	public String sameas;
	public AttributeDefinition adefinition;
	public DatatypeDefinition definition;

	public AttributeDefExtension(DatatypeDefinition dd, String sa) {
		super(Collections.<String, Pair<String, String>> emptyMap());
		sameas = sa;
		definition = dd;
	}

	public AttributeDefExtension(AttributeDefinition dd, String sa) {
		super(Collections.<String, Pair<String, String>> emptyMap());
		sameas = sa;
		adefinition = dd;
	}

	@Override
	public String getNameSpacePrefix() {
		return "rm-reqif";
	}

	@Override
	public String generateId() {
		return null;
	}

	/**
	 * Returns null for a null node, when any datatype or attribute reference fails to resolve, or
	 * when SAME-AS is missing. If both kinds of reference resolve, the datatype one is kept.
	 * References are matched by the start of the tag name, so they must be unprefixed. SAME-AS is
	 * matched with contains, so a prefixed "rm-reqif:SAME-AS" is found.
	 */
	public static AttributeDefExtension load(ReqIFModel model, Node node) {
		if (node == null) {
			return null;
		}
		NodeList md = node.getChildNodes();
		String def = null;
		DatatypeDefinition dd = null;
		AttributeDefinition ad = null;
		for (int i = 0; i < md.getLength(); i++) {
			Node nd = md.item(i);
			String tag = nd.getNodeName();
			if (tag.startsWith("DATATYPE-DEFINITION")) {
				String defs = nd.getTextContent();
				dd = model.dataDefsById.get(defs);
				if (dd == null) {
					RLogger.logInfo("WARN: Datatype definition was not found!");
					// One unresolved reference drops the whole extension, even if SAME-AS and
					// other references were valid.
					return null;
				}
			}

			if (tag.startsWith("ATTRIBUTE-DEFINITION")) {
				String defs = nd.getTextContent();
				ad = model.getAttributeDef(defs);
				if (ad == null) {
					RLogger.logInfo("WARN: Attribute definition was not found!");
					return null;
				}
			}

			if (tag.contains(SATAG)) {
				def = nd.getTextContent();
			}
		}
		if (def != null && (dd != null || ad != null)) {
			if (dd != null) {
				return new AttributeDefExtension(dd, def);
			} else {
				return new AttributeDefExtension(ad, def);
			}
		}
		return null;
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node now = super.save(TAG, par, doc, model);
		if (definition != null) {
			// The reference element is made with createElement, so it has no namespace. Its tag is
			// the definition's full name plus "-REF".
			Node ddef = doc.createElement(definition.getFullName() + "-REF");
			ddef.setTextContent(definition.getId());
			now.appendChild(ddef);
		} else {
			// Reached whenever no datatype is set, so adefinition must be non-null here.
			Node ddef = doc.createElement(adefinition.getFullName() + "-REF");
			ddef.setTextContent(adefinition.getId());
			now.appendChild(ddef);
		}
		now.appendChild(doc.createTextNode("\n"));

		Node sdef = ReqIFDefinition.createElement(doc, this.getNamespace(model), getNameSpacePrefix() + ":" + SATAG);
		sdef.setTextContent(sameas);
		now.appendChild(sdef);
		now.appendChild(doc.createTextNode("\n"));
		return now;
	}

}

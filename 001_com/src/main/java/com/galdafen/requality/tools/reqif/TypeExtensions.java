/*
 * Reads and writes the TYPE-EXTENSIONS element as a list of attribute definition extensions. load
 * collects every child whose name contains AttributeDefExtension.TAG through
 * AttributeDefExtension.load and skips null results. save writes the TAG element with each
 * extension saved beneath it, in the order loaded.
 */
package com.galdafen.requality.tools.reqif;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TypeExtensions extends ReqIFDefinition {

	public List<AttributeDefExtension> defs = new LinkedList<>();
	public static String TAG = "TYPE-EXTENSIONS";

	public TypeExtensions() {
		super(Collections.emptyMap());
	}

	@Override
	public String getNameSpacePrefix() {
		return "rm-reqif";
	}

	@Override
	public String generateId() {
		return null;
	}

	public static TypeExtensions load(ReqIFModel model, Node node) {
		if (node == null) return null;
		TypeExtensions te = new TypeExtensions();
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// This is a substring match, so a child name carrying a namespace prefix before the
			// tag still matches.
			if (n.getNodeName().contains(AttributeDefExtension.TAG)) {
				AttributeDefExtension ade = AttributeDefExtension.load(model, n);
				if (ade != null) {
					te.register(ade);
				}
			}
		}
		return te;
	}

	private void register(AttributeDefExtension ade) {
		defs.add(ade);
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node node = super.save(TAG, par, doc, model);
		for (AttributeDefExtension ade : defs) {
			ade.save(node, doc, model);
		}
		return node;
	}

}

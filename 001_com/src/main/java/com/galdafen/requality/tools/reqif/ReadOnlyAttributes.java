/*
 * Holds the attribute definitions listed under a DOORS-prefixed READONLY-ATTRIBUTES element. load
 * keeps each child whose tag starts with ATTRIBUTE-DEFINITION- and whose text resolves through the
 * model. save writes one reference element per held definition, tagged with its full name plus
 * "-REF" and carrying its id.
 */
package com.galdafen.requality.tools.reqif;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadOnlyAttributes extends ReqIFDefinition {

	static String TAG = "READONLY-ATTRIBUTES";

	/**
	 * Order is preserved, so save writes the references in the order load found them.
	 */
	public List<AttributeDefinition> defs = new LinkedList<AttributeDefinition>();
	
	@Override
	public String getNameSpacePrefix() {
		return "doors";
	}

	public ReadOnlyAttributes() {
		super(Collections.emptyMap());
	}

	@Override
	public String generateId() {
		return null;
	}

	static public ReadOnlyAttributes load(ReqIFModel model, Node node) {
		ReadOnlyAttributes roa = new ReadOnlyAttributes(); 
		NodeList nl = node.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node child = nl.item(i);
			String tag = child.getNodeName();
			if ( tag!=null && tag.startsWith("ATTRIBUTE-DEFINITION-")) {
				String ref = child.getTextContent();
				AttributeDefinition ad = model.locateAttributeDefinition(ref);
				// References the model cannot resolve are dropped, so a save after a load may
				// write fewer entries than were read.
				if (ad!=null) {
					roa.defs.add(ad);
				}
			}
		}
		
		return roa;
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node node = super.save(TAG, par, doc, model);
		for (AttributeDefinition ad : defs) {
			Node chi = ReqIFDefinition.createElement(doc, model.getNamespaceURI(""), ad.getFullName()+"-REF");
			chi.setTextContent(ad.getId());
			node.appendChild(chi);
			node.appendChild(doc.createTextNode("\n"));
		}
		return node;
	}

			
}

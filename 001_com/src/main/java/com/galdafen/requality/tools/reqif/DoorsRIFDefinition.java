/*
 * Holds an identifier and a list of module definitions under the TAG element in the namespace of
 * getNameSpacePrefix. load gathers both from child elements, and save writes the IDENTIFIER child
 * first and then each module. hasModule tells whether a spec relation type is the spectype of any
 * module.
 */
package com.galdafen.requality.tools.reqif;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOORS RIF definition
 */
public class DoorsRIFDefinition extends ReqIFDefinition {
	public static String TAG = "DOORS-RIF-DEFINITION";
	public static String TAGID = "IDENTIFIER";
	
	public String identifier;
	
	public List<ModuleDefinition> modules;
	
	public DoorsRIFDefinition(List<ModuleDefinition> modules, String id) {
		super(Collections.emptyMap());
		this.modules = modules;
		this.identifier = id;
	}

	@Override
	public String getNameSpacePrefix() {
		return "doors";
	}

	@Override
	public String generateId() {
		return null;
	}

	/**
	 * Save it to doc
	 */
	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		String prefix = getNameSpacePrefix() + ":";
		Node nd = super.save(TAG, par, doc, model);
		Node id = createElement(doc, getNamespace(model), prefix + TAGID);
		nd.appendChild(id);
		nd.appendChild(doc.createTextNode("\n"));
		id.setTextContent(identifier);
		for (ModuleDefinition md : modules) {
			// Null entries in the list are skipped when saving.
			if (md != null) {
				md.save(nd, doc, model);
			}
		}
		return nd;
	}

	/**
	 * Load from node
	 */
	public static DoorsRIFDefinition load(ReqIFModel model, Node nd) {
		NodeList nl = nd.getChildNodes();
		String id = null;
		List<ModuleDefinition> modules = new LinkedList<>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeName() != null) {
				// Names are matched with contains so that prefixed element names match too. A name
				// containing IDENTIFIER is taken as the identifier before the module check, and a
				// later identifier replaces an earlier one.
				if (node.getNodeName().contains(TAGID)) {
					id = node.getTextContent();
				} else if (node.getNodeName().contains(ModuleDefinition.TAG)) {
					ModuleDefinition md = ModuleDefinition.load(model, node);
					if (md != null) {
						modules.add(md);
					}
				}
			}
		}
		return new DoorsRIFDefinition(modules, id);
	}

	/**
	 * @return true if specrelationtype is defined among modules
	 */
	public boolean hasModule(SpecRelationType srt) {
		for (ModuleDefinition md : modules) {
			// Matching is by id, not by reference; modules without a spectype never match.
			if (md.spectype != null && md.spectype.getId().equals(srt.getId())) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Keeps a type's attribute definitions in a map keyed by definition id and serializes them under
 * SPEC-ATTRIBUTES. load makes two passes over the child elements. Definitions whose element name
 * does not end in "ENUMERATION" are loaded first and get a sort index. Enumeration definitions are
 * loaded in a second pass, after all the others exist. save writes definitions in the order
 * returned by ReqIFModel.getSorted.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * parent for RT & OT - fields and serialization
 *
 */
public class SpecObjectType extends ReqIFDefinition {

	private static String TAG="SPEC-OBJECT-TYPE";
	protected static String SA="SPEC-ATTRIBUTES";
	protected Map<String,AttributeDefinition> attributesMap;

	public SpecObjectType(Map<String, Pair<String, String>> attrs) {
		super(attrs);
		this.attributesMap = new HashMap<String,AttributeDefinition>();
	}

	public void addAttributeDefinition(AttributeDefinition def) {
		this.attributesMap.put(def.getId(),def);
	}
	
	public AttributeDefinition getAttributeDefinition(String id) {
		return this.attributesMap.get(id);
	}
	/**
	 * This is a linear scan over all definitions. It returns an empty array, never null, when
	 * nothing matches, and the array order is unspecified because the results go through a
	 * HashSet.
	 */
	public AttributeDefinition[] getAttributeDefinitionByName(String name) {
		Set<AttributeDefinition >ads=new HashSet<AttributeDefinition>();
		for (AttributeDefinition ad:attributesMap.values()) {
			if (ad.getName()!=null && ad.getName().equals(name)) {
				ads.add(ad);
			}
		}		
		return ads.toArray(new AttributeDefinition[0]);
	}
	
	public static SpecObjectType load(Node nd, ReqIFModel model) {
		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(nd);
		SpecObjectType sot = new SpecObjectType(attrs);
		
		Node sa = ReqIFModel.getFirstChild(nd, SA);
		if (sa!=null) {
			NodeList nl = sa.getChildNodes();
			List<Node> late = new LinkedList<Node>();
			for (int i=0;i<nl.getLength();i++) {
				Node chi = nl.item(i);
				String name =  chi.getNodeName();
				// Only elements whose names start with "ATTRIBUTE" are definitions; text nodes are
				// skipped here.
				if (name==null || !name.startsWith("ATTRIBUTE")) continue;
				
				if (!name.endsWith("ENUMERATION")) {
					AttributeDefinition ad = AttributeDefinition.load(chi,sot,model);
					// The sort value is the index among all child nodes, including text nodes, so
					// it can have gaps (for example 1, 3, 5). Enumeration definitions get no sort
					// value here.
					ad.sort =i;
					sot.attributesMap.put(ad.getId(),ad);
				}
				else {
					late.add(chi);
				}				
			}
			for (Node chi:late) {
				AttributeDefinition ad = AttributeDefinition.load(chi,sot,model);
				// Puts keyed by the same id overwrite an earlier definition.
				sot.attributesMap.put(ad.getId(),ad);
			}
			
			
		}
		
		
		return sot;
	}

	@Override
	public Node save(Node par,Document doc,ReqIFModel model) {
		Node node = super.save(TAG,par,doc,model);
		if (!attributesMap.isEmpty()) {
			Element sa = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SA);
			node.appendChild(sa);node.appendChild(doc.createTextNode("\n"));
			for (AttributeDefinition ad:getDefinitions()) ad.save(sa,doc,model);
		}		
		return node;
	}

	public Collection<AttributeDefinition> getDefinitions() {
		return ReqIFModel.getSorted(attributesMap.values());
	}
	
	/**
	 * generates new uuid
	 * 
	 */
	@Override
	public String generateId() {
		return "_"+UUID.randomUUID().toString();
	}


	public Set<AttributeDefinition> getAttributeDefinitions() {
		// Returns a new set, so adding to or removing from it leaves the type's map unchanged.
		return new HashSet<AttributeDefinition>(this.attributesMap.values());
	}

	/**
	 * priority: name, id
	 * 
	 * @return
	 */
	public String getNameOrId() {
		String name = this.getName();
		// A null or empty name falls back to the id.
		if (name!=null && !name.isEmpty()) return name;
		return this.getId();
	}


}

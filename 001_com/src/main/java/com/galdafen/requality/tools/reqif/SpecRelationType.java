/*
 * Relation type that loads its attribute definitions in a single pass. It takes every child of
 * SPEC-ATTRIBUTES whose name starts with "ATTR", with no deferred enumeration pass and no sort
 * index. create builds a new, registered type. It copies clones of the definitions from one
 * existing object type whose datatype description mentions "system".
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpecRelationType extends SpecObjectType {

	public static String TAG="SPEC-RELATION-TYPE";

	public SpecRelationType(Map<String, Pair<String, String>> attrs) {
		super(attrs);
	}
	
	public static SpecRelationType load(Node nd,ReqIFModel model) {
		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(nd);
		SpecRelationType sot = new SpecRelationType(attrs);

		Node sa = ReqIFModel.getFirstChild(nd, SA);
		
		if (sa!=null) {
			NodeList nl = sa.getChildNodes();
			
			for (int i=0;i<nl.getLength();i++) {
				Node chi = nl.item(i);
				// Unlike the parent loader, definitions here keep their default sort value.
				if (chi.getNodeName()==null || !chi.getNodeName().startsWith("ATTR")) continue;
				
				AttributeDefinition ad = AttributeDefinition.load(chi,sot,model);
				sot.attributesMap.put(ad.getId(),ad);				
			}
		}

		return sot;		
	}
	
	/* (non-Javadoc)
	 * @see com.galdafen.requality.tools.reqif.SpecObjectType#save(org.w3c.dom.Node, org.w3c.dom.Document, com.galdafen.requality.tools.reqif.ReqIFModel)
	 */
	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node node = super.save(TAG,par,doc,model);
		if (!this.attributesMap.isEmpty()) {
			Element sa = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SA);
			node.appendChild(sa);node.appendChild(doc.createTextNode("\n"));
			for (AttributeDefinition ad:getDefinitions()) ad.save(sa,doc,model);
		}		
		return node;
	}

	public static SpecRelationType create(ReqIFModel model) {
		// A fresh underscore-prefixed UUID becomes the id, and the current model time becomes the
		// last-change value.
		String id ="_"+ UUID.randomUUID();
		Map<String, Pair<String, String>> attrs = new HashMap<String,Pair<String,String>>();
		attrs.put(ID_PARAM,new Pair<String,String>(null,id));
		attrs.put(CHANGE_PARAM,new Pair<String,String>(null,ReqIFModel.getTime()));
		
		SpecRelationType srt = new SpecRelationType(attrs);
		// The type is registered in the model before its definitions are added.
		model.specRelationTypesById.put(srt.getId(),srt);
		
		// copies the system attribute definitions of the first object type
		SpecObjectType sot = model.specObjectTypesById.values().iterator().next();
		for (AttributeDefinition ad:sot.attributesMap.values()) {
			// The match is case-insensitive, so "System", "SYSTEM attr" and "subsystem" all
			// qualify.
			if (ad.datatype.getDesc()!=null && ad.datatype.getDesc().toLowerCase().contains("system")) {
				srt.addAttributeDefinition(ad.clone(true));
			}
		}
		return srt;
	}

}

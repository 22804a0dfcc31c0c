/*
 * Represents a relation between two spec objects, typed by a relation type and carrying its own
 * attribute values. load resolves the type through model.specRelationTypesById and the SOURCE and
 * TARGET object references through model.objectById, so both types and objects must already be
 * loaded. A missing type aborts with an exception. A missing end is only reported, and the
 * constructor then keeps both ends null. save writes SOURCE, TARGET, TYPE and VALUES in that
 * order, and writes nothing when an end is missing.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpecRelation extends SpecObject {

	private static final String SRTF_TAG = "SPEC-RELATION-TYPE-REF";
	private static final String TAG = "SPEC-RELATION";
	private static final String SRC_TAG = "SOURCE";
	private static final String TRG_TAG = "TARGET";
	private static final String SOREF_TAG = "SPEC-OBJECT-REF";
	public SpecObject source,target;
	public String sourceS,targetS;

	public SpecRelation(Map<String,Pair<String, String>> attrs,
			SpecObjectType def,
			SpecObject idSource,
			SpecObject idTarget,
			String sourceS,
			String targetS) {
		super(attrs,def);
		// With a missing source or target both objects and both string ids stay null, and save then
		// writes nothing for this relation.
		if (idSource==null||idTarget==null) return;
		
		this.source  = idSource;
		this.target = idTarget;
		this.sourceS = sourceS;
		this.targetS = targetS;
	}

	public static SpecRelation load(Node node,ReqIFModel model) {
		String def=null;
		
		Map<String,Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(node);
		Node tp = ReqIFModel.getFirstChild(node, SpecObject.TYPE_TAG);
		// Without a TYPE element the relation is skipped entirely by returning null.
		if (tp ==null) return null;
		
		String srcv=null, trgv = null;
		Node sot = ReqIFModel.getFirstChild(tp,SRTF_TAG);
		
		if (sot!=null) {
			def = sot.getTextContent();
		}
		
		Node src = ReqIFModel.getFirstChild(node, SRC_TAG);
		if (src!=null) {
			Node srclink = ReqIFModel.getFirstChild(src, SOREF_TAG);
			srcv = srclink.getTextContent();
		}
		
		Node trg = ReqIFModel.getFirstChild(node, TRG_TAG);
		if (trg!=null) {
			Node trglink = ReqIFModel.getFirstChild(trg, SOREF_TAG);
			trgv = trglink.getTextContent();
		}		
		
		SpecObjectType soto= model.specRelationTypesById.get(def);
		if (soto==null) {
			// An unchecked exception here stops the load of the surrounding model rather than
			// skipping this one relation.
			throw new RuntimeException("Spec object type was not found! "+def);
		}
		
		SpecObject sosrc = model.objectById.get(srcv);
		SpecObject sotrg = model.objectById.get(trgv);
		// Unresolved ends are only logged; the relation is still built and returned, but its save
		// produces nothing.
		if (sosrc==null) {
			System.err.println("Spec object was not found! "+srcv);
		}
		if (sotrg==null) {
			System.err.println("Spec object was not found! "+trgv);
		}
		
		SpecRelation so = new SpecRelation(attrs,soto,sosrc,sotrg,srcv,trgv);		
		
		Node vals = ReqIFModel.getFirstChild(node, SpecObject.VALUES_TAG);		
		if (vals!=null) {
			NodeList nl = vals.getChildNodes();
			for (int i=0;i<nl.getLength();i++) {
				Node av = nl.item(i);
				// This skips "#text" and "#comment" nodes so that only value elements reach
				// loadValue.
				if (av.getNodeName()==null || av.getNodeName().startsWith("#")) continue;
				
				AbstractAttributeValue val = ReqIFModel.loadValue(av,soto);
				// Each value is stored under its own definition's id, so a repeated definition
				// keeps the last value read.
				so.setValue(val.definition.getId(),val);				
			}
		}
		
		return so;

	}

	/* (non-Javadoc)
	 * @see com.galdafen.requality.tools.reqif.SpecObject#save(org.w3c.dom.Node, org.w3c.dom.Document, com.galdafen.requality.tools.reqif.ReqIFModel)
	 */
	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		// Callers get null instead of a node when either end was not resolved at load time.
		if (source==null||target==null) return null;
		
		// This calls the four-argument save of ReqIFDefinition with this class's TAG, not
		// SpecObject.save, so the element is SPEC-RELATION and the type reference uses
		// SPEC-RELATION-TYPE-REF.
		Node so = super.save(TAG,par,doc,model);
		
		Element src = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SRC_TAG);
		so.appendChild(src);so.appendChild(doc.createTextNode("\n"));
		
		Element srcr = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SOREF_TAG);
		src.appendChild(srcr);src.appendChild(doc.createTextNode("\n"));
		srcr.setTextContent(source.getId());
		
		Element trg = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),TRG_TAG);
		so.appendChild(trg);so.appendChild(doc.createTextNode("\n"));
		
		Element trgr = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SOREF_TAG);
		trg.appendChild(trgr);trg.appendChild(doc.createTextNode("\n"));
		trgr.setTextContent(target.getId());		
		
		Element tp = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SpecObject.TYPE_TAG);
		so.appendChild(tp);so.appendChild(doc.createTextNode("\n"));
		
		Element sotr = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SRTF_TAG);
		tp.appendChild(sotr);tp.appendChild(doc.createTextNode("\n"));
		sotr.setTextContent(definition.getId());
		
		Element els = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SpecObject.VALUES_TAG);
		so.appendChild(els);so.appendChild(doc.createTextNode("\n"));
		
		// As in the parent save, null values are skipped.
		for (AbstractAttributeValue aav:values) {
			if (aav==null) continue;
			aav.save(els, doc, model);
			els.appendChild(doc.createTextNode("\n"));			
		}
		
		return so;
	}

	/* (non-Javadoc)
	 * @see com.galdafen.requality.tools.reqif.ReqIFDefinition#generateId()
	 */
	@Override
	public String generateId() {
		return "_"+UUID.randomUUID();
	}

}

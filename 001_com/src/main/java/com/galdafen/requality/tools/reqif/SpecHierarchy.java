/*
 * Reads and writes one SPEC-HIERARCHY element, a tree node that points at a spec object and may
 * hold nested entries. load looks up the referenced object by its id in model.objectById, so
 * objects must be loaded before hierarchies. It records which specification the id belongs to,
 * then recurses through SpecHierarchyContainer for a CHILDREN element. save writes the same OBJECT
 * / SPEC-OBJECT-REF nesting back, followed by any children.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SpecHierarchy extends ReqIFDefinition {
	
	private static String TAG = "SPEC-HIERARCHY";
	private static String O_TAG="OBJECT";
	private static String SOREF_TAG = "SPEC-OBJECT-REF";
	
	public SpecObject oref;
	public SpecHierarchyContainer children;
	
	public SpecHierarchy(Map<String, Pair<String, String>> attrs, SpecObject oref) {
		super(attrs);
		this.oref = oref;
	}

	public static SpecHierarchy load(Specification s, Node chi, ReqIFModel mod) {
		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(chi);
		
		Node objo = ReqIFModel.getFirstChild(chi, O_TAG);
		Node sref = ReqIFModel.getFirstChild(objo,SOREF_TAG);
		SpecObject so = mod.objectById.get(sref.getTextContent());
		// The id-to-specification mapping is stored before the null check, so it is recorded even
		// when the object lookup fails.
		mod.objectToSpec.put(sref.getTextContent(),s);
		if (so==null) {
			System.err.println("SHload: Spec object was not found");
			// The container loader drops null results, so an unresolved entry vanishes together
			// with its whole subtree.
			return null;
		}
		SpecHierarchy sh = new SpecHierarchy(attrs,so);
		Node chil = ReqIFModel.getFirstChild(chi,SpecHierarchyContainer.TAG);
		if (chil!=null) {
			sh.children = SpecHierarchyContainer.load(s,chil,mod);
		}
		return sh;
	}
	
	@Override
	public Node save(Node par,Document doc,ReqIFModel model) {
		Node nd = super.save(TAG,par,doc,model);
		par.appendChild(nd);
		// The newline text nodes after each appended element only make the written XML readable.
		par.appendChild(doc.createTextNode("\n"));
		
		Node objo = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),O_TAG);
		nd.appendChild(objo);
		nd.appendChild(doc.createTextNode("\n"));
		
		Node sref = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SOREF_TAG);
		objo.appendChild(sref);
		objo.appendChild(doc.createTextNode("\n"));
		sref.setTextContent(oref.getId());
		
		// An absent or empty container writes no CHILDREN element at all.
		if (children!=null && !children.isEmpty()) {
			children.save(nd,doc,model);
		}
		return nd;
	}

	/**
	 * generates new uuid
	 * 
	 */
	@Override
	public String generateId() {
		// The underscore prefix keeps the id from starting with a digit, which XML ID values do
		// not allow.
		return "_"+UUID.randomUUID().toString();
	}

	public SpecObject getSpecObject() {
		return oref;
	}
}

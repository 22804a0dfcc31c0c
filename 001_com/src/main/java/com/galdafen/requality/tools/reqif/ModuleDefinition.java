/*
 * Represents a DOORS-prefixed MODULE-DEFINITION element that pairs a DDC mode string with either a
 * Specification or a SpecObjectType, and converts it to and from XML. save writes the DDC-MODE
 * child in the prefixed namespace and then a reference element holding the id of whichever target
 * is set. load reads those children back and resolves the reference through the model's id maps.
 */
package com.galdafen.requality.tools.reqif;

import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ModuleDefinition extends ReqIFDefinition {

	static public String TAG = "MODULE-DEFINITION";
	 
	/**
	 * Reference tag names are built from the referenced classes' TAG constants plus "-REF".
	 */
	static public String TAG_SPECCREF = Specification.TAG + "-REF";
	static public String TAG_SPECTYPEREF = SpecificationType.TAG + "-REF";

	static public String TAG_DDC = "DDC-MODE";

	public String ddcmode;
	
	/**
	 * Each constructor sets only one of spec and spectype, so the other stays null.
	 */
	public Specification spec;
	public SpecObjectType spectype;

	@Override
	public String getNameSpacePrefix() {
		return "doors";
	}

	public ModuleDefinition(String ddcmode, Specification srt) {
		super(Collections.emptyMap());
		this.ddcmode = ddcmode;
		spec = srt;
	}

	public ModuleDefinition(String ddcmode, SpecObjectType spec) {
		super(Collections.emptyMap());
		this.ddcmode = ddcmode;
		this.spectype = spec;
	}
	
	@Override
	public String generateId() {
		// This element has no generated identifier.
		return null;
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node nd = super.save(TAG, par, doc, model);
		
		Node ddc = ReqIFDefinition.createElement(doc, getNamespace(model), getNameSpacePrefix() + ":" + TAG_DDC);
		nd.appendChild(ddc);
		nd.appendChild(doc.createTextNode("\n"));

		ddc.setTextContent(ddcmode);
		
		// A set spec takes precedence; otherwise spectype is written and must then be non-null.
		if (spec!=null) {
			Node n1 = ReqIFDefinition.createElement(doc, model.getNamespaceURI(""), TAG_SPECCREF);
			n1.setTextContent(spec.getId());
			nd.appendChild(n1);
			nd.appendChild(doc.createTextNode("\n"));
		} else {
			Node n2 = ReqIFDefinition.createElement(doc, model.getNamespaceURI(""), TAG_SPECTYPEREF);
			n2.setTextContent(spectype.getId());
			nd.appendChild(n2);
			nd.appendChild(doc.createTextNode("\n"));
		}
		return nd;
	}

	public static ModuleDefinition load(ReqIFModel model, Node node) {
		// Requires a DDC-MODE child, since its text is read without a null check.
		String mode = ReqIFModel.getFirstChild(node, TAG_DDC).getTextContent();
		Node n1 = ReqIFModel.getFirstChild(node, TAG_SPECCREF);
		Node n2 = ReqIFModel.getFirstChild(node, TAG_SPECTYPEREF);
		Specification spec = null;
		SpecObjectType st = null;
		if (n1!=null) {
			spec = model.specificationsById.get(n1.getTextContent());
		}
		if (n2!=null) {
			// A type reference is looked up first among object types and then among spec relation
			// types.
			st = model.objectTypesById.get(n2.getTextContent());
			if (st==null) {
				st = model.specRelationTypesById.get(n2.getTextContent());
			}
		}
		// When both references resolve, the specification wins; when neither resolves, null is
		// returned.
		if (spec!=null) {
			return new ModuleDefinition(mode, spec);
		}
		if (st!=null) {
			return new ModuleDefinition(mode, st);
		}
		return null;
	}
	
}

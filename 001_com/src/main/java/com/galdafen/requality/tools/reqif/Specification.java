/*
 * Represents one specification: a reference to its SpecificationType plus a tree of hierarchy
 * entries. load requires the type to be in model.specificationTypeById and throws otherwise. It
 * passes itself into the hierarchy loader so each entry records which specification owns its
 * object. getSpecObjects walks the tree depth-first and collects every referenced object.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Specification extends ReqIFDefinition{
	static String TAG = "SPECIFICATION";
	private static String TAG_REF = "SPECIFICATION-TYPE-REF";
	private static String TAG_TYPE = "TYPE";
	private static String TAG_CHILDREN = "CHILDREN";
	
	public SpecificationType definition;
	private SpecHierarchyContainer children;

	public Specification(Map<String,Pair<String, String>> attrs, SpecificationType definition) {
		super(attrs);
		
		this.definition= definition;
	}

	public static Specification load(Node nd, ReqIFModel model) {
		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(nd);
		
		Node tp = ReqIFModel.getFirstChild(nd,TAG_TYPE);
		Node tref = ReqIFModel.getFirstChild(tp,TAG_REF);
		String def = tref.getTextContent();
		
		SpecificationType st = model.specificationTypeById.get(def);
		if (st==null) {
			throw new RuntimeException("Specification type was not found! "+def);			
		}
		
		Specification spec = new Specification(attrs,st);
		Node chil = ReqIFModel.getFirstChild(nd,TAG_CHILDREN);
		if (chil!=null) {
			// spec is passed down so that SpecHierarchy.load can fill model.objectToSpec for every
			// object in this tree.
			spec.setChildren(SpecHierarchyContainer.load(spec,chil,model));
		}		
		return spec;
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		Node spec = super.save(TAG,par,doc,model);
		
		Node tp = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),TAG_TYPE);
		spec.appendChild(tp);spec.appendChild(doc.createTextNode("\n"));
		
		Node tred = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),TAG_REF);
		tp.appendChild(tred);tp.appendChild(doc.createTextNode("\n"));
		tred.setTextContent(definition.getId());		
		
		// getChildren never returns null, and an empty container writes nothing.
		this.getChildren().save(spec,doc,model);
		return spec;
	}

	@Override
	public String generateId() {
		return "_"+UUID.randomUUID().toString();
	}

	/**
	 * The walk recurses into each entry's children. The set keeps an object only once even if
	 * several entries reference it.
	 */
	public void addRec(SpecHierarchyContainer shc, Set<SpecObject> set) {
		if (shc ==null) return;
		for (SpecHierarchy  sh: shc) {
			set.add(sh.getSpecObject());
			addRec (sh.children,set);
		}
	}

	public Set<SpecObject> getSpecObjects() {
		Set<SpecObject> specs  = new HashSet<SpecObject>();
		addRec(getChildren(), specs);
		return specs;
	}

	/**
	 * @return the children
	 */
	public SpecHierarchyContainer getChildren() {
		// The container is created lazily, so a specification built without children still has an
		// empty one.
		if (this.children==null) children=new SpecHierarchyContainer();
		return children;
	}

	/**
	 * @param children the children to set
	 */
	public void setChildren(SpecHierarchyContainer children) {
		this.children = children;
	}



}

/*
 * Reads and writes a ReqIF RELATION-GROUP element, which ties a relation type, a source
 * specification and a target specification to a list of spec relations. load resolves each id it
 * reads through the lookup maps of the ReqIFModel, so the types, specifications and relations must
 * already be in that model before a group is loaded. save reverses the process and writes the same
 * nested reference elements from the resolved objects. Iterating a group yields its relations in
 * the order they were read or added.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RelationGroup extends ReqIFDefinition implements Iterable<SpecRelation> {

	private static final String SPECRELREF_TAG = "SPEC-RELATION-REF";
	private static String TAG = "RELATION-GROUP";
	private static String RT_TAG = "RELATION-TYPE";
	private static String SS_TAG = "SOURCE-SPECIFICATION";
	private static String TS_TAG = "TARGET-SPECIFICATION";
	private static String SRS_TAG = "SPEC-RELATIONS";
	private static String RELTYPEREF_TAG = "SPECIFICATION-TYPE-REF";
	private static String SREF_TAG = "SPECIFICATION-REF";

	public SpecRelationType relationType;
	public Specification sourceSpec;
	public Specification targetSpec;
	/**
	 * Raw ids as read from the file, kept alongside sourceSpec and targetSpec because those are
	 * null when the referenced specification was not found; save falls back to these ids.
	 */
	public String sourceSpecId;
	public String targetSpecId;

	/**
	 * Holds the SpecRelation objects themselves in insertion order; save writes each one's id.
	 */
	public List<SpecRelation> relationIds = new LinkedList<SpecRelation>();

	public RelationGroup(Map<String, Pair<String, String>> attrs, SpecRelationType relationType, Specification sourceSpec,
			Specification targetSpec, String si, String ti) {
		super(attrs);
		this.sourceSpec = sourceSpec;
		this.targetSpec = targetSpec;
		this.sourceSpecId = si;
		this.targetSpecId = ti;
		this.relationType = relationType;
	}

	@Override
	public Iterator<SpecRelation> iterator() {
		return relationIds.iterator();
	}

	public void addRelation(SpecRelation val) {
		relationIds.add(val);
	}

	public static RelationGroup load(Node node, ReqIFModel model) {

		Map<String, Pair<String, String>> attrs = ReqIFDefinition.loadAttributes(node);
		String relTypeId=null;
		String sourceSpecRefId=null;
		String targetSpecRefId=null;
		// The relation type id comes from the reference element inside RELATION-TYPE; if no such
		// reference is present, relTypeId stays null.
		Node relationTypeNode = ReqIFModel.getFirstChild(node, RT_TAG);
		Node specTypeRef = ReqIFModel.getFirstChild(relationTypeNode, RELTYPEREF_TAG);
		if (specTypeRef!=null) {
			relTypeId = specTypeRef.getTextContent();
		}
		Node sourceSpecNode = ReqIFModel.getFirstChild(node, SS_TAG);
		Node sourceSpecRef = ReqIFModel.getFirstChild(sourceSpecNode, SREF_TAG);
		sourceSpecRefId = sourceSpecRef.getTextContent();
		
		Node targetSpecNode = ReqIFModel.getFirstChild(node, TS_TAG);
		Node targetSpecRef = ReqIFModel.getFirstChild(targetSpecNode, SREF_TAG);
		targetSpecRefId = targetSpecRef.getTextContent();
		
		// A missing relation type stops loading, whereas a missing source or target specification
		// is only reported on standard error, and the group is built with a null specification
		// plus the raw id.
		SpecRelationType srt = model.specRelationTypesById.get(relTypeId);
		if (srt==null) {
			throw new RuntimeException("Relation type "+relTypeId+" was not found");
		}
		Specification sourceSpecification = model.specificationsById.get(sourceSpecRefId);
		if (sourceSpecification==null) {
			System.err.println("Specification "+sourceSpecRefId+" was not found");
		}
		Specification targetSpecification = model.specificationsById.get(targetSpecRefId);
		if (targetSpecification==null) {
			System.err.println("Specification "+targetSpecRefId+" was not found");
		}
		RelationGroup group = new RelationGroup(attrs, srt, sourceSpecification, targetSpecification, sourceSpecRefId, targetSpecRefId);
		Node relsNode = ReqIFModel.getFirstChild(node, SRS_TAG);
		// SPEC-RELATIONS is optional: when it is absent, children is null, the loop body never
		// runs and the group stays empty.
		NodeList children = relsNode == null ? null : relsNode.getChildNodes();
		for (int i = 0; children != null && i < children.getLength(); i++) {
			Node child = children.item(i);
			// DOM gives text and comment nodes names starting with '#', such as the newline text
			// nodes that save inserts. Only element children are therefore taken as relation
			// references, and each one's text is the relation id.
			if (child.getNodeName() != null && !child.getNodeName().startsWith("#")) {
				SpecRelation relation = model.specRelationById.get(child.getTextContent());
				if (relation==null) {
					throw new RuntimeException("Spec relation "+child.getTextContent()+" was not found");
				}
				group.addRelation(relation);
			}
		}		
		return group;
	}

	@Override
	public Node save(Node par, Document doc, ReqIFModel model) {
		// The shared save creates the RELATION-GROUP element with all stored attributes and
		// appends it to par. The children are then added in the order RELATION-TYPE,
		// SOURCE-SPECIFICATION, TARGET-SPECIFICATION, SPEC-RELATIONS, each followed by a newline
		// text node.
		Node element = super.save(TAG, par, doc, model);
		Node relationTypeNode = createElement(doc, model.getNamespaceURI(""), RT_TAG);
		element.appendChild(relationTypeNode);
		element.appendChild(doc.createTextNode("\n"));

		Node specTypeRef = createElement(doc, model.getNamespaceURI(""), RELTYPEREF_TAG);
		relationTypeNode.appendChild(specTypeRef);
		relationTypeNode.appendChild(doc.createTextNode("\n"));
		// getId on the type generates and stores an id if the type has none, so a type without an
		// id gets one here.
		specTypeRef.setTextContent(relationType.getId());
		
		Node sourceSpecNode = createElement(doc, model.getNamespaceURI(""), SS_TAG);
		element.appendChild(sourceSpecNode);
		element.appendChild(doc.createTextNode("\n"));
		Node sourceSpecRef = createElement(doc, model.getNamespaceURI(""), SREF_TAG);
		sourceSpecNode.appendChild(sourceSpecRef);
		sourceSpecNode.appendChild(doc.createTextNode("\n"));
		// The resolved objects are written when present; otherwise sourceSpecId or targetSpecId
		// is written.
		sourceSpecRef.setTextContent(sourceSpec != null ? sourceSpec.getId() : sourceSpecId);
		
		Node targetSpecNode = createElement(doc, model.getNamespaceURI(""), TS_TAG);
		element.appendChild(targetSpecNode);
		element.appendChild(doc.createTextNode("\n"));
		Node targetSpecRef = createElement(doc, model.getNamespaceURI(""), SREF_TAG);
		targetSpecNode.appendChild(targetSpecRef);
		targetSpecNode.appendChild(doc.createTextNode("\n"));
		targetSpecRef.setTextContent(targetSpec != null ? targetSpec.getId() : targetSpecId);
		
		// An empty group writes no SPEC-RELATIONS element at all, which load accepts.
		if (relationIds.size()>0) {
			Node relsNode = createElement(doc, model.getNamespaceURI(""), SRS_TAG);
			element.appendChild(relsNode);
			element.appendChild(doc.createTextNode("\n"));
			for (SpecRelation rel : relationIds) {
				Node relRef = createElement(doc, model.getNamespaceURI(""), SPECRELREF_TAG);
				relsNode.appendChild(relRef);
				relsNode.appendChild(doc.createTextNode("\n"));
				relRef.setTextContent(rel.getId());
			}			
		}
		return element;
	}

	@Override
	public String generateId() {
		// The underscore prefix keeps the identifier from starting with a digit, which a bare UUID
		// string may do, so it stays a valid XML name.
		return "_"+UUID.randomUUID().toString();
	}
}

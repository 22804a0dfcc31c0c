/*
 * Base class for anything carrying typed attribute values. It holds its SpecObjectType and an
 * AttributeValues built from that type. Lookups by id go through the type's id map. Lookups by
 * name first choose one of possibly several definitions that share the name, then fall back to the
 * datatype default when no value is set. save writes a TYPE / SPEC-OBJECT-TYPE-REF reference and
 * then the VALUES element.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.Pair;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SpecObject extends ReqIFDefinition {
	private static String TAG="SPEC-OBJECT";
	protected static String TYPE_TAG="TYPE";
	protected static String VALUES_TAG="VALUES";
	protected static String SOTR_TAG="SPEC-OBJECT-TYPE-REF";
	
	public SpecObjectType definition;
	public AttributeValues values;

	
	public SpecObject(Map<String,Pair<String, String>> attrs, SpecObjectType definition) {
		super(attrs);
		this.definition = definition;
		this.values = new AttributeValues(definition);
	}

	public void setValue(String definition, AbstractAttributeValue value) {
		this.values.setValue(definition,value);
	}
	
	public AbstractAttributeValue getValue(String definition) {
		// The id is resolved through the type first, so an id unknown to the type passes a null
		// definition on to values.getValue.
		return this.values.getValue(this.definition.getAttributeDefinition(definition));
	}

	/**
	 * attribute value without exceptions
	 * 
	 * @param anumber
	 * @return
	 */
	public String getValueByName(String anumber) {
		AbstractAttributeValue aav =getAttributeValueByName(anumber);
		// Null only when no definition has that name; an unset value still yields the datatype
		// default's string.
		if (aav==null) return null;
		return aav.getString();
	}

	@Override
	public Node save(Node par,Document doc,ReqIFModel model) {
		Node so = super.save(TAG,par,doc,model);
		
		Element tp = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),TYPE_TAG);
		so.appendChild(tp);so.appendChild(doc.createTextNode("\n"));
		
		Element sotr = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),SOTR_TAG);
		tp.appendChild(sotr);tp.appendChild(doc.createTextNode("\n"));
		sotr.setTextContent(definition.getId());
		
		Element els = ReqIFDefinition.createElement(doc,model.getNamespaceURI(""),VALUES_TAG);
		so.appendChild(els);so.appendChild(doc.createTextNode("\n"));
		
		for (AbstractAttributeValue aav:values) {
			if (aav!=null) {
				aav.save(els,doc,model);
				els.appendChild(doc.createTextNode("\n"));
			}
		}
		return so;
	}

	/**
	 * falls back to the datatype default value when no value is set
	 * @param anumber
	 * @return
	 */
	public AbstractAttributeValue getAttributeValueByName(String anumber) {
		AttributeDefinition ad = getAttributeDefinitionByName(anumber);
		if (ad==null) return null;
		AbstractAttributeValue aav = values.getValue(ad);
		if (aav==null)  {
			return ad.datatype.getDefaultValue(ad);
		}
		return aav;
	}

	/**
	 * returning 
	 *  1) attribute with desc = "System Attribute" - any
	 *  2) attribute with desc = "" - any
	 *  3) first attribute - any

	 * @param anumber
	 * @return
	 */
	public AttributeDefinition getAttributeDefinitionByName(String anumber) {
		AttributeDefinition [] ads = this.definition.getAttributeDefinitionByName (anumber);
		if (ads ==null) return null;
		AttributeDefinition best=null;
		for (AttributeDefinition ad:ads) {
			// A definition qualifies when its desc is exactly "System Attribute" or empty. Once
			// best has "System Attribute" it is never replaced, while an empty-desc best is
			// replaced by each later qualifying match. Example: descs "", "", "System Attribute",
			// "" resolve to the "System Attribute" one. Without it, the last empty-desc match seen
			// is chosen.
			if  ((ad.getDesc()!=null && ad.getDesc().equals("System Attribute")) ||"".equals(ad.getDesc())) {
				if (best==null ||!best.getDesc().equals("System Attribute")) best = ad;
			}
		}
		if (best!=null) return best;
		if (ads.length==0) return null;
		// ads comes from a HashSet, so which definition is "first" here is not a stable order.
		return ads[0];
		
	}

	/**
	 * compares the attribute values with those of another object
	 * 
	 * @param so
	 * @return
	 */
	public boolean isValuesSimilarTo (SpecObject so	) {
		// The comparison runs on the other object's values with this object's values as the
		// argument.
		return so.values.isSimilar(this.values);
	}

	
}

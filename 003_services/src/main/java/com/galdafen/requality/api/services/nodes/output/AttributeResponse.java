/*
 * Base of the attribute response family and its factory: getOne picks a subclass from the value's
 * class and the attribute type, and each subclass supplies its own getValue rendering. Every
 * response keeps the storage, the attribute type and the raw value, and the storage is passed
 * along so values can be formatted or resolved later. Equality and hashing use only type and
 * value, never storage.
 */
package com.galdafen.requality.api.services.nodes.output;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.galdafen.requality.api.models.JsonOutputBase;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.ListValue;

public abstract class AttributeResponse extends JsonOutputBase {
	protected AttributeStorage storage;
	protected AttributeType at;
	protected Object val;
	
	public AttributeResponse(AttributeStorage storage, AttributeType at, Object val) {
		this.storage = storage;
		this.val  = val;
		this.at = at;
	}

	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getType() {
		// at is null for elements built inside lists, and Jackson then omits the type property.
		if(at == null)
			return null;
		return at.name();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((val == null) ? 0 : val.hashCode());
		result = prime * result + ((at == null) ? 0 : at.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AttributeResponse other = (AttributeResponse) obj;
		if (at == null) {
			if (other.at != null)
				return false;
		} else if (!at.equals(other.at))
			return false;
		if (val == null) {
			if (other.val != null)
				return false;
		} else if (!val.equals(other.val))
			return false;
		return true;
	}

	
	@Override
	public String toString() {
		return "AttributeResponse [attr=" + at + "-" + val + "]";
	}
	
	public static AttributeResponse getOne(AttributeStorage storage, Attribute attribute, boolean list) {
		if(attribute == null)
			return null;
		return getOne(storage, attribute.getType(), attribute.getValue(), list);
	}
	
	/**
	 * Checks run in order. An exact EnumValue class wins whatever the type, then ENUM_DEFINITION,
	 * ENUM, REFERENCE and LIST are matched by type, and anything else becomes a plain single
	 * response. With list=true the type passed on is null. A null o throws NullPointerException at
	 * the first check.
	 */
	public static AttributeResponse getOne(AttributeStorage storage,  AttributeType type, Object o, boolean list) {
		// getClass().equals means a subclass of EnumValue does not match here.
		if(o.getClass().equals(EnumValue.class)) {
			EnumValue ev = (EnumValue)o;
			return new EnumValueResponse(storage, list ? null : type, ev.getValue(), ev.getComment());
		} else if (type == AttributeType.ENUM_DEFINITION) {
			EnumDefinitionValue ed = (EnumDefinitionValue) o;
			return new AttributeEnumDefResponse(storage, list ? null : type, ed.getType(), ed);
		} else if (type == AttributeType.ENUM) {
			AppliedEnumValue aev = (AppliedEnumValue) o;
			return new AppliedEnumResponse(storage, list ? null : type, aev.getType(), aev.getValue(), aev.getComment(), aev.getBaseKey());
		} else if (type == AttributeType.REFERENCE) {
			return new ReferenceResponse(storage, list ? null : AttributeType.REFERENCE, o, true);
		} else if (type == AttributeType.LIST) {
			ListValue lv = (ListValue) o;
			return new AttributeListResponse(storage, list ? null : AttributeType.LIST, lv.getType(), o);
		} 
		return new AttributeSingleResponse(storage, list ? null :type, o);
	}



}

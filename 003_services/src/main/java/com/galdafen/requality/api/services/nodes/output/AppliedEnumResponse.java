/*
 * Response for an applied enum attribute that also carries the enum's base key and the type of the
 * value it holds.
 */
package com.galdafen.requality.api.services.nodes.output;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;

public class AppliedEnumResponse extends EnumValueResponse {
	private String bkey;
	private AttributeType vtype;

	public AppliedEnumResponse(AttributeStorage storage, AttributeType at, AttributeType valuetype, Object value, String comment, String baseKey) {
		super(storage,at, value, comment);
		this.bkey = baseKey;
		this.vtype = valuetype;
	}
	
	public String getEnumName() {
		return bkey; 
	}
	
	public AttributeType getValueType() {
		return vtype;
	}

	@Override
	public String getValue() {
		 // Formats with the stored value type vtype instead of at, because getOne sets at to null
		 // for list elements.
		 return Attribute.valueToString(storage, vtype, val);
	}

}

/*
 * Response for an enum definition attribute: the value is an EnumDefinitionValue, and each of its
 * entries is turned into its own attribute response.
 */
package com.galdafen.requality.api.services.nodes.output;

import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;

import java.util.LinkedList;
import java.util.List;

public class AttributeEnumDefResponse extends AttributeListResponse {

	public AttributeEnumDefResponse(AttributeStorage storage, AttributeType at, AttributeType lv, Object attrval) {
		super(storage, at, lv, attrval);
	}
	
	@Override
	public List<AttributeResponse> getValue() {
		List<AttributeResponse> ars = new LinkedList<>();
		// Each entry uses the definition's element type and list=true, so the nested responses get
		// a null type that Jackson omits; a val that is not an EnumDefinitionValue throws
		// ClassCastException.
		EnumDefinitionValue lv = (EnumDefinitionValue) val;
		for(Object o : lv.getValues())
			ars.add(AttributeResponse.getOne(storage, lv.getType(), o, true));
		return ars;
	}

}

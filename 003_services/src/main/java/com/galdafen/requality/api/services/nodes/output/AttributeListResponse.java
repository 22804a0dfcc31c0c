/*
 * Response for a list attribute that expands its ListValue into one nested attribute response per
 * element, keeping the list's element type alongside.
 */
package com.galdafen.requality.api.services.nodes.output;

import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;

import java.util.LinkedList;
import java.util.List;

public class AttributeListResponse extends AttributeResponse {
	private AttributeType lv;
	
	public AttributeListResponse(AttributeStorage storage, AttributeType at,  AttributeType lv, Object attrval) {
		super(storage,at, attrval);
		this.lv = lv;
	}
	
	public  AttributeType getValuesType() {
		return lv;
	}
	
	public  List<AttributeResponse> getValue() {
		List<AttributeResponse> ars = new LinkedList<>();
		// Elements are built with list=true, so their own type is null and left out. The
		// ListValue's element type drives each conversion, and elements keep the list's iteration
		// order.
		ListValue lv = (ListValue) val;
		for(Object o : lv.getValues())
			ars.add(AttributeResponse.getOne(storage, lv.getType(), o, true));
		return ars;
	}

}

/*
 * Scalar attribute response that renders its value as a string through Attribute.valueToString
 * with the stored storage and type; enum and reference responses extend it.
 */
package com.galdafen.requality.api.services.nodes.output;

import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;

public class AttributeSingleResponse extends AttributeResponse {

	public AttributeSingleResponse(AttributeStorage storage, AttributeType at, Object value) {
		super(storage, at, value);
	
	}
	public String getValue() {
		 return Attribute.valueToString(storage, at, val);
	}


}

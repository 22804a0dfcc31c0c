/*
 * Single attribute response for a reference that, when asked, resolves the reference to the UUIDs
 * of its target nodes through the storage.
 */
package com.galdafen.requality.api.services.nodes.output;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ReferenceValue;

import java.util.UUID;

public class ReferenceResponse extends AttributeSingleResponse {
	private UUID[] nodes;
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public UUID[] getNodes() {
		return nodes;
	}

	public ReferenceResponse(AttributeStorage storage, AttributeType at, Object value, boolean isSingle) {
		super(storage, at,  value);
		// With isSingle false, nodes stays null. It is also null when resolving reports errors,
		// and Jackson then omits it.
		if(isSingle) {
			ReferenceValue rv = (ReferenceValue)value;
			if(rv.hasErrorsOnResolve(storage))
				nodes = null;
			else
				nodes = rv.getNodeUUIDs(storage);
		}
	}

}

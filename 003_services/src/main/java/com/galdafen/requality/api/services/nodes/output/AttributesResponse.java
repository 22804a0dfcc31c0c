/*
 * Holds a node's attributes as a map from attribute key to response, either given directly or
 * built from a TreeNode. When built from a node, only active attributes that are not virtual are
 * included, each converted by AttributeResponse.getOne with list=false so every entry carries its
 * type. Equality and hashing rest on the map alone.
 */
package com.galdafen.requality.api.services.nodes.output;

import com.galdafen.requality.api.models.JsonOutputBase;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;

import java.util.HashMap;
import java.util.Map;

public class AttributesResponse extends JsonOutputBase {
	private Map<String, AttributeResponse> ars;

	/**
	 * The map is stored as given, not copied, so later changes to it show through getAttributes.
	 */
	public AttributesResponse(Map<String, AttributeResponse> storage) {
		ars = storage;
	}

	public AttributesResponse(TreeNode node) {
		this(aMapFromNode(node));
	}

	public Map<String, AttributeResponse> getAttributes() {
		return ars;
	}

	private static Map<String, AttributeResponse> aMapFromNode(TreeNode node) {
		Map<String, AttributeResponse> val = new HashMap<>();

		for (Map.Entry<String, Attribute> entry : node.attrs().getActiveAttributes().entrySet()) {
			Attribute attribute = entry.getValue();
			if (!attribute.isVirtual()) // do not show virtual attribute
				val.put(attribute.getKey(), AttributeResponse.getOne(node.attrs(), attribute, false));
		}
		return val;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ars == null) ? 0 : ars.hashCode());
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
		AttributesResponse other = (AttributesResponse) obj;
		if (ars == null) {
			if (other.ars != null)
				return false;
		} else if (!ars.equals(other.ars))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AttributeResponse [attrs=" + ars + "]";
	}


}

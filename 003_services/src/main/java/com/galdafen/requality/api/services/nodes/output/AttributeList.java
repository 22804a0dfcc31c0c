/*
 * Wraps a node's attribute keys as a response value. Equality, hash and text come from the list
 * alone. A null list hashes to 0 and equals only another AttributeList holding null.
 */
package com.galdafen.requality.api.services.nodes.output;

import com.galdafen.requality.api.models.JsonOutputBase;

import java.util.List;

/**
 * Attribute keys of a node.
 */
public class AttributeList extends JsonOutputBase {
	private List<String> attributes;

	public AttributeList(List<String> attributes) {
		// The caller's list is kept as passed, not copied, so later edits to it show in this
		// response.
		this.attributes = attributes;
	}

	public List<String> getAttributes() {
		return attributes;
	}

	@Override
	public int hashCode() {
		return attributes == null ? 0 : attributes.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AttributeList other = (AttributeList) obj;
		return attributes == null ? other.attributes == null : attributes.equals(other.attributes);
	}

	@Override
	public String toString() {
		return "AttributeList " + attributes;
	}
}

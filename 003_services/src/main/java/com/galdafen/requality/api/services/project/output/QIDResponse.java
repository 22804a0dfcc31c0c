/*
 * Pairs a resolved node's IDMapping with its type name as a response value. Both fields are
 * compared and hashed through Objects.equals and Objects.hash, so either may be null without
 * failing.
 */
package com.galdafen.requality.api.services.project.output;

import com.galdafen.requality.api.models.IDMapping;
import com.galdafen.requality.api.models.JsonOutputBase;

import java.util.Objects;

/**
 * A resolved qualified id: the node's identifiers and its type.
 */
public class QIDResponse extends JsonOutputBase {
	private IDMapping node;
	private String type;

	public QIDResponse(IDMapping node, String type) {
		this.node = node;
		this.type = type;
	}

	public IDMapping getNode() {
		return node;
	}

	public String getType() {
		return type;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal responses always share a hash.
		return Objects.hash(node, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		QIDResponse other = (QIDResponse) obj;
		return Objects.equals(node, other.node) && Objects.equals(type, other.type);
	}

	@Override
	public String toString() {
		return "QIDResponse [node=" + node + ", type=" + type + "]";
	}
}

/*
 * JSON model of a list of IDMapping entries. fromIterator drains a node iterator through
 * Utils.stream in iteration order and maps each node with IDMapping.fromNode. Equality and hash
 * follow the list, and a null list equals only another null list.
 */
package com.galdafen.requality.api.models;

import com.galdafen.requality.api.Utils;
import com.galdafen.requality.core.TreeNode;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * List of node identifiers.
 */
public class IDList extends JsonOutputBase {
	private List<IDMapping> ids;

	public IDList(List<IDMapping> ids) {
		this.ids = ids;
	}

	/**
	 * Identifiers of the nodes in the iterator's order.
	 */
	public static IDList fromIterator(Iterator<TreeNode> nodes) {
		// This consumes the iterator; an empty iterator gives an empty list, not null.
		return new IDList(Utils.stream(nodes).map(IDMapping::fromNode).collect(Collectors.toList()));
	}

	public List<IDMapping> getIds() {
		return ids;
	}

	@Override
	public int hashCode() {
		return ids == null ? 0 : ids.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		IDList other = (IDList) obj;
		return ids == null ? other.ids == null : ids.equals(other.ids);
	}

	@Override
	public String toString() {
		return "IDList " + ids;
	}
}

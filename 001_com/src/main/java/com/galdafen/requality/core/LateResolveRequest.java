/*
 * Value object pairing a TreeNode with a string key. equals and hashCode cover both fields, so two
 * requests for the same node and key compare equal and hash alike, even when a field is null.
 */
package com.galdafen.requality.core;

import java.util.Objects;

/** Запрос на постфактум разрешение зависимостей между атрибутами */
public class LateResolveRequest{
	public TreeNode node;
	public String key;

	public LateResolveRequest(TreeNode node, String key)
	{
		this.node = node;
		this.key  = key;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof LateResolveRequest))
			return false;
		LateResolveRequest lrr = (LateResolveRequest)obj;
		// Null-aware comparison: two null nodes count as equal, and non-null nodes are compared
		// with TreeNode.equals; keys follow the same rule.
		return	(node != null ? node.equals(lrr.node) : lrr.node == null) &&
				(key  != null ? key.equals(lrr.key)   : lrr.key == null);
	}

	@Override
	public int hashCode()
	{
		// Objects.hash accepts null fields, which keeps hashCode consistent with the null handling
		// in equals.
		return Objects.hash(node, key);
	}
}

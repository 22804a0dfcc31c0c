package com.galdafen.requality.core.attribute;

/**
 * Visibility of an attribute definition: only on its origin node, on the origin's direct
 * children, or on the whole subtree. The order of the constants is the visibility order.
 */
public enum AttributeAvailability {
	/**
	 * Visible on the origin node only.
	 */
	LOCAL,
	/**
	 * Visible on the origin node and its direct children.
	 */
	DIRECT_CHILDREN,
	/**
	 * Visible on the origin node and its whole subtree.
	 */
	SUBTREE
}

/*
 * Comparison operators that SearchRequest applies to a node's attribute value.
 */
package com.galdafen.requality.core.search;

/**
 * Used valid operators
 *
 */
public enum AttributeOperator {
	EQUALS,
	NOT_EQUALS,
	EMPTY,
	NOT_EMPTY,
	CONTAINS,
	NOT_CONTAINS
}

package com.galdafen.requality.core.attribute;

/**
 * Attribute modification enum.
 * 
 *
 */
public enum AttributeModification {
	/**
	 * Add an attribute.
	 */
	ADD,
	/**
	 * Modify existing attribute.
	 */
	MODIFY,
	/**
	 * Remove existing attribute.
	 */
	REMOVE
}

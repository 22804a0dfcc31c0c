/*
 * Declares the four argument keys a mass operation can use: attribute name, attribute type, new
 * value and new attribute name.
 */
package com.galdafen.requality.core.operations.mass;

public class MassOppsArguments{

    public enum Argument {
	ATTRIBUTE_NAME, ATTRIBUTE_TYPE, NEW_VALUE, NEW_ATTRIBUTE_NAME;
    }
}

/*
 * Keeps the value in a public string field that getString returns unchanged.
 */
package com.galdafen.requality.tools.reqif;

public abstract class AbstractStringAttributeValue extends AbstractAttributeValue {

	public String value;

	public AbstractStringAttributeValue(AttributeDefinition definition, String suffix) {
		super(definition, suffix);
	}

	@Override
	public String getString() {
		return value;
	}

	
}

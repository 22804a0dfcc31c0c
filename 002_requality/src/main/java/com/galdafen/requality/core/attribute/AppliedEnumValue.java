/*
 * An enum value that also carries the type of its values and the key of the enum definition it was
 * taken from.
 */
package com.galdafen.requality.core.attribute;

public class AppliedEnumValue extends EnumValue implements Cloneable
{
	private AttributeType at;
	private String basekey;
	public AppliedEnumValue(Object value, String comment, AttributeType at, String baseKey) {
		super(value, comment);
		this.at = at;
		this.basekey = baseKey;
	}
	
	public AttributeType getType() {
		return at;
	}
	
	public String getBaseKey() {
		return basekey;
	}
	
	/**
	 * Replaces the inherited value and comment in place.
	 */
	public void updateCommentValue(String value, String comment) {
		this.val = value;
		this.comm = comment;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Builds a new instance from the same four fields; super.clone is not called.
		return new AppliedEnumValue(val,comm,at,basekey);
	}
}

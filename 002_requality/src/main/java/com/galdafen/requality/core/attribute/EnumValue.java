/*
 * Pairs an enumeration value with an optional comment; equality looks only at the value.
 */
package com.galdafen.requality.core.attribute;

/**
 * Enumeration value with optional comment
 */
public class EnumValue implements Cloneable{	
	protected Object val;
	protected String comm;

	public EnumValue(Object value, String comment) {
		this.val = value;
		this.comm = comment;
	}
	
	public Object getValue() {
		return val;
	}
	
	public String getComment() {
		return comm;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EnumValue)) {
			// An argument that is not an EnumValue is compared with the wrapped value directly, so
			// an EnumValue equals the plain object it holds, and null matches a null value.
			if ((obj == null && val == null)||(obj != null && obj.equals(val))) return true; 
			return false; 
		} 
		EnumValue ev = (EnumValue)obj;
		// Comments are ignored, so two entries with the same value and different comments are
		// equal.
		if ((ev.val==null && val == null) || (ev.val != null && ev.val.equals(val))) return true;
		return false;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The clone shares the same value and comment objects.
		return new EnumValue(val, comm);
	}

	public void setValue(Object string) {
		this.val = string;
	}

	/**
	 * Set comment
	 * @param c new comment
	 */
	public void setComment(String c) {
		comm = c;
	}

}

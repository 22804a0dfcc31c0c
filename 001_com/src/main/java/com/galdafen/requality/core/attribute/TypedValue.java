package com.galdafen.requality.core.attribute;

/**
 * Attribute raw value together with its attribute type.
 * 
 *
 */
public class TypedValue {
	/**
	 * Attribute type.
	 */
	private final AttributeType type;
	/**
	 * Raw value.
	 */
	private final Object value;

	/**
	 * @param type
	 *            Attribute type.
	 * @param value
	 *            Raw value.
	 */
	public TypedValue(final AttributeType type, final Object value) {
		// Both may be null; toString and hashCode handle a null.
		this.type = type;
		this.value = value;
	}

	/**
	 * Gets attribute type.
	 * 
	 * @return Attribute type.
	 */
	public AttributeType getType() {
		return type;
	}

	/**
	 * Gets raw value.
	 * 
	 * @return Raw value.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Gets raw value cast to the expected class.
	 * 
	 * @return Raw value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getGValue() {
		// The cast is unchecked: a wrong T fails with ClassCastException where the result is used,
		// not here.
		return (T)value;
	}

	/**
	 * Equal to another TypedValue with the same type and equal values (lists compare element by
	 * element, see Attribute.equalsValues).
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TypedValue)) {
			return false;
		}
		return Attribute.equalsValues(this, (TypedValue)obj);
	}

	/**
	 * Lists compare by content, so only the type takes part in the hash.
	 */
	@Override
	public int hashCode() {
		// Equal TypedValues share their type, so they hash alike; a null type hashes to 0.
		return (type == null) ? 0 : type.hashCode();
	}

	/**
	 * The value as text; a null value gives empty text.
	 */
	@Override
	public String toString() {
		return (value == null) ? "" : value.toString();
	}
}

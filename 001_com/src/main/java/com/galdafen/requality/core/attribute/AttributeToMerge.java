package com.galdafen.requality.core.attribute;

/**
 * Attribute to merge class.
 * 
 * 
 */
public class AttributeToMerge {
	public boolean clone;
	public Attribute attr;
	public MergeParams param;

	/**
	 * @param attr
	 *            Attribute instance.
	 * @param par
	 *            Merge params.
	 * @param clone
	 *            Is need clone attributes before merge.
	 */
	public AttributeToMerge(final Attribute attr, final MergeParams par, final boolean clone) {
		// The fields are public and mutable; references are stored as given, without copying or
		// null checks.
		this.attr = attr;
		this.param = par;
		this.clone = clone;
	}
}

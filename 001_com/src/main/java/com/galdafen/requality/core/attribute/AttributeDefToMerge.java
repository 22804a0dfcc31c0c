package com.galdafen.requality.core.attribute;

/**
 * Attribute definition to merge class.
 * 
 * 
 */
public class AttributeDefToMerge {
	public boolean clone;
	public AttributeDefinition attr;
	public MergeParams param;

	/**
	 * @param attr
	 *            Attribute definition instance.
	 * @param par
	 *            Merge params.
	 * @param clone
	 *            Is need clone attributes before merge.
	 */
	public AttributeDefToMerge(final AttributeDefinition attr, final MergeParams par, final boolean clone) {
		// The fields are public and mutable; this class only carries the three values and checks
		// none of them.
		this.attr = attr;
		this.param = par;
		this.clone = clone;
	}
}

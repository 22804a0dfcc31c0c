/*
 * Presents a requality Attribute as a read-only dom4j attribute so that XPath can read it. The
 * name comes from the attribute key and the value from its toString. Static factories also build
 * the synthetic uuid, id and nameorid attributes from a node's own properties, creating a fresh
 * STRING attribute on each call.
 */
package com.galdafen.requality.core.domproxy;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;

import org.dom4j.QName;
import org.dom4j.tree.AbstractAttribute;

public class RequalityAttribute extends AbstractAttribute {
	private static final long serialVersionUID = 6175753875563830373L;

	private Attribute attribute;

	private RequalityAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

	public static RequalityAttribute getUUIDAttribute(TreeNode targ) {
		return toAttribute(new Attribute(targ, AttributeType.STRING, "uuid", targ.getUUId().toString()));
	}

	public static RequalityAttribute getIdAttribute(TreeNode targ) {
		return toAttribute(new Attribute(targ, AttributeType.STRING, "id", targ.getId()));
	}
	
	@Override
	public QName getQName() {
		return new QName(attribute.getKey());
	}

	public static RequalityAttribute toAttribute(Attribute attribute) {
		// Returning null lets RequalityElement report a missing attribute as absent, so
		// attributeValue with a default falls back to that default.
		if (attribute == null)
			return null;
		return new RequalityAttribute(attribute);
	}

	@Override
	public String getValue() {
		if (attribute.getValue() == null)
			return null;
		return attribute.getValue().toString();
	}

	public Attribute getWrappedAttribute() {
		return attribute;
	}
	
	public static RequalityAttribute getNameOrIdAttribute(TreeNode targ) {
		return toAttribute(new Attribute(targ, AttributeType.STRING, "nameorid", targ.getNameOrId()));
	}
}

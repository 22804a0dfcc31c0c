/*
 * Adapts the tree's own Attribute type to a dom4j attribute, so RequalityElement can return node
 * attributes through the dom4j API. Instances come only from toAttribute, which maps a null
 * attribute to null, letting lookups of missing names end in null. The three static factories
 * build computed attributes named uuid, id and nameorid, each from a ConstValueProvider holding
 * the node's value at the moment of the call.
 */
package com.galdafen.requality.core.domproxy;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;

import org.dom4j.QName;
import org.dom4j.tree.AbstractAttribute;

public class RequalityAttribute extends AbstractAttribute {

		private static final long serialVersionUID = 6175753875563830373L;
		private Attribute wrapped;
		private TreeNode node;

		private RequalityAttribute(Attribute attribute, TreeNode node) {
			this.wrapped = attribute;
			this.node = node;
		}

		public static RequalityAttribute getUUIDAttribute(TreeNode targ) {
			return toAttribute(targ, new Attribute(
					new AttributeDefinition(targ.getUUId(), "uuid",
							new ConstValueProvider(AttributeType.STRING, targ
									.getUUId().toString())), null));
		}

		public static RequalityAttribute getIdAttribute(TreeNode targ) {
			return toAttribute(targ, new Attribute(
					new AttributeDefinition(targ.getUUId(), "id",
							new ConstValueProvider(AttributeType.STRING, targ
									.getId())), null));
		}

		public static RequalityAttribute getNameOrIdAttribute(TreeNode targ) {
			return toAttribute(targ, new Attribute(
					new AttributeDefinition(targ.getUUId(), "nameorid",
							new ConstValueProvider(AttributeType.STRING, targ
									.getNameOrId())), null));
		}

		@Override
		public QName getQName() {
			// The attribute name is the wrapped key, with no namespace, built fresh on each call.
			return new QName(wrapped.getKey());
		}

		public static RequalityAttribute toAttribute(
				TreeNode targ, Attribute attribute) {
			if (attribute == null)
				return null;
			return new RequalityAttribute(attribute, targ);
		}

		@Override
		public String getValue() {
			// A null value stays null instead of becoming the string "null"; other values go
			// through toString.
			if (wrapped.getValue() == null)
				return null;
			return wrapped.getValue().toString();
		}

		public Attribute getWrappedAttribute() {
			return wrapped;
		}

	}

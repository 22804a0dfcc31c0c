/*
 * Sets a named attribute to one fixed value on every node the inherited walk visits. applySettings
 * reads the name, an optional type and the new value as a string. performSingleAction replaces the
 * value provider with one of the same kind that holds that value, then commits each changed node.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.valueproviders.ConstValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.HtmlValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.IValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.TemplValueProvider;

import java.util.Map;

public class MassAttributeValueChange extends AbstractMassOperation {
	private String aname = null;
	private AttributeType atype = AttributeType.STRING;
	private Object newVal;

	public MassAttributeValueChange() {
		super("MassAttributeValueChange");
	}

	@Override
	public void performSingleAction(TreeNode root) {
		Attribute a = root.attrs().getAttribute(aname);

		if (a != null) {
			// With no configured type, the first matching node's attribute type is stored in
			// atype. Later nodes are then changed only if their attribute has that same type.
			if ((atype == null || a.getType() == atype)) {
				if (atype == null) {
					atype = a.getType();
				}
				IValueProvider vp = a.getDefinition().getValueProvider();
				boolean changed = false;

				// Only constant, template and HTML providers are replaced; any other provider kind
				// leaves the node unchanged and uncommitted.
				if (vp.getType().equals(ConstValueProvider.TYPE)) {
					vp = new ConstValueProvider(atype, newVal);
					changed = true;
				} else if (vp.getType().equals(TemplValueProvider.TYPE)) {
					vp = new TemplValueProvider(atype, newVal);
					changed = true;
				} else if (vp.getType().equals(HtmlValueProvider.TYPE)) {
					vp = new HtmlValueProvider(atype, newVal);
					changed = true;
				}
				if (changed) {
					// The rewritten definition takes this node as its origin and keeps the old
					// availability and flags.
					root.attrs().setAttribute(new AttributeDefinition(root.getUUId(), aname, a.getAvailability(), vp,
							a.getDefinition().getFlags()));
					root.commitAttributes();
				}

			}
		}

	}

	@Override
	public String getName() {
		return "Change attribute value of " + aname + "[" + atype + "] to " + newVal;
	}

	@Override
	public void applySettings(Map<String, String> args) {
		String s = args.get(MassOppsArguments.Argument.ATTRIBUTE_TYPE.toString());
		atype = (s == null ? null : AttributeType.valueOf(s));
		aname = args.get(MassOppsArguments.Argument.ATTRIBUTE_NAME.toString());
		newVal = args.get(MassOppsArguments.Argument.NEW_VALUE.toString());
	}

}

/*
 * Renames an attribute, converts its value to another type, or both, on every node the inherited
 * depth-first walk visits. applySettings stores the old name, the new name and the target type;
 * the constructor that takes arguments passes them in as a settings map. performSingleAction then
 * rebuilds the attribute definition on each node that has the attribute, and commits only when
 * something changed.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;

import java.util.HashMap;
import java.util.Map;

public class MassAttributeTypeChange extends AbstractMassOperation {
	private String aname = null, newAName = null;
	private AttributeType atype = AttributeType.STRING;

	public MassAttributeTypeChange() {
		super(null);
	}

	public MassAttributeTypeChange(String attrName, String newAttrName, AttributeType at) {
		this();
		Map<String, String> map = new HashMap<>();
		map.put(MassOppsArguments.Argument.NEW_ATTRIBUTE_NAME.name(), newAttrName);
		map.put(MassOppsArguments.Argument.ATTRIBUTE_NAME.name(), attrName);
		map.put(MassOppsArguments.Argument.ATTRIBUTE_TYPE.name(), at.name());
		applySettings(map);
	}

	@Override
	public void performSingleAction(TreeNode root) {
		Attribute a = root.attrs().getAttribute(aname);
		if (a != null) {
			boolean changes = false;
			AttributeDefinition newA = null;
			if (!newAName.equals(aname) && newAName != null) {
				// The renamed definition copies the origin, availability, value provider and
				// flags, so only the key differs.
				newA = new AttributeDefinition(a.getOrigin(), newAName, a.getAvailability(),
						a.getDefinition().getValueProvider(), a.getDefinition().getFlags());
				root.attrs().removeAttribute(aname);
				root.attrs().setAttribute(newA);
				changes = true;
			}
			if (atype != null) {
				// Conversion runs when there was no rename, or when the type really differs. A
				// renamed attribute that is already of the target type keeps its copied provider.
				if (newA == null || a.getType() != atype) {
					Object val = null;
					try {
						val = Attribute.convertValue(root, a.getType(), atype, a.getValue(), null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A failed or null conversion logs a message and returns before
					// commitAttributes, so this node is not committed.
					if (val == null) {
						RLogger.logInfo(
								"Cannot convert '" + aname + "' on '" + root.getUserVisibleName(true) + "' to " + atype);
						return;
					}
					root.attrs()
							.setAttribute(new AttributeDefinition(a.getOrigin(), newAName, a.getAvailability(),
									AttributeDefinition.detectValueProvider(newAName, atype, val),
									a.getDefinition().getFlags()));
					changes = true;

				}

			}
			if (changes) {
				root.commitAttributes();
			}

		}

	}

	@Override
	public String getName() {
		return "Change attribute type of " + aname + " to " + atype;
	}

	@Override
	public void applySettings(Map<String, String> args) {
		// no type ("<old>" in the wizard) keeps the attribute's type
		String s = args.get(MassOppsArguments.Argument.ATTRIBUTE_TYPE.toString());
		// With only ATTRIBUTE_NAME given, atype is null and newAName equals aname, so
		// performSingleAction changes nothing on any node.
		atype = (s == null ? null : AttributeType.valueOf(s));
		aname = args.get(MassOppsArguments.Argument.ATTRIBUTE_NAME.toString());
		newAName = args.get(MassOppsArguments.Argument.NEW_ATTRIBUTE_NAME.toString());
		// no new name keeps the attribute's name
		if (newAName == null)
			newAName = aname;
	}

}

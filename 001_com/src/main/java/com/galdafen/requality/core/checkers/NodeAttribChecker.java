/*
 * Validates every attribute of a non-root node, reporting null attributes, invalid keys, null
 * values and values that do not parse as their declared INT, FLOAT or BOOL type. Each attribute
 * gets at most one problem, since every failure moves on to the next attribute; values of other
 * types are not checked. It always returns true.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Чекер corrupted атрибутов
 */
public class NodeAttribChecker implements IChecker {

	@Override
	public boolean check(TreeNode node, List<IMark> result) {
		if (node.isRoot())
			return true;

		// The loop runs over a snapshot of the attribute map's values rather than over the live
		// map.
		Collection<Attribute> tocheck = new LinkedList<Attribute>(node.attrs().getLMap().values());

		for (final Attribute attr : tocheck) {
			if (attr == null) {
				result.add(new CheckerProblem(node, "Attribute \"\" is null"));
				continue;
			}

			String key = attr.getKey();

			if (!Attribute.checkNameIsValid(key, true)) {
				result.add(new CheckerProblem(node, "Attribute \"" + key + "\" has incorrect key"));
				continue;
			}
			TypedValue tv = attr.getTValue();
			Object val = tv.getValue();

			if (val == null) {
				// A null value is reported only when the attribute's origin equals this node's
				// UUID; otherwise it is passed over with no mark.
				if (node.getUUId().equals(attr.getOrigin()))
					result.add(new CheckerProblem(node, "Attribute \"" + key + "\" has null value"));
				continue;
			}

			final String value = val.toString();

			switch (tv.getType()) {
			case INT:
				try {
					// For example, "12" passes and "12.5" or "" fails; Float.parseFloat below
					// accepts "12.5" and "1e3".
					Integer.parseInt(value);
				} catch (NumberFormatException ignore) {
					result.add(new CheckerProblem(node, "Attribute \"" + key + "\" of type INT has wrong value: \"" + value + "\""));
				}
				break;
			case FLOAT:
				try {
					Float.parseFloat(value);
				} catch (NumberFormatException ignore) {
					result.add(new CheckerProblem(node, "Attribute \"" + key + "\" of type FLOAT has wrong value: \"" + value + "\""));
				}
				break;
			case BOOL:
				// The check ignores case, so "TRUE" passes, while "1" or "yes" fails.
				if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
					result.add(new CheckerProblem(node, "Attribute \"" + key + "\" of type BOOL has wrong value: \"" + value + "\""));
				break;
			default:
				break;
			}
		}
		return true;
	}
}

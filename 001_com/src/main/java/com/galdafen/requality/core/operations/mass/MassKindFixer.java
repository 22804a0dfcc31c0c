/*
 * Resets the "Вид" attribute of requirement and text nodes. execute first redefines "Вид" on the
 * tree root as an enum of five values and commits it. It then runs the transactional walk that
 * sets each node's value.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.ArrayList;
import java.util.Map;

public class MassKindFixer extends AbstractMassOperation {

	public MassKindFixer() {
		super("MassKindFixer");
	}

	@Override
	public String getName() {
		return "Fix 'Вид' attributes";
	}

	@Override
	public boolean execute(TreeNode root) {
		TreeNode rt = root.getTreeDB().getRootNode();
		ArrayList<EnumValue> vals = new ArrayList<EnumValue>();
		vals.add(new EnumValue("Заголовок", null));
		vals.add(new EnumValue("Требование", null));
		vals.add(new EnumValue("Описание", null));
		vals.add(new EnumValue("Обоснование", null));
		vals.add(new EnumValue("Примечание", null));

		rt.attrs().setConstAttribute("Вид", new EnumDefinitionValue(AttributeType.STRING, vals), 0);
		rt.commitAttributes();
		// The root definition is written before super.execute opens its transaction.
		return super.execute(root);
	}

	@Override
	public void performSingleAction(TreeNode node) {
		// Requirement nodes get "Заголовок" when they have work children and "Требование"
		// otherwise. A TextNode keeps its current "Вид" value, or gets "Примечание" when none is
		// set.
		if ("Requirement".equals(node.getType()) || "TextNode".equals(node.getType())) {
			try {
				Requirement r = (Requirement) node;

				String newk = "Примечание";
				if (r.getType().equals("Requirement")) {
					if (r.getWorkChildren().length > 0) {
						newk = "Заголовок";
					} else {
						newk = "Требование";
					}
				} else {
					Attribute a = r.attrs().getAttribute("Вид");
					if (a != null && a.getValue() != null) {
						newk = a.getValue().toString();
					}
				}
				r.attrs().setConstAttribute("Вид", new AppliedEnumValue(newk, null, AttributeType.STRING, "Вид"), 0);
				r.commitAttributes();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void applySettings(Map<String, String> args) {
	}
}

/*
 * Post-processes requirement nodes after a LibreOffice HTML import, inside one transaction.
 * execute first makes sure the tree root defines the "Производное" enum with the values " " and
 * "Пр". The inherited walk then calls performSingleAction on each node under the requirement type
 * root. On each node, reference-like attributes become reference attributes, the "Производное"
 * value is normalised to one of the two enum values, and the raw description is reworked. Nodes
 * whose attribute writes are deferred are collected in tosave and committed after the transaction
 * finishes.
 */
package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.valueproviders.ReferenceValueProvider;
import com.galdafen.requality.nodetypes.Requirement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LibreOfficeAfterProcessing extends AbstractMassOperation {
	/**
	 * Per-node work runs only while this is 0, and execute resets it to 0 before each run.
	 */
	int step = 0;
	/**
	 * Nodes that still need commitAttributes. performSingleAction and CoreUtils.reworkLibreDesc
	 * fill it, and the end of execute commits and clears it.
	 */
	Set<TreeNode> tosave = new HashSet<TreeNode>();

	public StringBuilder messages = new StringBuilder();

	public LibreOfficeAfterProcessing() {
		super("LibreAfterProc");
	}

	@Override
	public String getName() {
		return "After-import processing for libreoffice html documents";
	}

	@Override
	public boolean execute(TreeNode root) {
		step = 0;

		// The enum definition sits on the tree root so every node can apply its values. It is
		// created only when absent, so an existing definition is left as it is.
		TreeNode store = root.getTreeDB().getRootNode();
		Attribute prim = store.attrs().getAttribute("Производное");
		if (prim == null) {
			List<EnumValue> lv = new ArrayList<EnumValue>();
			lv.add(new EnumValue(" ", null));
			lv.add(new EnumValue("Пр", null));

			EnumDefinitionValue edv = new EnumDefinitionValue(AttributeType.STRING, lv);
			store.attrs().setConstAttribute("Производное", edv, 0);
			store.commitAttributes();
		}

		root.getTreeDB().clearTagsCache();
		// The caller's node is replaced, so processing always starts at the requirement type root
		// of the same tree database.
		root = root.getTreeDB().getNode(Requirement.getTypeRootQId());
		boolean b = super.execute(root);
		if (!b) {
			return false;
		}

		// This runs only when super.execute succeeded, after it has committed.
		for (TreeNode n : tosave) {
			n.commitAttributes();
		}
		tosave.clear();
		return b;
	}

	@Override
	public void performSingleAction(TreeNode node) {
		if (node.isDisposed()) {
			return;
		}
		if (step == 0) {
			boolean ch = false;
			for (Map.Entry<String, Attribute> en : node.attrs().getLocalAttributes().entrySet()) {
				Attribute a = en.getValue();
				// Only attributes defined on this node itself are touched; inherited ones keep
				// their origin's definition.
				if (a != null && a.getOrigin().equals(node.getUUId())) {
					String key = a.getKey().toLowerCase();
					// An attribute that is already a reference still marks the node as changed, so
					// commitAttributes runs for it too.
					if (a.getListType() == AttributeType.REFERENCE || a.getType() == AttributeType.REFERENCE) {
						ch = true;
						continue;
					}
					// Reference-like attribute names are converted to reference attributes
					if (key.toLowerCase().equals("ref") || key.toLowerCase().endsWith("-ref")
							|| key.toLowerCase().equals("refines") || key.toLowerCase().startsWith("relates-")) {
						ch = true;
						// A list keeps its values but is rewrapped as a list of references. A
						// scalar with a non-null value becomes a single reference built from its
						// string form.
						if (a.getType() == AttributeType.LIST) {
							if (a.getListType() != null && a.getListType() == AttributeType.REFERENCE) {
								continue;
							}
							List<Object> refs = ((ListValue) a.getGValue()).getValues();
							node.attrs().setAttribute(
									new AttributeDefinition(node.getUUId(), en.getKey(),
											new ReferenceValueProvider(AttributeType.LIST,
													new ListValue(AttributeType.REFERENCE, refs)),
											AttributeDefinition.detectFlags(en.getKey())));
							ch = true;
						} else if (a.getType() != AttributeType.REFERENCE && a.getValue() != null) {
							node.attrs().setAttribute(new AttributeDefinition(node.getUUId(), en.getKey(),
									new ReferenceValueProvider(AttributeType.REFERENCE,
											Attribute.valueToString(node.attrs(), a.getType(), a.getValue().toString())),
									AttributeDefinition.detectFlags(en.getKey())));

							ch = true;
						}
					}

				}
			}

			String v = "Пр";
			Attribute a = node.attrs().getAttribute("Производное");
			Object ao = a == null ? null : a.getValue();
			// A trimmed, case-insensitive "true" or "пр" maps to "Пр", and anything else,
			// including null, maps to " ". For example, " TRUE" gives "Пр" and "no" gives " ".
			if (ao == null || (!ao.toString().toLowerCase().trim().equals("true")
					&& !ao.toString().toLowerCase().trim().equals("пр"))) {
				v = " ";
			}
			AppliedEnumValue aev = new AppliedEnumValue(v, null, AttributeType.STRING, "Производное");
			// The attribute is rewritten only when its current value differs from the chosen one,
			// so a repeated run leaves normalised nodes untouched.
			if ((ao == null || !ao.toString().trim().toLowerCase().equals(v.toLowerCase())) && !aev.equals(ao)) {
				node.attrs().setConstAttribute("Производное", aev, 0);
				tosave.add(node);
				ch = true;
			}
			String desc = node.getRawDescription();
			if (desc != null) {
				// This may add nodes to tosave, which execute commits at the end.
				desc = CoreUtils.reworkLibreDesc(node, desc, false, tosave, null);
			}
			if (ch) {
				node.commitAttributes();
			}
		}
	}

	@Override
	public void applySettings(Map<String, String> args) {

	}

}

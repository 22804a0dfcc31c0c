package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TermsStorage;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.ListValue;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the terms of a subtree again and reports each term that a node uses but that no node
 * defines, or that more than one node defines.
 */
public class TermsHandler extends AbstractMassOperation {

	/**
	 * Set by performAction before the walk; performSingleAction relies on it.
	 */
	private TermsStorage ts = null;

	public StringBuilder messages = new StringBuilder();

	public TermsHandler() {
		super("TermsHandler");
	}

	@Override
	public String getName() {
		return "Terms handler";
	}

	@Override
	public void performAction(TreeNode root) {
		// Terms defined or used by nodes added since the last load are read again before the walk.
		ts = root.getTreeDB().getTermsStorage();
		ts.initCaches();
		super.performAction(root);
	}

	@Override
	public void performSingleAction(TreeNode node) {
		if (node.isDisposed()) {
			return;
		}
		// Read from the node itself, not from the index.
		List<String> used = getTerms(node, TermsStorage.USE_TERM);
		used.addAll(getTerms(node, TermsStorage.USE_TERM_ALT));
		if (used.isEmpty()) {
			return;
		}
		Map<String, Set<TreeNode>> defs = ts.getDirectTerms(node);
		for (String term : used) {
			// A term that no node defines is absent from defs, so it is reported as not defined.
			Set<TreeNode> def = defs == null ? null : defs.get(term);
			if (def == null || def.isEmpty()) {
				addMessage("Term '" + term + "' used by '" + node.getUserVisibleName(true) + "' is not defined");
			} else if (def.size() > 1) {
				StringBuilder sb = new StringBuilder();
				for (TreeNode d : def) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append("'" + d.getUserVisibleName(true) + "'");
				}
				addMessage("Term '" + term + "' used by '" + node.getUserVisibleName(true) + "' is defined by " + sb);
			}
		}
	}

	/**
	 * Returns the term names the attribute holds: each item of a list, or the single value.
	 */
	private static List<String> getTerms(TreeNode node, String key) {
		List<String> res = new LinkedList<String>();
		Attribute a = node.attrs().getAttribute(key);
		Object v = a == null ? null : a.getValue();
		if (v instanceof ListValue) {
			for (Object o : ((ListValue) v).getValues()) {
				if (o != null && !o.toString().trim().isEmpty())
					res.add(o.toString().trim());
			}
		} else if (v != null && !v.toString().trim().isEmpty()) {
			res.add(v.toString().trim());
		}
		return res;
	}

	private void addMessage(String s) {
		// Messages are separated by newlines with none at the end; each one is also logged.
		if (messages.length() > 0)
			messages.append("\n");
		messages.append(s);
		RLogger.logInfo(s);
	}

	@Override
	public void applySettings(Map<String, String> args) {

	}

}

/*
 * Has the same shape as CheckerProblem; because it is a separate class, instanceof can tell a
 * warning apart from a problem in a list of marks.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;

/**
 * Класс описывающий предупреждение, выявленное Checker режимом.
 * 
 */
public class CheckerWarning implements IMark {

	private TreeNode target;
	private String description;

	public CheckerWarning(TreeNode target, String description) {
		this.target = target;
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Object getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return target.toString() + ": " + description;
	}
}

/*
 * An IMark that pairs a tree node with the text of a problem found on it; toString joins them as
 * "node: description", so a null target throws there.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;

/**
 * Класс описывающий проблему, выявленную Checker режимом.
 * 
 */
public class CheckerProblem implements IMark {

	private TreeNode target;
	private String description;

	public CheckerProblem(TreeNode target, String description) {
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

/*
 * Contract for a single check on a node, returning the problems it finds.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;

public interface IChecker {
	public CheckerProblem[] check(TreeNode node);
}

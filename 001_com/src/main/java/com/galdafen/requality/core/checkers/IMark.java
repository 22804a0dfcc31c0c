package com.galdafen.requality.core.checkers;

/**
 * Представляет обнаруженную IChecker-окм проблему или другую отметку.
 */
public interface IMark {

	/**
	 * Plain text shown for the problem.
	 */
	String getDescription();

	/**
	 * Usually the TreeNode the mark refers to.
	 */
	Object getTarget();
}

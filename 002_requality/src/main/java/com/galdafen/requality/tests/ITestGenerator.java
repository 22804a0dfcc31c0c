package com.galdafen.requality.tests;

import com.galdafen.requality.core.TreeNode;

/**
 * The generator of tests should provide creating test for node capability.
 */
public interface ITestGenerator {
	/**
	 * Creates new test for the specified node.
	 * 
	 * @param node
	 *            base node, tests should be bound to
	 * @return <code>true</code> if test created successfully, otherwise -
	 *         <code>false</code>
	 */
	public boolean generateTest(TreeNode node, TestDialogProvider parent);

	/**
	 * Defines is generator can be used in the current context, e.g. for node
	 * selected.
	 * 
	 * @param node
	 *            base node, tests should be bound to
	 * @return <code>true</code> if the test generation capability should be
	 *         enabled, otherwise - <code>false</code>
	 */
	public boolean isEnabled(TreeNode node);
}

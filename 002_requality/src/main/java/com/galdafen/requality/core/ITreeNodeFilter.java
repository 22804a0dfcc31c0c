/*
 * Predicate choosing whether a single TreeNode is selected.
 */
package com.galdafen.requality.core;

public interface ITreeNodeFilter {
	boolean select(TreeNode node);
}

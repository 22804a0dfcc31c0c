/*
 * Exposes a single TreeNode through getNode.
 */
package com.galdafen.requality.core;

public interface ITreeNodeProvider {
	TreeNode getNode();
}

/*
 * Maps a list of TreeNodes to the selected list in one call.
 */
package com.galdafen.requality.core;

import java.util.List;

public interface ITreeNodesFilter {
	List<TreeNode> select(List<TreeNode> nodes);
}

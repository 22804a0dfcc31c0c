/*
 * Supplies the current selection as lists of TreeNode grouped under string keys, together with a
 * group id.
 */
package com.galdafen.requality.core;

import java.util.List;
import java.util.Map;

public interface ISelectionProvider {
	Map<String, List<TreeNode>> getSelection();

	String getGroupId();
}

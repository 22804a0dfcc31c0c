/*
 * Pluggable deletion step for tree nodes: a handler reports which nodes it suits, gives warnings,
 * processes a batch and may override a title.
 */
package com.galdafen.requality.core;

import java.util.List;
import java.util.UUID;

import org.eclipse.core.commands.ExecutionException;

public interface IDeleteHandler {
	boolean isSuitableFor(TreeNode node);

	String[] getWarnings(List<TreeNode> nodes);

	void process(List<TreeNode> nodes, List<UUID> deletedNodes, boolean doDelete) throws ExecutionException;

	String titleOverride(List<TreeNode> nodes);
}

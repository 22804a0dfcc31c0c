/*
 * Runs the registered IChecker instances against one tree node at a time, collects the marks they
 * add, and logs each mark. It also keeps a set of nodes counted as checked. doCheck adds the node
 * before the checks and removes it if any checker returns false, so the node stays marked only
 * when every checker lets it through. Callers can also clear or edit this set directly, and the
 * last node checked is kept as the current node.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.ErrorNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Контейнер проверщиков IChecker для запуска на узлах.
 */
public class CheckerContainer {

	private ArrayList<IChecker> checkers = new ArrayList<>();

	public IMark[] check(TreeNode node) {
		return check(node, false);
	}

	private Set<TreeNode> checked = new HashSet<>();

	public IMark[] check(TreeNode node, boolean batch) {
		return doCheck(node, batch);
	}

	protected IMark[] doCheck(TreeNode node, boolean batch) {
		// A disposed node gets null rather than an empty array; it is not marked checked and does
		// not become the current node.
		if (node.isDisposed())
			return null;

		checked.add(node);
		curNode = node;

		ArrayList<IMark> result = new ArrayList<>();
		// All checks run between startChangeRow and stopChangeRow on the node's tree DB, and the
		// finally block makes sure stop runs even if a checker throws.
		node.getTreeDB().startChangeRow();
		try {
			if (node instanceof ErrorNode) {
				result.add(new CheckerProblem(node, "Corrupted element"));
			}
			// The loop runs over a copy of the list, so a checker that calls addChecker during the
			// loop causes no ConcurrentModificationException. For a virtual node no checker is
			// called, and only the ErrorNode mark can appear.
			for (IChecker checker : new ArrayList<IChecker>(checkers)) {
				if (!node.isVirtual() && !checker.check(node, result)) {
					checked.remove(node);
				}
			}
			applyProblemsInfo(result);
		} finally {
			node.getTreeDB().stopChangeRow();
		}

		// The array is typed IMark so that warnings and other marks in the result fit in it.
		return result.toArray(new IMark[0]);
	}

	private TreeNode curNode;

	public TreeNode getNode() {
		return curNode;
	}

	/**
	 * Обработка найденных проблем.
	 */
	protected void applyProblemsInfo(ArrayList<IMark> result) {

		// Marks are only logged here; the method is protected, so a subclass can handle them in
		// another way.
		for (IMark problem : result) {
			RLogger.logInfo(problem);
		}
	}

	public void addChecker(IChecker checker) {
		checkers.add(checker);
	}

	public void clearChecked() {
		checked.clear();
	}

	public boolean isChecked(TreeNode node) {
		return checked.contains(node);
	}

	public void markChecked(TreeNode node) {
		checked.add(node);
	}

	public void markUnChecked(TreeNode node) {
		checked.remove(node);
	}

}

/*
 * Runs every registered checker on one node and gathers their problems into a single list, which
 * applyProblemsInfo then reports. By default each problem is printed. The last node passed to
 * check is kept for getNode.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.nodetypes.ErrorNode;

import java.util.ArrayList;

public class CheckerContainer {
	private ArrayList<IChecker> checkers = new ArrayList<IChecker>();
	private TreeNode curNode;
	public CheckerContainer() {
	}
	public void check(TreeNode node) { check(node,false);}
	public void check(TreeNode node, boolean batch) {
		doCheck(node);
	}
	protected void doCheck(TreeNode node){
		curNode = node;
		ArrayList<CheckerProblem> result = new ArrayList<CheckerProblem>();
		// An ErrorNode gets its "Corrupted element" problem first, ahead of any checker results.
		if (node instanceof ErrorNode) result.add(new CheckerProblem(node, "Corrupted element"));
		ArrayList<IChecker> checkersCopy = new ArrayList<IChecker>(checkers); //make copy to avoid CMEs.
		for(IChecker checker: checkersCopy){
			// Each checker must return an array, never null, because it is iterated directly; an
			// empty array means no problems.
			CheckerProblem[] problems = checker.check(node);
			for(CheckerProblem problem: problems){
				result.add(problem);
			}
		}
		
		applyProblemsInfo(result);
	}
	public TreeNode getNode(){
		return curNode;
	}
	/**
	 * Subclasses can override this to report problems elsewhere. The list may be empty.
	 */
	protected void applyProblemsInfo(ArrayList<CheckerProblem> result) {
		for(CheckerProblem problem : result){
			System.out.println(problem);
		}
	}
	public void addChecker(IChecker checker) {
		checkers.add(checker);
	}
}

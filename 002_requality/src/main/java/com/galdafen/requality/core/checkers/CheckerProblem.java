/*
 * Pairs a node with a text saying what is wrong with it. toString gives "node: description", which
 * is the form CheckerContainer prints.
 */
package com.galdafen.requality.core.checkers;

import com.galdafen.requality.core.TreeNode;

public class CheckerProblem {
	private TreeNode target;
	private String description;
	
	public CheckerProblem(TreeNode target, String description){
		this.target = target;
		this.description = description;
	}
	public String getDescription(){
		return  description;
	}
	public Object getTarget(){
		return target;
	}
	public String toString(){
		return target.toString()+": "+description;
	}
}

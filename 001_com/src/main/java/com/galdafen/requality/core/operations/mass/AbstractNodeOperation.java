package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.TreeNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for tree operations, optionally wrapped in one transaction so a failure rolls back every
 * change made by performAction.
 */
public abstract class AbstractNodeOperation {

	String defcomment = null;
	private boolean ignoreTrans = false;
	private Map<String, String> settings = new HashMap<String, String>();

	/**
	 * Creates new AbstractNodeOperation
	 * 
	 * @param comment
	 *            comment to save with transaction
	 */
	public AbstractNodeOperation(String comment) {
		this.defcomment = comment;
	}

	/**
	 * Applies settings from the map
	 * 
	 * @param args
	 *            the settings
	 */
	public abstract void applySettings(Map<String, String> args);

	/**
	 * Performs the operation on the given parent node. The operation is openned
	 * in the transaction, unless overridden
	 * 
	 * @param root
	 *            the parent node of the operation
	 */
	public boolean execute(TreeNode root) {
		return execute(root, defcomment);
	}

	/**
	 * Performs the operation with specific comment on the given parent node.
	 * The operation is openned in the transaction, unless overridden
	 * 
	 * @param root
	 *            the parent node of the operation
	 * @param comment
	 *            the comment to save to the transaction
	 */
	public boolean execute(TreeNode root, String comment) {
		// With ignoreTrans set, changes go straight to the tree database and nothing undoes them
		// on failure.
		if (!ignoreTrans) {
			// The transaction label combines operation name, root name and the optional comment; a
			// null comment adds nothing.
			if (!root.getTreeDB().startTransaction(getName() + " on '" + root.getUserVisibleName(true) + "'"
					+ (comment != null ? " " + comment : ""))) {
				// If the transaction cannot be started the operation is not run at all.
				return false;
			}
		}
		try {
			performAction(root);
			if (!ignoreTrans) {
				root.getTreeDB().commit();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (!ignoreTrans) {
				root.getTreeDB().rollback();
			}
			return false;
		}

	}

	/**
	 * Returns name of the operation
	 * 
	 * @return name of the operation
	 */
	public abstract String getName();

	/**
	 * Performs active action on the element
	 * 
	 * @param root
	 *            the element to be processed
	 */
	public abstract void performAction(TreeNode root);

	/**
	 * Sets if transactions should be ignored or not
	 * 
	 * @param ignore
	 *            should transactions be ignored
	 */
	public void setIgnoreTransaction(boolean ignore) {
		this.ignoreTrans = ignore;
	}

}

package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.tools.DeepFirstTreeWalker;

/**
 * Base for operations that apply the same per-node action to every node of a subtree.
 */
public abstract class AbstractMassOperation extends AbstractNodeOperation {

	/**
	 * Constructor class for the class
	 * 
	 * @param comment
	 *            the comment to assign to the operation
	 */
	public AbstractMassOperation(String comment) {
		super(comment);
	}

	@Override
	public void performAction(TreeNode root) {
		// The walker flags are passed without comment on their meaning; every node it yields, root
		// included as the walker decides, gets performSingleAction in walk order.
		DeepFirstTreeWalker dftw = new DeepFirstTreeWalker(root, false, false, true);
		for (TreeNode tn : dftw) {
			performSingleAction(tn);
		}
	}

	/**
	 * Should perform the mass operation on the provided node
	 * 
	 * @param node
	 *            the element to be processed
	 */
	public abstract void performSingleAction(TreeNode node);

}

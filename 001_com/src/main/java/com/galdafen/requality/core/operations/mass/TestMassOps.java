package com.galdafen.requality.core.operations.mass;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeNode;

import java.util.Map;

/**
 * Trial operation of the mass operations menu: logs every node of the walk with its type and
 * qualified id, and the number of nodes visited.
 */
public class TestMassOps extends AbstractMassOperation {

	private int count = 0;

	public TestMassOps() {
		super("TestMassOps");
	}

	@Override
	public String getName() {
		return "Test op";
	}

	@Override
	public void performAction(TreeNode root) {
		// Reset so that each run counts from zero.
		count = 0;
		super.performAction(root);
		// Logged after the walk, once every node has been counted.
		RLogger.logInfo(getName() + ": " + count + " nodes visited");
	}

	@Override
	public void performSingleAction(TreeNode node) {
		count++;
		RLogger.logInfo(node.getType() + " " + node.getQualifiedId());
	}

	@Override
	public void applySettings(Map<String, String> args) {

	}

}

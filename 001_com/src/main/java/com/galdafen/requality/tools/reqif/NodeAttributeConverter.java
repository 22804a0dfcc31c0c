/*
 * Declares two-way attribute conversion between a SpecObject and a TreeNode, each direction
 * returning a boolean.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.TreeNode;

public interface NodeAttributeConverter {

	public boolean doors2Requality(SpecObject sobj, TreeNode node, ReqIFModel model);
	
	public boolean requality2Doors(TreeNode node, SpecObject sobj,  ReqIFModel model);
	
}

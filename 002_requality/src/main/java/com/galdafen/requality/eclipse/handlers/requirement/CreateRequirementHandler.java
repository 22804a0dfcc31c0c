/*
 * Adds the single element type "Requirement" to the shared new-element handler, and leaves the
 * per-type attribute hook empty because requirements need no extra attributes.
 */
package com.galdafen.requality.eclipse.handlers.requirement;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.eclipse.handlers.NewElementHandler;

/**
 * Handler that creates new requirements.
 */
public class CreateRequirementHandler extends NewElementHandler {
	
	@Override
	public String[] getElementTypes() {
		return new String[] {"Requirement"};
	}
	
	@Override
	protected void setElementSpecificAttributes(TreeNode child) {
		// do nothing
		
	}

}

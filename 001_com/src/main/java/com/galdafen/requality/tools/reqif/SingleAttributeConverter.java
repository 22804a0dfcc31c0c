/*
 * Contract for converting one attribute value between a tree node and a SpecObject, one method per
 * direction.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;

public interface SingleAttributeConverter {
	public boolean requality2Doors(TreeNode node, Attribute item, SpecObject so,
			ReqIFModel model);

	public boolean doors2Requality(SpecObject so, AbstractAttributeValue av,
			TreeNode node, ReqIFModel model);
}

package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;

/**
 * Two-way mapping between Requality attributes and ReqIF values for one model.
 */
public abstract class AttributeConverter {

	public ReqIFModel model;

	public AttributeConverter(ReqIFModel model) {
		super();
		this.model = model;
	}
	
	/**
	 * Convert value in Requality attribute to REQ-IF values. 
	 * @param node
	 * @param attr
	 */
	abstract void convertRequalityToReqIF(TreeNode node, Attribute attr);
	
	/**
	 * Convert value in REQ-IF values to Requality Attributes.
	 * @param node
	 * @param val
	 */
	abstract void convertReqIFToRequality(TreeNode node, AbstractAttributeValue val);
}

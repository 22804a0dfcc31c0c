/*
 * Applies a list of NodeAttributeConverter objects, in list order, to copy attributes between a
 * TreeNode and a SpecObject, with one method for each direction.
 */
package com.galdafen.requality.tools.reqif;

import com.galdafen.requality.core.TreeNode;

import java.util.LinkedList;
import java.util.List;

public class RequalityReqIfAttributesConverter {
	List<NodeAttributeConverter> converters = new LinkedList<>();
	SingleAttributeConverter sac;

	public RequalityReqIfAttributesConverter(List<NodeAttributeConverter> convs, SingleAttributeConverter def) {
		// The given list is copied, so later changes to the caller's list do not affect this
		// converter.
		this.converters.addAll(convs);
		this.sac = def;
	}
	
	private void registerConverter(NodeAttributeConverter sac) {
		converters.add(sac);
	}

	public void convertReqToDoors(TreeNode node, SpecObject object, ReqIFModel model) {
		for (NodeAttributeConverter converter : converters) {
			converter.requality2Doors(node, object, model);
		}
	}

	public void convertDoorsToReq(SpecObject object, TreeNode node, ReqIFModel model) {
		for (NodeAttributeConverter converter : converters) {
			converter.doors2Requality(object, node, model);
		}
	}
}

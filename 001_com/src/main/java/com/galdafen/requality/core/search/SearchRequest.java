/*
 * Holds a search method with named typed parameters and tests one tree node against them. BY_PATH
 * matches when the node's UUID equals that of the node found in its own tree under the "path"
 * parameter. BY_ATTRIBUTE compares, as strings, the attribute named by "key" with "sample", using
 * the operator named by "op".
 */
package com.galdafen.requality.core.search;

import com.galdafen.requality.core.TreeDB;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.Map;

/**
 * Search request meta information
 *
 */
public class SearchRequest {

	private SearchMethod sm;
	private Map<String,TypedValue> params;

	public SearchRequest(SearchMethod sm,Map<String,TypedValue> params) {
		this.sm=sm;
		this.params=params;
	}

	public SearchMethod getMethod() {
		return sm;
	}

	/**
	 * Casts the parameter's generic value to String; an absent key gives null.
	 */
	public String get(String key) {
		TypedValue typedValue=params.get(key);
		return typedValue == null ? null : (String)typedValue.getGValue();
	}

	public boolean test(TreeNode node) {
		if (node == null)
			return false;
		if (sm == SearchMethod.BY_PATH) {
			TreeDB db=node.getTreeDB();
			TreeNode pathNode=db.getNode(get("path"));
			if (pathNode != null && node.getUUId().equals(pathNode.getUUId()))
				return true;
		} else if (sm == SearchMethod.BY_ATTRIBUTE) {
			String key=(String)params.get("key").getGValue();
			AttributeOperator op=AttributeOperator.valueOf((String)params.get("op").getGValue());
			Object sample=params.get("sample");
			if (sample != null)
				sample=((TypedValue)sample).getValue();

			Attribute attr=node.attrs().getAttribute(key);
			// EMPTY and NOT_EMPTY treat a missing attribute, a null value and an empty string
			// alike, and fall through to false when they fail.
			if (op == AttributeOperator.EMPTY && (attr == null || attr.getValue() == null || attr.getValue().toString().isEmpty()))
				return true;
			else if (op == AttributeOperator.NOT_EMPTY && !(attr == null || attr.getValue() == null || attr.getValue().toString().isEmpty()))
				return true;
			// Missing values compare as empty strings, so CONTAINS with no sample matches every
			// node and EQUALS with no sample matches an absent attribute.
			String attrValue="";
			if (attr != null && attr.getValue() != null)
				attrValue= attr.getValue().toString();
			String sampleValue="";
			if (sample != null)
				sampleValue= sample.toString();
			if (op == AttributeOperator.EQUALS)
				return sampleValue.equals(attrValue);
			else if (op == AttributeOperator.NOT_EQUALS)
				return !sampleValue.equals(attrValue);
			else if (op == AttributeOperator.CONTAINS)
				return attrValue.contains(sampleValue);
			else if (op == AttributeOperator.NOT_CONTAINS && !(attr == null || attr.getValue() == null))
				return !attrValue.contains(sampleValue);
		}
		// Reached for a null method, a failed path match, or NOT_CONTAINS on a missing attribute
		// or null value.
		return false;
	}

	public static SearchRequest restore(Map<String,String> args) {
		return null;
	}
}

/*
 * Contract for an attribute value generator: an attribute type and list type, an item count, a
 * value for each index i on a tree node, settings to load and read, dependencies and a label.
 */
package com.galdafen.requality.core.nodeiterators;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeType;

import java.util.Map;
import java.util.Set;

public interface IAttributeGenerator {

	public AttributeType getAttributeType();
	
	public AttributeType getAttributeListType();

	public Map<String,Object> getSettings();

	public Object getSingleValue(TreeNode treeNode, int i);
	
	public int getItemsCount();

	public Set<String> getDependencies(TreeNode node);

	public String getLabel();

	public void loadSettings(Map<String, Object> settings);
}

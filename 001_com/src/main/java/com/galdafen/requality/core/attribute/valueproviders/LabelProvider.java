/*
 * Supplies a node's label as a read-only string value, formed by the node each time it is asked.
 * The node also reports the label's dependencies. One shared instance serves every node, since it
 * holds no state. It keeps no raw value or stores, and cannot be saved to JSON.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Special read-only provider for labels
 */
public class LabelProvider implements IValueProvider {

	public static String TYPE = "LabelProvider";

	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {
		// Needs a non-null storage, since the label comes from its node.
		return new TypedValue(AttributeType.STRING, as.getNode()
				.formLabel());
	}

	@Override
	public Set<String> getDependencies(AttributeStorage as) {
		return as.getNode().getLabelDeps();
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public TypedValue getRawValue() {
		return null;
	}

	@Override
	public Map<String, Object> getRawStores() {
		return null;
	}

	/**
	 * A single shared instance holds no per-node data, so every node can use the same object.
	 */
	private static LabelProvider instance = new LabelProvider();
	public static IValueProvider getOne() {
		return instance;
	}
	
	@Override
	public void attach(TreeNode node) {
	}

	@Override
	public void detach(TreeNode node) {
	}

	/**
	 * Labels are always computed from the node, so this provider has nothing of its own to save.
	 */
	@Override
	public void saveJSON(JSONObject vpo) throws JSONException {
		throw new UnsupportedOperationException();
	}

	@Override
	public AttributeType getAttributeType() {
		return AttributeType.STRING;
	}

}

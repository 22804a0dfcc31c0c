/*
 * Computes a STRING value holding the resources path of the storage's node, optionally followed by
 * a fixed sub-key. getOne returns one shared instance for a null key and a new instance for any
 * other key. Neither kind keeps per-node state, declares any dependencies or can be saved to JSON.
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

public class NodeResPathVProvider implements IValueProvider {

	public static String TYPE = "NodeResValueProvider";

	private String key = null;

	/**
	 * Package-private; callers obtain instances through getOne.
	 */
	NodeResPathVProvider(String key) {
		this.key = key;
	}

	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {
		// The key argument is ignored and only the constructor's key is appended, e.g. path 'a/b'
		// with key 'img' gives 'a/b/img'.
		String path = as.getNode().getNodeResourcesPath().toString();
		if (this.key != null)
			path += "/" + this.key;
		return new TypedValue(AttributeType.STRING, path);
	}

	@Override
	public Set<String> getDependencies(AttributeStorage as) {
		return NULLDEP;
	}

	private static IValueProvider vp = new NodeResPathVProvider(null);

	public static IValueProvider getOne(String key) {
		if (key == null)
			return vp;
		return new NodeResPathVProvider(key);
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

	@Override
	public void attach(TreeNode tn) {
	}

	@Override
	public void detach(TreeNode tn) {
	}

	@Override
	public void saveJSON(JSONObject vpo) throws JSONException {
		throw new UnsupportedOperationException();
	}

	@Override
	public AttributeType getAttributeType() {
		return AttributeType.STRING;
	}

}

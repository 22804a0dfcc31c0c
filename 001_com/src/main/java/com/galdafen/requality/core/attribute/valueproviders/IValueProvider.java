/*
 * Describes what an attribute value provider supplies: the value computed for a key and storage,
 * the attribute keys that value depends on, a type name, its raw value or raw stores, attach and
 * detach hooks for a node, JSON saving, and the attribute type.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for all attribute value providers
 */
public interface IValueProvider {
	/**
	 * Shared empty set from Collections.emptySet, which cannot be changed, returned by providers
	 * that have no dependencies.
	 */
	public static final Set<String> NULLDEP = Collections.emptySet();

	public TypedValue getTypedValue(String key, AttributeStorage parent);

	public Set<String> getDependencies(AttributeStorage parent);

	public String getType();

	public TypedValue getRawValue();

	public Map<String, Object> getRawStores();
	
	public void attach(TreeNode node);
	
	public void detach(TreeNode node);
	
	public void saveJSON(JSONObject vpo) throws JSONException;
		
	public AttributeType getAttributeType();
}

/*
 * Returns one fixed TypedValue for an attribute, whatever the key or storage passed. It has no
 * dependencies and no raw stores, and attaching or detaching does nothing. Saving writes the value
 * through NodeMapper.saveValue, and two providers are equal when their types match and
 * Attribute.equalsValues accepts their values.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ConstValueProvider implements IValueProvider {

	private TypedValue tv;

	/**
	 * Stores the value directly, without going through init.
	 */
	@SuppressWarnings("unused")
	ConstValueProvider(TypedValue val) {
		tv = val;
	}

	/**
	 * Keeps only the value; origin and settings are ignored.
	 */
	protected void init(UUID origin, TypedValue tv, JSONObject settings) {
		this.tv = tv;
	}

	public static String TYPE = "ConstValueProvider";

	public ConstValueProvider(AttributeType atype, Object value) {
		init(null, new TypedValue(atype, value), null);
	}

	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {
		return tv;
	}

	@Override
	public Set<String> getDependencies(AttributeStorage as) {
		return NULLDEP;
	}

	@Override
	public TypedValue getRawValue() {
		return tv;
	}

	@Override
	public Map<String, Object> getRawStores() {
		return null;
	}

	/**
	 * Compares the attribute types first, then the raw values through Attribute.equalsValues.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConstValueProvider)) {
			return false;
		}
		ConstValueProvider cvp = (ConstValueProvider) obj;
		if (!cvp.tv.getType().equals(tv.getType())) {
			return false;
		}
		return Attribute.equalsValues(cvp.getRawValue(), getRawValue());
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void attach(TreeNode node) {
	}

	@Override
	public void detach(TreeNode node) {
	}

	@Override
	public void saveJSON(JSONObject vpo) throws JSONException {
		NodeMapper.saveValue(vpo, tv);
	}

	@Override
	public AttributeType getAttributeType() {
		return tv.getType();
	}

}

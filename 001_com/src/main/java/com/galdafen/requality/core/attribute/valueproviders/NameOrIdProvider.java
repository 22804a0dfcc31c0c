/*
 * Supplies a computed STRING value equal to the node's name, or its id when the name is null.
 * getOne always returns one shared instance, which keeps no per-node state. The provider reports
 * the name and id attributes as its dependencies, has no raw value or stored settings, and refuses
 * to be saved to JSON.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NameOrIdProvider implements IValueProvider {

	private static String TYPE = "NameOrId";

	/**
	 * toString is applied only to a non-null name; a null name yields getId as it is.
	 */
	private String getNameOrId(TreeNode tn) {
		Object val = tn.getName();
		if (val == null)
			return tn.getId();
		else
			return val.toString();
	}

	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {
		return new TypedValue(AttributeType.STRING,
				getNameOrId(as.getNode()));
	}

	private static IValueProvider vp = new NameOrIdProvider();

	public static IValueProvider getOne() {
		return vp;
	}
	
	/**
	 * This one mutable set is returned by getDependencies to every caller.
	 */
	private static Set<String> nameDep = new HashSet<String>();
	
	static {
		nameDep.add("_name");
		nameDep.add("_id");
	}

	@Override
	public Set<String> getDependencies(AttributeStorage as) {
		return nameDep;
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
		// Nothing is stored, so saving is refused with UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public AttributeType getAttributeType() {
		return AttributeType.STRING;
	}

}

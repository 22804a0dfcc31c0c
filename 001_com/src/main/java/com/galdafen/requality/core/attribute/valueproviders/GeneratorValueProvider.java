/*
 * Computes an attribute value on each request by asking an AttributeGenerator, giving it the
 * storage and the keys the value depends on. Only BY_FORMULA generators report dependencies, found
 * by searching the formula text for work attribute keys. The generator's settings, UUID and type
 * id are exposed as raw stores, and saveJSON writes the UUID and each setting as a nested value
 * object.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneratorValueProvider implements IValueProvider {

	private AttributeGenerator gen;

	/**
	 * Uses a random UUID when none is given, and passes on a filtered copy of the settings.
	 */
	@SuppressWarnings("unused")
	GeneratorValueProvider(UUID guid, Map<String, TypedValue> settings) {
		gen = new AttributeGenerator(guid != null ? guid : UUID.randomUUID(),
				filterMap(settings));
	}

	/**
	 * The caller's map is left unchanged; the removed entries are kept out of the generator's
	 * settings.
	 */
	private static Map<String, TypedValue> filterMap(Map<String, TypedValue> map) {
		Map<String, TypedValue> ret = new HashMap<String, TypedValue>(map);
		ret.remove("attribute_type");
		ret.remove("atribute_list_type");
		ret.remove("uuid");
		return ret;
	}

	public static String TYPE = "GeneratorValueProvider";

	public GeneratorValueProvider(AttributeGenerator ag) {
		gen = ag;
	}

	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {
		return new TypedValue(gen.getAttributeType(), gen.getValue(as,
				getDependencies(as)));
	}

	/**
	 * Matches plain substrings. With keys "a", "ab" and "c" and the formula "a+b", the result is
	 * {"a"}, but the formula "ab" would match both "a" and "ab".
	 */
	@Override
	public Set<String> getDependencies(AttributeStorage as) {
		if (gen.getGeneratorType().getId().equals("BY_FORMULA")) {
			String formula = gen.getFormula();
			if (formula == null) {
				return NULLDEP;
			}
			Set<String> dep = new HashSet<String>();
			for (String s : as.getWorkAttributeKeys()) {
				if (formula.indexOf(s) > -1) {
					dep.add(s);
				}
			}
			return dep;
		}
		return NULLDEP;
	}

	public AttributeGenerator getGenerator() {
		return gen;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * There is no single stored value; the generator's state is reported through getRawStores
	 * instead.
	 */
	@Override
	public TypedValue getRawValue() {
		return null;
	}

	/**
	 * Returns a copy of the settings plus the uuid and the generator type id, so changing the
	 * result does not touch the generator.
	 */
	@Override
	public Map<String, Object> getRawStores() {
		Map<String, Object> all = new HashMap<String, Object>(gen.getSettings());
		all.put("uuid", gen.getUUID());
		all.put("generator_type", gen.getGeneratorType().getId());
		return all;
	}

	@Override
	public void attach(TreeNode node) {
	}

	@Override
	public void detach(TreeNode node) {
	}

	/**
	 * Each setting is written as its own object holding a "value" entry, typed by
	 * AttributeType.getTypedValue; the generator type id is not written here.
	 */
	@Override
	public void saveJSON(JSONObject vpo) throws JSONException {
		vpo.put("uuid", gen.getUUID());
		Map<String, Object> all = new HashMap<String, Object>(gen.getSettings());
		for( String s: all.keySet() ){
			JSONObject obj = new JSONObject();
			TypedValue tv = AttributeType.getTypedValue(all.get(s));
			NodeMapper.valueToJSON(obj, tv.getType(), tv.getValue(), "value");
			vpo.put(s, obj);
		}
	}

	@Override
	public AttributeType getAttributeType() {
		return gen.getAttributeType();
	}

}

/*
 * Builds value providers from JSON settings by looking up a creator registered under the
 * provider's type string. A static map is filled once, when the class loads, with one creator for
 * each of the five provider types. initProvider picks the creator for the requested type and runs
 * it on the settings object. An unknown type, or a creator that throws JSONException, yields null
 * instead of an exception; the shared instance from getOne has no fields of its own.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.TypedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Фабрика для создания провайдеров значений.
 * 
 */
public class VPFactory {
	/**
	 * Соответствие строкового представления типа и конструктора нужного
	 * провайдера.
	 */
	private static Map<String, IVPCreator> constrs = new HashMap<String, IVPCreator>();

	private static VPFactory ft = new VPFactory();

	static {
		// The map field is declared above this block, and static initializers run in textual
		// order, so the map already exists here; moving its declaration below the block would
		// leave it null.
		constrs.put(ConstValueProvider.TYPE, new IVPCreator() {

			@Override
			public IValueProvider create(JSONObject object) throws JSONException {
				// Constant and reference providers take only the typed value that
				// NodeMapper.loadValue reads from the whole settings object.
				return new ConstValueProvider(NodeMapper.loadValue(object));
			}
		});
		constrs.put(ReferenceValueProvider.TYPE, new IVPCreator() {

			@Override
			public IValueProvider create(JSONObject object) throws JSONException {
				return new ReferenceValueProvider(NodeMapper.loadValue(object));
			}
		});
		constrs.put(TemplValueProvider.TYPE, new IVPCreator() {

			@Override
			public IValueProvider create(JSONObject object) throws JSONException {
				Set<String> deps = new HashSet<String>();
				// The "deps" array is optional: without it the provider gets an empty set, and
				// duplicate names collapse into one entry.
				if (object.has("deps")) {
					JSONArray ar = object.getJSONArray("deps");
					for (int i = 0; i < ar.length(); i++) {
						deps.add(ar.getString(i));
					}
				}
				TypedValue tv = NodeMapper.loadValue(object);
				return new TemplValueProvider(tv, deps);
			}
		});
		constrs.put(HtmlValueProvider.TYPE, new IVPCreator() {

			@Override
			public IValueProvider create(JSONObject object) throws JSONException {
				Set<String> deps = new HashSet<String>();
				if (object.has("deps")) {
					JSONArray ar = object.getJSONArray("deps");
					for (int i = 0; i < ar.length(); i++) {
						deps.add(ar.getString(i));
					}
				}
				TypedValue tv = NodeMapper.loadValue(object);
				// Each HTML provider gets its own path under the core temp directory, made unique
				// by a random UUID; deleteOnExit registers that path for removal when the JVM
				// exits.
				File f = CoreUtils.getTempDir().resolve("htmlvp" + UUID.randomUUID().toString()).toFile();
				f.deleteOnExit();
				return new HtmlValueProvider(tv.getType(), tv.getValue(), deps, f, new ArrayList<File>());
			}
		});
		constrs.put(GeneratorValueProvider.TYPE, new IVPCreator() {

			@Override
			public IValueProvider create(JSONObject object) throws JSONException {
				// A missing "uuid" key makes getString throw JSONException, which initProvider
				// turns into null; a malformed UUID string makes fromString throw
				// IllegalArgumentException, which is not caught.
				UUID uid = UUID.fromString(object.getString("uuid"));
				Set<String> deps = new HashSet<String>();
				Map<String, TypedValue> setts = new HashMap<String, TypedValue>();
				// Every key goes into the settings map, "uuid" included: a value that is a JSON
				// object is read with loadValue, and any other value is read as a string and
				// converted by Attribute.getTypedValue.
				for (Iterator<String> iterator = object.keys(); iterator.hasNext();) {
					Object o = iterator.next();
					if (o != null) {
						JSONObject jo = object.optJSONObject(o.toString());
						if (jo != null) {
							setts.put(o.toString(), NodeMapper.loadValue(jo));
						} else {
							setts.put(o.toString(), Attribute.getTypedValue(object.getString(o.toString())));
						}
					}
				}
				return new GeneratorValueProvider(uid, setts);
			}
		});
	}

	/**
	 * Инициализация нового провайдера.
	 * 
	 * @param type
	 *            тип провайдера.
	 * @param origin
	 *            узел-владелец аттрибута.
	 * @param set
	 *            параметры инициализации.
	 * 
	 * @return Новый провайдер значений.
	 */
	public static IValueProvider initProvider(String type, UUID origin, JSONObject set) {

		IVPCreator c = constrs.get(type);
		if (c == null) {
			return null;
		}
		IValueProvider cs = null;

		// Only JSONException is caught here; it is printed and leaves cs null, so the caller gets
		// null. Other runtime exceptions propagate.
		try {
			cs = c.create(set);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (cs == null) {
			return null;
		}
		return cs;
	}

	public static VPFactory getOne() {
		return ft;
	}
}

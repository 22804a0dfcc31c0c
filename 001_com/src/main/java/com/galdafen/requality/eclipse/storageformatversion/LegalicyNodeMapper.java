/*
 * Converts a tree node's attribute definitions between JSON text and AttributeDefinition objects,
 * using only static methods and no shared state. On reading, getAttributes tries three layouts
 * from newest to oldest, and each attempt starts from an emptied list. Definitions that share a
 * key are then reduced to one per key. Values are decoded by type-dispatching helpers that recurse
 * into lists, enum definitions and applied enums. On writing, every toJSON overload ends in the
 * three-argument version, which emits only the 0.21.1 layout through valueToJSON and leaves out
 * fields that the reader fills with defaults.
 */
package com.galdafen.requality.eclipse.storageformatversion;

import static com.galdafen.requality.core.attribute.AttributeAvailability.LOCAL;
import static com.galdafen.requality.core.attribute.AttributeDefinition.detectFlags;
import static com.galdafen.requality.core.attribute.AttributeDefinition.detectValueProvider;
import static com.galdafen.requality.core.attribute.AttributeType.BOOL;
import static com.galdafen.requality.core.attribute.AttributeType.ENUM;
import static com.galdafen.requality.core.attribute.AttributeType.ENUM_DEFINITION;
import static com.galdafen.requality.core.attribute.AttributeType.HTML;
import static com.galdafen.requality.core.attribute.AttributeType.LIST;
import static com.galdafen.requality.core.attribute.AttributeType.REFERENCE;
import static com.galdafen.requality.core.attribute.AttributeType.STRING;

import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.FVPDetectResult;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.Version;
import com.galdafen.requality.core.attribute.valueproviders.GeneratorValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.IValueProvider;
import com.galdafen.requality.core.nodeiterators.AttributeValueIteratorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Базовая реализация функций для работы с атрибутом
 */
public class LegalicyNodeMapper {

	/**
	 * Decodes a 0.21.1 list whose element type defaults to STRING when "elements_type" is absent.
	 * Object elements, one {"value": ...} per element as valueToJSON writes them, are decoded with
	 * the element type, and bare JSON primitives are kept as read. A missing "value" gives null,
	 * not an empty list.
	 */
	private static Object listFrom0_21_1JSON(JSONObject json) throws JSONException {
		if (!json.has("value"))
			return null;
		AttributeType ltype = AttributeType.STRING;
		if (json.has("elements_type"))
			ltype = AttributeType.valueOf(json.getString("elements_type"));
		ArrayList<Object> attrLst = new ArrayList<>();
		JSONArray vals = json.getJSONArray("value");
		for (int j = 0; j < vals.length(); j++) {
			Object o = vals.get(j);
			if (o instanceof JSONObject) {
				attrLst.add(valueFrom0_21_1JSON(ltype, vals.getJSONObject(j)));
			} else
				attrLst.add(o);
		}
		return new ListValue(ltype, attrLst);
	}

	/**
	 * Reads an applied enum whose fields sit flat in one object: the element type, the selected
	 * value decoded with that type, an optional comment and the "enum_key". getString throws
	 * JSONException when "enum_key" is missing. Without "elements_type" the result is null.
	 */
	private static AppliedEnumValue appliedEnumFrom0_21_1JSON(JSONObject json) throws JSONException {
		if (!json.has("elements_type"))
			return null;
		AttributeType at = AttributeType.valueOf(json.getString("elements_type"));
		EnumValue ev = enumFrom0_21_1JSON(at, json);
		return new AppliedEnumValue(ev.getValue(), ev.getComment(), at, json.getString("enum_key"));
	}

	/**
	 * Every array item must be a JSON object, because getJSONObject throws for a bare primitive;
	 * the list reader accepts both.
	 */
	private static EnumDefinitionValue enumDefinitionFrom0_21_1JSON(JSONObject json) throws JSONException {
		if (!json.has("value"))
			return null;
		JSONArray vals = json.getJSONArray("value");
		AttributeType ltype = AttributeType.STRING;
		if (json.has("elements_type"))
			ltype = AttributeType.valueOf(json.getString("elements_type"));
		EnumDefinitionValue edv = new EnumDefinitionValue(ltype, new ArrayList<>());
		for (int j = 0; j < vals.length(); j++)
			edv.addEnumValue(enumFrom0_21_1JSON(ltype, vals.getJSONObject(j)));
		return edv;
	}

	/**
	 * Value and comment share one object, matching what enumValueToJSON writes; a missing comment
	 * stays null.
	 */
	private static EnumValue enumFrom0_21_1JSON(AttributeType at, JSONObject json) throws JSONException {
		Object val = valueFrom0_21_1JSON(at, json);
		String comm = null;
		if (json.has("comment"))
			comm = json.getString("comment");
		return new EnumValue(val, comm);
	}

	/**
	 * Central type dispatch for 0.21.1 values, returning null whenever the entry holds no usable
	 * value. ENUM reads sibling fields rather than "value", and LIST and ENUM_DEFINITION read
	 * "value" as an array.
	 */
	private static Object valueFrom0_21_1JSON(AttributeType type, JSONObject json) throws JSONException {
		Object value;
		if (type == BOOL) {
			if (!json.has("value"))
				return null;
			String v = json.getString("value");
			// TODO: Исправить по - нормальному !!!
			if ("true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v))
				value = Boolean.valueOf(v);
			else
				value = v;
		} else if (type == LIST) {
			value = listFrom0_21_1JSON(json);
		} else if (type == ENUM_DEFINITION) {
			value = enumDefinitionFrom0_21_1JSON(json);
		} else if (type == REFERENCE) {
			if (!json.has("value"))
				return null;
			else
				value = json.getString("value");
		} else if (type == ENUM) {
			value = appliedEnumFrom0_21_1JSON(json);
		} else {
			if (!json.has("value"))
				return null;
			try {
				if (!json.has("value"))
					value = AttributeType.getDefaultValue(type);
				else
					value = type.fromString(json.getString("value"));
			} catch (Exception e) {
				// A failed conversion is absorbed here and the attribute keeps its text. If the
				// exception propagated instead, load0_21_1 would throw and getAttributes would
				// drop the whole node into the older-format fallbacks.
				value = json.getString("value");
			}
		}
		return value;
	}

	/**
	 * Flags are derived from the key alone and then passed with type and value to
	 * detectValueProvider, so the provider choice can depend on them. Both are returned together
	 * for the AttributeDefinition constructor.
	 */
	private static FVPDetectResult detectFVP(String key, AttributeType type, Object val) {
		byte flag = detectFlags(key);
		IValueProvider vp = detectValueProvider(key, type, flag, val);
		return new FVPDetectResult(vp, flag);
	}

	/**
	 * Returns null only for a null string; text that fits none of the three layouts yields an
	 * empty map. If the text is not JSON at all, obj stays null, both fallbacks fail on it, and
	 * the result ends empty.
	 */
	public static Map<String, AttributeDefinition> getAttributes(UUID uuid, String nodeString) throws JSONException {
		if (nodeString == null) {
			return null;
		} else {
			List<AttributeDefinition> result = new LinkedList<>();
			JSONObject obj = null;
			try {
				// Используем формат 0.21.1
				{
					obj = new JSONObject(nodeString);
					JSONObject attrObj = obj.getJSONObject("attributes");
					load0_21_1(uuid, result, attrObj);
				}
			} catch (Exception e) {
				// The stack trace and the raw node text are logged whenever the 0.21.1 layout
				// fails, even when an older layout then succeeds.
				e.printStackTrace();
				RLogger.logInfo(nodeString);
				// Files older than 0.21.1 hold the attributes either as an object of
				// "key"/"type" entries or as an array.
				result.clear();
				try {
					loadSemiOldFormat(uuid, result, obj.getJSONObject("attributes"));
				} catch (Exception e1) {
					result.clear();
					try {
						loadOldFormat(uuid, result, obj.getJSONArray("attributes"));
					} catch (Exception e2) {
						result.clear();
					}
				}
			}

			// The first definition read for a key is kept unless a later one with the same key is
			// reported more visible by isMoreVisible, checked against the node's uuid.
			Map<String, AttributeDefinition> ret = new HashMap<>();
			for (AttributeDefinition def : result) {
				if (!ret.containsKey(def.getKey())) {
					ret.put(def.getKey(), def);
				} else {
					AttributeDefinition existing = ret.get(def.getKey());
					if (def.isMoreVisible(null, existing, uuid, true)) {
						ret.put(def.getKey(), def);
					}
				}
			}

			return ret;
		}
	}

	/**
	 * Reads the 0.21.1 layout: an object whose values carry optional type, origin, availability,
	 * version and generator fields. Each absent field defaults to STRING, the node uuid, LOCAL and
	 * zero respectively.
	 */
	private static void load0_21_1(UUID uuid, List<AttributeDefinition> result, JSONObject attr) throws JSONException {
		String[] jnames = JSONObject.getNames(attr);
		// Для пустого объекта JSONObject.getNames(attr) возвращает null
		if (jnames == null) {
			return;
		}
		for (String jkey : jnames) {
			JSONObject entry = attr.getJSONObject(jkey);
			UUID origin = uuid;
			AttributeType type = STRING;
			String key = jkey;
			// Ключ может иметь вид "<uuid источника>-<ключ>"
			if (key.length() > 37 && key.charAt(36) == '-')
				try {
					origin = UUID.fromString(key.substring(0, 36));
					key = key.substring(37);
				} catch (Exception e) {

				}
			if (entry.has("key")) {
				key = entry.getString("key");
			}

			if (entry.has("type")) {
				String s = entry.getString("type");
				// valueOf throws IllegalArgumentException for an unknown type name, which aborts
				// this layout and sends getAttributes to the fallbacks.
				type = AttributeType.valueOf(s);
			}
			Object value = null;
			value = valueFrom0_21_1JSON(type, entry);

			if (entry.has("origin")) {
				String or = entry.getString("origin");
				origin = UUID.fromString(or);
			}

			AttributeAvailability pa = LOCAL;
			if (entry.has("availability")) {
				String avail = entry.getString("availability");
				pa = AttributeAvailability.valueOf(avail);
			}

			Version v = Version.getZero();
			if (entry.has("version")) {
				v = Version.fromString(entry.getString("version"));
			}

			AttributeDefinition rattr;
			if (entry.has("generator")) {
				// Генератор может иметь тип список
				JSONObject obj = entry.getJSONObject("generator");
				Map<String, TypedValue> setts = new HashMap<>();
				JSONObject set = obj.getJSONObject("settings");
				JSONArray names = set.names();
				if (names != null)
					for (int i = 0; i < names.length(); i++) {
						try {
							JSONObject jo = set.getJSONObject(names.getString(i));
							setts.put(names.getString(i), new TypedValue(LIST, listFrom0_21_1JSON(jo)));
						} catch (JSONException e) {
							setts.put(names.getString(i), Attribute.getTypedValue(set.get(names.getString(i))));
						}
					}
				AttributeType at = STRING;
				if (obj.has("attribute_type")) {
					// The type is stored as an ordinal, since toJSON writes adapt(type).ordinal(),
					// so saved files depend on the declaration order of AttributeType. An
					// out-of-range number throws.
					at = AttributeType.values()[Integer.parseInt(obj.getString("attribute_type"))];
				}
				value = valueFrom0_21_1JSON(at, entry);
				// Without "generator_type" the generator defaults to FORMULA, and the chosen id is
				// stored among the settings under "generator_type".
				AttributeValueIteratorType gt = AttributeValueIteratorType.FORMULA;
				if (obj.has("generator_type")) {
					String go = obj.getString("generator_type");
					if (go != null)
						gt = AttributeValueIteratorType.fromId(go);
				}
				setts.put("generator_type", new TypedValue(STRING, gt.getId()));
				AttributeGenerator ag = new AttributeGenerator(UUID.fromString(obj.getString("uuid")), setts);
				// The value comes from the generator provider, while the flags are still derived
				// from the key.
				rattr = new AttributeDefinition(origin, key, pa, new GeneratorValueProvider(ag), detectFlags(key));
			} else {
				FVPDetectResult det = detectFVP(key, type, value);
				rattr = new AttributeDefinition(origin, key, pa, det.valueProvider, det.flag);
			}
			result.add(rattr);
		}
	}

	/**
	 * Reads the layout that predates 0.21.1. It is also an object of entries, but every entry must
	 * have "key" and "type", and lists and enum definitions use the older encodings.
	 */
	private static void loadSemiOldFormat(UUID uuid, List<AttributeDefinition> result, JSONObject attr) throws JSONException {
		for (String jkey : JSONObject.getNames(attr)) {
			JSONObject entry = attr.getJSONObject(jkey);
			String key = entry.getString("key");
			UUID origin = uuid;
			AttributeType type = AttributeType.valueOf(entry.getString("type"));

			Object value = null;

			if (type == BOOL) {
				String v = entry.getString("value");
				// TODO: Исправить по - нормальному !!!
				if ("true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v))
					value = Boolean.valueOf(v);
				else
					value = v;
			} else if (type == LIST) {
				value = oldListFromJSON(entry);
			} else if (type == ENUM_DEFINITION) {
				value = oldMapFromJSON(entry);
			} else if (type == REFERENCE) {
				value = entry.getString("value");
			} else if (type == ENUM) {
				String comm = null;
				if (entry.has("comment"))
					comm = entry.getString("comment");
				// In this layout the applied enum's selection is read as a string from
				// "last_value"; "elements_type" and "enum_key" are required.
				value = new AppliedEnumValue(entry.getString("last_value"), comm, AttributeType.valueOf(entry.getString("elements_type")), entry.getString("enum_key"));
			} else {
				try {
					value = type.fromString(entry.getString("value"));
				} catch (Exception e) {
					value = entry.getString("value");
				}
			}

			// A missing or unparseable origin or availability keeps its default, because the
			// exception is swallowed. In load0_21_1 the same bad value aborts the layout.
			try {
				String or = entry.getString("origin");
				origin = UUID.fromString(or);
			} catch (Exception e) {

			}

			AttributeAvailability pa = LOCAL;
			try {
				String avail = entry.getString("availability");
				pa = AttributeAvailability.valueOf(avail);
			} catch (Exception e) {

			}

			Version v = Version.getZero();
			if (entry.has("version")) {
				v = Version.fromString(entry.getString("version"));
			}

			AttributeDefinition rattr;
			if (entry.has("generator")) {
				// Генератор может иметь тип список
				JSONObject obj = entry.getJSONObject("generator");
				Map<String, TypedValue> setts = new HashMap<>();
				JSONObject set = obj.getJSONObject("settings");
				JSONArray names = set.names();
				if (names != null)
					for (int i = 0; i < names.length(); i++) {
						try {
							JSONObject jo = set.getJSONObject(names.getString(i));
							setts.put(names.getString(i), new TypedValue(LIST, listFrom0_21_1JSON(jo)));
						} catch (JSONException e) {
							setts.put(names.getString(i), Attribute.getTypedValue(set.get(names.getString(i))));
						}
					}
				AttributeType at = STRING;
				// This layout reads the ordinal under "atribute_type", not the "attribute_type"
				// name that load0_21_1 reads.
				if (obj.has("atribute_type")) {
					at = AttributeType.values()[Integer.parseInt(obj.getString("atribute_type"))];
				}
				value = valueFrom0_21_1JSON(at, entry);
				AttributeGenerator ag = new AttributeGenerator(UUID.fromString(obj.getString("uuid")), setts);
				// Here "generator_type" is required, since getString throws without it, and the
				// type is set directly on the generator rather than kept in the settings.
				ag.setGeneratorType(AttributeValueIteratorType.fromId(obj.getString("generator_type")));

				rattr = new AttributeDefinition(origin, key, pa, new GeneratorValueProvider(ag), detectFlags(key));
			} else {
				FVPDetectResult res = detectFVP(key, type, value);
				rattr = new AttributeDefinition(origin, key, pa, res.valueProvider, res.flag);
			}
			result.add(rattr);
		}
	}

	/**
	 * In the older list encoding, elements are plain strings converted with the element type's
	 * fromString. Nested LIST and ENUM_DEFINITION elements are objects decoded recursively.
	 */
	private static Object oldListFromJSON(JSONObject json) throws JSONException {
		ArrayList<Object> attrLst = new ArrayList<>();
		JSONArray vals = json.getJSONArray("value");
		AttributeType ltype = AttributeType.STRING;
		if (json.has("elements_type")) {
			ltype = AttributeType.valueOf(json.getString("elements_type"));
		}
		// List должен хранить в себе либо примитивные значения, либо EnumValue, либо List - не более
		if (ltype == LIST || ltype == ENUM_DEFINITION) {
			if (ltype == LIST)
				for (int j = 0; j < vals.length(); j++)
					attrLst.add(oldListFromJSON(vals.getJSONObject(j)));
			if (ltype == ENUM_DEFINITION)
				for (int j = 0; j < vals.length(); j++)
					attrLst.add(oldMapFromJSON(vals.getJSONObject(j)));
		} else {
			for (int j = 0; j < vals.length(); j++)
				attrLst.add(ltype.fromString(vals.getString(j)));
		}

		return new ListValue(ltype, attrLst);
	}

	/**
	 * Old enum definitions keep their comments in a separate "comments" array matched to "value"
	 * by index. An empty comment string becomes null, and a comments array shorter than "value"
	 * makes getString throw.
	 */
	private static Object oldMapFromJSON(JSONObject json) throws JSONException {
		List<EnumValue> evals = new ArrayList<>();
		JSONArray vals = json.getJSONArray("value");
		JSONArray valsComments = null;
		if (json.has("comments"))
			valsComments = json.getJSONArray("comments");
		AttributeType ltype = AttributeType.STRING;
		if (json.has("elements_type")) {
			ltype = AttributeType.valueOf(json.getString("elements_type"));
		}
		// List должен хранить в себе либо примитивные значения, либо EnumValue, либо List - не более
		if (ltype == LIST || ltype == ENUM_DEFINITION) {
			if (ltype == LIST)
				for (int j = 0; j < vals.length(); j++)
					evals.add(new EnumValue(oldListFromJSON(vals.getJSONObject(j)), valsComments == null ? null : (valsComments.getString(j).equals("") ? null : valsComments.getString(j))));
			if (ltype == ENUM_DEFINITION)
				for (int j = 0; j < vals.length(); j++)
					evals.add(new EnumValue(oldMapFromJSON(vals.getJSONObject(j)), valsComments == null ? null : (valsComments.getString(j).equals("") ? null : valsComments.getString(j))));
		} else {
			// Plain enum values stay strings and are not converted with the element type.
			for (int j = 0; j < vals.length(); j++)
				evals.add(new EnumValue(vals.getString(j), valsComments == null ? null : (valsComments.getString(j).equals("") ? null : valsComments.getString(j))));
		}
		return new EnumDefinitionValue(ltype, evals);
	}

	/**
	 * The oldest layout is a JSON array whose entries must each have "type", "key" and "value".
	 * Every definition gets the node's own uuid as origin and LOCAL availability.
	 */
	private static void loadOldFormat(UUID uuid, List<AttributeDefinition> result, JSONArray attr) throws JSONException {
		for (int i = 0; i < attr.length(); i++) {
			JSONObject entry = attr.getJSONObject(i);
			AttributeType type = AttributeType.valueOf(entry.getString("type"));
			String key = entry.getString("key");
			Object value = null;
			Version v = Version.getZero();
			if (entry.has("version")) {
				v = Version.fromString(entry.getString("version"));
			}
			// Lists in this layout are always string lists, whatever their contents.
			if (type == LIST) {
				ArrayList<Object> attrLst = new ArrayList<>();
				JSONArray vals = entry.getJSONArray("value");
				for (int j = 0; j < vals.length(); j++) {
					attrLst.add(vals.getString(j));
				}
				value = new ListValue(STRING, attrLst);
			} else {
				value = type.fromString(entry.getString("value"));
			}
			FVPDetectResult res = detectFVP(key, type, value);
			result.add(new AttributeDefinition(uuid, key, LOCAL, res.valueProvider, res.flag));
		}
	}

	public static final JSONObject toJSON(TreeNode node) throws JSONException {
		// The node's own UUID becomes the owner that each attribute's origin is compared with.
		return toJSON(node.getUUId(), node.attrs().getLMap().values());
	}

	public static final JSONObject toJSON(UUID uuid, Collection<Attribute> collection) throws JSONException {
		return toJSON(uuid, collection, false);
	}

	/**
	 * Applied to every type that gets written, so HTML attributes, HTML list elements and HTML
	 * generator types are stored as STRING and come back as STRING.
	 */
	public static AttributeType adapt(AttributeType at) {
		if (at == HTML) // Для совместимости и корректной сериализации, html - это string
			return STRING;
		return at;
	}

	/**
	 * An attribute is written only when it has a raw value and either originates from uuid or has
	 * a key starting with "_", and never when the key starts with "_%id". For example, "_note"
	 * from another origin is written with an "origin" field, while "title" from another origin is
	 * skipped.
	 */
	public static final JSONObject toJSON(UUID uuid, Collection<Attribute> collection, boolean kdup) throws JSONException {
		JSONObject result = null;
		result = new JSONObject();
		result.put("uuid", uuid);
		JSONObject attrs = new JSONObject();
		for (Attribute attribute : collection) {
			if (attribute.getDefinition().getRawValue() != null && (attribute.getOrigin().equals(uuid) || attribute.getKey().startsWith("_"))
					&& !attribute.getKey().startsWith("_%id")) {
				JSONObject attrObj = new JSONObject();
				// Fields equal to the reader's defaults are left out: a STRING type, the own
				// origin and LOCAL availability. load0_21_1 restores them on reading.
				if (attribute.getType() != STRING)
					attrObj.put("type", adapt(attribute.getType()));
				if (!attribute.getOrigin().equals(uuid))
					attrObj.put("origin", attribute.getOrigin());
				// Value fields go flat into the attribute object, beside type and origin, which is
				// where valueFrom0_21_1JSON looks for them.
				valueToJSON(attrObj, adapt(attribute.getType()), adapt(attribute.getType()), attribute.getDefinition().getRawValue().getGValue());
				if (!attribute.getAvailability().equals(AttributeAvailability.LOCAL))
					attrObj.put("availability", attribute.getAvailability().name());
				AttributeGenerator ag = null;
				if (attribute.getDefinition().getValueProvider() instanceof GeneratorValueProvider)
					ag = ((GeneratorValueProvider) attribute.getDefinition().getValueProvider()).getGenerator();
				if (ag != null) {
					JSONObject genObj = new JSONObject();
					genObj.put("uuid", ag.getUUID());
					// Представление в json делаем 0.21.1-совместимым
					genObj.put("attribute_type", adapt(ag.getAttributeType()).ordinal());
					if (ag.getAttributeListType() != null)
						genObj.put("atribute_list_type", ag.getAttributeListType().ordinal());
					genObj.put("generator_type", ag.getGeneratorType().getId());
					JSONObject genAttrs = new JSONObject();
					Map<String, TypedValue> setts = ag.getSettings();
					for (String s : setts.keySet()) {
						// LIST settings are written as 0.21.1 list objects so that load0_21_1
						// decodes them with listFrom0_21_1JSON; other settings are put as their
						// TypedValue.
						if (setts.get(s).getType() == LIST) {
							// Спецификация 0.21.1
							JSONObject val = new JSONObject();
							valueToJSON(val, LIST, LIST, setts.get(s).getValue());
							genAttrs.put(s, val);
						} else
							genAttrs.put(s, setts.get(s));
					}
					genObj.put("settings", genAttrs);
					attrObj.put("generator", genObj);
				}
				attrs.put(kdup ? attribute.getKey() : attribute.getKey(), attrObj);
			}
		}
		result.put("attributes", attrs);

		return result;
	}

	/**
	 * rawType selects the ENUM and ENUM_DEFINITION branches and resType selects the LIST branch;
	 * every call in this class passes the same type for both. A null value writes nothing, so the
	 * reader finds no "value" and yields null. Example: a string list of "a" and "b" becomes
	 * "elements_type" plus "value": [{"value":"a"},{"value":"b"}].
	 */
	private static void valueToJSON(JSONObject attrObj, AttributeType rawType, AttributeType resType, Object rawValue) throws JSONException {
		if (rawType.equals(ENUM)) {
			AppliedEnumValue aev = (AppliedEnumValue) rawValue;
			if (aev == null)
				return;
			attrObj.put("elements_type", adapt(aev.getType()));
			attrObj.put("enum_key", aev.getBaseKey());
			attrObj.put("comment", aev.getComment());
			// The selected value is written into the same object as enum_key and comment, as
			// appliedEnumFrom0_21_1JSON expects.
			valueToJSON(attrObj, adapt(aev.getType()), adapt(aev.getType()), aev.getValue());
		} else if (resType == LIST) {
			JSONArray lst = new JSONArray();
			ListValue lv = (ListValue) rawValue;
			if (rawValue == null)
				return;
			AttributeType at = adapt(lv.getType());
			attrObj.put("elements_type", at);

			// Each element gets its own object, so listFrom0_21_1JSON sees a JSONObject and
			// decodes it with the element type.
			for (Object o : lv) {
				JSONObject jso = new JSONObject();
				valueToJSON(jso, at, at, o);
				lst.put(jso);
			}
			attrObj.put("value", lst);
		} else if (rawType == ENUM_DEFINITION) {
			JSONArray lst = new JSONArray();
			EnumDefinitionValue edv = (EnumDefinitionValue) rawValue;
			if (edv == null)
				return;
			attrObj.put("elements_type", adapt(edv.getType()));
			for (EnumValue ev : edv.getValues()) {
				JSONObject jo = enumValueToJSON(adapt(edv.getType()), ev);
				// Null enum entries produce null and are dropped, so the written array can be
				// shorter than getValues().
				if (jo != null)
					lst.put(jo);
			}

			attrObj.put("value", lst);
		} else {
			if (rawValue == null)
				return;
			attrObj.put("value", rawValue);
		}
	}

	/**
	 * Writes the optional comment beside the value, the shape that enumFrom0_21_1JSON reads back.
	 */
	private static JSONObject enumValueToJSON(AttributeType at, EnumValue ev) throws JSONException {
		if (ev == null)
			return null;
		JSONObject jo = new JSONObject();
		if (ev.getComment() != null)
			jo.put("comment", ev.getComment());
		valueToJSON(jo, at, at, ev.getValue());
		return jo;
	}

	/**
	 * Null map values are skipped, and the map's keys are not used; each attribute is written
	 * under its own getKey.
	 */
	public static JSONObject toJSON(UUID uid, Map<String, Attribute> map) throws JSONException {
		List<Attribute> coll = new LinkedList<>();
		for (String s : map.keySet())
			if (map.get(s) != null)
				coll.add(map.get(s));

		return toJSON(uid, coll);
	}

}

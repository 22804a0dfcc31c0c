package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.nodeiterators.AttributeValueIteratorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeMapper {

	private NodeMapper() {
	}

	/**
	 * Returns null for a null input string; a missing or malformed "uuid" field throws
	 * JSONException instead.
	 */
	public static UUID getUUId(final String nodeString) throws JSONException {
		if (nodeString == null) {
			return null;
		}

		final JSONObject obj = new JSONObject(nodeString);
		return UUID.fromString(obj.getString("uuid"));
	}

	/**
	 * Tries three layouts in turn: the current object form, an older object form, then a JSON
	 * array. Each fallback starts from an empty result only if the earlier loader failed before
	 * adding anything, since attributes added before a failure stay in the set. If all three fail,
	 * the result may be empty; it is null only for a null string.
	 */
	public static Collection<Attribute> getAttributes(final UUID uuid,
			final String nodeString) throws JSONException {
		if (nodeString == null) {
			return null;
		}

		// A HashSet, so duplicate attributes (by Attribute's equals) collapse and iteration order
		// is not kept.
		final Collection<Attribute> result = new HashSet<Attribute>();
		final JSONObject obj = new JSONObject(nodeString);
		try {
			final JSONObject attrObj = obj.getJSONObject("attributes");
			loadNewFormat(uuid, result, attrObj);
		} catch (final Exception e) {
			try {
				final JSONObject attrObj = obj.getJSONObject("attributes");
				loadSemiOldFormat(uuid, result, attrObj);
			} catch (final Exception ex) {
				try {
					final JSONArray attrObj = obj.getJSONArray("attributes");
					loadOldFormat(uuid, result, attrObj);
				} catch (final Exception e2) {

				}
			}
		}

		return result;
	}

	/**
	 * Object-keyed layout where list and enum-definition values use the older flat encodings. An
	 * ENUM value is rebuilt from "last_value" with no comment.
	 */
	private static void loadSemiOldFormat(final UUID uuid,
			final Collection<Attribute> result, final JSONObject attr)
			throws JSONException {
		for (final String key : JSONObject.getNames(attr)) {
			final JSONObject a = attr.getJSONObject(key);
			UUID origin = uuid;
			final AttributeType type = AttributeType.valueOf(a
					.getString("type"));
			Object value = null;
			AttributeType ltype = null;
			if (type == AttributeType.BOOL) {
				final String v = a.getString("value");
				// Only a case-insensitive "true" becomes Boolean.TRUE. Any other text, including
				// "false", is kept as the raw string.
				if ("true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v)) {
					value = Boolean.valueOf(v);
				} else {
					value = v;
				}
			} else if (type == AttributeType.LIST) {
				value = oldListFromJSON(a);
			} else if (type == AttributeType.ENUM_DEFINITION) {
				value = oldMapFromJSON(a);
			} else if (type == AttributeType.REFERENCE) {
				value = a.getString("value");
			} else if (type == AttributeType.ENUM) {
				value = new AppliedEnumValue(a.getString("last_value"), null,
						AttributeType.valueOf(a.getString("elements_type")),
						a.getString("enum_key"));
			} else {
				// Values that the type cannot parse are kept as their raw string rather than
				// failing the whole attribute.
				try {
					value = type.fromString(a.getString("value"));
				} catch (final Exception e) {
					value = a.getString("value");
				}
			}

			// "origin" is optional. If it is missing or not a UUID, the owning node's uuid is
			// used.
			try {
				final String or = a.getString("origin");
				origin = UUID.fromString(or);
			} catch (final Exception e) {

			}
			// Availability defaults to LOCAL when it is missing or is not a known constant name.
			Attribute.ParameterAvailability pa = Attribute.ParameterAvailability.LOCAL;
			try {
				final String avail = a.getString("availability");
				pa = Attribute.ParameterAvailability.valueOf(avail);
			} catch (final Exception e) {

			}
			Attribute rattr;
			if (a.has("generator")) {
				final JSONObject obj = a.getJSONObject("generator");
				final Map<String, Object> setts = new HashMap<String, Object>();
				final JSONObject set = obj.getJSONObject("settings");
				final JSONArray names = set.names();
				if (names != null) {
					for (int i = 0; i < names.length(); i++) {
						try {
							final JSONObject jo = set.getJSONObject(names
									.getString(i));
							// A setting stored as an object is read as a list; any other JSON
							// value is stored as is.
							setts.put(names.getString(i), listFromJSON(jo));

						} catch (final JSONException e) {
							setts.put(names.getString(i), set.get(names
									.getString(i)));
						}
					}

				}
				AttributeType at = AttributeType.STRING;
				// This layout spells the key "atribute_type". The value is an ordinal into
				// AttributeType.values(), so reordering that enum changes how stored files are
				// read.
				if (obj.has("atribute_type")) {
					at = AttributeType.values()[Integer.parseInt(obj
							.getString("atribute_type"))];
				}

				// The value is re-read using the generator's attribute type, not the declared
				// type.
				value = valueFromJSON(at, a);
				rattr = new Attribute(origin, type, key, value);
				final AttributeGenerator ag = new AttributeGenerator(rattr,
						UUID.fromString(obj.getString("uuid")), setts);
				ag.setGeneratorType(AttributeValueIteratorType.fromId(obj
						.getString("generator_type")));

				// The final attribute is typed GENERATED and takes the generator's master UUID as
				// its origin, replacing the origin read above.
				rattr = new Attribute(ag.getMasterUUId(),
						AttributeType.GENERATED, rattr.getKey(),
						rattr.getValue(), rattr.getRawValue(), ag);

			} else {
				rattr = new Attribute(origin, type, key, value);
			}
			rattr.setAvailability(pa);
			result.add(rattr);
		}
	}

	/**
	 * Reads an older list whose "value" is an array. Nested LIST and ENUM_DEFINITION elements are
	 * objects in the same old layout, and other elements are strings parsed by the element type.
	 * Elements default to STRING.
	 */
	private static Object oldListFromJSON(final JSONObject a)
			throws JSONException {
		final ArrayList<Object> attrLst = new ArrayList<Object>();
		final JSONArray vals = a.getJSONArray("value");
		AttributeType ltype = AttributeType.STRING;
		if (a.has("elements_type")) {
			ltype = AttributeType.valueOf(a.getString("elements_type"));
		}

		if (ltype == AttributeType.LIST
				|| ltype == AttributeType.ENUM_DEFINITION) {
			if (ltype == AttributeType.LIST) {
				for (int j = 0; j < vals.length(); j++) {
					attrLst.add(oldListFromJSON(vals.getJSONObject(j)));
				}
			}
			if (ltype == AttributeType.ENUM_DEFINITION) {

				for (int j = 0; j < vals.length(); j++) {
					attrLst.add(oldMapFromJSON(vals.getJSONObject(j)));
				}
			}

		} else {
			for (int j = 0; j < vals.length(); j++) {
				attrLst.add(ltype.fromString(vals.getString(j)));
			}

		}

		return new ListValue(ltype, attrLst);
	}

	/**
	 * Reads an older enum definition. "comments", when present, is an array parallel to "value",
	 * and an empty comment string becomes null. It must be at least as long as "value", or
	 * getString throws.
	 */
	private static Object oldMapFromJSON(final JSONObject a)
			throws JSONException {
		final List<EnumValue> evals = new ArrayList<EnumValue>();
		final JSONArray vals = a.getJSONArray("value");
		JSONArray valsComments = null;
		if (a.has("comments")) {
			valsComments = a.getJSONArray("comments");
		}
		AttributeType ltype = AttributeType.STRING;
		if (a.has("elements_type")) {
			ltype = AttributeType.valueOf(a.getString("elements_type"));
		}

		if (ltype == AttributeType.LIST
				|| ltype == AttributeType.ENUM_DEFINITION) {
			if (ltype == AttributeType.LIST) {
				for (int j = 0; j < vals.length(); j++) {
					evals
							.add(new EnumValue(oldListFromJSON(vals
									.getJSONObject(j)),
									valsComments == null ? null
											: (valsComments
													.getString(j)
													.equals("") ? null
													: valsComments
															.getString(j))));
				}
			}
			if (ltype == AttributeType.ENUM_DEFINITION) {

				for (int j = 0; j < vals.length(); j++) {
					evals
							.add(new EnumValue(oldMapFromJSON(vals
									.getJSONObject(j)),
									valsComments == null ? null
											: (valsComments
													.getString(j)
													.equals("") ? null
													: valsComments
															.getString(j))));
				}
			}

		} else {
			for (int j = 0; j < vals.length(); j++) {
				evals
						.add(new EnumValue(vals.getString(j),
								valsComments == null ? null
										: (valsComments.getString(j).equals("") ? null
												: valsComments.getString(j))));
			}

		}

		if (a.has("comments")) {
			final JSONArray c = a.getJSONArray("value");
		} else {
		}

		return new EnumDefinitionValue(ltype, evals);
	}

	/**
	 * Oldest layout: an array of objects with an explicit "key". List elements are always read as
	 * strings, and origin is always the node's uuid.
	 */
	private static void loadOldFormat(final UUID uuid,
			final Collection<Attribute> result, final JSONArray attr)
			throws JSONException {
		for (int i = 0; i < attr.length(); i++) {
			final JSONObject a = attr.getJSONObject(i);
			final AttributeType type = AttributeType.valueOf(a.getString("type"));
			final String key = a.getString("key");
			Object value = null;
			if (type == AttributeType.LIST) {
				final ArrayList<Object> attrLst = new ArrayList<Object>();
				final JSONArray vals = a.getJSONArray("value");
				for (int j = 0; j < vals.length(); j++) {
					attrLst.add(vals.getString(j));
				}
				value = new ListValue(AttributeType.STRING, attrLst);
			} else {
				value = type.fromString(a.getString("value"));
			}

			result.add(new Attribute(uuid, type, key, value));
		}
	}

	/**
	 * Current layout, keyed by attribute name. JSONObject.getNames returns null for an empty
	 * object, so the loop throws and the caller falls back to the next layout.
	 */
	private static void loadNewFormat(final UUID uuid,
			final Collection<Attribute> result, final JSONObject attr)
			throws JSONException {
		for (final String key : JSONObject.getNames(attr)) {
			final JSONObject a = attr.getJSONObject(key);
			UUID origin = uuid;
			final AttributeType type = AttributeType.valueOf(a
					.getString("type"));
			Object value = null;
			AttributeType ltype = null;

			value = valueFromJSON(type, a);

			try {
				final String or = a.getString("origin");
				origin = UUID.fromString(or);
			} catch (final Exception e) {

			}
			Attribute.ParameterAvailability pa = Attribute.ParameterAvailability.LOCAL;
			try {
				final String avail = a.getString("availability");
				pa = Attribute.ParameterAvailability.valueOf(avail);
			} catch (final Exception e) {

			}
			Attribute rattr;
			if (a.has("generator")) {
				final JSONObject obj = a.getJSONObject("generator");
				final Map<String, Object> setts = new HashMap<String, Object>();
				final JSONObject set = obj.getJSONObject("settings");
				final JSONArray names = set.names();
				if (names != null) {
					for (int i = 0; i < names.length(); i++) {
						try {
							final JSONObject jo = set.getJSONObject(names
									.getString(i));
							setts.put(names.getString(i), listFromJSON(jo));

						} catch (final JSONException e) {
							setts.put(names.getString(i), set.get(names
									.getString(i)));
						}
					}

				}
				// Here the generator type key is spelled "attribute_type", matching what toJSON
				// writes. The number is an ordinal of AttributeType.
				final AttributeType at = obj.has("attribute_type") ? AttributeType
						.values()[Integer.parseInt(obj
						.getString("attribute_type"))]
						: AttributeType.STRING;

				value = valueFromJSON(at, a);
				rattr = new Attribute(origin, type, key, value);
				final AttributeGenerator ag = new AttributeGenerator(rattr,
						UUID.fromString(obj.getString("uuid")), setts);
				ag.setGeneratorType(AttributeValueIteratorType.fromId(obj
						.getString("generator_type")));

				rattr = new Attribute(ag.getMasterUUId(),
						AttributeType.GENERATED, rattr.getKey(),
						rattr.getValue(), rattr.getRawValue(), ag);

			} else {
				rattr = new Attribute(origin, type, key, value);
			}
			rattr.setAvailability(pa);
			result.add(rattr);
		}
	}

	/**
	 * Single decoder shared by attributes, list elements and enum entries. LIST, ENUM_DEFINITION
	 * and ENUM recurse into their own structures.
	 */
	private static Object valueFromJSON(final AttributeType type,
			final JSONObject a) throws JSONException {
		Object value;
		if (type == AttributeType.BOOL) {
			final String v = a.getString("value");
			if ("true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v)) {
				value = Boolean.valueOf(v);
			} else {
				value = v;
			}
		} else {
			if (type == AttributeType.LIST) {
				value = listFromJSON(a);
			} else {
				if (type == AttributeType.ENUM_DEFINITION) {
					value = enumDefinitionFromJSON(a);
				} else {
					if (type == AttributeType.REFERENCE) {
						value = a.getString("value");
					} else {
						if (type == AttributeType.ENUM) {
							value = appliedEnumFromJSON(a);
						} else {
							try {
								value = type.fromString(a.getString("value"));
							} catch (final Exception e) {
								value = a.getString("value");
							}
						}
					}
				}
			}
		}
		return value;
	}

	private static AppliedEnumValue appliedEnumFromJSON(final JSONObject a)
			throws JSONException {
		final AttributeType at = AttributeType.valueOf(a
				.getString("elements_type"));
		final EnumValue ev = enumFromJSON(at, a);
		return new AppliedEnumValue(ev.getValue(), ev.getComment(), at, a
				.getString("enum_key"));
	}

	/**
	 * Object elements are decoded as the element type. Bare JSON values are added unchanged, which
	 * covers settings lists and older data.
	 */
	private static Object listFromJSON(final JSONObject a) throws JSONException {
		AttributeType ltype = AttributeType.STRING;
		if (a.has("elements_type")) {
			ltype = AttributeType.valueOf(a.getString("elements_type"));
		}
		final ArrayList<Object> attrLst = new ArrayList<Object>();
		final JSONArray vals = a.getJSONArray("value");
		Object o;
		for (int j = 0; j < vals.length(); j++) {
			o = vals.get(j);
			if (o instanceof JSONObject) {
				attrLst.add(valueFromJSON(ltype, vals.getJSONObject(j)));
			} else {
				attrLst.add(o);
			}
		}

		return new ListValue(ltype, attrLst);
	}

	/**
	 * Comment is optional and is left null when absent.
	 */
	private static EnumValue enumFromJSON(final AttributeType at,
			final JSONObject a) throws JSONException {
		final Object val = valueFromJSON(at, a);
		String comm = null;
		if (a.has("comment")) {
			comm = a.getString("comment");
		}
		return new EnumValue(val, comm);
	}

	private static EnumDefinitionValue enumDefinitionFromJSON(final JSONObject a)
			throws JSONException {
		final JSONArray vals = a.getJSONArray("value");
		AttributeType ltype = AttributeType.STRING;
		if (a.has("elements_type")) {
			ltype = AttributeType.valueOf(a.getString("elements_type"));
		}
		final EnumDefinitionValue edv = new EnumDefinitionValue(ltype,
				new ArrayList<EnumValue>());
		for (int j = 0; j < vals.length(); j++) {
			edv.addEnumValue(enumFromJSON(ltype, vals.getJSONObject(j)));
		}

		return edv;
	}

	public final static JSONObject toJSON(final TreeNode node)
			throws JSONException {
		return toJSON(node.getUUId(), node.getAttributes().values());
	}

	/**
	 * Attributes are keyed by their key, so two attributes with the same key leave only the last
	 * one written. A null origin is written as "" because the loader treats an unparseable origin
	 * as the node uuid.
	 */
	public final static JSONObject toJSON(final UUID uuid,
			final Collection<Attribute> attr) throws JSONException {
		JSONObject result = null;
		result = new JSONObject();
		result.put("uuid", uuid);

		final JSONObject attrs = new JSONObject();
		for (final Attribute a : attr) {
			final JSONObject attrObj = new JSONObject();
			attrObj.put("isGenerated", a.isGenerated());
			attrObj.put("key", a.getKey());
			attrObj.put("type", a.getRawType());
			Object origin = a.getOrigin();
			if (origin == null) {
				origin = "";
			}
			attrObj.put("origin", origin);

			valueToJSON(attrObj, a.getRawType(), a.getResultType(), a
					.getRawValue(), a.getValue());
			attrObj.put("availability", a.getAvailability().name());
			final AttributeGenerator ag = a.getGenerator();
			if (ag != null) {
				final JSONObject genObj = new JSONObject();
				genObj.put("uuid", ag.getUUID());
				// Types are stored as ordinals, so the AttributeType declaration order is part of
				// the file format.
				genObj.put("attribute_type", ag.getAttributeType().ordinal());
				if (ag.getAttributeListType() != null) {
					genObj.put("atribute_list_type", ag.getAttributeListType()
							.ordinal());
				}
				genObj.put("generator_type", ag.getGeneratorType().getId());
				final JSONObject genAttrs = new JSONObject();
				final Map<String, Object> setts = ag.getSettings();
				for (final String s : setts.keySet()) {
					// ListValue settings are written in the same shape that listFromJSON reads
					// back.
					if (setts.get(s) instanceof ListValue) {
						final JSONObject val = new JSONObject();
						valueToJSON(val, AttributeType.LIST, AttributeType.LIST,
								(ListValue) setts.get(s), null);
						genAttrs.put(s, val);
					} else {
						genAttrs.put(s, setts.get(s));
					}
				}
				genObj.put("settings", genAttrs);
				attrObj.put("generator", genObj);
			}

			attrs.put(a.getKey(), attrObj);
		}
		result.put("attributes", attrs);
		return result;
	}

	/**
	 * Writes an ENUM as its element type plus "enum_key". When a resolved value is given, it
	 * overwrites "value" for ENUM. For plain types it goes to "newvalue" and the raw value stays
	 * in "value".
	 */
	private static void valueToJSON(final JSONObject attrObj,
			final AttributeType rawType, final AttributeType resType,
			final Object rawValue, final Object newValue)
			throws JSONException {
		if (rawType.equals(AttributeType.ENUM)) {
			final AppliedEnumValue aev = (AppliedEnumValue) rawValue;
			attrObj.put("elements_type", aev.getType());
			attrObj.put("enum_key", aev.getBaseKey());
			valueToJSON(attrObj, aev.getType(), aev.getType(), aev.getValue(),
					null);
			if (newValue != null) {
				attrObj.put("value", newValue);
			}

		} else {
			// The branch is chosen by the result type but casts the raw value, so a LIST result
			// requires a ListValue raw value. Each element becomes its own object so that nested
			// types survive a round trip.
			if (resType == AttributeType.LIST) {

				final JSONArray lst = new JSONArray();
				final ListValue lv = (ListValue) rawValue;
				final AttributeType at = lv.getType();
				attrObj.put("elements_type", at);

				JSONObject jso;

				for (final Object o : lv) {
					jso = new JSONObject();
					valueToJSON(jso, at, at, o, null);
					lst.put(jso);
				}
				attrObj.put("value", lst);
			} else {
				if (rawType == AttributeType.ENUM_DEFINITION) {
					final JSONArray lst = new JSONArray();
					final EnumDefinitionValue edv = (EnumDefinitionValue) rawValue;
					attrObj.put("elements_type", edv.getType());
					for (final EnumValue ev : edv.getValues()) {
						lst.put(enumValueToJSON(edv.getType(), ev));

					}
					attrObj.put("value", lst);
				} else {
					attrObj.put("value", rawValue);
					if (newValue != null) {
						attrObj.put("newvalue", newValue);
					}
				}
			}
		}

	}

	/**
	 * "comment" is omitted when null, which matches enumFromJSON reading it as optional.
	 */
	private static JSONObject enumValueToJSON(final AttributeType at,
			final EnumValue ev) throws JSONException {
		final JSONObject jo = new JSONObject();
		if (ev.getComment() != null) {
			jo.put("comment", ev.getComment());
		}
		valueToJSON(jo, at, at, ev.getValue(),
				null);
		return jo;
	}
}

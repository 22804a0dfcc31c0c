/*
 * Converts a node's JSON text to attribute definitions and back. Reading goes through
 * getAttributes, which tries loadCurrentFormat and, on any exception, the older loaders in a fixed
 * order, then keeps one definition per key by visibility. loadNewFormat and the generator branch
 * of loadSemiOldFormat decode typed values through valueFromJSON and its helpers. Writing goes
 * through toJSON, which lets each value provider save its own JSON. saveValue, loadValue and
 * convertToMap give providers a shared typed-value layout built on the valueToJSON and
 * valueFromJSON pair, while toJSJSON builds a separate, fuller form for the editors.
 */
package com.galdafen.requality.core;

import com.galdafen.requality.core.attribute.AppliedEnumValue;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeAvailability;
import com.galdafen.requality.core.attribute.AttributeDefinition;
import com.galdafen.requality.core.attribute.AttributeGenerator;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.EnumDefinitionValue;
import com.galdafen.requality.core.attribute.EnumValue;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.TypedValue;
import com.galdafen.requality.core.attribute.valueproviders.GeneratorValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.IValueProvider;
import com.galdafen.requality.core.attribute.valueproviders.VPFactory;
import com.galdafen.requality.core.nodeiterators.AttributeValueIteratorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the JSON file of a node: {"uuid": ..., "attributes": {name: entry}}. An entry
 * of the current layout names its value provider and holds the provider's own JSON:
 * {"vptype": type, "vp": {...}}, plus "origin", "availability" and "flags" where they differ from
 * the node's UUID, LOCAL and the flags the key implies. Typed values are written as {"type": ...,
 * "value": ...}, with "elements_type" (and "enum_key", "comment" for an applied enum) for lists
 * and enums. Files of the older layouts are still read.
 */
public class NodeMapper {

	private NodeMapper() {
	}

	/**
	 * Parses the whole node text only to read its "uuid" member; a missing member or text that is
	 * not a JSON object throws JSONException, and a malformed UUID string throws
	 * IllegalArgumentException from UUID.fromString.
	 */
	public static UUID getUUId(final String nodeString) throws JSONException {
		if (nodeString == null) {
			return null;
		}

		final JSONObject obj = new JSONObject(nodeString);
		return UUID.fromString(obj.getString("uuid"));
	}

	/**
	 * Tries the current layout first, then three older layouts in turn: an object form, an older
	 * object form, then a JSON array. Each fallback starts from an empty result only if the
	 * earlier loader failed before adding anything, since attributes added before a failure stay
	 * in the list. If all fail, the result may be empty; it is null only for a null string.
	 * Entries with the same key (from different origins) are reduced to the one that is more
	 * visible on this node.
	 */
	public static Map<String, AttributeDefinition> getAttributes(final UUID uuid,
			final String nodeString) throws JSONException {
		if (nodeString == null) {
			return null;
		}

		final List<AttributeDefinition> result = new LinkedList<AttributeDefinition>();
		// Parsed outside the try, so text that is not a JSON object throws JSONException to the
		// caller instead of reaching the older loaders.
		final JSONObject obj = new JSONObject(nodeString);
		try {
			loadCurrentFormat(uuid, result, obj.getJSONObject("attributes"));
		} catch (final Exception e) {
			// Entries the current loader added before throwing are dropped, so the older loaders
			// start empty; the fallbacks inside loadOlderFormats do not clear between tries.
			result.clear();
			loadOlderFormats(uuid, result, obj);
		}

		final Map<String, AttributeDefinition> ret = new HashMap<String, AttributeDefinition>();
		// The list keeps reading order, so when neither of two same-key definitions is more
		// visible, the one read first stays in the map.
		for (final AttributeDefinition def : result) {
			final AttributeDefinition existing = ret.get(def.getKey());
			if (existing == null || def.isMoreVisible(null, existing, uuid, true)) {
				ret.put(def.getKey(), def);
			}
		}
		return ret;
	}

	/**
	 * The newer object form is tried before the older one, and both before the array form, so the
	 * first loader that completes wins. Each failure is swallowed; if the array form also fails,
	 * the result holds whatever the failed loaders added, possibly nothing.
	 */
	private static void loadOlderFormats(final UUID uuid,
			final List<AttributeDefinition> result, final JSONObject obj) {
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
	}

	/**
	 * Current layout. A name "<origin uuid>-<key>" (written for attributes of other origins when
	 * duplicates are kept) gives the origin and the key. An entry without "vptype" throws, so the
	 * caller turns to the older layouts; a provider type that VPFactory does not know is skipped.
	 */
	private static void loadCurrentFormat(final UUID uuid,
			final List<AttributeDefinition> result, final JSONObject attr)
			throws JSONException {
		// getNames yields null for an object with no members, which means a node without
		// attributes rather than a reason to fall back.
		final String[] names = JSONObject.getNames(attr);
		if (names == null) {
			return;
		}
		for (final String name : names) {
			final JSONObject a = attr.getJSONObject(name);
			UUID origin = uuid;
			String key = name;
			// A UUID string is 36 characters, so a name longer than 37 with '-' at index 36 may
			// carry an origin prefix: "<36-char uuid>-status" gives the origin from the first 36
			// characters and the key "status". If those characters do not parse, the catch leaves
			// the whole name as the key and the node's UUID as the origin.
			if (name.length() > 37 && name.charAt(36) == '-') {
				try {
					origin = UUID.fromString(name.substring(0, 36));
					key = name.substring(37);
				} catch (final IllegalArgumentException e) {
				}
			}
			// An explicit "origin" member overrides both the node's UUID and any origin taken from
			// the name.
			if (a.has("origin")) {
				origin = UUID.fromString(a.getString("origin"));
			}
			AttributeAvailability pa = AttributeAvailability.LOCAL;
			if (a.has("availability")) {
				pa = AttributeAvailability.valueOf(a.getString("availability"));
			}
			// Flags are written only when they differ from detectFlags(key), so a missing member
			// means the derived value.
			final int flags = a.has("flags") ? a.getInt("flags") : AttributeDefinition.detectFlags(key);
			// getString throws when "vptype" is absent, which aborts this loader and sends
			// getAttributes to the older layouts; a null provider from VPFactory only skips this
			// entry.
			final IValueProvider vp = VPFactory.initProvider(a.getString("vptype"), origin,
					a.getJSONObject("vp"));
			if (vp == null) {
				continue;
			}
			result.add(new AttributeDefinition(origin, key, pa, vp, flags));
		}
	}

	/**
	 * Older object layout: each member holds "type" and "value" directly, plus optional "origin",
	 * "availability" and "generator". Values are decoded with the old list and enum-definition
	 * readers, and without a generator the provider is derived from key, type and value.
	 */
	private static void loadSemiOldFormat(final UUID uuid,
			final List<AttributeDefinition> result, final JSONObject attr)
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
				// Only text equal to "true", ignoring case, becomes a Boolean; any other text is
				// kept as the String it was.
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
				// An applied enum in this layout stores its value under "last_value" and carries
				// no comment.
				value = new AppliedEnumValue(a.getString("last_value"), null,
						AttributeType.valueOf(a.getString("elements_type")),
						a.getString("enum_key"));
			} else {
				// Other types are parsed from text; if fromString throws, the raw text is kept so
				// the entry still loads.
				try {
					value = type.fromString(a.getString("value"));
				} catch (final Exception e) {
					value = a.getString("value");
				}
			}

			// Origin and availability are optional: a missing member or one that does not parse
			// leaves the node's UUID and LOCAL.
			try {
				final String or = a.getString("origin");
				origin = UUID.fromString(or);
			} catch (final Exception e) {

			}
			AttributeAvailability pa = AttributeAvailability.LOCAL;
			try {
				final String avail = a.getString("availability");
				pa = AttributeAvailability.valueOf(avail);
			} catch (final Exception e) {

			}
			AttributeDefinition rattr;
			if (a.has("generator")) {
				final JSONObject obj = a.getJSONObject("generator");
				final Map<String, TypedValue> setts = new HashMap<String, TypedValue>();
				// Each setting is first read as an object holding a list; when getJSONObject
				// throws because the member is a plain value, the catch types it from the JSON
				// value itself.
				final JSONObject set = obj.getJSONObject("settings");
				final JSONArray names = set.names();
				if (names != null) {
					for (int i = 0; i < names.length(); i++) {
						try {
							final JSONObject jo = set.getJSONObject(names
									.getString(i));
							setts.put(names.getString(i), new TypedValue(AttributeType.LIST, listFromJSON(jo)));

						} catch (final JSONException e) {
							setts.put(names.getString(i), AttributeType.getTypedValue(set.get(names
									.getString(i))));
						}
					}

				}
				AttributeType at = AttributeType.STRING;
				// This layout spells the member "atribute_type"; its value is an ordinal into
				// AttributeType.values(), with STRING when absent.
				if (obj.has("atribute_type")) {
					at = AttributeType.values()[Integer.parseInt(obj
							.get("atribute_type").toString())];
				}

				value = valueFromJSON(at, a);
				// The generator type is kept among the settings, which is where it is saved from.
				setts.put("generator_type", new TypedValue(AttributeType.STRING, obj.getString("generator_type")));
				// The generator keeps its own UUID from the "uuid" member, separate from the node
				// and the origin.
				final AttributeGenerator ag = new AttributeGenerator(
						UUID.fromString(obj.getString("uuid")), setts);
				ag.setGeneratorType(AttributeValueIteratorType.fromId(obj
						.getString("generator_type")));

				// The value comes from the generator's provider.
				rattr = new AttributeDefinition(origin, key, pa,
						new GeneratorValueProvider(ag), AttributeDefinition.detectFlags(key));

			} else {
				// Without a generator, detectValueProvider picks the provider from the key, type
				// and decoded value.
				rattr = new AttributeDefinition(origin, key, pa,
						AttributeDefinition.detectValueProvider(key, type, value),
						AttributeDefinition.detectFlags(key));
			}
			result.add(rattr);
		}
	}

	/**
	 * The element type defaults to STRING. Nested lists and enum definitions are stored as objects
	 * and read recursively; any other element is a string parsed by fromString, so
	 * {"value":["a","b"]} gives a STRING list built from "a" and "b".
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
	 * Enum definition of the older layout: "value" holds the entries and an optional parallel
	 * "comments" array holds one comment per index, with "" meaning no comment. Values ["a","b"]
	 * with comments ["","x"] give ("a", no comment) and ("b", "x"). When "comments" is present it
	 * must be at least as long as "value", since getString(j) throws past its end.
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
	 * Oldest layout: "attributes" is an array of {"type","key","value"}. Every entry is LOCAL with
	 * the node's UUID as origin, lists are always lists of strings, and a value fromString rejects
	 * sends the exception up to loadOlderFormats, which swallows it.
	 */
	private static void loadOldFormat(final UUID uuid,
			final List<AttributeDefinition> result, final JSONArray attr)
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

			result.add(new AttributeDefinition(uuid, key, AttributeAvailability.LOCAL,
					AttributeDefinition.detectValueProvider(key, type, value),
					AttributeDefinition.detectFlags(key)));
		}
	}

	/**
	 * Follows the same steps as loadSemiOldFormat, but values are decoded by valueFromJSON, which
	 * also accepts native JSON booleans and list elements that are plain JSON values, and the
	 * generator's type ordinal is read from "attribute_type".
	 */
	private static void loadNewFormat(final UUID uuid,
			final List<AttributeDefinition> result, final JSONObject attr)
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
			AttributeAvailability pa = AttributeAvailability.LOCAL;
			try {
				final String avail = a.getString("availability");
				pa = AttributeAvailability.valueOf(avail);
			} catch (final Exception e) {

			}
			AttributeDefinition rattr;
			if (a.has("generator")) {
				final JSONObject obj = a.getJSONObject("generator");
				final Map<String, TypedValue> setts = new HashMap<String, TypedValue>();
				final JSONObject set = obj.getJSONObject("settings");
				final JSONArray names = set.names();
				if (names != null) {
					for (int i = 0; i < names.length(); i++) {
						try {
							final JSONObject jo = set.getJSONObject(names
									.getString(i));
							setts.put(names.getString(i), new TypedValue(AttributeType.LIST, listFromJSON(jo)));

						} catch (final JSONException e) {
							setts.put(names.getString(i), AttributeType.getTypedValue(set.get(names
									.getString(i))));
						}
					}

				}
				final AttributeType at = obj.has("attribute_type") ? AttributeType
						.values()[Integer.parseInt(obj
						.get("attribute_type").toString())]
						: AttributeType.STRING;

				// The value is decoded again with the generator's attribute type; one that cannot
				// be read as that type, such as a LIST without a "value" array, throws and aborts
				// this loader.
				value = valueFromJSON(at, a);
				// The generator type is kept among the settings, which is where it is saved from.
				setts.put("generator_type", new TypedValue(AttributeType.STRING, obj.getString("generator_type")));
				final AttributeGenerator ag = new AttributeGenerator(
						UUID.fromString(obj.getString("uuid")), setts);
				ag.setGeneratorType(AttributeValueIteratorType.fromId(obj
						.getString("generator_type")));

				rattr = new AttributeDefinition(origin, key, pa,
						new GeneratorValueProvider(ag), AttributeDefinition.detectFlags(key));

			} else {
				rattr = new AttributeDefinition(origin, key, pa,
						AttributeDefinition.detectValueProvider(key, type, value),
						AttributeDefinition.detectFlags(key));
			}
			result.add(rattr);
		}
	}

	/**
	 * Decodes the "value" member of a by type; a list, enum or enum definition also reads the
	 * fields valueToJSON writes beside it. Any other type goes to fromString on the member's text,
	 * keeping the text if parsing throws.
	 */
	private static Object valueFromJSON(final AttributeType type,
			final JSONObject a) throws JSONException {
		Object value;
		if (type == AttributeType.BOOL) {
			// The text form is taken first so a JSON boolean and a string can both be tested;
			// "TRUE" gives a Boolean, any other text stays a String.
			final String v = a.get("value").toString();
			if (a.get("value") instanceof Boolean) {
				// a JSON boolean, as the current layout writes it, is taken as it is
				value = a.get("value");
			} else if ("true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v)) {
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
						// References are kept as their text, with no lookup of the target.
						value = a.get("value").toString();
					} else {
						if (type == AttributeType.ENUM) {
							value = appliedEnumFromJSON(a);
						} else {
							try {
								value = type.fromString(a.get("value").toString());
							} catch (final Exception e) {
								value = a.get("value").toString();
							}
						}
					}
				}
			}
		}
		return value;
	}

	/**
	 * Both "elements_type" and "enum_key" are required; the value and its optional comment are
	 * read through enumFromJSON with the element type.
	 */
	private static AppliedEnumValue appliedEnumFromJSON(final JSONObject a)
			throws JSONException {
		final AttributeType at = AttributeType.valueOf(a
				.getString("elements_type"));
		final EnumValue ev = enumFromJSON(at, a);
		return new AppliedEnumValue(ev.getValue(), ev.getComment(), at, a
				.getString("enum_key"));
	}

	/**
	 * Elements written by valueToJSON are objects with their own "value" and are decoded with the
	 * element type; a bare JSON element, as in older files, is added unchanged. For value
	 * [{"value":"a"},"b"], the first element goes through valueFromJSON and the second is added as
	 * it stands.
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
	 * The comment is optional and sits beside the value in the same object.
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

	/**
	 * Entries are added one by one through addEnumValue; every element of "value" must be an
	 * object, or getJSONObject throws.
	 */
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

	/**
	 * The node's own attribute definitions in the storage layout.
	 */
	public final static JSONObject toJSON(final TreeNode node)
			throws JSONException {
		// Only attributes the node holds locally are collected, skipping null entries; kdup is
		// false, so one entry per key is written.
		final List<AttributeDefinition> defs = new LinkedList<AttributeDefinition>();
		for (final Attribute a : node.attrs().getLocalAttributes().values()) {
			if (a != null) {
				defs.add(a.getDefinition());
			}
		}
		return toJSON(node.getUUId(), defs, false);
	}

	public final static JSONObject toJSON(final UUID uuid,
			final Map<String, AttributeDefinition> attr, final boolean kdup) throws JSONException {
		// Only the map's values are used; its keys play no part in the output.
		return toJSON(uuid, attr.values(), kdup);
	}

	/**
	 * Storage layout of a node. Virtual attributes (computed on the fly) and definitions without a
	 * provider are not written. With kdup set, an attribute of another origin is written under
	 * "<origin>-<key>", so definitions of one key from several origins are all kept; otherwise a
	 * later definition of a key replaces an earlier one.
	 */
	public final static JSONObject toJSON(final UUID uuid,
			final Collection<AttributeDefinition> attr, final boolean kdup) throws JSONException {
		final JSONObject result = new JSONObject();
		result.put("uuid", uuid);

		final JSONObject attrs = new JSONObject();
		for (final AttributeDefinition def : attr) {
			if (def == null || def.getValueProvider() == null || def.isVirtual()) {
				continue;
			}
			final JSONObject entry = new JSONObject();
			final UUID origin = def.getOrigin();
			// A null origin counts as the node's own, so no "origin" member is written for it and
			// its key is never prefixed.
			final boolean foreign = origin != null && !origin.equals(uuid);
			if (foreign) {
				entry.put("origin", origin.toString());
			}
			if (def.getAvailability() != null && def.getAvailability() != AttributeAvailability.LOCAL) {
				entry.put("availability", def.getAvailability().name());
			}
			// loadCurrentFormat falls back to detectFlags(key) when the member is missing, so both
			// sides rely on the same derivation.
			if (def.getFlags() != AttributeDefinition.detectFlags(def.getKey())) {
				entry.put("flags", def.getFlags());
			}
			// The type name is what VPFactory.initProvider receives on load, and saveJSON fills
			// the "vp" object the provider is rebuilt from.
			entry.put("vptype", def.getValueProvider().getType());
			final JSONObject vpo = new JSONObject();
			def.getValueProvider().saveJSON(vpo);
			entry.put("vp", vpo);
			// Without kdup, attrs.put replaces an earlier entry of the same key, so the last
			// definition in iteration order is the one saved.
			attrs.put(kdup && foreign ? origin + "-" + def.getKey() : def.getKey(), entry);
		}
		result.put("attributes", attrs);
		return result;
	}

	/**
	 * The attributes of a node as the JavaScript editors read them: for each attribute its key,
	 * type, origin, availability, raw "value" and current "newvalue" (both as
	 * Attribute.rawValueToJSON gives them, against the node's resource paths) and its generator.
	 * A null origin is written as "".
	 */
	public final static JSONObject toJSJSON(final UUID uuid,
			final Collection<Attribute> attr, final TreeNode node) throws JSONException {
		JSONObject result = null;
		result = new JSONObject();
		result.put("uuid", uuid);

		final JSONObject attrs = new JSONObject();
		for (final Attribute a : attr) {
			final AttributeDefinition def = a.getDefinition();
			final JSONObject attrObj = new JSONObject();
			attrObj.put("isGenerated", def.isGenerated());
			attrObj.put("key", a.getKey());
			attrObj.put("type", def.getType());
			Object origin = a.getOrigin();
			if (origin == null) {
				origin = "";
			}
			attrObj.put("origin", origin);

			// The raw value is written only when the definition has one, against the attribute's
			// own resource path; "newvalue" is always written, against the URL-encoded node
			// resource path.
			final TypedValue rw = def.getRawValue();
			if (rw != null) {
				attrObj.put("value", Attribute.rawValueToJSON(rw.getType(), rw.getValue(),
						node.getNodeResourcesPath(a.getKey()).toString()));
			}
			attrObj.put("newvalue", Attribute.rawValueToJSON(a.getType(), a.getValue(),
					CoreUtils.URLEncode(node.getNodeResourcesPath().toString())));
			attrObj.put("availability", def.getAvailability().name());
			final AttributeGenerator ag = def.getGenerator();
			if (ag != null) {
				final JSONObject genObj = new JSONObject();
				genObj.put("uuid", ag.getUUID());
				// Types are sent as ordinals, the form loadNewFormat reads back through
				// AttributeType.values(); the list type uses the "atribute_list_type" spelling.
				genObj.put("attribute_type", ag.getAttributeType().ordinal());
				if (ag.getAttributeListType() != null) {
					genObj.put("atribute_list_type", ag.getAttributeListType()
							.ordinal());
				}
				genObj.put("generator_type", ag.getGeneratorType().getId());
				final JSONObject genAttrs = new JSONObject();
				final Map<String, TypedValue> setts = ag.getSettings();
				for (final String s : setts.keySet()) {
					// List settings become nested objects in the valueToJSON layout, so loaders
					// can tell them apart with getJSONObject; other settings are written as plain
					// JSON values.
					if (setts.get(s).getValue() instanceof ListValue) {
						final JSONObject val = new JSONObject();
						valueToJSON(val, AttributeType.LIST, AttributeType.LIST,
								(ListValue) setts.get(s).getValue(), null);
						genAttrs.put(s, val);
					} else {
						genAttrs.put(s, setts.get(s).getValue());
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
	 * Fills attrObj with a value in the stored layout. ENUM is tested on rawType first, then LIST
	 * on resType, then ENUM_DEFINITION on rawType; newValue, when given, is written as "value" for
	 * an enum and as "newvalue" for a plain value.
	 */
	private static void valueToJSON(final JSONObject attrObj,
			final AttributeType rawType, final AttributeType resType,
			final Object rawValue, final Object newValue)
			throws JSONException {
		if (rawType.equals(AttributeType.ENUM)) {
			final AppliedEnumValue aev = (AppliedEnumValue) rawValue;
			attrObj.put("elements_type", aev.getType());
			attrObj.put("enum_key", aev.getBaseKey());
			if (aev.getComment() != null) {
				attrObj.put("comment", aev.getComment());
			}
			// The enum's own value is written by recursion with its element type, so it lands in
			// "value" beside elements_type and enum_key.
			valueToJSON(attrObj, aev.getType(), aev.getType(), aev.getValue(),
					null);
			if (newValue != null) {
				attrObj.put("value", newValue);
			}

		} else {
			if (resType == AttributeType.LIST) {

				final JSONArray lst = new JSONArray();
				final ListValue lv = (ListValue) rawValue;
				final AttributeType at = lv.getType();
				attrObj.put("elements_type", at);

				JSONObject jso;

				// Each element becomes its own object, which is how listFromJSON tells written
				// elements from bare ones; nested lists and enums recurse the same way. A STRING
				// list of "a" and "b" gives "value": [{"value":"a"},{"value":"b"}].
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
						// Each entry is an object with its value and optional comment, the shape
						// enumFromJSON reads.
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
	 * Writes a typed value into obj: its type under "type" (unless obj already has one) and the
	 * value under key, in the layout valueFromJSON reads (the list, enum and enum-definition
	 * fields go beside it). A null value writes only the type.
	 */
	public static void valueToJSON(final JSONObject obj, final AttributeType type,
			final Object value, final String key) throws JSONException {
		// A "type" already in obj is kept, so a type set earlier is not overwritten.
		if (type != null && !obj.has("type")) {
			obj.put("type", type.name());
		}
		if (value == null) {
			return;
		}
		// With no type the value is stored as it stands under key, with no nested fields.
		if (type == null) {
			obj.put(key, value);
			return;
		}
		// The value is built in a scratch object under "value" and then copied, so it can be
		// stored under another key; with key "default", a list yields "type", "elements_type" and
		// "default" side by side.
		final JSONObject vo = new JSONObject();
		valueToJSON(vo, type, type, value, null);
		for (final String k : JSONObject.getNames(vo)) {
			obj.put("value".equals(k) ? key : k, vo.get(k));
		}
	}

	public static void saveValue(final JSONObject vpo, final TypedValue tv) throws JSONException {
		saveValue(vpo, tv.getType(), tv.getValue());
	}

	public static void saveValue(final JSONObject vpo, final AttributeType at, final Object val)
			throws JSONException {
		valueToJSON(vpo, at, val, "value");
	}

	/**
	 * Reads a typed value that saveValue wrote. The type defaults to STRING; without "value" the
	 * value is null.
	 */
	public static TypedValue loadValue(final JSONObject vpo) throws JSONException {
		AttributeType type = AttributeType.STRING;
		if (vpo.has("type")) {
			type = AttributeType.valueOf(vpo.getString("type"));
		}
		if (!vpo.has("value")) {
			return new TypedValue(type, null);
		}
		// Decoded the same way as node attribute values, so lists, enums and enum definitions read
		// back what saveValue wrote.
		return new TypedValue(type, valueFromJSON(type, vpo));
	}

	/**
	 * Settings map from JSON: an object member is a typed value as saveValue wrote it, any other
	 * member is typed by its JSON value.
	 */
	public static Map<String, TypedValue> convertToMap(final JSONObject obj) throws JSONException {
		final Map<String, TypedValue> map = new HashMap<String, TypedValue>();
		for (final Iterator<String> it = obj.keys(); it.hasNext();) {
			final String k = it.next();
			// optJSONObject gives null for members that are not objects, so strings, numbers and
			// booleans go to getTypedValue, which types them from the JSON value.
			final JSONObject jo = obj.optJSONObject(k);
			if (jo != null) {
				map.put(k, loadValue(jo));
			} else {
				map.put(k, AttributeType.getTypedValue(obj.get(k)));
			}
		}
		return map;
	}

	private static JSONObject enumValueToJSON(final AttributeType at,
			final EnumValue ev) throws JSONException {
		// The comment goes in first; valueToJSON then adds "value" and any nested fields to the
		// same object.
		final JSONObject jo = new JSONObject();
		if (ev.getComment() != null) {
			jo.put("comment", ev.getComment());
		}
		valueToJSON(jo, at, at, ev.getValue(),
				null);
		return jo;
	}
}

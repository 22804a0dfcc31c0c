/*
 * Holds a template value whose strings may contain {name} placeholders, and on each getTypedValue
 * substitutes the current values of the named attributes from the given AttributeStorage. The
 * placeholder names become the dependency set at construction. The caller may supply that set;
 * otherwise it comes from scanning the value, recursing through lists, and a null value gets
 * NULLDEP. Substitution walks lists element by element and rewrites STRING, REFERENCE and HTML
 * text, leaving other types as they are. The raw value and the dependencies are written to JSON
 * and exposed through getRawValue and getRawStores.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.Attribute;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.IContextStringProvider;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplValueProvider implements IValueProvider {

	protected AttributeType at;

	protected Object val;

	/**
	 * May be the caller's set, a freshly collected set or the shared NULLDEP.
	 */
	protected Set<String> deps;

	TemplValueProvider() {
	}

	public TemplValueProvider(TypedValue tv, Set<String> deps) {
		init(tv.getType(), tv.getValue(), deps);
	}

	private static Set<String> toSet(List<Object> values) {
		Set<String> ret = new HashSet<String>();
		for (Object o : values) {
			ret.add(o.toString());
		}
		return ret;
	}

	public static String TYPE = "TemplateValueProvider";

	public TemplValueProvider(AttributeType at, Object newVal) {
		init(at, newVal, null);
	}

	private void init(AttributeType type, String value) {
		init(type, value, null);
	}

	/**
	 * A supplied depSet is used as given and the value is not scanned; otherwise names are
	 * collected from value.toString().
	 */
	protected void init(AttributeType type, Object value, Set<String> depSet) {
		at = type;
		val = value;
		if (value == null) {
			deps = NULLDEP;
			return;
		}
		if (depSet != null) {
			deps = depSet;
		} else {
			deps = new HashSet<String>();
			stringDepsLookup(deps, value.toString());
		}
	}

	public TemplValueProvider(ListValue vals) {
		init(vals);
	}

	private void init(ListValue vals) {
		at = AttributeType.LIST;
		val = vals;
		if (vals == null) {
			deps = NULLDEP;
			return;
		}
		deps = new HashSet<String>();
		recDepsLookup(deps, vals);
	}

	/**
	 * A ListValue takes the list path, which ignores both at and deps; any other value is stored
	 * as its string form.
	 */
	public TemplValueProvider(AttributeType at, Object nv, Set<String> deps) {
		if (nv instanceof ListValue) {
			init((ListValue) nv);
		} else
			init(at, nv != null ? nv.toString() : null, deps);
	}

	/**
	 * Each entry of a nested LIST is cast to ListValue and scanned in turn. Only string-like
	 * element types contribute names.
	 */
	private void recDepsLookup(Set<String> deps, ListValue vals) {
		if (vals.getType() == AttributeType.LIST)
			for (Object o : vals.getValues()) {
				ListValue lv = (ListValue) o;
				recDepsLookup(deps, lv);
			}
		else if (vals.getType() == AttributeType.STRING
				|| vals.getType() == AttributeType.HTML
				|| vals.getType() == AttributeType.REFERENCE)
			for (Object o : vals.getValues()) {
				String one = o.toString();
				stringDepsLookup(deps, one);
			}
	}

	// collects valid attribute names referenced as {name} in the template
	private static void stringDepsLookup(Set<String> names, String val) {
		// The text between each '{' and the next '}' is added when Attribute.checkNameIsValid
		// accepts it. An unclosed '{' sets e to o, so the next search starts just after it.
		int o = val.indexOf("{"), e;
		if (o == -1)
			return;
		int last = 0;
		for (; o > -1; o = val.indexOf("{", e + 1)) {
			e = val.indexOf("}", o);
			if (e > -1) {
				String name = val.substring(o + 1, e);
				if (Attribute.checkNameIsValid(name, true))
					names.add(name);
			} else
				e = o;// skip incorrect
		}
	}

	/**
	 * The current attribute value takes precedence over the map entry, and IContextStringProvider
	 * values are rendered against the storage. Example: 'ID-{n}' with n=7 gives 'ID-7'. If n has
	 * no value and no map entry, '{n}' is kept as written. Text around invalid names is copied
	 * with the next chunk or with the tail.
	 */
	private static Object calculateStringValue(AttributeStorage as, String val, Map<String, String> map) {
		String strval = val;
		StringBuilder sb = new StringBuilder();
		// A string without '{' comes back as the same object, which lets calculateListValue see
		// that nothing changed.
		int o = strval.indexOf("{"), e;
		if (o == -1)
			return val;
		int last = 0;
		for (; o > -1; o = strval.indexOf("{", e + 1)) {
			e = strval.indexOf("}", o);
			if (e > -1) {
				String name = strval.substring(o + 1, e);
				if (Attribute.checkNameIsValid(name, true) && as != null) {
					String repl = map.get(name);
					Attribute a = as.getAttribute(name);
					if (a != null && a.getTValue() != null && a.getTValue().getValue() != null) {
						Object ov = a.getTValue().getValue();
						if (ov instanceof IContextStringProvider)
							repl = ((IContextStringProvider) ov).toString(as);
						else
							repl = ov.toString();
					}
					if (repl != null) {
						sb.append(strval.substring(last, o));
						sb.append(repl);
					} else {
						sb.append(strval.substring(last, e + 1));
					}
					last = e + 1;
				}
			} else
				e = o;// skip incorrect
		}
		sb.append(strval.substring(last, strval.length()));
		return sb.toString();
	}

	private static ListValue calculateListValue(AttributeStorage as, ListValue vals, Map<String, String> map) {
		ArrayList<Object> hndls = new ArrayList<Object>();
		boolean changed = false;
		for (Object o : vals.getValues()) {
			Object res = calculateValue(as, vals.getType(), o, map);
			hndls.add(res);
			// This is an identity check: when no element was rewritten, the original ListValue is
			// returned.
			if (res != o)
				changed = true;
		}
		if (changed)
			return new ListValue(vals.getType(), hndls);
		else
			return vals;
	}

	protected static Object calculateValue(AttributeStorage as, AttributeType atype, Object val, Map<String, String> map) {
		if (atype.equals(AttributeType.LIST)) {
			return calculateListValue(as, (ListValue) val, map);
		} else if (atype == AttributeType.STRING || atype == AttributeType.REFERENCE || atype == AttributeType.HTML) {
			// The cast relies on string-like values being held as String.
			return calculateStringValue(as, (String) val, map);
		}

		return val;
	}

	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {
		// An empty map is passed, so only live attribute values fill placeholders.
		return new TypedValue(at, calculateValue(as, at, val, Collections.emptyMap()));
	}

	@Override
	public Set<String> getDependencies(AttributeStorage as) {
		return deps;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the type and the value are compared; deps play no part.
		if (!(obj instanceof TemplValueProvider))
			return false;
		TemplValueProvider cvp = (TemplValueProvider) obj;
		if (!this.at.equals(cvp.at))
			return false;
		return Attribute.equalsValues(this.val, cvp.val);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public TypedValue getRawValue() {
		return new TypedValue(at, val);
	}

	@Override
	public Map<String, Object> getRawStores() {
		Map<String, Object> sett = new HashMap<String, Object>(1);
		// deps must be non-null here; it is exposed as a STRING ListValue under 'deps'.
		sett.put("deps", new ListValue(AttributeType.STRING, new ArrayList<Object>(deps)));
		return sett;
	}

	@Override
	public void attach(TreeNode tn) {
	}

	@Override
	public void detach(TreeNode tn) {
	}

	@Override
	public void saveJSON(JSONObject vpo) throws JSONException {
		NodeMapper.saveValue(vpo, at, val);
		// A null or empty dependency set is left out of the JSON.
		if (deps != null && !deps.isEmpty()) {
			vpo.put("deps", new JSONArray(deps.toArray()));
		}

	}

	@Override
	public AttributeType getAttributeType() {
		return at;
	}

}

/*
 * Wraps a stored raw value and presents it as references tagged with the attribute key passed to
 * getTypedValue. A single value becomes a REFERENCE ReferenceValue, and a LIST becomes a LIST of
 * REFERENCE entries. The raw value is the only state: getRawValue returns it, getAttributeType
 * reports its type and NodeMapper.saveValue writes it to JSON. No dependencies are declared.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.NodeMapper;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.ReferenceValue;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceValueProvider implements IValueProvider {

	/**
	 * Prefix that marks error texts; MISSING_MESSAGE keeps a '{val}' placeholder for the missing
	 * value.
	 */
	public static final String ERROR_CHAR = "*";

	public static final String MISSING_MESSAGE = ERROR_CHAR + "Missing: '{val}'";
	public static final String NULL_MESSAGE = ERROR_CHAR + "Null value";

	/**
	 * getTypedValue and getAttributeType dereference this, so it must be set through a value
	 * constructor before they run.
	 */
	private TypedValue raw;

	public ReferenceValueProvider() {

	}

	public ReferenceValueProvider(TypedValue tv) {
		raw = tv;
	}

	public ReferenceValueProvider(AttributeType at, Object val) {
		this.raw = new TypedValue(at, val);

	}

	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {
		// A non-list value that is already a reference is rejected with a RuntimeException instead
		// of being wrapped a second time.
		if (raw.getType() != AttributeType.LIST) {
			if (raw.getGValue() instanceof ReferenceValue)
				throw new RuntimeException("Ref value is where it does not supposed to be");
			return new TypedValue(AttributeType.REFERENCE,
					new ReferenceValue(AttributeType.REFERENCE, raw.getGValue(), key));
		}
		// LIST raw values are cast to ListValue, and a new list is built so the raw list stays
		// unchanged, e.g. ['a', ref] gives [ref('a'), ref].
		ListValue lv = (ListValue) raw.getGValue();
		List<Object> v = new LinkedList<Object>();
		for (Object o : lv.getValues()) {
			// values that are already references are kept as they are
			if (o instanceof ReferenceValue)
				v.add(o);
			else
				v.add(new ReferenceValue(AttributeType.REFERENCE, o, key));
		}
		return new TypedValue(AttributeType.LIST, new ListValue(AttributeType.REFERENCE, v));
	}

	@Override
	public Set<String> getDependencies(AttributeStorage as) {
		return NULLDEP;
	}

	public static String TYPE = "ReferenceValueProvider";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public TypedValue getRawValue() {
		return raw;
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
		NodeMapper.saveValue(vpo, raw);
	}

	@Override
	public AttributeType getAttributeType() {
		return raw.getType();
	}

}

/*
 * Computes a LIST of STRING term keys for the storage's node from the tree's TermsStorage. Direct
 * mode takes the keys of getDirectTerms and reverse mode takes those of getRevertTerms. getOne
 * returns one of two shared instances, one per mode. Direct mode depends on the USE_TERM and
 * USE_TERM_ALT attributes, and reverse mode on DEF_TERM. Neither mode has a raw value, and neither
 * can be saved to JSON.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import com.galdafen.requality.core.TermsStorage;
import com.galdafen.requality.core.TreeNode;
import com.galdafen.requality.core.attribute.AttributeStorage;
import com.galdafen.requality.core.attribute.AttributeType;
import com.galdafen.requality.core.attribute.ListValue;
import com.galdafen.requality.core.attribute.TypedValue;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsValueProvider implements IValueProvider {

	public static String TYPE = "TermsProvider";

	/**
	 * Fixed at construction: true selects direct terms, false selects reverse terms.
	 */
	private boolean direct;

	public TermsValueProvider(boolean b) {
		direct = b;
	}

	@Override
	public TypedValue getTypedValue(String key, AttributeStorage as) {
		TermsStorage ts = as.getNode().getTreeDB().getTermsStorage();
		// The key set is copied into a new list, so the value does not share the storage map's key
		// view; the order follows that map's iteration.
		List<Object> terms = new LinkedList<Object>(direct ? ts.getDirectTerms(as.getNode()).keySet()
				: ts.getRevertTerms(as.getNode()).keySet());
		return new TypedValue(AttributeType.LIST, new ListValue(AttributeType.STRING, terms));
	}

	private static Set<String> depd = new HashSet<String>();
	static {
		depd.add(TermsStorage.USE_TERM);
		depd.add(TermsStorage.USE_TERM_ALT);
	}

	private static Set<String> depr = new HashSet<String>();
	static {
		depr.add(TermsStorage.DEF_TERM);
	}

	@Override
	public Set<String> getDependencies(AttributeStorage as) {
		// The dependency set follows the mode, so a change to a use-term attribute concerns direct
		// instances and a change to DEF_TERM concerns reverse ones.
		return direct ? depd : depr;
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

	private static TermsValueProvider d = new TermsValueProvider(true);
	private static TermsValueProvider r = new TermsValueProvider(false);

	public static IValueProvider getOne(boolean direct) {
		return direct ? d : r;
	}

	@Override
	public void attach(TreeNode tn) {
	}

	@Override
	public void detach(TreeNode tn) {
	}

	@Override
	public void saveJSON(JSONObject vpo) throws JSONException {
		throw new UnsupportedOperationException();
	}

	@Override
	public AttributeType getAttributeType() {
		return AttributeType.LIST;
	}

}

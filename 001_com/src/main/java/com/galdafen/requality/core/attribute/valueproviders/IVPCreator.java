/*
 * Builds a value provider from its saved JSON object, or throws a JSONException.
 */
package com.galdafen.requality.core.attribute.valueproviders;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creator for value providers.
 */
public interface IVPCreator {
	public IValueProvider create(JSONObject vpo) throws JSONException;
}

/*
 * Converts sets, lists, maps and Bundles into org.json values. The Map and Bundle converters
 * recurse into nested List, Map and Bundle values, while the list and set converters put elements
 * as they are.
 */
package com.lanviza.util;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * Converts a Set to JsonArray.
	 * 
	 * @param values
	 *            Set of input values.
	 * @return Json output values, or null if values is null.
	 */
	public static JSONArray toJsonArray(Set values) {
		// A null set gives null, but the List variant below has no such check and throws on null.
		JSONArray arr = null;

		if (values != null) {
			arr = new JSONArray();
			for (Object param : values) {
				arr.put(param);
			}
		}

		return arr;
	}

	public static JSONArray toJsonArray(List values) {
		JSONArray arr = new JSONArray();
		for (Object param : values) {
			arr.put(param);
		}
		return arr;
	}

	public static JSONObject toJsonObject(Map values) throws JSONException {
		JSONObject json = new JSONObject();
		Set<String> keys = values.keySet();
		// Keys are assumed to be Strings, and a key of any other type throws ClassCastException.
		for (String key : keys) {
			Object value = values.get(key);
			if (value instanceof List) {
				value = toJsonArray((List) value);
			} else if (value instanceof Map) {
				value = toJsonObject((Map) value);
			} else if (value instanceof Bundle) {
				value = toJsonObject((Bundle) value);
			}
			// Other values, such as arrays or custom objects, go to JSONObject.put unchanged.
			json.put(key, value);
		}

		return json;
	}

	public static JSONObject toJsonObject(Bundle values) throws JSONException {
		// Returns null for a null Bundle, including a null nested Bundle reached from the
		// converters above.
		JSONObject json = null;

		if (values != null) {
			json = new JSONObject();
			for (String key : values.keySet()) {
				Object value = values.get(key);

				if (value instanceof List) {
					value = toJsonArray((List) value);
				} else if (value instanceof Map) {
					value = toJsonObject((Map) value);
				} else if (value instanceof Bundle) {
					value = toJsonObject((Bundle) value);
				}
				json.put(key, value);
			}
		}

		return json;
	}
}

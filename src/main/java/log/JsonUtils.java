/*
 * Reads optional values from a JSONObject and writes optional values to a JSONStringer. The
 * readers return null when the key is absent, and the writers emit nothing, not even the key, for
 * a null value or collection, so a missing field stays missing when written back.
 */
package log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import models.JsonConvertible;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonUtils {

	/**
	 * Every array element must be an object, or getJSONObject throws; the factory sizes the list
	 * to the array length.
	 */
	public static <M extends JsonConvertible> List<M> readList(JSONObject json, String key,
															   ItemFactory<M> factory) throws JSONException {
		JSONArray array = json.optJSONArray(key);
		if (array == null) {
			return null;
		}
		List<M> list = factory.newList(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject block = array.getJSONObject(i);
			M data = factory.create();
			data.read(block);
			list.add(data);
		}
		return list;
	}

	public static Boolean optBoolean(JSONObject json, String key) throws JSONException {
		// has is also true for an explicit JSON null, in which case getBoolean throws rather than
		// returning null.
		return json.has(key) ? json.getBoolean(key) : null;
	}

	public static Integer optInt(JSONObject json, String key) throws JSONException {
		// getInt coerces numbers and numeric strings, so 3.9 reads as 3 and "7" as 7.
		return json.has(key) ? json.getInt(key) : null;
	}

	public static Long optLong(JSONObject json, String key) throws JSONException {
		return json.has(key) ? json.getLong(key) : null;
	}

	public static Map<String, String> optStringMap(JSONObject json, String key) throws JSONException {
		// Null both when the key is missing and when its value is not an object.
		JSONObject data = json.optJSONObject(key);
		if (data == null) {
			return null;
		}
		Map<String, String> map = new HashMap<>(data.length());
		for (Iterator<String> iter = data.keys(); iter.hasNext();) {
			String innerKey = iter.next();
			// getString coerces non-string values, so a value 5 is stored as "5".
			map.put(innerKey, data.getString(innerKey));
		}
		return map;
	}

	public static List<String> optStringList(JSONObject json, String key) throws JSONException {
		JSONArray array = json.optJSONArray(key);
		if (array == null) {
			return null;
		}
		List<String> list = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	public static void writeValue(JSONStringer json, String key, Object value) throws JSONException {
		if (value != null) {
			json.key(key).value(value);
		}
	}

	/**
	 * Each element is wrapped in its own object braces, the shape readList expects back.
	 */
	public static void writeList(JSONStringer json, String key, List<? extends JsonConvertible> list)
			throws JSONException {
		if (list != null) {
			json.key(key).array();
			for (JsonConvertible convertible : list) {
				json.object();
				convertible.write(json);
				json.endObject();
			}
			json.endArray();
		}
	}

	/**
	 * Keys are written in the map's own iteration order.
	 */
	public static void writeMap(JSONStringer json, String key, Map<String, String> map) throws JSONException {
		if (map != null) {
			json.key(key).object();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				json.key(entry.getKey()).value(entry.getValue());
			}
			json.endObject();
		}
	}

	public static void writeStringList(JSONStringer json, String key, List<String> list) throws JSONException {
		if (list != null) {
			json.key(key).array();
			for (String item : list) {
				json.value(item);
			}
			json.endArray();
		}
	}
}

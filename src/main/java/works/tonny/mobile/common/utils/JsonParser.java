/*
 * Converts org.json trees into nested maps and lists. Each JSON object becomes an IDLinkedHashMap,
 * with nested objects converted recursively through toObject. Arrays go through toList(key,
 * array), which turns each element into a map. The path-based overloads first walk down named
 * objects and then convert the value they find there.
 */
package works.tonny.mobile.common.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {
	
	public static JSONTokener parse(String data) throws ParseException {
		return new JSONTokener(data);
	}
	
	/**
	 * Returns a one-element list holding the object's converted map, or an empty list for null, so
	 * a single object can be handled like an array result.
	 */
	public static ArrayList<Map<String, Object>> toList(JSONObject data) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (data == null)return list;
		IDLinkedHashMap result = new IDLinkedHashMap();
		Iterator<String> iterator = data.keys();
		
		while(iterator.hasNext()) {
			String key = iterator.next();
			try {
				Object object = data.get(key);
				if (object instanceof JSONArray) {
					result.put(key, toList(key, (JSONArray) object));
				} else if (object instanceof JSONObject) {
					result.put(key, toObject((JSONObject) object));
				} else {
					result.put(key, object);
				}
			} catch (JSONException e) {
				// A value that cannot be read is stored as the string "error", and the other keys
				// are still converted.
				result.put(key, "error");
			}
		}
		list.add(result);
		return list;
	}
	
	public static Map<String, Object> toObject(JSONObject data, String... levelKeys) {
		ArrayList<Map<String,Object>> list = toList(data, levelKeys);
		// Null when the path ends in an empty array, a scalar or a missing key.
		if (list.isEmpty())return null;
		return list.get(0);
	}
	
	public static JSONObject toJsonObject(Map<String, Object> data) {
		return new JSONObject(data);
	}
	
	public static JSONArray toJsonArray(List<Map<String, Object>> data) {
		return new JSONArray(data);
	}
	
	public static IDLinkedHashMap toObject(JSONObject data) {
		
		IDLinkedHashMap result = new IDLinkedHashMap();
		Iterator<String> iterator = data.keys();
		
		while(iterator.hasNext()) {
			String key = iterator.next();
			try {
				Object object = data.get(key);
				if (object instanceof JSONArray) {
					result.put(key, toList(key, (JSONArray) object));
				} else if (object instanceof JSONObject) {
					result.put(key, toObject((JSONObject) object));
				} else {
					result.put(key, object);
				}
			} catch (JSONException e) {
				result.put(key, "error");
			}
		}
		return result;
	}
	
	public static ArrayList<Map<String, Object>> toList(String key, JSONArray data) {
		ArrayList<Map<String, Object>> result = new ArrayList<>();
		if (data == null)return result;
		for (int i=0;i<data.length();i++) {
			IDLinkedHashMap obj = null;
			try {
				Object item = data.get(i);
				if (item instanceof JSONObject) {
					obj = toObject((JSONObject)item);
				} else {
					obj = new IDLinkedHashMap();
					// A scalar element such as 5 in "tags": [5] becomes {tags=5}, so every entry
					// in the list is a map.
					obj.put(key, item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// An element that failed to read is added as null, which keeps list indexes aligned
			// with the array.
			result.add(obj);
		}
		return result;
	}
	
	/**
	 * Every key but the last selects a nested object. For ("data", "items") it reads data.items:
	 * an array becomes a list of maps and an object becomes a one-element list. A scalar or any
	 * missing key gives an empty list.
	 */
	public static ArrayList toList(JSONObject data, String... levelKeys) {
		if (data == null)return new ArrayList<>();
		try {
			for (int i=0;i<levelKeys.length - 1;i++) {
				data = data.getJSONObject(levelKeys[i]);
			}
			String lastKey = levelKeys[levelKeys.length - 1];
			Object object = data.get(lastKey);
			if (object instanceof JSONArray) {
				return toList(lastKey, (JSONArray)object);
			} else if (object instanceof JSONObject) {
				return toList((JSONObject)object);
			}
		} catch (JSONException e) {
			return new ArrayList<>();
		}
		return new ArrayList<>();
	}

}

package com.tortavia.clingsdk.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	
    /**
     * Add elements from a json object into a given map
     * elements inside a json array as well as json object will also be added in the map
     */
	public static void fillMapFromJson(JSONObject src, Map<String, Object> dest, String ... extraKeysAndValues){
		// extraKeysAndValues is passed down to every nested map, so each nested map also gets
		// the extra pairs. A JSONException ends the walk and leaves dest partly filled.
		try {
			Iterator<?> keys = src.keys();
			while (keys.hasNext()) {
				String key = ((String) keys.next()).trim();

				// Arrays become Lists and objects become Maps, so dest ends up holding only Java
				// collections and scalars.
				if(src.get(key) instanceof JSONArray){
					List<Object> list = new ArrayList<Object>();
					fillListFromJson((JSONArray) src.get(key), list, extraKeysAndValues);
					dest.put(key, list);
					continue;
				}

				if(src.get(key) instanceof JSONObject){
					Map<String, Object> map = new HashMap<String, Object>();
					fillMapFromJson((JSONObject) src.get(key), map, extraKeysAndValues);
					dest.put(key, map);
					continue;
				}

				// Null values are skipped. Other scalars are stored as JSONObject.get returns
				// them.
				JsonUtils.putIfNotEmpty(key, src.get(key), dest);
			}
			
			//extra key-value pairs given by the caller are put directly
			if(extraKeysAndValues != null && extraKeysAndValues.length == 2){
				// Extras are applied after the walk, so they replace same-named keys from src.
				// Only 2 or 4 extras are used; any other count is ignored.
				dest.put(extraKeysAndValues[0], extraKeysAndValues[1]);
			}
			
			//extra key-value pairs given by the caller are put directly
			if(extraKeysAndValues != null && extraKeysAndValues.length == 4){
				dest.put(extraKeysAndValues[0], extraKeysAndValues[1]);
				dest.put(extraKeysAndValues[2], extraKeysAndValues[3]);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Object elements become Maps that get the same extras, array elements become Lists, and every
	 * other element is added as JSONArray.get returns it. On a JSONException, the list keeps the
	 * elements added so far.
	 */
	public static void fillListFromJson(JSONArray src, List<Object> dest, String  ... extraKeysAndValues){
		try {
			for (int i = 0; i < src.length(); i++) {
				Object o = src.get(i);
				if(o instanceof JSONObject){
					Map<String, Object> map = new HashMap<String, Object>();
					fillMapFromJson((JSONObject) src.get(i), map, extraKeysAndValues);
					dest.add(map);
				}else if(o instanceof JSONArray){
					List<Object> list = new ArrayList<Object>();
					fillListFromJson((JSONArray) o, list, extraKeysAndValues);
					dest.add(list);
				}else{
					dest.add(o);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Put key/value pair into the map, overriding any previous value of the key.
	 * If the key is empty or the value is null, ignore it.
	 */
	public static void putIfNotEmpty(String key, Object value, Map<String, Object> json){
		if(key == null || key.length() <= 0 || value == null){
			//if value is null, do not put the key-value pair
			return;
		}
		
		json.put(key, value);
	}
}

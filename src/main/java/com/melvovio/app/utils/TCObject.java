package com.melvovio.app.utils;

import java.util.HashMap;

/**
 * One row of the database, every value as text.
 */
public class TCObject {

	private HashMap<String, String> values = new HashMap<String, String>();

	public void put(String key, String value){
		values.put(key, value);
	}

	/**
	 * @return the value, or "" when absent
	 */
	public String get(String key){
		return get(key, "");
	}

	/**
	 * @return the value, or def when absent or empty
	 */
	public String get(String key, String def){
		String value = values.get(key);
		return value == null || value.length() == 0 ? def : value;
	}

	/**
	 * JSON null is stored as the text "null", so it counts as absent too.
	 */
	public boolean has(String key){
		return !get(key, "null").equals("null");
	}
}

/*
 * Reads from maps without failing on null: a null map or a missing key gives null, and getString
 * uses the stored value's toString.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

public class MapUtil {

	public static Object get(Map<String, Object> map, String key) {
		return map == null ? null : map.get(key);
	}

	public static String getString(Map<String, Object> map, String key) {
		Object value = get(map, key);
		return value == null ? null : value.toString();
	}
}

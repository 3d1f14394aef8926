/*
 * Maps each top-level key to a small table of named integers, read from a loosely typed map. A
 * bare Integer value is stored under defaultKey, and a nested map is copied entry by entry. Any
 * other value leaves an empty inner table.
 */
package app.contacts;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IntLookupTable {
	/**
	 * Also read at lookup time, so changing it after construction hides entries that were stored
	 * under the old key.
	 */
	static public String defaultKey = "DEFAULT";
	Map<String, Map<String, Integer>> table;
	public IntLookupTable(Map<String, Object> data) {
		Map<String, Object> src = data;
		Map<String, Map<String, Integer>> dest = table = new HashMap<String, Map<String, Integer>>();
		populate(src, dest);
	}
	
	private void populate(Map<String, Object> src, Map<String, Map<String, Integer>> dest) {
		if (src != null) {
			for (String key : src.keySet()) {
				Map<String, Integer> value = new HashMap<String, Integer>();
				Object valObject = src.get(key);
				if (valObject instanceof Integer) {
					value.put(defaultKey, (Integer)valObject);
				}
				else if (valObject instanceof Map) {
					Map<String, Integer> valueMapSrc = (Map<String, Integer>) valObject;
					for (String submapElt : valueMapSrc.keySet()) {
						value.put(submapElt, valueMapSrc.get(submapElt));
					}
				}
				dest.put(key, value);
			}
		}
	}
	
	public int getValue(String lang) {
		return getValueWithFallback(lang, null);
	}
	
	/**
	 * Looks up lang, tries each name in lang2 in order, then defaultKey, and returns -1 when
	 * nothing matches. For example, data {"en": {"US": 5}} gives 5 for ("en", ["GB", "US"]) but -1
	 * for getValue("en").
	 */
	public int getValueWithFallback(String lang, String[] lang2) {
		if (table == null || table.isEmpty()) {
			return -1;
		}
		Map<String, Integer> tmp = table.get(lang);
		if (tmp == null) {
			return -1;
		}

		if (lang2 != null) {
			for (String fallback : lang2) {
				Integer result = tmp.get(fallback);
				if (result != null) {
					return result;
				}
			}
		}
		Integer result = tmp.get(defaultKey);
		if (result != null) {
			return result;
		}

		return -1;
	}
}

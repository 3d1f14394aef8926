/*
 * Parses a property list whose root is a dictionary and converts it recursively into plain Java
 * values held in one flat map of top-level keys. load() may be called several times, either
 * merging into or replacing the earlier content. The getters read those converted values and
 * coerce them into the type requested, returning a default when the key is missing or the value
 * has another type. Nested dictionaries come back as Maps, which is how getMap reaches sub-tables.
 */
package app.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The contents of one of the app's configuration property lists (config.plist, urlconfig.plist, uicustom.plist,
 * beacon.plist, push.plist, geofencing.plist). Values come back as Java types: String, Boolean, Integer/Long/Double,
 * Date, byte[], Map for dictionaries, and String[] for arrays of strings or Object[] for other arrays.
 */
public class PropertyListMap {

    /**
     * Holds top-level keys only. A nested dictionary is a single Map value under its key.
     */
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Parses the text of a property list whose root is a dictionary.
     *
     * @param text    the property list (XML, binary or ASCII format)
     * @param replace whether the entries loaded before are dropped first
     */
    public void load(String text, boolean replace) throws Exception {
        // The text is encoded as UTF-8 bytes, and the parser detects the format from those bytes.
        NSObject root = PropertyListParser.parse(text.getBytes(StandardCharsets.UTF_8));
        // The root is checked before clearing, so a list with a non-dictionary root leaves the
        // earlier entries intact.
        if (!(root instanceof NSDictionary)) {
            throw new IllegalArgumentException("the property list's root is not a dictionary");
        }
        if (replace) {
            values.clear();
        }
        // When merging, a key loaded again replaces its whole value: a nested dictionary is
        // swapped, not merged.
        values.putAll(toMap((NSDictionary) root));
    }

    /**
     * Each value passes through toJava, so dictionaries nested at any depth are converted too.
     */
    private static Map<String, Object> toMap(NSDictionary dict) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, NSObject> entry : dict.entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }

    private static Object toJava(NSObject object) {
        if (object instanceof NSDictionary) {
            return toMap((NSDictionary) object);
        }
        if (object instanceof NSArray) {
            NSObject[] items = ((NSArray) object).getArray();
            // An empty array counts as all strings and becomes String[0]. ["a", 1] becomes an
            // Object[] holding "a" and Integer 1.
            boolean allStrings = true;
            for (NSObject item : items) {
                allStrings &= item instanceof NSString;
            }
            // A String[] lets callers cast string arrays directly. getArray still returns it,
            // because String[] is an Object[].
            Object[] array = allStrings ? new String[items.length] : new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                array[i] = toJava(items[i]);
            }
            return array;
        }
        if (object instanceof NSString) {
            return ((NSString) object).getContent();
        }
        if (object instanceof NSDate) {
            return ((NSDate) object).getDate();
        }
        if (object instanceof NSData) {
            return ((NSData) object).bytes();
        }
        if (object instanceof NSNumber) {
            NSNumber number = (NSNumber) object;
            if (number.isBoolean()) {
                return number.boolValue();
            }
            if (number.isReal()) {
                return number.doubleValue();
            }
            // Integers take the smallest fitting type. 42 becomes Integer 42. 3000000000 becomes a
            // Long, because its int cast is -1294967296, which differs from the value.
            long value = number.longValue();
            return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
        }
        // Any other plist type uses the library's own conversion, and null stays null.
        return object != null ? object.toJavaObject() : null;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Object get(String key) {
        return values.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return (T) values.get(key);
    }

    /**
     * The default applies only when the key is missing or mapped to null. A value of another type
     * is still returned.
     */
    public Object getValueOr(String key, Object defaultValue) {
        Object value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public Object getOrDefault(String key, Object defaultValue) {
        return getValueOr(key, defaultValue);
    }

    public Object getWithDefault(String key, Object defaultValue) {
        return getValueOr(key, defaultValue);
    }

    public String getString(String key) {
        Object value = values.get(key);
        // Any non-null value is turned into text: Integer 5 gives "5", and Boolean true gives
        // "true".
        return value != null ? value.toString() : null;
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    public String getStringOr(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public Object[] getArray(String key) {
        Object value = values.get(key);
        // A Map, a string or a number under the key gives null, not a one-element array.
        return value instanceof Object[] ? (Object[]) value : null;
    }

    public Object[] getArrayOr(String key, Object[] defaultValue) {
        Object[] value = getArray(key);
        return value != null ? value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String key) {
        Object value = values.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        // A Boolean is used as is, and a string is judged by AppUris.isTrueString. A number is
        // true when its int part is non-zero, so 2.7 gives true and 0.5 gives false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return AppUris.isTrueString((String) value);
        }
        // The default is used only for missing keys and for other types, such as a Map.
        return value instanceof Number ? ((Number) value).intValue() != 0 : defaultValue;
    }

    public boolean getBooleanOr(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public boolean isEnabled(String key) {
        return getBoolean(key, false);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        // Fractions are truncated (3.9 gives 3). Numeric strings such as "5" are not parsed and
        // give the default.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public int getIntOr(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        // Like getInt, but keeps the full range of Long values.
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }
}

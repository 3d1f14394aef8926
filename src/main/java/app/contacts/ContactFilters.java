/*
 * Holds filter value lists keyed by offer, search or the empty default key, and maps theme names
 * to filter types through the feature configuration. Contact parsing fills one instance per theme,
 * and mergeFrom lets one instance overwrite another's lists key by key.
 */
package app.contacts;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.featureconfig.FeatureConfig;

public class ContactFilters {

    private Map values;

    public static Collection getFilterKeys() {
        // The empty string is the key of the default list, matching getDefaultList and setDefault.
        return Arrays.asList("offer", "search", "");
    }

    /**
     * Swaps offer and search; any other key, including null, is returned unchanged.
     */
    public static String opposite(String key) {
        if ("offer".equals(key)) {
            return "search";
        } if ("search".equals(key)) {
            return "offer";
        } else {
            return key;
        }
    }

    public ContactFilters () {
        values = new HashMap();
    }

    public List getDefaultList() {
        return (List) values.get("");
    }

    public List getList(String key) {
        // A null key is folded into the default key, so getList(null) returns the same list as
        // getDefaultList().
        key = key == null ? "" : key;
        return (List) values.get(key);
    }

    public boolean hasDefault() {
        return values.containsKey("");
    }

    /**
     * Copies only keys whose list is non-null in the source and leaves the others untouched; the
     * list objects themselves are shared, not copied.
     */
    public void mergeFrom(ContactFilters filters) {
        for (String key : (Collection<String>) getFilterKeys()) {
            List list = filters.getList(key);
            if  (list != null) {
                values.put(key, list);
            }
        }
    }

    public void setDefault(List list) {
        values.put("", list);
    }

    public void putList(String key, List list) {
        key = key == null ? "" : key;
        values.put(key, list);
    }

    /**
     * Looks up str among the theme names and returns the filter type at the same index, so the two
     * configured arrays are paired by position. Returns null when the types array is missing, both
     * theme arrays are missing or str is not found; filter themes take priority over match-making
     * themes.
     */
    public static String translate(String str) {
        String[] filterValues = FeatureConfig.getMatchMakingFilterTypes();
        if (filterValues == null){
            return null;
        }
        String[] filterKeys = FeatureConfig.getMatchMakingFilterThemes();
        if (filterKeys == null) {
            filterKeys = FeatureConfig.getMatchMakingThemes();
        }
        if (filterKeys != null) {
            for (int i = 0; i < filterKeys.length; i++) {
                if (str.equals(filterKeys[i])) {
                    return filterValues[i];
                }
            }
        }
        return null;
    }
}

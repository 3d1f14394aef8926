/*
 * Static helpers that turn a MultiValueItem's parallel value and key strings into groups and split
 * an item by group. parseGroups collects, for each distinct non-empty value, the sorted keys found
 * at the same positions. splitGroups keeps the first group on the item and gives each other group
 * its own copy.
 */
package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public abstract class MultiValueUtils {

    public static ValueGroup[] parseGroups(String values, String keys) {

        if(TextUtils.isEmpty(values))
            return new ValueGroup[0];

        String valuesTokens[]=values.split("\\|");
        if(valuesTokens==null || valuesTokens.length==0)
            return new ValueGroup[0];

        String  keysTokens[]= keys!=null ? keys.split("\\|") : null;
        HashMap<String, ArrayList<String>> map=new HashMap<>();

        for(int idx=0; idx<valuesTokens.length; idx++) {

            // Empty values are skipped together with their keys, while idx still indexes both
            // arrays so they stay aligned.
            if(TextUtils.isEmpty(valuesTokens[idx]))
                continue;

            ArrayList<String> l=map.get(valuesTokens[idx]);
            if(l==null) {
                l=new ArrayList<String>();
                map.put(valuesTokens[idx], l);
            }

            // A value with no key still gets a group, with an empty key array.
            if(keysTokens!=null && idx<keysTokens.length && !TextUtils.isEmpty(keysTokens[idx]))
                l.add(keysTokens[idx]);
        }

        // Group order follows HashMap iteration rather than input order, which decides the group
        // splitGroups keeps on the item; only keys within a group are sorted.
        ValueGroup[] parsed=new ValueGroup[map.size()];
        int idx=0;

        // one group per distinct value with its sorted keys
        for(Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {

            String list[]=new String[entry.getValue().size()];
            entry.getValue().toArray(list);

            // Natural string order; e.g. keys "B2", "A1", "B2" under one value become A1, B2, B2,
            // with duplicates kept.
            Arrays.sort(list, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            // The value token becomes the group's key and its collected keys become the group's
            // values.
            parsed[idx++]=new ValueGroup(entry.getKey(), list);
        }

        return parsed;
    }

    public static MultiValueItem[] splitGroups(MultiValueItem item) {

        ValueGroup[] groups=item.getGroups();
        // Items with no groups or a single group are not split and give null, not an empty array.
        if(groups==null || groups.length<=1)
            return null;

        MultiValueItem[] splitted= new MultiValueItem[groups.length-1];
        for(int idx=1; idx<groups.length; idx++) {
            // Needs the subclass to override copy, since BaseEntity.copy throws
            // UnsupportedOperationException.
            MultiValueItem single=(MultiValueItem) item.copy();
            splitted[idx-1]=single;

            single.setGroups(new ValueGroup[]{groups[idx]});
        }

        // The original is narrowed last, after all copies are taken.
        item.setGroups(new ValueGroup[] {groups[0] });

        return splitted;
    }

}

/*
 * Decides which tags or items stay visible given the tags in use, using rules stored per key in
 * tagMap. Each key maps to a list of groups; a key passes when every tag of at least one of its
 * groups is present, and a key without groups always passes. putTags builds these groups from the
 * constructor's map, filterTags applies them to an array of tags against a filter, and
 * filterByTags applies them to item ids against the union of all the items' tags.
 */
package app.contacts;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TagMatcher {

    /**
     * A linked map, so iteration and toJson keep the insertion order of the keys.
     */
    Map tagMap = new LinkedHashMap();

    public TagMatcher(Map tagMap) {
        putTags(tagMap);
    }

    protected boolean matchesAny(String tag, String[] tags) {
        for (String tag2 : tags) {
            // Exact, case-sensitive string equality.
            if (tag.compareTo(tag2) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters the list of tags and keeps only those whose condition groups are met by the filter.
     * A tag is kept if all tags of at least one of its groups occur in the filter,
     * or if it has no groups. An empty filter keeps all tags.
     */
    public String[] filterTags(String[] tags, String[] filter) {
        List<String> filteredList = new ArrayList<>(Arrays.asList(tags));
        if (filter != null && filter.length > 0) {
            for (String tag : tags) {
                // Tags are looked up as keys in tagMap; a tag with no entry has null groups and is
                // kept.
                List<List<String>> included = (List<List<String>>) tagMap.get(tag);
                if (!matchesAnyGroup(included, filter)) {
                    // remove drops one equal element per call, but the loop visits every copy of a
                    // duplicated tag, so all copies of a failing tag are removed.
                    filteredList.remove(tag);
                }
            }
        }
        return filteredList.toArray(new String[0]);
    }

    public Map filterByTags(Map items) {
        List<String> allTags = new ArrayList<>();
        List<String> filteredItemIds = new ArrayList<>();

        Map filteredItems = new ArrayMap();

        Set itemIds = items.keySet();

        // Collects the union of every item's tags; an item with a null tag set adds nothing.
        for (String itemId : (Set<String>)itemIds) {
            Set<String> tags = (Set<String>) items.get(itemId);
            if(tags != null){
                allTags.addAll(tags);
            }
        }

        String[] tagList = allTags.toArray(new String[0]);
        for (String itemId : (Set<String>)itemIds) {
            List<List<String>> included = (List<List<String>>) tagMap.get(itemId);
            // Each item is checked against the tags of all items, not only its own; for example,
            // item a with rule {x} passes when a or any other item carries x.
            if ( included != null ? matchesAnyGroup(included, tagList) : true) {
                filteredItemIds.add(itemId);
            }
        }

        for(String itemId: filteredItemIds) {
            filteredItems.put(itemId, items.get(itemId));
        }

        return filteredItems;
    }

    protected boolean matchesAnyGroup(List<List<String>> included, String[] tags) {
        boolean groupMatched = false;

        // A null or empty group list counts as a match.
        if (included != null && included.size() > 0) {
            for (List<String> includedGroup : included) {
                // A group matches only if it is not empty and all of its tags occur in the given tags.
                boolean match = false;
                for (String includedTag : includedGroup) {
                    // One missing tag fails the whole group; the break leaves match false.
                    if (!matchesAny(includedTag, tags)) {
                        match = false;
                        break;
                    }
                    match = true;
                }
                if (match) {
                    groupMatched = true;
                }
            }
            return groupMatched;
        }
        return true;
    }

    protected void putTags(Map tags) {
        if (tags != null) {
            for (String itemId : (Set<String>) tags.keySet()) {
                Object ar = tags.get(itemId);
                List<List<String>> include = new ArrayList<>();

                // String[] must be tested before Object[] because a String[] is also an Object[];
                // taken as one array it becomes a single group whose tags must all be present.
                if (ar instanceof String[]) {
                    include.add(new ArrayList<>(Arrays.asList((String[]) ar)));
                } else if (ar instanceof Object[]) {
                    // Each element of a general array is an alternative group: a String[] forms a
                    // multi-tag group and a lone String a one-tag group, while other elements are
                    // skipped. For example {"a", {"b","c"}} passes with a alone or with b and c
                    // together.
                    for (int i = 0; i < ((Object[]) ar).length; i++) {
                        Object element = ((Object[]) ar)[i];
                        if (element instanceof String[]) {
                            include.add(new ArrayList<>(Arrays.asList((String[]) element)));
                        } else if (element instanceof String) {
                            include.add(Collections.singletonList((String) element));
                        }
                    }
                }
                // A value of any other type stores an empty group list, which always passes.
                tagMap.put(itemId, include);
            }
        }
    }

    public JSONObject toJson() {
        return new JSONObject(tagMap);
    }
}

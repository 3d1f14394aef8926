/*
 * Tests TagMatcher's interest filter against a small rule map. Each key holds groups of tags,
 * where a nested array is one group and a bare string is a group of one tag. A tag stays when one
 * of its groups is fully chosen or when it has no rule to fail.
 */
package app.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Interest matching: a tag is kept when all tags of one of its groups are among the chosen interests. */
public class TagMatcherTest {
    @Test
    public void keepsTagsWhoseGroupIsFullyMatched() {
        Map<String, Object> rules = new LinkedHashMap<>();
        // "robots" has two groups: {automation, ai} together, or welding alone.
        rules.put("robots", new Object[]{new String[]{"automation", "ai"}, "welding"});
        rules.put("paint", new String[]{"coating"});
        // An empty rule list gives "free" nothing to fail, so it stays in every case below.
        rules.put("free", new Object[0]);
        TagMatcher matcher = new TagMatcher(rules);

        String[] tags = {"robots", "paint", "free", "unknown"};
        assertArrayEquals(new String[]{"robots", "free", "unknown"}, matcher.filterTags(tags, new String[]{"welding"}));
        // Automation alone leaves the {automation, ai} group incomplete, so "robots" drops along
        // with "paint".
        assertArrayEquals(new String[]{"free", "unknown"}, matcher.filterTags(tags, new String[]{"automation"}));
        // With no interests chosen, the filter keeps every tag.
        assertArrayEquals(tags, matcher.filterTags(tags, new String[0]));

        Map<String, Object> items = new HashMap<>();
        items.put("robots", java.util.Collections.singleton("automation"));
        items.put("paint", java.util.Collections.singleton("coating"));
        // Each item is checked against its own tag set: {coating} meets "paint", while
        // {automation} meets neither group of "robots".
        assertEquals(java.util.Collections.singleton("paint"), matcher.filterByTags(items).keySet());
    }
}

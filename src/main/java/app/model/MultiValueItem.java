/*
 * Flagged entity whose values and keys come as two pipe-separated strings aligned by position.
 * splitValues pairs each value with the key at the same index for display, while getGroups lazily
 * parses both strings into per-value groups through MultiValueUtils and caches the result.
 * splitGroups hands every group except the first to its own copy of the item.
 */
package app.model;

import android.text.TextUtils;

import app.db.query.StandMapElementRelationQuery;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiValueItem extends FlaggedEntity {

    protected String rawValues=null;
    protected String rawKeys=null;

    private ValueGroup[] groups;

    public abstract String getPrimaryLabel();

    public abstract String getSecondaryLabel();

    public abstract String getDetailLabel();

    public String joinValues(String separator, String joinSeparator) {

        return TextUtils.join(joinSeparator, splitValues(separator));
    }

    public String getDisplayValue() {
        // Value and key are joined with the app's hallStandSeparator, and entries with a comma and
        // space.
        return joinValues(EyeGuideCFApp.getInstance().hallStandSeparator, ", ");
    }

    /**
     *
     * @param separator placed between value and key
     * @return List of "<value><separator><key>"
     */
    public List splitValues(String separator) {

        ArrayList list=new ArrayList();
        if(TextUtils.isEmpty(rawValues))
            return list;

        // split takes a regex, so the pipe is escaped; trailing empty tokens are dropped by
        // String.split.
        String values[]=rawValues.split("\\|");
        if(values==null || values.length==0)
            return list;

        String keys[]=rawKeys!=null ? rawKeys.split("\\|") : null;

        for(int idx=0; idx<values.length; idx++) {

            String value=values[idx];
            // Missing keys count as empty; e.g. values "A|B" with keys "1" give "A" + separator +
            // "1", then "B".
            String key=keys!=null && idx<keys.length ? keys[idx] : "";

            // When one side is empty only the other is kept, and both empty gives an empty entry.
            String display=!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key)
                                ? value+separator+key
                                : TextUtils.isEmpty(value)
                                    ? key
                                    : value;

            list.add(display);
        }

        return list;
    }

    public String getRawValues() {
        return rawValues;
    }

    public ValueGroup[] getGroups() {

        // Cached after the first parse; later changes to rawValues or rawKeys are not reflected
        // unless setGroups is called.
        if(groups==null)
            groups=MultiValueUtils.parseGroups(getRawValues(), getRawKeys());

        return groups;
    }

    public List loadRelated() {
        return new StandMapElementRelationQuery(this).load(ViewMode.LIST);
    }

    public String getItemId() {
        return getId();
    }

    public int getValueCount() {

        // Only null counts as zero here, while splitValues also treats an empty string as no
        // values.
        if(rawValues==null)
            return 0;

        String[] values=rawValues.split("\\|");
        return values==null ? 0 :  values.length;
    }

    public String getFirstValue() {

        if(TextUtils.isEmpty(rawValues))
            return "";

        String values[]=rawValues.split("\\|");
        if(values==null || values.length==0)
            return "";

        // The first token may be empty, e.g. "|B" gives an empty string.
        return values[0];
    }

    public String getRawKeys() {
        return rawKeys;
    }

    public void setGroups(ValueGroup[] groups) {
        this.groups = groups;
    }

    public MultiValueItem[] splitGroups() {

        return MultiValueUtils.splitGroups(this);
    }

    public MultiValueItem() {

    }

    public MultiValueItem(MultiValueItem item) {

        super(item);

        this.rawValues=item.rawValues;
        this.rawKeys=item.rawKeys;
        // The groups array is shared with the source item, not cloned.
        this.groups=item.groups;
    }
}

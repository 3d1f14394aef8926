/*
 * Lists parent companies, ordered by how many of their subsidiary companies are linked to the
 * themes named in the uri's "ids" parameter, highest count first. The constructor splits those
 * ids, and loadData runs one grouped SQL query over FIRMEN and FIRMEN_THEMEN_REL, collecting a
 * count per parent id. The parent ids become the filter of an ItemsLoader. The counts map is
 * shared with CountComparator, which orders the loaded companies by it.
 */
package app.browse;

import android.database.Cursor;
import android.net.Uri;

import app.featureconfig.AppLog;
import app.company.Company;
import app.company.ItemFilter;
import app.db.CursorHelper;
import app.db.Database;
import app.db.SqlBuilder;
import app.db.SqlQuery;
import app.filter.FilterState;
import app.util.AppUris;
import app.sorting.SortKeyProvider;
import app.model.Item;
import app.sorting.LoadFlag;
import app.entity.ThemeQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Firmen, absteigend sortiert nach der Anzahl ihrer Unterfirmen in den Themen aus "ids"
 */
public class CountByIdPage extends BaseListFragment {
    /**
     * Theme ids from the uri; "3,7" gives {"3", "7"}.
     */
    String[] ids;

    protected CountByIdPage(Uri uri, ViewCallback listener) {
        super(uri, listener);
        // The uri must carry an "ids" parameter, because the result is split without a null check.
        String idStr = uri.getQueryParameter("ids");
        ids = idStr.split(",");
    }

    @Override
    public Class getItemClass() {
        return null;
    }

    @Override
    protected LoaderBase loadData(FilterState filter, LoadFlag sortOrder, String query) throws Exception {
        // The ids are passed through ThemeQuery.findAllIds, and the IN clause of the subquery
        // filters on the list that comes back.
        List<String> lst = ThemeQuery.findAllIds(Arrays.asList(ids));

        // Each row is one parent id, aliased as ID, with the number of its child companies
        // (PARENT_ID not -1) that are linked to any of the themes. Example: if children 11 and 12
        // of parent 5 are both linked, the row is ID "5", count 2.
        SqlQuery sql = new SqlBuilder()
                .select().aliased("PARENT_ID", "ID").token(",").count("ID").alias("count")
                .fromTable("FIRMEN")
                .where().columnNotEquals("FIRMEN", "PARENT_ID", "-1")
                .and().appendIdentifier("ID")
                .in()
                .token("(").select().appendIdentifier("FIRMA_ID").fromTable("FIRMEN_THEMEN_REL").where().tokenIn("THEMA_ID", lst).token(")")
                .groupByColumn("PARENT_ID")
                .build();

        Cursor c = Database.getInstance().rawQuery(sql.getSql(), sql.getArgs());
        Map<String, Integer> result = new HashMap<String, Integer>();
        if (c != null) {
            while (c.moveToNext()) {
                AppLog.logInfo(CursorHelper.getString(c, "ID", "") + ": " + CursorHelper.getInteger(c, "count", 0));
                // GROUP BY makes each parent id appear once, so no entry is overwritten. With a
                // null cursor the map stays empty.
                result.put(CursorHelper.getString(c, "ID", ""), CursorHelper.getInteger(c, "count", 0));
            }
            c.close();
        }
        final ArrayList<String> keys = new ArrayList<String>(result.keySet());
        // Only the parent ids are loaded as items. Their order comes from the comparator, not from
        // the query.
        ItemsLoader loader = new ItemsLoader(false);
        ItemFilter filter2 = new ItemFilter(null, null, keys);
        loader.loadSorted(filter2, LoadFlag.CUSTOM, LoaderBase.BY_GROUP, null, new CountComparator(result));
        return loader;
    }

    @Override
    public Uri getItemUri(Item item) {
        if (item instanceof Company) {
            // Companies open by their id, while the other pages here use the uuid. Any other item
            // has no target.
            return AppUris.eventUri(item.getId());
        }
        return null;
    }

    @Override
    public void load() {

    }

    /**
     * Sorts by the per-parent counts with no sections: sectionKey and sectionTitle return null,
     * and sectionLabel returns "".
     */
    class CountComparator implements SortKeyProvider {
        Map<String, Integer> counts;

        CountComparator(Map<String, Integer> counts) {
            this.counts = counts;
        }

        public int compareCounts(Item item1, Item item2) {
            Company c1 = (Company) item1;
            Company c2 = (Company) item2;

            // Every compared item must be a Company whose id is a key in counts, because the value
            // is unboxed to int.
            int cnt1 = counts.get(c1.getId());
            int cnt2 = counts.get(c2.getId());

            // Negating gives descending order. For counts 5 and 2, compareTo returns a positive
            // value, the negation is negative, and the company with 5 sorts first.
            return -Integer.valueOf(cnt1).compareTo(cnt2);
        }

        @Override
        public String sectionKey(List items, Item item) {
            return null;
        }

        @Override
        public int compare(Object object, Object object2) {
            return compareCounts((Item) object, (Item) object2);
        }

        @Override
        public String sectionTitle(List items, Item item) {
            return null;
        }

        @Override
        public String sectionLabel(List values, Item item) {
            return "";
        }


    }
}

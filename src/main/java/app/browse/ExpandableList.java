/*
 * Lists lectures sorted into one section per day. The constructor fixes the sort order to CUSTOM,
 * which getSortOrders also offers as the only choice. loadData takes the active filter's lecture
 * query, or the query from createQuery when no filter is set, and hands it to an ItemLoader that
 * sorts and sections it with a DateSectionComparator.
 */
package app.browse;

import android.net.Uri;

import app.agenda.Lecture;
import app.agenda.LectureByThemeQuery;
import app.agenda.LectureQuery;
import app.entity.Theme;
import app.filter.FilterState;
import app.model.Item;
import app.model.Repository;
import app.sorting.DateSectionComparator;
import app.sorting.LoadFlag;
import app.util.AppUris;

/**
 * The lectures of a theme, or those with the given ids, by date with a section for each day.
 */
class ExpandableList extends ItemListBase {

    public ExpandableList(Theme theme, String[] ids, Uri uri, ViewCallback callback) {
        super(theme, ids, uri, callback, LoadFlag.CUSTOM);
    }

    @Override
    public Class getItemClass() {
        return Lecture.class;
    }

    protected Repository createQuery() {
        // When ids are given they alone select the lectures and the theme is not consulted;
        // otherwise the theme's id selects them, so item must be non-null in that case.
        return ids != null ? new LectureQuery(null, ids) : new LectureByThemeQuery(item.getId());
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag sortMode, String alphaFilter) throws Exception {
        Repository source = FilterState.isEmptyFilter(filter) ? createQuery() : filter.getQuery(Lecture.class);
        return new ItemLoader(false).addSortedSource(source, sortMode, ItemLoader.MODE_SECTIONED, null, new DateSectionComparator(false));
    }

    @Override
    public LoadFlag[] getSortOrders() {
        return new LoadFlag[]{LoadFlag.CUSTOM};
    }

    @Override
    public Uri getItemUri(Item item) {
        // Only lectures open a session; any other item gets no uri.
        return item instanceof Lecture ? AppUris.sessionUri(item.getId()) : null;
    }
}

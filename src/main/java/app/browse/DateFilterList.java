/*
 * Shows lectures from LectureQuery in the NOW_NEXT order, in sections, with RelativeDateComparator
 * supplying the sort keys. NOW_NEXT is the only sort order offered, and each item's uri comes from
 * AppUris.
 */
package app.browse;

import android.net.Uri;

import app.agenda.Lecture;
import app.agenda.LectureQuery;
import app.filter.FilterState;
import app.model.Item;
import app.sorting.LoadFlag;
import app.sorting.RelativeDateComparator;
import app.util.AppUris;

/**
 * The lectures running now and those still to come, in a section each.
 */
class DateFilterList extends BaseListFragment {

    public DateFilterList(Uri uri, ViewCallback callback) {
        super(uri, callback, LoadFlag.NOW_NEXT);
    }

    @Override
    public Class getItemClass() {
        return Lecture.class;
    }

    @Override
    protected ItemLoader loadData(FilterState filter, LoadFlag sortMode, String alphaFilter) throws Exception {
        // Each call builds a new loader with caching off and no observer. The filter, sort mode
        // and alpha filter arguments are not used, so every call loads the same list.
        return new ItemLoader(false).addSortedSource(new LectureQuery(), LoadFlag.NOW_NEXT, ItemLoader.MODE_SECTIONED, null,
                new RelativeDateComparator());
    }

    @Override
    public LoadFlag[] getSortOrders() {
        return new LoadFlag[]{LoadFlag.NOW_NEXT};
    }

    @Override
    public Uri getItemUri(Item item) {
        return AppUris.uriForEntry(item);
    }
}

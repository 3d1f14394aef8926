package app.ui;

import android.content.Context;
import android.widget.ListView;

import app.entity.Theme;
import app.entity.ThemeQuery;
import app.entity.TypedThemeQuery;
import app.filter.FilterState;
import app.list.SectionAdapter;
import app.list.SectionBuilder;
import app.model.Item;
import app.model.ViewMode;
import app.sorting.FragmentRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter in the side drawer of a list: the sub-themes of each filter theme of the list's items, with check
 * boxes; a change is told to the listener at once.
 */
public class SideFilterPanel extends FilterView {

    private Theme theme;

    public SideFilterPanel(Context context) {
        super(context);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The theme of the list; it is left out of the filter themes. */
    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    @Override
    public void setFilterChangedListener(final FilterChangedListener listener) {
        super.setFilterChangedListener(listener == null ? null : new FilterChangedListener() {
            @Override
            public void onFilterChanged(FilterState filter, boolean onlySuitable) {
                if (themeFilter != null) {
                    filter.setItemClass(themeFilter.getItemClass());
                }
                listener.onFilterChanged(filter, onlySuitable);
            }

            @Override
            public void onSortOrderChanged(api.UserApi.SortOrder sortOrder) {
                listener.onSortOrderChanged(sortOrder);
            }
        });
    }

    /** Number of rows of the filter: headers and themes. */
    public int getCount() {
        return adapter != null ? adapter.getCount() : 0;
    }

    /** Loads the filter themes of the current filter's item class. */
    public void rebuild() {
        adapter = createAdapter();
        list.setAdapter(adapter);
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected SectionAdapter createAdapter() {
        Class itemClass = themeFilter != null ? themeFilter.getItemClass() : null;
        SectionBuilder builder = new SectionBuilder(true);
        if (itemClass != null) {
            List excluded = new ArrayList();
            if (theme != null) {
                excluded.add(ThemeQuery.resolveRoot(theme).getId());
            }
            for (Object root : new TypedThemeQuery(itemClass, excluded).load(ViewMode.LIST)) {
                builder.addSection(new ThemeQuery(((Item) root).getId()), FragmentRequest.NONE, SectionAdapter.MODE_SECTIONED, this, new ItemSorter());
            }
        }
        SectionAdapter result = builder.build(new FilterAdapter());
        rebuildSelection();
        return result;
    }
}

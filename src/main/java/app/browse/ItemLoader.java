package app.browse;

import app.agenda.Lecture;
import app.company.Company;
import app.list.AbstractTreeAdapter;
import app.list.ItemFactory;
import app.list.SectionAdapter;
import app.model.CursorRepository;
import app.model.Item;
import app.model.LocalItem;
import app.model.MultiValueItem;
import app.model.Repository;
import app.model.Summarizable;
import app.model.ValueGroup;
import app.model.ViewMode;
import app.sorting.HallComparator;
import app.sorting.LoadFlag;
import app.sorting.ManualOrderProvider;
import app.sorting.SortComparator;
import app.sorting.SortKeyProvider;
import app.sorting.SortingComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the items of a browse page from one or more sources (repositories), sorts each source by its sort order
 * or its {@link SortKeyProvider}, puts section headers between the sections and hands the result to the list as
 * a {@link SectionAdapter}. It is built by {@link Page}'s loadData and loaded by a background task; once loaded it
 * serves the list again without querying, until it is set loading again.
 */
public class ItemLoader {

    /** Load mode of a source: its sections get headers. */
    public static final int MODE_SECTIONED = SectionAdapter.MODE_SECTIONED;

    /** Load mode of a source: no headers. */
    public static final int MODE_FLAT = SectionAdapter.MODE_FLAT;

    protected final boolean useCache;
    protected final ManualOrderProvider manualOrder;
    protected final List groups = new ArrayList();

    private boolean loaded;
    private boolean loading;
    private ItemFactory factory;
    private List entries;
    private Map labels;

    public ItemLoader(boolean useCache) {
        this(useCache, null);
    }

    /**
     * @param useCache read the sources through the query cache
     * @param manualOrder the order of the sources sorted {@link LoadFlag#MANUAL}
     */
    public ItemLoader(boolean useCache, ManualOrderProvider manualOrder) {
        this.useCache = useCache;
        this.manualOrder = manualOrder;
    }

    protected void addGroup(DataGroup group) {
        groups.add(group);
    }

    /** Adds a source sorted by {@code sortMode}, with section headers when {@code sectioned}. */
    public ItemLoader addSource(Repository source, LoadFlag sortMode, boolean sectioned, DataObserver observer) {
        addGroup(new DataGroup(source, sortMode, sectioned ? MODE_SECTIONED : MODE_FLAT, observer, null));
        return this;
    }

    public ItemLoader configureSource(Repository source, LoadFlag sortMode, boolean sectioned, DataObserver observer) {
        return addSource(source, sortMode, sectioned, observer);
    }

    /** Adds a source sorted and sectioned by {@code sortKeys} (or by {@code sortMode} if it has a fixed order). */
    public ItemLoader addSortedSource(Repository source, LoadFlag sortMode, int loadMode, DataObserver observer, SortKeyProvider sortKeys) {
        addGroup(new DataGroup(source, sortMode, loadMode, observer, sortKeys));
        return this;
    }

    public ItemLoader configure(Repository source, LoadFlag sortMode, int loadMode, DataObserver observer, SortKeyProvider sortKeys) {
        return addSortedSource(source, sortMode, loadMode, observer, sortKeys);
    }

    public ItemLoader loadSorted(Repository source, LoadFlag sortMode, int loadMode, DataObserver observer, SortKeyProvider sortKeys) {
        return addSortedSource(source, sortMode, loadMode, observer, sortKeys);
    }

    /** Adds a source that nobody observes, e.g. the sub-themes listed above the items of a theme. */
    public ItemLoader addFilteredSource(Repository source, LoadFlag sortMode, boolean sectioned) {
        return addSource(source, sortMode, sectioned, null);
    }

    public ItemLoader addFetchSource(Repository source, LoadFlag sortMode, boolean sectioned) {
        return addSource(source, sortMode, sectioned, null);
    }

    public ItemLoader configureQuery(Repository source, LoadFlag sortMode, boolean sectioned) {
        return addSource(source, sortMode, sectioned, null);
    }

    public synchronized boolean isLoaded() {
        return loaded && !loading;
    }

    /** Marks the loader to read its sources again on the next load. */
    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** Starts over with the first page: the next load reads the sources again. */
    public void setFirstPage(boolean firstPage) {
        if (firstPage) {
            setLoading(true);
        }
    }

    /** Number of items loaded (without section headers). */
    public synchronized int length() {
        int count = 0;
        for (Object group : groups) {
            count += ((DataGroup) group).getItems().size();
        }
        return count;
    }

    /**
     * Loads the sources if they are not loaded yet and returns the list of all items.
     *
     * @param factory makes the rows; null for the default rows
     */
    public synchronized SectionAdapter load(ItemFactory factory) {
        this.factory = factory != null ? factory : new AbstractTreeAdapter();
        if (!loaded || loading) {
            loadGroups();
            loaded = true;
            loading = false;
            entries = null;
        } else {
            for (DataObserver observer : observers()) {
                observer.onCacheLoaded(groups);
            }
        }
        if (entries == null) {
            labels = new HashMap();
            entries = buildEntries(null, labels);
        }
        return new SectionAdapter(this.factory, entries, listMode(), labels);
    }

    /** The loaded items whose title or summary contains {@code text}, sectioned like the whole list. */
    public synchronized SectionAdapter loadByAlpha(String text) {
        if (!loaded) {
            load(factory);
        }
        Map filteredLabels = new HashMap();
        List filtered = buildEntries(text.toLowerCase(Locale.getDefault()), filteredLabels);
        return new SectionAdapter(factory, filtered, listMode(), filteredLabels);
    }

    protected void loadGroups() {
        for (Object o : groups) {
            DataGroup group = (DataGroup) o;
            group.items = new ArrayList(readSource(group));
            if (group.observer != null) {
                group.observer.onItemsLoaded(group.source, group.items);
            }
        }
        for (DataObserver observer : observers()) {
            observer.onPostLoad(groups);
        }
        for (Object o : groups) {
            sortGroup((DataGroup) o);
        }
    }

    protected List readSource(DataGroup group) {
        if (group.source == null) {
            return new ArrayList();
        }
        List items = group.source instanceof CursorRepository && useCache
                ? ((CursorRepository) group.source).loadItems(ViewMode.LIST, useCache)
                : group.source.load(ViewMode.LIST);
        return items != null ? items : new ArrayList();
    }

    private List<DataObserver> observers() {
        List<DataObserver> observers = new ArrayList<>();
        for (Object o : groups) {
            DataObserver observer = ((DataGroup) o).observer;
            if (observer != null && !observers.contains(observer)) {
                observers.add(observer);
            }
        }
        return observers;
    }

    private int listMode() {
        for (Object o : groups) {
            if (((DataGroup) o).loadMode != MODE_FLAT) {
                return MODE_SECTIONED;
            }
        }
        return MODE_FLAT;
    }

    // sorts the items of a source by its sort order or its sort keys
    protected void sortGroup(DataGroup group) {
        List items = group.items;
        switch (group.sortMode) {
            case S_ORDER_NUMERICS_FIRST:
                Collections.sort(items, new SortComparator(true));
                break;
            case S_ORDER_NUMERICS_LAST:
                Collections.sort(items, new SortComparator(false));
                break;
            case HALL_AND_S_ORDER:
            case HALL_AND_BOOTH:
                group.items = items = splitByHall(items);
                Collections.sort(items, new HallOrder(group.sortMode == LoadFlag.HALL_AND_BOOTH));
                break;
            case COUNTRY:
                Collections.sort(items, new CountryOrder());
                break;
            case MANUAL:
                if (manualOrder != null) {
                    Collections.sort(items, manualOrder);
                }
                break;
            case NOW_NEXT:
                group.items = items = runningOrNext(items);
                if (group.comparator != null) {
                    Collections.sort(items, group.comparator);
                }
                break;
            default:
                if (group.comparator != null) {
                    Collections.sort(items, group.comparator);
                }
                break;
        }
    }

    private static List splitByHall(List items) {
        List result = new ArrayList();
        for (Object o : items) {
            result.add(o);
            if (o instanceof MultiValueItem) {
                MultiValueItem[] more = ((MultiValueItem) o).splitGroups();
                if (more != null) {
                    Collections.addAll(result, more);
                }
            }
        }
        return result;
    }

    // lectures that have not ended yet
    private static List runningOrNext(List items) {
        List result = new ArrayList();
        Date now = new Date();
        for (Object o : items) {
            if (!(o instanceof Lecture) || ((Lecture) o).getEndDate() == null || !((Lecture) o).getEndDate().before(now)) {
                result.add(o);
            }
        }
        return result;
    }

    // the entries of the list: the items of all sources, headers in front of their sections
    private List buildEntries(String filter, Map labels) {
        List result = new ArrayList();
        for (Object o : groups) {
            DataGroup group = (DataGroup) o;
            List items = group.items;
            if (filter != null) {
                items = new ArrayList();
                for (Object item : group.items) {
                    if (matches((Item) item, filter)) {
                        items.add(item);
                    }
                }
            }
            String lastKey = null;
            for (Object entry : items) {
                Item item = (Item) entry;
                if (group.loadMode != MODE_FLAT) {
                    String key = sectionKey(group, items, item);
                    if (key != null && !key.equals(lastKey)) {
                        LocalItem header = new LocalItem(sectionTitle(group, items, item));
                        labels.put(header, sectionLabel(group, items, item));
                        result.add(header);
                    }
                    lastKey = key;
                }
                result.add(item);
            }
        }
        return result;
    }

    private static boolean matches(Item item, String filter) {
        String title = item.getTitle();
        if (title != null && title.toLowerCase(Locale.getDefault()).contains(filter)) {
            return true;
        }
        if (item instanceof Summarizable) {
            String summary = ((Summarizable) item).getSummary();
            return summary != null && summary.toLowerCase(Locale.getDefault()).contains(filter);
        }
        return false;
    }

    private static boolean usesSortKeys(DataGroup group) {
        switch (group.sortMode) {
            case S_ORDER_NUMERICS_FIRST:
            case S_ORDER_NUMERICS_LAST:
            case HALL_AND_S_ORDER:
            case HALL_AND_BOOTH:
            case COUNTRY:
            case MANUAL:
                return false;
            default:
                return group.comparator != null;
        }
    }

    private static String sectionKey(DataGroup group, List items, Item item) {
        if (usesSortKeys(group)) {
            return group.comparator.sectionKey(items, item);
        }
        switch (group.sortMode) {
            case S_ORDER_NUMERICS_FIRST:
            case S_ORDER_NUMERICS_LAST:
                return SortComparator.initialOf(SortComparator.sortKeyOf(item));
            case HALL_AND_S_ORDER:
            case HALL_AND_BOOTH:
                return hallOf(item);
            case COUNTRY:
                return item instanceof Company ? ((Company) item).getCountry() : "";
            default:
                return null;
        }
    }

    private static String sectionTitle(DataGroup group, List items, Item item) {
        return usesSortKeys(group) ? group.comparator.sectionTitle(items, item) : sectionKey(group, items, item);
    }

    private static String sectionLabel(DataGroup group, List items, Item item) {
        return usesSortKeys(group) ? group.comparator.sectionLabel(items, item) : sectionKey(group, items, item);
    }

    static String hallOf(Item item) {
        if (item instanceof MultiValueItem) {
            ValueGroup[] halls = ((MultiValueItem) item).getGroups();
            if (halls != null && halls.length > 0) {
                return halls[0].getKey();
            }
        }
        return "";
    }

    static String boothOf(Item item) {
        if (item instanceof MultiValueItem) {
            ValueGroup[] halls = ((MultiValueItem) item).getGroups();
            if (halls != null && halls.length > 0 && halls[0].getValues().length > 0) {
                return halls[0].getValues()[0];
            }
        }
        return "";
    }

    // by hall, then by booth or by sort key
    static final class HallOrder implements Comparator {
        private final boolean byBooth;
        private final HallComparator halls = new HallComparator();
        private final SortingComparator natural = new SortingComparator();
        private final SortComparator keys = new SortComparator(true);

        HallOrder(boolean byBooth) {
            this.byBooth = byBooth;
        }

        @Override
        public int compare(Object o1, Object o2) {
            int cmp = halls.compare(hallOf((Item) o1), hallOf((Item) o2));
            if (cmp == 0 && byBooth) {
                cmp = natural.compare(boothOf((Item) o1), boothOf((Item) o2));
            }
            return cmp != 0 ? cmp : keys.compare(o1, o2);
        }
    }

    // by country, then by sort key
    static final class CountryOrder implements Comparator {
        private final SortComparator keys = new SortComparator(true);

        @Override
        public int compare(Object o1, Object o2) {
            String c1 = o1 instanceof Company ? ((Company) o1).getCountry() : "";
            String c2 = o2 instanceof Company ? ((Company) o2).getCountry() : "";
            int cmp = (c1 != null ? c1 : "").compareToIgnoreCase(c2 != null ? c2 : "");
            return cmp != 0 ? cmp : keys.compare(o1, o2);
        }
    }
}

/*
 * Keeps everything a list is filtered by: one theme selection per filter title, column text
 * filters, on/off toggles, preselected root themes, the item class, the list's own theme id and
 * the search text. Callers fill it through setters, and many aliases forward to the same few
 * methods. getQuery then turns the list theme, the expanded selections and the non-empty column
 * filters into the Repository for the requested class. toJson and fromJson write and read every
 * field so the state can be saved with the list. Selections are replaced per title and toggles per
 * key, but column filters are appended.
 */
package app.filter;

import android.text.TextUtils;

import app.agenda.Lecture;
import app.agenda.LectureIntersectionQuery;
import app.company.CompaniesByThemesQuery;
import app.company.Company;
import app.entity.Theme;
import app.entity.ThemeQuery;
import app.favourites.EntityType;
import app.job.Job;
import app.job.JobsByThemesQuery;
import app.model.ColumnFilter;
import app.model.Item;
import app.model.Repository;
import app.product.ProductEntity;
import app.product.ProductsByThemesQuery;
import app.vehicle.Vehicle;
import app.vehicle.VehicleThemeTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a list is filtered by: the themes selected under each filter theme (by its title), text filters on columns
 * (keyed by the string resource of their label), on/off toggles, and the theme the list belongs to. It builds the
 * query of the filtered list and is saved with the list state as JSON.
 */
public final class FilterState {

    /** The themes selected under one filter theme. */
    static final class Selection {
        /**
         * Key of the selection; addSelection keeps at most one Selection per title.
         */
        final String title;
        final List<String> ids;
        final String summary;

        Selection(String title, Collection<String> ids, String summary) {
            this.title = title;
            // The ids are copied, so later changes to the caller's collection leave the filter
            // alone, and null becomes an empty list so isEmpty and getQuery can iterate without
            // checks.
            this.ids = ids != null ? new ArrayList<>(ids) : new ArrayList<>();
            this.summary = summary;
        }
    }

    /**
     * Kept in insertion order; setting a title again moves it to the end because addSelection
     * removes the old entry and appends the new one.
     */
    private final List<Selection> selections = new ArrayList<>();
    /**
     * A list of pairs rather than a map, so the order of adding is kept and the same label can
     * appear more than once.
     */
    private final ArrayList<Map.Entry<Integer, ColumnFilter>> columnFilters = new ArrayList<>();
    /**
     * Iteration follows the order in which each key was first put; putting an existing key again
     * replaces the value but keeps its position.
     */
    private final LinkedHashMap<String, ToggleFilter> toggles = new LinkedHashMap<>();
    /**
     * Filled through addPreselectedId, which skips null and ids already present.
     */
    private final List<String> preselectedIds = new ArrayList<>();
    private Class<? extends Item> itemClass;
    private String themeId;
    private String searchText;

    public FilterState() {
    }

    /**
     * A null filter counts as empty, so callers can test a filter that may be absent.
     */
    public static boolean isEmptyFilter(FilterState filter) {
        return filter == null || filter.isEmpty();
    }

    /** The id of the theme and of all themes below it. */
    public static List<String> getThemeIds(Theme theme) {
        return ThemeQuery.findAllIds(new ArrayList<>(Collections.singletonList(theme.getId())));
    }

    public static List<String> idsOf(Theme theme) {
        return getThemeIds(theme);
    }

    /** True if the filter selects nothing: no themes, no text and no toggle that is on. */
    public boolean isEmpty() {
        // Only non-empty id lists, non-empty column values and checked toggles count; themeId,
        // searchText and preselectedIds are not looked at, so a filter holding only a theme id is
        // still empty.
        for (Selection selection : selections) {
            if (!selection.ids.isEmpty()) {
                return false;
            }
        }
        for (Map.Entry<Integer, ColumnFilter> entry : columnFilters) {
            if (!TextUtils.isEmpty(entry.getValue().getValue())) {
                return false;
            }
        }
        for (ToggleFilter toggle : toggles.values()) {
            if (toggle.isChecked()) {
                return false;
            }
        }
        return true;
    }

    // themes

    public void addSelection(String title, Collection<String> ids, String summary) {
        // TextUtils.equals also matches two null titles; e.g. adding "Country" with [a] and then
        // with [b, c] leaves one "Country" selection with [b, c] at the end of the list.
        for (int i = 0; i < selections.size(); i++) {
            if (TextUtils.equals(selections.get(i).title, title)) {
                selections.remove(i);
                break;
            }
        }
        selections.add(new Selection(title, ids, summary));
    }

    public void set(String title, Collection<String> ids, String summary) {
        addSelection(title, ids, summary);
    }

    public void addThemeFilter(String title, Collection<String> ids, String summary) {
        addSelection(title, ids, summary);
    }

    /**
     * A shallow copy: adding to or removing from the result leaves the filter alone, but the
     * Selection objects are shared.
     */
    public List getSelectedFilters() {
        return new ArrayList<>(selections);
    }

    public Collection<String> getTitles() {
        List<String> titles = new ArrayList<>();
        for (Selection selection : selections) {
            titles.add(selection.title);
        }
        return titles;
    }

    private Selection find(String title) {
        for (Selection selection : selections) {
            if (TextUtils.equals(selection.title, title)) {
                return selection;
            }
        }
        return null;
    }

    /**
     * An unknown title gives 0, the same as a selection with no ids.
     */
    public int countOf(String title) {
        Selection selection = find(title);
        return selection != null ? selection.ids.size() : 0;
    }

    public Collection<String> getThemeIds(String title) {
        Selection selection = find(title);
        // Returns the internal list rather than a copy, so changes made by the caller change the
        // filter; unlike countOf, an unknown title gives null.
        return selection != null ? selection.ids : null;
    }

    public Collection<String> getValues(String title) {
        return getThemeIds(title);
    }

    public Collection<String> getSelectedCollection(String title) {
        return getThemeIds(title);
    }

    public String getSelectedSummary(String title) {
        Selection selection = find(title);
        return selection != null ? selection.summary : null;
    }

    /** The ids selected under all filter themes. */
    public List<String> getThemeIds() {
        // Ids are concatenated in selection order; duplicates are kept and sub-themes are not
        // added, unlike in getQuery.
        List<String> ids = new ArrayList<>();
        for (Selection selection : selections) {
            ids.addAll(selection.ids);
        }
        return ids;
    }

    // the theme of the list

    public void setThemeId(String themeId) {
        // setThemeUuid and setUuid write the same field; getQuery uses it as a group of its own
        // and as the fallback theme for vehicles.
        this.themeId = themeId;
    }

    public void setThemeUuid(String themeUuid) {
        this.themeId = themeUuid;
    }

    public void setUuid(String uuid) {
        this.themeId = uuid;
    }

    /** Theme the filter dialog shows the sub-themes of. */
    public void setItem(Theme theme) {
        // setItem, addTheme, setRootItem and setQuery all end in addPreselectedId and never touch
        // themeId.
        addPreselectedId(theme.getId());
    }

    public void addTheme(Theme theme) {
        addPreselectedId(theme.getId());
    }

    public void setRootItem(Theme theme) {
        // The root of the given theme is stored, not the theme itself.
        addPreselectedId(ThemeQuery.resolveRoot(theme).getId());
    }

    public void setQuery(String themeId) {
        addPreselectedId(themeId);
    }

    /** A root theme the filter dialog leaves out because the list already is in it. */
    public void addPreselectedId(String id) {
        if (id != null && !preselectedIds.contains(id)) {
            preselectedIds.add(id);
        }
    }

    public List<String> getPreselectedIds() {
        // The live list is returned, so changes made by the caller change the filter.
        return preselectedIds;
    }

    public void setItemClass(Class itemClass) {
        // Raw Class is accepted as given; toJson stores it through EntityType.fromClass.
        this.itemClass = itemClass;
    }

    public Class<? extends Item> getItemClass() {
        return itemClass;
    }

    public Class getEntityClass() {
        return itemClass;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    // column filters

    public void addColumnFilter(int labelResId, ColumnFilter filter) {
        // An earlier filter with the same label is not replaced; both stay and both are applied by
        // getQuery.
        columnFilters.add(new AbstractMap.SimpleEntry<>(labelResId, filter));
    }

    public void addFilter(int labelResId, ColumnFilter filter) {
        addColumnFilter(labelResId, filter);
    }

    public ArrayList<Map.Entry<Integer, ColumnFilter>> getColumnFilters() {
        // The live list is returned; getEntries returns the same object.
        return columnFilters;
    }

    public ArrayList<Map.Entry<Integer, ColumnFilter>> getEntries() {
        return columnFilters;
    }

    // toggles

    public void setToggle(String key, boolean checked) {
        // A new ToggleFilter replaces any earlier one with the key, and the key then serves as the
        // toggle's id in toJson.
        toggles.put(key, new ToggleFilter(key, checked));
    }

    public void setFlag(String key, boolean checked) {
        setToggle(key, checked);
    }

    public void addToggleValue(String key, boolean checked) {
        setToggle(key, checked);
    }

    public void putBoolean(String key, boolean checked) {
        setToggle(key, checked);
    }

    public ToggleFilter getToggle(String key) {
        return toggles.get(key);
    }

    public ArrayList<ToggleFilter> getToggleFilters() {
        // A new list each call; the ToggleFilter objects themselves are shared.
        return new ArrayList<>(toggles.values());
    }

    public ArrayList<ToggleFilter> getToggles() {
        return getToggleFilters();
    }

    // queries

    /**
     * The query of the items of {@code cls} that pass the filter: in all selected theme groups (each with its
     * sub-themes), in the theme of the list, and matching the column filters.
     */
    public Repository getQuery(Class cls) {
        // Each group is a list of theme ids. For example, with themeId "T" and one selection [a],
        // where a has a child a1, groups becomes [[T], [a, a1]], since the list theme is not
        // expanded but each selection is.
        List<List<String>> groups = new ArrayList<>();
        if (!TextUtils.isEmpty(themeId)) {
            groups.add(new ArrayList<>(Collections.singletonList(themeId)));
        }
        for (Selection selection : selections) {
            if (!selection.ids.isEmpty()) {
                groups.add(ThemeQuery.findAllIds(new ArrayList<>(selection.ids)));
            }
        }
        List<ColumnFilter> conditions = new ArrayList<>();
        for (Map.Entry<Integer, ColumnFilter> entry : columnFilters) {
            // Column filters with an empty value are dropped, as in isEmpty.
            if (!TextUtils.isEmpty(entry.getValue().getValue())) {
                conditions.add(entry.getValue());
            }
        }
        // The query is chosen by exact class identity, so a subclass, or null, falls through to
        // the exception.
        if (cls == Company.class) {
            return new CompaniesByThemesQuery(groups, conditions);
        } else if (cls == ProductEntity.class) {
            return new ProductsByThemesQuery(groups, conditions);
        } else if (cls == Job.class) {
            return new JobsByThemesQuery(groups, conditions);
        } else if (cls == Lecture.class) {
            return new LectureIntersectionQuery(groups, conditions);
        } else if (cls == Vehicle.class) {
            // The vehicle query takes one theme: the first id of the last group, so [[T], [a, a1]]
            // gives "a"; with no groups, or an empty last group, it falls back to themeId.
            List<String> ids = groups.isEmpty() ? Collections.<String>emptyList() : groups.get(groups.size() - 1);
            return new VehicleThemeTable(ids.isEmpty() ? themeId : ids.get(0));
        }
        throw new IllegalArgumentException("No filter query for " + cls);
    }

    public Repository getSource(Class cls) {
        return getQuery(cls);
    }

    public Repository getFilterFor(Class cls) {
        return getQuery(cls);
    }

    // JSON

    public JSONObject toJson() throws JSONException {
        // With org.json, putting a null value removes the key, so a null themeId, searchText or
        // summary is simply absent and fromJson reads it back as null.
        JSONObject json = new JSONObject();
        JSONArray themes = new JSONArray();
        for (Selection selection : selections) {
            JSONObject obj = new JSONObject();
            obj.put("title", selection.title);
            obj.put("ids", new JSONArray(selection.ids));
            obj.put("summary", selection.summary);
            themes.put(obj);
        }
        json.put("themes", themes);
        JSONArray columns = new JSONArray();
        for (Map.Entry<Integer, ColumnFilter> entry : columnFilters) {
            JSONObject obj = new JSONObject();
            obj.put("label", entry.getKey());
            // The label is written as an int, and fromJson reads it back with getInt.
            obj.put("filter", entry.getValue().toJson());
            columns.put(obj);
        }
        json.put("columns", columns);
        JSONObject toggleValues = new JSONObject();
        for (ToggleFilter toggle : toggles.values()) {
            // Toggles are written as one object mapping id to checked state, in the map's order.
            toggleValues.put(toggle.getId(), toggle.isChecked());
        }
        json.put("toggles", toggleValues);
        json.put("preselectedIds", new JSONArray(preselectedIds));
        if (itemClass != null) {
            // The class is stored by its EntityType name, and fromJson maps it back through
            // EntityType.fromName.
            json.put("itemClass", EntityType.fromClass(itemClass).toString());
        }
        json.put("themeId", themeId);
        json.put("searchText", searchText);
        return json;
    }

    public static FilterState fromJson(JSONObject json) throws JSONException {
        // Missing top-level arrays and objects are skipped, but a present entry without a required
        // field, such as a column without label or filter, throws JSONException.
        FilterState filter = new FilterState();
        JSONArray themes = json.optJSONArray("themes");
        for (int i = 0; themes != null && i < themes.length(); i++) {
            JSONObject obj = themes.getJSONObject(i);
            // Going through addSelection means duplicate titles in the JSON collapse to the last
            // one.
            filter.addSelection(obj.optString("title", null), stringsOf(obj.optJSONArray("ids")), obj.optString("summary", null));
        }
        JSONArray columns = json.optJSONArray("columns");
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject obj = columns.getJSONObject(i);
            filter.addColumnFilter(obj.getInt("label"), ColumnFilter.fromJson(obj.getJSONObject("filter")));
        }
        JSONObject toggleValues = json.optJSONObject("toggles");
        if (toggleValues != null) {
            // names() gives null for an empty object, which the loop condition guards against.
            JSONArray keys = toggleValues.names();
            for (int i = 0; keys != null && i < keys.length(); i++) {
                filter.setToggle(keys.getString(i), toggleValues.getBoolean(keys.getString(i)));
            }
        }
        // Added directly rather than through addPreselectedId, so ids are taken as stored, without
        // null or duplicate filtering.
        filter.preselectedIds.addAll(stringsOf(json.optJSONArray("preselectedIds")));
        String itemClass = json.optString("itemClass", null);
        if (itemClass != null) {
            filter.itemClass = EntityType.fromName(itemClass).getEntityClass();
        }
        filter.themeId = json.optString("themeId", null);
        filter.searchText = json.optString("searchText", null);
        return filter;
    }

    /**
     * A null array gives an empty list, so the callers need no null check.
     */
    private static List<String> stringsOf(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }
}

/*
 * Builds a filter panel of theme checkboxes grouped under section headers, plus toggle boxes
 * (photo, suitable, confirmed, optional hidden), four mutually exclusive sort boxes and an
 * offer/search mode picker. Each user change updates private state, and notifyFilterChanged packs
 * that state into a fresh FilterState for the FilterChangedListener; sort changes are reported
 * separately. Theme selection lives in selectedIds, a map from a theme's root id to the list of
 * selected ids under it. rebuildSelection fills it from the current FilterState, and
 * ItemHolder.bind reads it to draw checked and partly checked boxes. Group rows expand and
 * collapse by inserting or removing child rows in the adapter, with indentation tracked in depths.
 */
package app.ui;

import app.sorting.FragmentRequest;

import app.model.ColumnFilter;
import app.model.Item;
import app.model.LocalItem;
import app.model.Repository;
import app.model.ViewMode;

import app.contacts.ContactFilters;

import app.entity.Theme;
import app.entity.ThemeQuery;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.list.AbstractTreeAdapter;
import app.list.BaseItemHolder;
import app.list.SimpleHolder;

import app.browse.DataObserver;
import app.list.SectionBuilder;
import app.sorting.SortKeyProvider;
import app.model.AssignmentRepository;
import app.filter.FilterState;
import app.filter.ToggleFilter;
import app.widget.CheckBoxUtil;

import api.UserApi.SortOrder;

import app.list.SectionAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterView extends LinearLayout implements DataObserver {

    /**
     * Receives filter and sort changes. While it is null, notifyFilterChanged does nothing at all,
     * so themeFilter is not replaced either.
     */
    protected FilterChangedListener filterListener;

    protected ListView list;
    protected SectionAdapter adapter;
    private Drawable divider;

    /**
     * Maps a root theme id to the List of selected theme ids under that root. A root's entry is
     * removed once its list empties, so a present key normally means at least one selection.
     */
    protected HashMap selectedIds = new HashMap();
    /**
     * Ids of group rows currently expanded; bind reads it to rotate the arrow 90 degrees.
     */
    private List expandedIds = new ArrayList();
    /**
     * Maps a theme id to the indentation depth of a row inserted by expansion. Rows absent here
     * are top-level and count as depth 0.
     */
    private HashMap depths = new HashMap();

    private boolean photoOnly;
    private boolean confirmedOnly;
    private boolean onlySuitable;
    private boolean showHidden;

    /**
     * Mode used when the FilterState carries no column filter.
     */
    private final String defaultMode = "search";
    private String filterMode;

    /**
     * Static, so the tab bar visibility chosen by one instance is also applied to header rows
     * created in every other instance.
     */
    private static boolean sectionsVisible;

    private CheckBox photoBox;
    private CheckBox suitableBox;
    private CheckBox confirmedBox;
    private CheckBox hiddenBox;
    private View hiddenSection;

    private CheckBox sortMatchBox;
    private CheckBox sortAlphaBox;
    private CheckBox sortActivityBox;
    private CheckBox sortCreatedBox;
    private LinearLayout filterButton;
    private FrameLayout filterFrame;
    private TextView filterLabel;

    /**
     * Set while updateSortBoxes runs, so the check changes it causes do not re-enter
     * onSortChanged.
     */
    private boolean updatingSort;

    /**
     * Maps a section title to its key from ContactFilters.translate. ItemSorter.sectionKey fills
     * it, and SectionHolder reads it to decide whether a header gets the mode suffix.
     */
    private Map titleKeys = new HashMap();

    /**
     * Maps a theme id to the count shown beside its row; ids without an entry show an empty count.
     */
    protected Map counts = new HashMap();

    protected FilterState themeFilter;
    private SortOrder sortMode;

    /**
     * The filter and sort are stored before init, so the restored checkbox states, the initial
     * sort box and the initial mode come from them; init dereferences the filter, so it must not
     * be null.
     */
    public FilterView(Context context, FilterState filter, SortOrder sort) {
        super(context);
        themeFilter = filter;
        sortMode = sort;
        init(context);
    }

    /**
     * Does not call init, so a subclass using it must set themeFilter and call init itself before
     * the view is used.
     */
    protected FilterView(Context context) {
        super(context);
    }


    /**
     * Uses two row types: 0 for Theme rows bound by ItemHolder, 1 for LocalItem section headers
     * bound by SectionHolder.
     */
    protected final class FilterAdapter extends AbstractTreeAdapter {
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        protected BaseItemHolder createHolder(int type, View view) {
            BaseItemHolder holder = null;

            // Each type keeps its holder under its own tag key, so a recycled view whose tag holds
            // the other holder class gets a new holder instead of a wrong cast.
            int tagId = getTagKey(type);
            Object _holder = view.getTag(tagId);

            switch (type) {
                case 0:
                    if (_holder != null && _holder instanceof ItemHolder) {
                        holder = (ItemHolder) _holder;
                    } else {
                        holder = new ItemHolder(view);
                        view.setTag(tagId, holder);
                    }
                    break;

                case 1:
                    if (_holder != null && _holder instanceof SectionHolder) {
                        holder = (SectionHolder) _holder;
                    } else {
                        holder = new SectionHolder(view);
                        view.setTag(tagId, holder);
                    }

                    break;
            }

            // Header layouts may contain the tab bar. Its visibility is reapplied whenever a
            // holder is fetched, so rows follow the current sectionsVisible value.
            RelativeLayout tabBar = view.findViewById(R.id.filter_tabbar);
            if(tabBar != null)
                tabBar.setVisibility(sectionsVisible ? VISIBLE : GONE);

            return holder;
        }

        @Override
        public int getTagKey(int type) {
            switch (type) {
                case 0:
                    return R.id.tag_holder_filter_item;

                case 1:
                    return R.id.tag_holder_filter_header;


                default:
                    return -1;
            }
        }

        @Override
        public int getLayoutResource(int type) {
            switch (type) {
                case 0:
                    return R.layout.filter_theme_head;

                case 1:
                    return R.layout.filter_section_head;

                default:
                    return -1;
            }
        }

        @Override
        public int getItemType(Item item) {
            if (item instanceof LocalItem) {
                return 1;
            }

            return 0;
        }

        /**
         * Returns false for every position; row taps are handled by ItemHolder's own click
         * listener rather than through the list.
         */
        @Override
        public boolean isTypeEnabled(int position) {
            return false;
        }
    }

    class SectionHolder extends SimpleHolder {
        public SectionHolder(View view) {
            super(view);

        }

        @Override
        public void bind(Item item) {
            // The suffix is added only for sections whose translated key is "offer" or "search",
            // and it names the current filterMode rather than the key. With mode "offer", a
            // "search" section title also gets the offer label.
            if (item instanceof LocalItem) {
                String title = ((LocalItem) item).getTitle();
                String key = (String) titleKeys.get(title);
                if("offer".equals(key) || "search".equals(key)){
                    title += " (" + getContext().getString("offer".equals(filterMode) ? R.string.offer : R.string.search) + ")";

                }
                textView.setText(title);
            }
        }
    }

    /**
     * Binds one Theme row: a title indented by depth, a count, an arrow for rows with flag 512,
     * and a checkbox that may be partly checked. Clicking a flag-512 row toggles its expansion;
     * clicking any other row toggles its checkbox.
     */
    final class ItemHolder extends BaseItemHolder implements View.OnClickListener {
        private final TextView titleView;
        private final TextView countView;
        private final CheckBox checkBox;
        private final ImageView arrowView;

        private Theme item;
        private int depth = 0;

        /**
         * True while bind sets the checkbox, so the resulting change callback does not count as a
         * user selection.
         */
        private boolean binding = false;

        public ItemHolder(View view) {
            super(view, 0);
            titleView = view.findViewById(R.id.title);
            countView = view.findViewById(R.id.count);
            checkBox = view.findViewById(R.id.checkbox);
            arrowView = view.findViewById(R.id.arrow);

            item = null;
            view.setOnClickListener(this);
            checkBox.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> onCheckToggled(button, isChecked));
        }

        /**
         * Linear search by identity over the adapter; returns -1 when the bound theme is no longer
         * listed.
         */
        private int findPosition() {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) == item) {
                    return i;
                }
            }
            return -1;
        }

        private void onCheckToggled(CompoundButton compoundButton, boolean isChecked) {
            if (!binding)
                applySelection(isChecked);
        }

        /**
         * Selection is stored per root. A flag-512 row adds or removes every id
         * ThemeQuery.findAllIds returns for it; a plain row adds or removes only its own id.
         * Adding removes first, so ids never appear twice. Example: root R holds [a]; checking g
         * with ids [g, b, c] gives [a, g, b, c]; unchecking g leaves [a]; unchecking a then drops
         * R from selectedIds.
         */
        private void applySelection(boolean isChecked) {
            List sublist;
            if (selectedIds.containsKey(item.getRootId())) {
                sublist = (List) selectedIds.get(item.getRootId());
            } else {
                sublist = new ArrayList();
                selectedIds.put(item.getRootId(), sublist);
            }

            List ids = new ArrayList();
            ids.add(item.getId());
            // A plain row whose parent is its root skips the list redraw. Flag-512 rows and rows
            // nested deeper trigger it, so bind recomputes the group boxes.
            boolean callNotify = true;
            if (item.hasFlag(512)) {
                ids = ThemeQuery.findAllIds(ids);
            } else {
                if (item.getParentId().equals(item.getRootId())) {
                    callNotify = false;
                }
            }

            if (sublist != null) {
                if (!isChecked) {
                    sublist.removeAll(ids);

                    if (sublist.size() == 0) {
                        selectedIds.remove(item.getRootId());
                    }
                } else {
                    sublist.removeAll(ids);
                    sublist.addAll(ids);
                }

                if (!binding)
                    notifyFilterChanged();

            }

            if (callNotify)
                adapter.notifyDataSetChanged(); // update checkboxes
        }

        /**
         * No image is loaded for filter rows.
         */
        @Override
        protected void loadImage(Item inputItem) {

        }

        @Override
        public void bind(Item inputItem) {
            // Set first so checkBox.setChecked below does not feed back into applySelection.
            binding = true;

            if (inputItem instanceof Theme) {
                item = (Theme) inputItem;
                titleView.setText(item.getTitle());

                depth = depthOf(item);

                ViewGroup.MarginLayoutParams margins = (MarginLayoutParams) titleView.getLayoutParams();
                // The indent is depth times 10dp in pixels: depth 2 at density 3.0 gives a 60 px
                // left margin.
                margins.setMargins((int) (depth * (EyeGuideCFApp.getInstance().getDisplayMetrics().density * 10.0F)), 0,0,0);
                titleView.setLayoutParams(margins);
                arrowView.setVisibility(item.hasFlag(512) ? VISIBLE : GONE);
                arrowView.setRotation(expandedIds.contains(inputItem.getId()) ? 90 : 0);

                if(counts.containsKey(item.getId())){
                    countView.setText(Integer.toString((int)counts.get(item.getId())));
                }
                else{
                    countView.setText("");
                }

                boolean checked = false;
                boolean indefinite = false;
                if (selectedIds.containsKey(item.getRootId())) {
                    List list = (List) selectedIds.get(item.getRootId());

                    if (list != null && list.contains(item.getId()))
                        checked = true;

                    // For a flag-512 row, the checked and partial state come from how many of
                    // findAllIds' ids are selected, overriding the direct check above. With 4 ids:
                    // 0 selected leaves it unchecked, 2 checks it but indeterminate, 4 checks it
                    // fully.
                    if (list != null && item.hasFlag(512)) {
                        List ids = new ArrayList();
                        ids.add(item.getId());

                        ids = ThemeQuery.findAllIds(ids);

                        // the group's own selection counts alongside its members
                        int selected = 0;
                        for(int i = 0; i < ids.size(); i++){
                            if(list.contains(ids.get(i))){
                                selected += 1;
                            }
                        }

                        checked = selected > 0;
                        indefinite = selected > 0 && selected < ids.size();
                    }
                }

                checkBox.setChecked(checked);

                CheckBoxUtil.setDeterminate(checkBox, !indefinite);
                // Skips the checkbox animation so recycled rows show the new state at once.
                checkBox.jumpDrawablesToCurrentState();
            }

            binding = false;
        }

        @Override
        public void onClick(View view) {
            // Flag-512 rows toggle expansion. Other rows flip their checkbox, which reaches
            // applySelection through the change listener.
            if (item.hasFlag(512)) {

                int pos = findPosition() + 1;
                if (expandedIds.contains(item.getId())) {
                    expandedIds.remove(item.getId());

                    // Collapsing removes following rows while they are Themes deeper than this
                    // row. It stops at a section header or at a row of the same or lower depth, so
                    // every consecutive deeper row goes, not just direct children.
                    while (pos < adapter.getCount()) {
                        Object _item = adapter.getItem(pos);
                        if (!(_item instanceof Theme))
                            break;

                        Theme theme = (Theme) _item;
                        if (FilterView.this.depthOf(theme) <= depth)
                            break;

                        adapter.removeItem(pos);
                        depths.remove(theme.getId());
                    }
                } else {
                    expandedIds.add(item.getId());

                    // Children are inserted directly after this row, one level deeper. A depth-1
                    // row at position 5 puts its children at 6, 7 and so on, each with depth 2.
                    int depth = FilterView.this.depthOf(item) + 1;
                    List items = AssignmentRepository.getChildThemes(item.getId());
                    for (int i = 0; i < items.size(); i++) {
                        adapter.addItem((Item) items.get(i), pos + i);
                        depths.put(((Theme) items.get(i)).getId(), depth);
                    }
                }

                adapter.notifyDataSetChanged();
            } else {
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }

    /**
     * Each toggle handler only stores its flag and rebuilds the filter; the listener receives the
     * whole FilterState each time.
     */
    private void onShowHiddenChanged(CompoundButton button, boolean isChecked){
        showHidden = isChecked;
        notifyFilterChanged();
    }

    /**
     * Makes the four sort boxes act like radio buttons. Example: with alpha active, checking
     * "created" sets that mode, updateSortBoxes unchecks alpha (its callback returns early on
     * updatingSort), and the listener gets the created order. Unchecking the active box keeps its
     * mode and re-checks it, and nothing is sent because isChecked is false.
     */
    private void onSortChanged(CompoundButton button, boolean isChecked) {
        if (updatingSort)
            return;

        if (button == sortMatchBox) {
            sortMode = SortOrder.MMSortMatch;
        } else if (button == sortAlphaBox) {
            sortMode = SortOrder.MMSortAlpha;
        } else if (button == sortActivityBox) {
            sortMode = SortOrder.MMSortActivity;
        } else if (button == sortCreatedBox) {
            sortMode = SortOrder.MMSortCreated;
        }

        updatingSort = true;
        updateSortBoxes();
        updatingSort = false;

        if (isChecked && filterListener != null) {
            filterListener.onSortOrderChanged(sortMode);
        }
    }

    private void updateSortBoxes() {
        sortMatchBox.setChecked(sortMode == SortOrder.MMSortMatch);
        sortAlphaBox.setChecked(sortMode == SortOrder.MMSortAlpha);
        sortActivityBox.setChecked(sortMode == SortOrder.MMSortActivity);
        sortCreatedBox.setChecked(sortMode == SortOrder.MMSortCreated);
    }

    private void onPhotoChanged(CompoundButton button, boolean isChecked) {
        photoOnly = isChecked;

        notifyFilterChanged();
    }

    /**
     * Groups theme rows into sections by the title of their parent theme, looking the parent up
     * through ThemeQuery on each call.
     */
    class ItemSorter implements SortKeyProvider {

        @Override
        public int compare(Object item1, Object item2) {
            return compareEntries((Item) item1, (Item) item2);
        }

        /**
         * Treats every pair of items as equal.
         */
        public int compareEntries(Item item1, Item item2) {
            return 0;
        }

        @Override
        public String sectionKey(List items, Item item) {

            Theme parentTheme = (Theme) new ThemeQuery().findById(ViewMode.LIST, ((Theme)item).getParentId());
            String title = parentTheme.getTitle();
            if (!titleKeys.containsKey(title))
                titleKeys.put(title, ContactFilters.translate(((Theme)item).getParentId()));
            return title;
        }

        @Override
        public String sectionTitle(List items, Item item) {
            Theme parentTheme = (Theme) new ThemeQuery().findById(ViewMode.LIST, ((Theme)item).getParentId());
            return parentTheme.getTitle();
        }

        @Override
        public String sectionLabel(List items, Item item) {
            return ((Theme) new ThemeQuery().findById(ViewMode.LIST, ((Theme) item).getParentId())).getTitle();
        }
    }

    /**
     * Turning "only suitable" on shows the tab bar and a blue divider and stops theme selections
     * from being sent. The static sectionsVisible carries this choice to header rows made later,
     * including those of other instances. The divider keeps the original divider's height.
     */
    private void onSuitableChanged(View listHeader, CompoundButton button, boolean isChecked) {
        onlySuitable = isChecked;
        sectionsVisible = isChecked;
        RelativeLayout tabBar = listHeader.findViewById(R.id.filter_tabbar);
        tabBar.setVisibility(sectionsVisible ? VISIBLE : GONE);
        list.setDivider(sectionsVisible ? new ColorDrawable(getResources().getColor(R.color.accent_blue)) : divider);
        list.setDividerHeight(divider.getIntrinsicHeight());
        adapter.notifyDataSetChanged();
        notifyFilterChanged();
    }

    private void onConfirmedChanged(CompoundButton button, boolean isChecked) {
        confirmedOnly = isChecked;
        notifyFilterChanged();
    }

    /**
     * Unchecking the boxes first fires their handlers, and each of those sends a filter too. The
     * fresh adapter drops all expanded rows. selectedIds is cleared after createAdapter because
     * createAdapter refills it from themeFilter.
     */
    public void resetFilters() {
        photoBox.setChecked(false);
        suitableBox.setChecked(false);
        confirmedBox.setChecked(false);
        if(FeatureConfig.isMatchMakingHideEnabled())
            hiddenBox.setChecked(false);

        adapter = createAdapter();
        list.setAdapter(adapter);
        selectedIds.clear();
        notifyFilterChanged();
    }

    /**
     * Builds a new FilterState instead of editing the old one. It holds flags from the toggles
     * ("showHidden" only with the hide feature), the mode as a column filter keyed by
     * R.string.filter_mode, and one theme filter per root in selectedIds, titled with the root
     * theme's title. Theme filters are left out entirely while onlySuitable is set.
     */
    protected void notifyFilterChanged() {
        if (filterListener != null) {
            FilterState newFilter = new FilterState();

            newFilter.setFlag("withPhoto", photoOnly);
            newFilter.setFlag("confirmedOnly", confirmedOnly);
            newFilter.setFlag("onlySuitable", onlySuitable);
            if(FeatureConfig.isMatchMakingHideEnabled())
                newFilter.setFlag("showHidden", showHidden);

            if (filterMode != null) {
                newFilter.addColumnFilter(R.string.filter_mode, new ColumnFilter("", "", filterMode, ColumnFilter.CompareType.NONE));
            }

            if (!onlySuitable) {
                for (String key : (Set<String>) selectedIds.keySet()) {
                    List sublist = (List) selectedIds.get(key);
                    Theme theme = AssignmentRepository.getTheme(key);

                    newFilter.addThemeFilter(theme.getTitle(), sublist, theme.getTitle());

                    if (sublist == null || sublist.size() == 0) {
                        AppLog.logError("filterChanged error. sublist empty " + sublist);
                    }
                }
            }

            // The sent state becomes themeFilter, so later restores and rebuildSelection read what
            // the listener last received.
            themeFilter = newFilter;
            filterListener.onFilterChanged(newFilter, onlySuitable);
        }
    }

    private int depthOf(Theme item) {
        Integer value = (Integer) depths.get(item.getId());
        return value == null ? 0 : value;
    }

    /**
     * Returns the stored value of the named toggle. Returns false when there is no filter, no box
     * (hiddenBox is null without the hide feature) or no toggle of that name. The box is touched
     * only when a toggle exists.
     */
    private boolean restoreCheckBox(CheckBox box, String mapId) {
        if (themeFilter != null && box != null) {
            ToggleFilter bf = themeFilter.getToggle(mapId);
            if (bf != null) {
                box.setChecked(bf.isChecked());
                return bf.isChecked();
            }
        }

        return false;
    }

    public FilterChangedListener getFilterChangedListener() {
        return filterListener;
    }

    public void setCurrentThemeFilter(FilterState filterState) {
        themeFilter = filterState;
    }

    public void setFilterChangedListener(FilterChangedListener filterChangedListener) {
        filterListener = filterChangedListener;
    }

    /**
     * Adopts an outside filter: clears the three main boxes and restores all toggles from it. It
     * takes the mode from the first column filter's value, else "search", then rebuilds the
     * selection and redraws the rows.
     */
    public void setThemeFilter(FilterState themeFilter) {
        this.themeFilter = themeFilter;

        photoBox.setChecked(false);
        suitableBox.setChecked(false);
        confirmedBox.setChecked(false);

        photoOnly = restoreCheckBox(photoBox, "withPhoto");
        onlySuitable = restoreCheckBox(suitableBox, "onlySuitable");
        confirmedOnly = restoreCheckBox(confirmedBox, "confirmedOnly");

        showHidden = restoreCheckBox(hiddenBox, "showHidden");

        if(this.themeFilter.getColumnFilters() != null && this.themeFilter.getColumnFilters().size() > 0){
           // Only the first column filter is read, as a Map.Entry whose value is a ColumnFilter;
           // notifyFilterChanged adds at most one.
           filterMode = ((ColumnFilter) ((Map.Entry) this.themeFilter.getColumnFilters().get(0)).getValue()).getValue();
        }
        else{
            filterMode = defaultMode;
        }

        filterLabel.setText("offer".equals(filterMode) ? R.string.offer : R.string.search);

        rebuildSelection();

        adapter.notifyDataSetChanged();
    }

    /**
     * Regroups the themes loaded for themeFilter's ids by root. Loaded themes a and b under root R
     * and c under root S give {R: [a, b], S: [c]}.
     */
    protected void rebuildSelection() {

        selectedIds.clear();

        if(themeFilter != null){
            List result = new ThemeQuery(themeFilter.getThemeIds()).load(ViewMode.DETAIL);
            for (int i = 0; i < result.size(); i++) {
                Theme polyTheme = (Theme) result.get(i);
                List sublist;
                if (selectedIds.containsKey(polyTheme.getRootId())) {
                    sublist = (List) selectedIds.get(polyTheme.getRootId());
                } else {
                    sublist = new ArrayList();
                    selectedIds.put(polyTheme.getRootId(), sublist);
                }

                sublist.add(polyTheme.getId());
            }
        }

    }

    /**
     * Inflates the panel and the list header, then wires the sort boxes and the mode button. Each
     * toggle is restored from themeFilter before its listener is attached, so the restore fires no
     * callbacks. The hidden box and its section are looked up and shown only when the hide feature
     * is on; otherwise hiddenBox stays null.
     */
    protected void init(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.contact_filters, this, true);

        View listHeader = inflater.inflate(R.layout.filter_list_header, null, false);
        list = view.findViewById(R.id.filter_list);
        list.addHeaderView(listHeader);

        adapter = createAdapter();
        list.setAdapter(adapter);
        divider = list.getDivider();

        photoBox = view.findViewById(R.id.photo_checkbox);
        photoOnly = restoreCheckBox(photoBox, "withPhoto");
        photoBox.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> this.onPhotoChanged(button, isChecked));

        suitableBox = view.findViewById(R.id.suitable_checkbox);
        onlySuitable = restoreCheckBox(suitableBox, "onlySuitable");
        suitableBox.setOnCheckedChangeListener(((CompoundButton button, boolean isChecked) -> this.onSuitableChanged(listHeader, button, isChecked)));

        confirmedBox = view.findViewById(R.id.confirmed_checkbox);
        confirmedOnly = restoreCheckBox(confirmedBox, "confirmedOnly");
        confirmedBox.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> this.onConfirmedChanged(button, isChecked));

        if(FeatureConfig.isMatchMakingHideEnabled()){
            hiddenBox = view.findViewById(R.id.hidden_checkbox);
            hiddenBox.setVisibility(VISIBLE);
            showHidden = restoreCheckBox(hiddenBox, "showHidden");
            hiddenBox.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> this.onShowHiddenChanged(button, isChecked));
            hiddenSection = view.findViewById(R.id.hidden_section);
            hiddenSection.setVisibility(VISIBLE);
        }

        sortMatchBox = view.findViewById(R.id.sort_match);
        sortAlphaBox = view.findViewById(R.id.sort_alpha);
        sortActivityBox = view.findViewById(R.id.sort_activity);
        sortCreatedBox = view.findViewById(R.id.sort_created);
        CompoundButton.OnCheckedChangeListener listener = (button, isChecked) -> onSortChanged(button, isChecked);
        sortMatchBox.setOnCheckedChangeListener(listener);
        sortAlphaBox.setOnCheckedChangeListener(listener);
        sortActivityBox.setOnCheckedChangeListener(listener);
        sortCreatedBox.setOnCheckedChangeListener(listener);

        // The listeners are already attached, but filterListener is not yet set during
        // construction, so this call changes only the boxes.
        updateSortBoxes();

        if(themeFilter.getColumnFilters() != null && themeFilter.getColumnFilters().size() > 0){
            filterMode = ((ColumnFilter) ((Map.Entry) themeFilter.getColumnFilters().get(0)).getValue()).getValue();
        }
        else{
            filterMode = defaultMode;
        }

        filterFrame = view.findViewById(R.id.filter_button_frame);
        // The mode button frame is visible only when filter types are configured.
        boolean hasFilters = FeatureConfig.getMatchMakingFilterTypes() != null;
        filterFrame.setVisibility(hasFilters ? VISIBLE : GONE);
        filterLabel = view.findViewById(R.id.filter_label);
        filterLabel.setText("offer".equals(filterMode) ? R.string.offer : R.string.search);
        filterButton = view.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(v -> showModeDialog(inflater, v));
    }

    /**
     * Asks for offer or search mode in a dialog. A checked search radio stands for "offer" both
     * here and in onFilterModeChosen, so the two agree when the dialog opens and when it closes.
     */
    private void showModeDialog(LayoutInflater inflater, View dest) {

        View view = inflater.inflate(R.layout.filter_dialog, null);
        RadioButton search = view.findViewById(R.id.search_radio);
        RadioButton offer = view.findViewById(R.id.offer_radio);

        if ("offer".equals(filterMode))
            search.setChecked(true);
        else
            offer.setChecked(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view)
                .setPositiveButton(R.string.ok, (di, which) -> onFilterModeChosen(search, di, which))
                .setNegativeButton(R.string.cancel, (di, which) -> cancelDialog(di, which))
                .setOnCancelListener((di) -> onDialogDismissed(di));
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Applies the chosen mode, redraws the headers so their suffix follows it, and sends the
     * filter.
     */
    private void onFilterModeChosen(RadioButton search, DialogInterface dialog, int which) {

        filterMode = search.isChecked() ? "offer" : "search";
        filterLabel.setText(search.isChecked() ? R.string.offer : R.string.search);
        adapter.notifyDataSetChanged();
        notifyFilterChanged();
        dialog.dismiss();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onDialogDismissed(DialogInterface dialog) {
    }

    /**
     * Adds one section per theme id configured in FeatureConfig, each grouped by ItemSorter. A
     * section that throws while being added is printed and left out. The selection is rebuilt at
     * the end so the checkboxes match themeFilter.
     */
    protected SectionAdapter createAdapter(){

        SectionBuilder builder = new SectionBuilder(true);
        for (String id : FeatureConfig.getMatchMakingFilterThemes()) {
            try {
                builder.addSection(new ThemeQuery(id), FragmentRequest.NONE, 0, this, new ItemSorter());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SectionAdapter adapter = builder.build(new FilterAdapter());
        rebuildSelection();

        return adapter;
    }

    /**
     * Load callbacks from the sections are ignored.
     */
    @Override
    public void onCacheLoaded(List list) {

    }

    @Override
    public void onPostLoad(List list) {

    }

    @Override
    public void onItemsLoaded(Repository repo, List parents) {

    }

    /**
     * onFilterChanged passes onlySuitable separately; when it is true, the filter carries no theme
     * filters.
     */
    public interface FilterChangedListener {
        public void onFilterChanged(FilterState filter, boolean onlySuitable);

        public void onSortOrderChanged(SortOrder sortby);
    }
}

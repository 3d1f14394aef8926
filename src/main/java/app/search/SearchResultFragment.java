/*
 * Runs one full-text search over thirteen kinds of catalogue entries and shows all hits in a
 * single list, each kind under a bold header row with its hit count. createWebView reads the term
 * from the page URI and wires up the search field and the list. preloadData builds pending, and
 * onPreload copies it into rows, which ResultAdapter and onItemClick both read by position. A
 * search that leaves rows empty is tracked as failed, any other as an app search. A new term typed
 * into the field goes to the listener as a new search URI.
 */
package app.search;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.agenda.Lecture;
import app.bookmark.Bookmark;
import app.brand.BrandEntity;
import app.catalog.EntityListProvider;
import app.company.Company;
import app.db.query.Stand;
import app.entity.Theme;
import app.featureconfig.AppLog;
import app.group.Group;
import app.image.ImageEntity;
import app.job.Job;
import app.model.Item;
import app.model.ViewMode;
import app.news.NewsItem;
import app.product.ProductEntity;
import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.vehicle.Vehicle;
import app.web.BaseWebFragment;
import contacts.Person;
import de.teldatix.android.eyeguidecf.R;

/**
 * The results of a full-text search (searchStr): the hits of every kind of entry of the catalogue
 * (EntityListProvider), one section per kind. A search without hits is tracked as failed.
 */
public class SearchResultFragment extends BaseWebFragment implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    /**
     * Paired with SECTION_TITLES: entry i of one belongs to entry i of the other, so both need the
     * same length and order, which is also the order of the sections in the list.
     */
    private static final Class[] ENTITY_CLASSES = {Company.class, ProductEntity.class, Lecture.class, Person.class,
            BrandEntity.class, Vehicle.class, Job.class, NewsItem.class, Theme.class, Group.class, Stand.class,
            ImageEntity.class, Bookmark.class};
    private static final int[] SECTION_TITLES = {R.string.search_section_companies, R.string.search_section_products,
            R.string.search_section_lectures, R.string.search_section_persons, R.string.search_section_brands,
            R.string.search_section_vehicles, R.string.search_section_jobs, R.string.search_section_news,
            R.string.search_section_themes, R.string.search_section_licenses, R.string.search_section_stands,
            R.string.search_section_pois, R.string.search_section_bookmarks};

    private String searchTerm;
    private ListView listView;
    private TextView emptyView;
    private View progressView;
    /**
     * Mixed rows: a String for each section header, followed by that section's Item hits.
     */
    private final List rows = new ArrayList();
    /**
     * Built by preloadData and null until it has run; volatile, so its write is seen by whichever
     * thread runs onResume or onPreload.
     */
    private volatile List pending;
    private final ResultAdapter adapter = new ResultAdapter();

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // The term comes from the searchStr query parameter of the page URI.
        searchTerm = uri.getQueryParameter("searchStr");
        EditText searchField = view.findViewById(R.id.search_field);
        searchField.setText(searchTerm);
        searchField.setOnEditorActionListener(this);
        emptyView = view.findViewById(R.id.search_empty);
        progressView = view.findViewById(R.id.search_progress);
        listView = view.findViewById(R.id.search_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // A title that is already set is kept; otherwise one is built from the search term.
        if (title == null) {
            title = getString(R.string.search_results_title, searchTerm);
        }
        return view;
    }

    @Override
    protected boolean shouldPreload() {
        // True only while no results have been built.
        return pending == null;
    }

    @Override
    protected boolean isPreloadNeeded() {
        return false;
    }

    @Override
    protected void preloadData() {
        List found = new ArrayList();
        for (int i = 0; i < ENTITY_CLASSES.length; i++) {
            List items;
            // A kind whose search throws is logged and skipped, so the other kinds still show.
            try {
                items = new EntityListProvider(ENTITY_CLASSES[i], searchTerm).load(ViewMode.LIST);
            } catch (RuntimeException e) {
                AppLog.logInfo("search in " + ENTITY_CLASSES[i].getSimpleName() + " failed: " + e.getMessage());
                continue;
            }
            // Kinds with null or no hits get no header; a kind with three hits adds its section
            // title followed by " (3)", then its three items.
            if (items != null && !items.isEmpty()) {
                found.add(getString(SECTION_TITLES[i]) + " (" + items.size() + ")");
                found.addAll(items);
            }
        }
        // Set only once the whole list is built, so pending never holds a half-filled list.
        pending = found;
    }

    @Override
    public void onResume() {
        // The spinner shows only while no results exist yet.
        progressView.setVisibility(pending == null ? View.VISIBLE : View.GONE);
        super.onResume();
    }

    @Override
    protected void onPreload() {
        progressView.setVisibility(View.GONE);
        rows.clear();
        // A null pending leaves rows empty, which counts as no results below.
        if (pending != null) {
            rows.addAll(pending);
        }
        // The adapter reads rows directly, so it has to be told of the change here.
        adapter.notifyDataSetChanged();
        // Also reached when every kind had no hits or failed, and then tracked as a failed search.
        if (rows.isEmpty()) {
            emptyView.setText(getString(R.string.search_no_results, searchTerm));
            emptyView.setVisibility(View.VISIBLE);
            AnalyticsTracker.getInstance().trackSearchFailed(searchTerm);
        } else {
            emptyView.setVisibility(View.GONE);
            AnalyticsTracker.getInstance().trackAppSearch(searchTerm);
        }
    }

    @Override
    protected void onPreloadError(Exception e) {
        // Shows the same no-results text as an empty search, but tracks nothing.
        progressView.setVisibility(View.GONE);
        emptyView.setText(getString(R.string.search_no_results, searchTerm));
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object row = rows.get(position);
        // Header rows are Strings and do nothing here; isEnabled also keeps them from being
        // selected.
        if (row instanceof Item) {
            Uri itemUri = AppUris.uriForEntry((Item) row);
            // Only an entry that has a URI is opened, and only then is the hit tracked.
            if (itemUri != null) {
                AnalyticsTracker.getInstance().trackFound((Item) row, searchTerm);
                listener.onCallRequested(itemUri);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The term is trimmed, so a field holding only spaces starts no search.
        String term = v.getText().toString().trim();
        // Only the search or done action with a non-empty term is handled; returning false leaves
        // any other action to the default handling.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) && !TextUtils.isEmpty(term)) {
            hideKeyboard();
            listener.onCallRequested(AppUris.searchUri(term));
            return true;
        }
        return false;
    }

    @Override
    public void configureMenu(Menu menu) {
    }

    @Override
    public int getLayoutResId() {
        return 0;
    }

    private final class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a header and type 1 an entry, so a recycled view is handed back only to a
            // row of its own type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof Item ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return rows.get(position) instanceof Item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            // Both row types use the same single-TextView layout, so the cast also holds for a
            // recycled view.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
            if (row instanceof Item) {
                view.setText(((Item) row).getTitle());
                // The typeface is set on every bind because a recycled view keeps the style it had
                // before.
                view.setTypeface(null, android.graphics.Typeface.NORMAL);
            } else {
                view.setText((String) row);
                view.setTypeface(null, android.graphics.Typeface.BOLD);
            }
            return view;
        }
    }
}

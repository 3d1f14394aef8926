/*
 * Runs the search tab: each text change of at least two trimmed characters starts a background
 * WordSearchProvider lookup on the app thread pool, whose result is posted back to the main thread
 * and shown as word suggestions with counts. A tapped suggestion, or the search or done key of the
 * keyboard, opens the results through listener.onCallRequested with the search URI of the term.
 * The words list mirrors the adapter row for row, so a tapped position maps back to the bare word
 * without its count suffix.
 */
package app.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.catalog.WordCount;
import app.catalog.WordSearchProvider;
import app.featureconfig.AppLog;
import app.model.ViewMode;
import app.util.AppUris;
import app.web.BaseWebFragment;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

/**
 * The search tab: while the visitor types, the words of the catalogue's word list (WordSearchProvider, stemmed) that
 * match are offered; a word or the typed text opens the search results.
 */
public class SearchFragment extends BaseWebFragment implements TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

    private static final int MIN_LENGTH = 2;

    private EditText searchField;
    private TextView emptyView;
    private ArrayAdapter<String> adapter;
    private final List<String> words = new ArrayList<>();
    /**
     * Carries lookup results back to the main thread, where the adapter and views may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        searchField = view.findViewById(R.id.search_field);
        emptyView = view.findViewById(R.id.search_empty);
        ListView listView = view.findViewById(R.id.search_list);
        adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        searchField.addTextChangedListener(this);
        searchField.setOnEditorActionListener(this);
        // An already set title is kept; only a missing one falls back to the search title string.
        if (title == null) {
            title = getString(R.string.search_title);
        }
        return view;
    }

    private void lookup(final String term) {
        // Every qualifying keystroke starts its own lookup, so results can arrive out of order;
        // showWords discards the stale ones.
        EyeGuideCFApp.getInstance().getThreadPool().execute(() -> {
            List result;
            try {
                result = new WordSearchProvider(term).load(ViewMode.LIST);
            } catch (RuntimeException e) {
                AppLog.logUnknownThrowable(e);
                result = new ArrayList();
            }
            final List found = result;
            handler.post(() -> showWords(term, found));
        });
    }

    private void showWords(String term, List found) {
        // Drops stale results: if "ca" finishes after "cat" was typed, its term no longer equals
        // the trimmed field text and it is ignored; nothing is shown while searchField is null.
        if (searchField == null || !term.equals(searchField.getText().toString().trim())) {
            return;
        }
        words.clear();
        adapter.clear();
        for (Object o : found) {
            String word = ((WordCount) o).getWord();
            // Empty words and repeats are skipped; a positive distinct count is appended for
            // display, e.g. "pump" with 3 shows "pump (3)", while words keeps "pump" for the
            // search.
            if (!TextUtils.isEmpty(word) && !words.contains(word)) {
                words.add(word);
                int count = ((WordCount) o).getNumDistinct();
                adapter.add(count > 0 ? word + " (" + count + ")" : word);
            }
        }
        emptyView.setText(R.string.search_no_words);
        emptyView.setVisibility(words.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void search(String term) {
        // An empty term does nothing; the term is trimmed before the URI is built.
        if (!TextUtils.isEmpty(term)) {
            hideKeyboard();
            listener.onCallRequested(AppUris.searchUri(term.trim()));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        String term = s.toString().trim();
        // Below MIN_LENGTH the suggestions and the empty hint are cleared without a lookup, e.g.
        // "a" clears while "ab" queries.
        if (term.length() < MIN_LENGTH) {
            words.clear();
            adapter.clear();
            emptyView.setVisibility(View.GONE);
        } else {
            lookup(term);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true only for search or done, so other editor actions keep their default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
            search(v.getText().toString());
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        search(words.get(position));
    }

    @Override
    public void configureMenu(Menu menu) {
    }

    @Override
    public int getLayoutResId() {
        return 0;
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }

    @Override
    protected boolean isPreloadNeeded() {
        return false;
    }
}

/*
 * Shows a searchable, paged list of matchmaking recommendations, with a background image, a
 * blurred web teaser for guests or unconfirmed users, and a filter drawer on the end side.
 * createWebView inflates the layout and wires the list, search field, filter preview and scroll
 * paging to the list controller. When the controller reports filtering as not enabled it builds a
 * FilterView in the drawer; otherwise it locks the drawer closed. Filter changes flow through
 * attachFilterListener into the controller and update a navigation badge count that survives in
 * the saved state. onStart and onStop bracket a reload broadcast receiver, and a one-time tutorial
 * overlay points at the filter icon once the navbar has laid out and the fragment has resumed.
 */
package matchmaking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import api.ApiBase;
import api.UserApi;

import app.browse.RecommendationsLoader;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.filter.ToggleFilter;

import app.help.ViewFinder;

import app.oauth.SyncManager;

import app.filter.FilterState;

import app.ui.CachedFileImageView;
import app.ui.FilterView;
import app.ui.TutorialOverlay;

import app.ui.list.SearchableListFragment;

import app.util.AnalyticsTracker;
import app.util.HtmlUtils;

import app.web.KeyDownListener;

import app.web.BaseWebViewClient;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.BlurredLayout;

import java.util.ArrayList;

/**
 * Displays a list of people for matchmaking
 */
public class MatchmakingListFragment extends SearchableListFragment implements KeyDownListener {

    private ProgressBar progressBar;
    private BlurredLayout blurredLayout;
    private WebView webView;
    private View contentView;
    private FloatingActionButton fab;
    private DrawerLayout filterDrawerLayout;
    private FilterView filterView;
    /**
     * Set by onResume; showFilterHighlight needs both this and layoutReady to be true, and neither
     * flag is reset in this class.
     */
    private boolean resumed;
    /**
     * Set by the navbar layout listener, which is only attached in onStart when the filter hint is
     * still due.
     */
    private boolean layoutReady;
    private Handler uiHandler;
    private TutorialOverlay tutorial;
    /**
     * When true, afterTextChanged hands each edit straight to the superclass instead of debouncing
     * it here.
     */
    protected boolean suppressTextWatcher = false;

    /**
     * receiver waiting for notifications regarding reloading the people list for matchmaking
     */
    private final ReloadReceiver reloadReceiver = new ReloadReceiver();
    /**
     * Lets unregisterReloadReceiver skip the unregister call when registration never happened or
     * failed, and stops a second call from unregistering twice.
     */
    private boolean reloadReceiverRegistered = false;
    /**
     * Set when attachFilterListener runs before filterView exists; createWebView checks it and
     * attaches the listener as soon as the FilterView is built.
     */
    private boolean filterPending = false;
    /**
     * Number of selected filters plus checked toggles, shown as the navigation badge and saved
     * under "filterBadgeNum".
     */
    private int filterBadgeCount;
    /**
     * Each navbar layout pass marks the layout as ready, retries the highlight, and moves the
     * tutorial's top margin to the navbar's new bottom edge (i3).
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
            layoutReady = true;
            showFilterHighlight();
            if(tutorial != null)
                tutorial.setMarginTop(i3);
        }
    };

    /**
     * Created in the constructor, so its callbacks run on the looper of the thread that constructs
     * the fragment.
     */
    private Handler debounceHandler;
    /**
     * One shared instance, so removeCallbacks in afterTextChanged can cancel the search still
     * pending from the previous keystroke.
     */
    private Runnable searchRunnable = () -> onSearchDebounced();


    @Override
    public void onDataChanged() {

        super.onDataChanged();
        // The listener is removed before setThemeFilter so that pushing the controller's spec into
        // the view does not fire onFilterChanged back into the controller; it is reattached right
        // after.
        if(filterView != null) {
            filterView.setFilterChangedListener(null);
            filterView.setThemeFilter(getController().getFilterSpec());
        }
        attachFilterListener();
    }

    @Override
    protected void setFilterVisible(boolean visible) {
        // The preview chip only appears when there is no drawer FilterView to show the filter
        // state and the caller asks for it.
        filterPreview.setVisibility((filterView == null && visible) ? View.VISIBLE : View.GONE);
    }

    public MatchmakingListFragment() {
        debounceHandler = new Handler();
    }


    @Override
    public void onDestroy() {

        // Detaching the listener stops the FilterView from calling into this fragment's controller
        // after destruction.
        super.onDestroy();
        if(filterView != null)
            filterView.setFilterChangedListener(null);
    }

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {

        ViewGroup mainContainer;

        contentView = inflater.inflate(R.layout.fragment_matchmaking_list, container, false);
        mainContainer = contentView.findViewById(R.id.main_container);

        if(!TextUtils.isEmpty("listenbackground.png")) {
            backgroundView = new CachedFileImageView(getActivity(), "listenbackground.png");
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            );
            backgroundView.setLayoutParams(layoutParams);
            // Index 0 places the background beneath every other child of the container.
            if (mainContainer != null)
                mainContainer.addView(backgroundView, 0);
        }

        addEmptyView(inflater, contentView.findViewById(R.id.main_container));
        listView = contentView.findViewById(R.id.personlist);
        getListView().setOnItemClickListener(this);

        searchField = ViewFinder.findEditTextWithWatcher(contentView, R.id.search_field, this);
        getSearchField().setOnEditorActionListener(this);
        filterPreview = contentView.findViewById(R.id.filter_preview);
        filterPreview.setFilterPreviewActionHandler(this);

        progressBar = contentView.findViewById(R.id.progressBar);
        blurredLayout = contentView.findViewById(R.id.blurred_layout);
        webView = contentView.findViewById(R.id.webview);
        // The blurred layout takes the main container as its source, so the list is what appears
        // blurred behind the teaser.
        blurredLayout.setSourceView(mainContainer);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            private int lastTotal;
            private int scrollState;

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Only a RecommendationsLoader controller gets paging. i is the first visible row,
                // i1 the visible count and i2 the total count, and the first visible row is stored
                // as the sort position.
                if(controller instanceof RecommendationsLoader) {
                    ((RecommendationsLoader)controller).setSortPosition(i);
                    // Example: first visible 20, 10 visible, 30 total gives 20 + 10 == 30, so the
                    // end is reached. lastTotal blocks repeat requests until the total grows, say
                    // to 50, and i1 > 0 leaves an empty list alone.
                    if(i1 > 0 && i2 == i + i1) {
                        if(lastTotal != i2) {
                            lastTotal = i2;
                            ((RecommendationsLoader)controller).loadNextPage();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                scrollState = i;
            }
        });

        // The controller comes from the fragment's uri; throwing here aborts view creation.
        controller = createListController(uri);
        if(null == getController())
            throw new Exception("List controller can't be null");
        if(reload) {
            getListener().resetState();
            getController().onPause();
        }

        if(title == null)
            title = getController().getTitle();
        // The flag makes afterTextChanged swallow the first text change, for example restored
        // search text, by clearing the flag instead of scheduling a search.
        suppressSearch = true;
        themeFilter = null;
        searchMode = false;

        // Restores recovery data, list position and badge count after recreation; on a fresh start
        // the recovery data and list position are cleared.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("recoveryData"))
                recoveryData = savedInstanceState.getString("recoveryData");
            listState = savedInstanceState.getParcelable("listPos");
            if (savedInstanceState.containsKey("filterBadgeNum"))
                filterBadgeCount = savedInstanceState.getInt("filterBadgeNum");
        } else {
            recoveryData = null;
            listState = null;
        }

        SyncManager.getInstance().addListener(this);

        filterDrawerLayout = contentView.findViewById(R.id.drawer_layout2);
        // A FilterView is built only when the controller's isFilterEnabled is false, seeded with
        // the controller's filter spec and the stored sort option. A listener deferred by
        // filterPending is attached before the view is added.
        if(!getController().isFilterEnabled()) {
            FrameLayout container2 = contentView.findViewById(R.id.filter_container);
            filterView = new FilterView(getContext(), getController().getFilterSpec(), FeatureConfig.getMatchmakingSortOption());
            if (filterPending)
                attachFilterListener();
            container2.addView(filterView);
        } else {
            // Locking the drawer closed keeps it from being swiped open when there is no
            // FilterView inside it.
            filterDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        uiHandler = new Handler();
        fab = contentView.findViewById(R.id.fab);
        if (fab != null)
            fab.setOnClickListener(v -> onFabClicked(v));

        ApiBase.getCurrentUser(EyeGuideCFApp.getInstance());

        // The navigation button toggles the filter drawer. A restored badge count above zero is
        // shown, and the empty string clears the badge.
        if(isFilterAvailable()) {
            getDisplayHost().setHomeButtonEnabled(true);
            getDisplayHost().setNavigationOnClickListener(v -> onNavigationClicked(v));
            if(filterBadgeCount > 0)
                getDisplayHost().setBadgeText(filterBadgeCount + "");
            else
                getDisplayHost().setBadgeText("");
        }

        return contentView;
    }

    private void showTeaser() {

        String teaserHtml;
        // The teaser only shows for guests or unconfirmed users. It makes the blurred overlay
        // visible and loads the stored teaser page into it.
        if (hasTeaserContent()) {
            teaserHtml = FileStorage.INSTANCE.getWebResourcePath("matchmaking_teaser.html");
            blurredLayout.setVisibility(View.VISIBLE);
            loadTeaserHtml(teaserHtml);
        }
    }

    private void loadTeaserHtml(String teaserHtml) {

        // A transparent background lets the blurred list show through the page, and URLs routed to
        // handleUrl go through MatchmakingWebViewClient.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl("file://" + teaserHtml);
        HtmlUtils.configureWebView(webView);
        webView.setWebViewClient(new MatchmakingWebViewClient());
    }

    private boolean shouldShowFilterHint() {
        // The hint is due until the "mmFilterDone" preference is set, which happens when the
        // overlay is first added. It also needs the highlight page to exist in storage.
        return !EyeGuideCFApp.getInstance().getBooleanPref("mmFilterDone", false) &&
                FileStorage.INSTANCE.getWebResource("navbarhighlight_matchmaking_filter.html").exists();
    }

    private boolean hasTeaserContent() {
        String teaserHtml = FileStorage.INSTANCE.getWebResourcePath("matchmaking_teaser.html");
        // True for guests or unconfirmed users, as long as a teaser path is available.
        return (ApiBase.isGuest() || !ApiBase.isConfirmed()) && !TextUtils.isEmpty(teaserHtml);
    }

    @Override
    public void onApply(FilterState filterState) {

        // When the controller handles filtering itself, the superclass applies the state.
        // Otherwise the drawer FilterView holds the filters, so the call only opens the drawer if
        // it is closed.
        if(getController().isFilterEnabled())
            super.onApply(filterState);
        else if(!filterDrawerLayout.isDrawerOpen(GravityCompat.END))
            filterDrawerLayout.openDrawer(GravityCompat.END);
    }

    private void onFabClicked(View v) {

        // The button only forwards to onFilterHint, whose body here is empty for subclasses to
        // fill.
        onFilterHint();
    }

    private void onNavigationClicked(View v) {

        toggleDrawer();
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Debounce example: typing "abc" quickly cancels the first two scheduled searches, so only
        // one search runs, 1000 ms after the last keystroke.
        if(suppressTextWatcher)
            super.afterTextChanged(s);
        else {
            debounceHandler.removeCallbacks(searchRunnable);
            if (!suppressSearch)
                debounceHandler.postDelayed(searchRunnable, 1000);
            else
                suppressSearch = false;
        }
    }

    private void onSearchDebounced() {

        // The trimmed pattern must reach the minimum length. It must also be non-empty, or the
        // controller must still hold a query, so clearing a field that had a query resets it,
        // while an empty field with no query does nothing.
        String pattern = getSearchField().getText().toString().trim();
        if(pattern.length() >= getMinQueryLength() &&
                (!TextUtils.isEmpty(pattern) || !TextUtils.isEmpty(getController().getQuery()))) {
            // Only patterns of three or more characters are reported to analytics.
            if(pattern.length() >= 3)
                AnalyticsTracker.getInstance().trackMatchmakingSearch(pattern);
            getController().setFilterText(pattern);
        }
    }

    /**
     * Called when the floating action button is clicked
     */
    protected void onFilterHint() {

    }

    @Override
    public void onResume() {

        super.onResume();
        // Marks the fragment resumed and retries the highlight, which may have been waiting only
        // on this flag.
        resumed = true;
        showFilterHighlight();
    }

    @Override
    public void configureMenu(Menu menu) {

        // The superclass menu is set up only when matchmaking has no filter themes.
        if(FeatureConfig.hasNoMatchMakingFilterThemes())
            super.configureMenu(menu);
    }

    protected void attachFilterListener() {
        // Installs at most one listener; if filterView does not exist yet, filterPending defers
        // the attach to createWebView.
        if(filterView != null) {
            if(filterView.getFilterChangedListener() == null) {
                filterView.setFilterChangedListener(new FilterView.FilterChangedListener() {
                    @Override
                    public void onFilterChanged(FilterState filterState, boolean suitable) {
                        ((RecommendationsLoader)getController()).setOnlySuitable(suitable);
                        deliver(filterState);
                        // Example: 2 selected filters plus 1 checked toggle out of 3 gives a badge
                        // of "3"; a count of zero clears the badge.
                        int count = filterState.getSelectedFilters().size();
                        ArrayList<ToggleFilter> toggles = filterState.getToggleFilters();
                        for (ToggleFilter toggle : toggles) {
                            if (toggle.isChecked())
                                count += 1;
                        }
                        filterBadgeCount = count;
                        if (count > 0)
                            getDisplayHost().setBadgeText(count + "");
                        else
                            getDisplayHost().setBadgeText("");
                    }

                    @Override
                    public void onSortOrderChanged(UserApi.SortOrder sortOption) {
                        ((RecommendationsLoader)getController()).setSortOrder(sortOption);
                    }
                });
            }
            filterPending = false;
        } else {
            filterPending = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);
        // Storing the controller's sort order in FeatureConfig means the next FilterView built in
        // createWebView starts with it.
        FeatureConfig.setMatchmakingSortOption(((RecommendationsLoader)getController()).getMatchSortOrder());
        state.putInt("filterBadgeNum", filterBadgeCount);
    }

    public void hideProgress() {

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {

        // The receiver is registered before the superclass start. The navbar listener is only
        // added when no teaser is shown and the filter hint is still due.
        registerReloadReceiver();
        super.onStart();
        showTeaser();
        if(!hasTeaserContent() && shouldShowFilterHint()) {
            View navbar = getActivity().findViewById(R.id.navbar);
            if(navbar != null)
                navbar.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void onStop() {

        unregisterReloadReceiver();
        super.onStop();
        // Removal runs whether or not the listener was added; View ignores removal of a listener
        // it does not hold.
        View navbar = getActivity().findViewById(R.id.navbar);
        if(navbar != null)
            navbar.removeOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    public void onRemove(FilterState filterState) {

        // The drawer's filters are reset before the superclass removes the state, and the preview
        // chip is hidden afterwards.
        if(filterView != null)
            filterView.resetFilters();
        super.onRemove(filterState);
        filterPreview.setVisibility(View.GONE);
    }

    protected void refreshFab() {
        if (fab != null)
            fab.show();
    }

    protected boolean isFilterAvailable() {
        // Filtering is offered only when filter themes exist and the user is not a guest.
        return !FeatureConfig.hasNoMatchMakingFilterThemes() && !ApiBase.isGuest();
    }

    private void registerReloadReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM");
            intentFilter.addAction("de.teldatix.android.eyeguidecf.fragments.matchmaking.MatchmakingPersonListFragment.RELOAD");
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it. A failure is printed and leaves reloadReceiverRegistered false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getContext().registerReceiver(reloadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                getContext().registerReceiver(reloadReceiver, intentFilter);
            reloadReceiverRegistered = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleDrawer() {
        if(filterDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            filterDrawerLayout.closeDrawer(GravityCompat.END);
        } else
            filterDrawerLayout.openDrawer(GravityCompat.END);
    }

    private void unregisterReloadReceiver() {
        if (!reloadReceiverRegistered)
            return;
        // The flag is cleared before the call, so even if unregistering throws, a later call
        // returns early.
        reloadReceiverRegistered = false;
        getContext().unregisterReceiver(reloadReceiver);
    }

    private void showFilterHighlight() {

        // Every gate must hold: filtering is offered, the hint is due, no finished tutorial
        // exists, the navbar has laid out, and the fragment is resumed.
        if(isFilterAvailable() && shouldShowFilterHint() && (tutorial == null || !tutorial.isFinished()) && layoutReady && resumed) {
            View target = getActivity().findViewById(R.id.filter_icon);
            int viewLocation[] = new int[2];
            if(target != null)
                target.getLocationInWindow(viewLocation);
            // A window location of (0, 0) means the icon is missing or not yet placed, so the
            // overlay waits for a later layout pass.
            if(!(viewLocation[0] == 0 && viewLocation[1] == 0)) {
                // The overlay is created once; when its page finishes loading it opens the filter
                // drawer.
                if (tutorial == null) {
                    tutorial = new TutorialOverlay(getContext());
                    tutorial.setOnWebPageFinishedListener(new TutorialOverlay.PageFinishedListener() {
                        @Override
                        public void onPageFinished() {
                            filterDrawerLayout.openDrawer(GravityCompat.END);
                        }
                    });
                }

                // Clearing first keeps exactly one target, so get(0) below refers to the one just
                // added.
                tutorial.getTargetList().clear();
                tutorial.addTarget("navbarhighlight_matchmaking_filter.html", target);

                // The point is the icon's centre in window coordinates. Example: location (900,
                // 40) with a 48 by 48 icon gives (924, 64).
                int x = viewLocation[0] + Math.round((target.getWidth() * 0.5f));
                int y = viewLocation[1] + Math.round((target.getHeight() * 0.5f));

                tutorial.getTargetList().get(0).setPoint(new Point(x, y));
                // When the overlay is more than 100 px wider than the fragment content, it is
                // narrowed to the content width.
                if(tutorial.getWidth() - contentView.getWidth() > 100)
                    tutorial.alignToContentWidth(contentView.getWidth());
                // On first display the overlay becomes the topmost child of the activity content
                // root, and the preference is set so the hint is not due on later starts. Closing
                // removes it and closes the drawer on the next loop pass.
                if (tutorial.getParent() == null) {
                    final ViewGroup root = (ViewGroup) getActivity().findViewById(android.R.id.content);
                    root.addView(tutorial, root.getChildCount());
                    EyeGuideCFApp.getInstance().setBooleanPrefKeyed("mmFilterDone", true);
                    tutorial.setOnCloseListener(new TutorialOverlay.CloseListener() {
                        @Override
                        public void onClose() {
                            root.removeView(tutorial);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    filterDrawerLayout.closeDrawer(GravityCompat.END);
                                }
                            });
                        }
                    });
                } else {
                    // An overlay that is already attached just redraws at the updated point.
                    tutorial.invalidate();
                }
            }
        }
    }

    public void showProgress() {

        // The extra layout request and redraw make the bar visible at once.
        progressBar.setVisibility(View.VISIBLE);
        contentView.requestLayout();
        contentView.postInvalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the tutorial is unfinished, Back advances it and the event is consumed; returning
        // false leaves the key to other handlers.
        if(keyCode == KeyEvent.KEYCODE_BACK && tutorial != null && !tutorial.isFinished()) {
            tutorial.advance();
            return true;
        }
        return false;
    }

    private class MatchmakingWebViewClient extends BaseWebViewClient {

        @Override
        public boolean handleUrl(WebView view, String urlString) {

            // Each URL handed to handleUrl is opened through the fragment listener, and returning
            // true tells the client the URL was handled.
            Uri uri = Uri.parse(urlString);
            getListener().openUri(uri);
            return true;
        }

    }


    class ReloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("de.teldatix.android.eyeguidecf.fragments.matchmaking.MatchmakingPersonListFragment.RELOAD")
                    || intent.getAction().equals("de.teldatix.android.eyeguidecf.fragments.matchmaking.CONFIRM")) {
                try {
                    // Either action resets the controller's filter, and any exception is logged so
                    // the broadcast cannot crash the app.
                    getController().resetFilter();
                } catch (Exception e) {
                    AppLog.logUnknownThrowable(e);
                }
            }
        }


    }
}

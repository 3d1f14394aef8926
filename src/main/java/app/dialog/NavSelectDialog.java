/*
 * Lets the user pick the source and target of a route in two tabbed pagers, each backed by a
 * PagedFragmentAdapter that reports selections back through PagerListener. A small state machine
 * (selecting source, selecting target, ready) decides which of the choice list, target list or
 * summary is visible, and updateView redraws it after every state change. Initial selections come
 * from the navigation manager's destination and current point, and the dialog can open directly in
 * the ready state. Confirming validates the pair and hands it, with the favourite-sync switch and
 * auto-accept flag, to the SelectionListener.
 */
package app.dialog;

import app.company.Company;
import app.cursorlist.PagedFragmentAdapter;
import app.featureconfig.FeatureConfig;
import app.model.BaseEntity;
import app.model.ViewMode;
import app.oauth.NavigationManager;
import app.db.query.NodesByTypeQuery;
import app.transfer.UriRequest;
import app.util.ColorUtils;
import app.util.AppUris;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * a class to handle the selection of the source and target points of a route.
 */
public class NavSelectDialog extends DialogFragment implements PagedFragmentAdapter.PagerListener {
    /**
     * Source selection phase; the choice layout with the source pager is visible.
     */
    private static final int STATE_SELECTING_SOURCE = 0;
    /**
     * Target selection phase; the list layout with the target pager is visible.
     */
    private static final int STATE_SELECTING_TARGET = 1;
    /**
     * Both ends chosen; the summary with the source and target titles is visible and the selection
     * is validated.
     */
    private static final int STATE_READY = 2;

    /**
     * Must be set through setShowGps before the view is created, since buildTargetItems reads it
     * only once in initViews.
     */
    private boolean showGps;
    private int state = STATE_SELECTING_SOURCE;
    /**
     * True while the target is taken as the user's own position without an explicit pick; it lets
     * validation pass with no target selected and makes the summary show the "my position" label.
     */
    private boolean autoAccept;

    private LinearLayout errorLayout;
    private TextView errorText;

    private TextView sourceTitle;
    private TextView targetTitle;
    private PagedFragmentAdapter sourceAdapter;
    private ViewPager sourcePager;
    private PagedFragmentAdapter targetAdapter;
    private ViewPager targetPager;
    private LinearLayout choiceLayout;
    private LinearLayout listLayout;
    private ProgressBar progressBar;
    private ScrollView summaryScroll;
    private Switch favSyncSwitch;
    private LinearLayout nearbyLayout;
    /**
     * Optional; when null, confirming just closes the dialog.
     */
    private SelectionListener selectionListener;
    private Toolbar toolbar;

    public interface SelectionListener {
        /**
         * Receives target first, then source, then whether favourite sync is checked, then the
         * auto-accept flag, in the order used by onConfirmClick.
         */
        void onSelected(BaseEntity target, BaseEntity source, boolean b, boolean b2);
    }

    /**
     * builds the source item lists. This list is shown when selecting the source of a route.
     *
     * @return the list of source items.
     */
    private List buildSourceItems() {
        // Builds three tabs in a fixed order: companies, points of interest, stands.
        List items = new ArrayList<UriRequest>();
        final NavigationManager.NavigationPoint currentTargetPoint = NavigationManager.getInstance().getDestination();
        Uri uri = AppUris.appUriWithKey(EyeGuideCFApp.getInstance().appUriScheme, "navDialogCompanies", "true");
        UriRequest item = new UriRequest(R.string.nav_select_dialog_companies, uri);
        items.add(item);
        Uri uri2 = AppUris.appUriWithKey("navDialog", "navDialogPois", "true");
        UriRequest item2 = new UriRequest(R.string.nav_select_dialog_poi, uri2);
        items.add(item2);
        Uri uri3 = AppUris.appUriWithKey("navDialog", "navDialogStands", "true");
        UriRequest item3 = new UriRequest(R.string.nav_select_dialog_stands, uri3);
        // Only the stands tab is given the navigation manager's destination as its callback point.
        items.add(item3.setCallback(currentTargetPoint));
        return items;
    }

    private List buildTargetItems() {
        List items = new ArrayList<UriRequest>();
        final NavigationManager.NavigationPoint currentPoint = NavigationManager.getInstance().getCurrentPoint();
        // A company item at the current point decides which target tab receives that point as its
        // callback.
        final boolean nodeIsCompanyItem = (currentPoint != null) && (currentPoint.getItem() instanceof Company);
        Uri uri = AppUris.appUriWithKey(EyeGuideCFApp.getInstance().appUriScheme, "navDialogCompanies", "true");
        UriRequest item = new UriRequest(R.string.nav_select_dialog_companies, uri);
        // The current point goes to the companies tab when it holds a company, otherwise to the
        // stands tab (and the GPS tab), so it is attached to exactly one kind of list.
        items.add(item.setCallback(nodeIsCompanyItem ? currentPoint : null));
        Uri uri2 = AppUris.appUriWithKey("navDialog", "navDialogStands", "true");
        UriRequest item2 = new UriRequest(R.string.nav_select_dialog_stands, uri2);
        items.add(item2.setCallback(nodeIsCompanyItem ? null : currentPoint));

        // The GPS tab is added last, so the tab count is two or three.
        if (showGps) {
            Uri uri3 = AppUris.schemeUri("navDialog", "navDialogGps");
            UriRequest item3 = new UriRequest(R.string.nav_select_dialog_gps, uri3);
            items.add(item3.setCallback(nodeIsCompanyItem ? null : currentPoint));
        }
        return items;
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getView() != null) {
                // Both the activity and the view can be null when this runs while detached, so
                // each is checked before hiding.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.route_chooser_dialog, container, false);
    }

    /**
     * called when the Toolbar's navigation icon is pressed.
     *
     * @param view the Toolbar
     */
    private void onBackClick(View view) {
        dismiss();
    }

    /**
     * confirm-click triggers validation and if the validation result is positive,
     * the listener is invoked with the selected waypoints. If no listener is set for this dialog, the dialog is closed.
     *
     * @param button the confirm-button (Navigate)
     * @param view   the view that received the click.
     */
    private void onConfirmClick(final Button button, final View view) {
        // Validation shows its own error text, so nothing more is done here when it fails.
        if (validateSelection()) {
           if (selectionListener!=null) {
                // Progress is shown and the button hidden so the user cannot confirm twice; the
                // dialog stays open and the listener is responsible for what comes next.
                selectionListener.onSelected(targetAdapter.getCurrent(), sourceAdapter.getCurrent(), isFavSyncChecked(), autoAccept);
                progressBar.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
            } else {
                onBackClick(view);
            }
        }
    }

    /**
     * selects the page with the given index if it is not negative.
     *
     * @param viewPager the pager to select a page of
     * @param pageIndex the index of the current page in the list of pages.
     */
    private void selectPage(ViewPager viewPager, int pageIndex) {
        // Negative indices mean "no page" and are skipped; any exception from the pager is
        // swallowed so a bad index cannot crash the dialog.
        try {
            if (pageIndex >= 0) {
                viewPager.setCurrentItem(pageIndex);
            }
        } catch (final Exception ignored) {
        }

    }

    /**
     * the user has clicked on the source option and it is to be edited.
     *
     * @param view the view that was clicked (the source-title label).
     */
    private void onSourceOptionClick(View view) {
        state = STATE_SELECTING_SOURCE;
        this.updateView();
    }

    /**
     * the user has clicked on the target option and it is to be edited.
     *
     * @param view the view that was clicked (the destination-title label).
     */
    private void onTargetOptionClick(View view) {
        state = STATE_SELECTING_TARGET;
        this.updateView();
    }

    /**
     * validate the current selection and that the selected source differs from the selected destination
     * and in case of failure, an error is shown in the error box, otherwise it is hidden.
     *
     * @return true if the validation has passed, false if the validation failed.
     */
    private boolean validateSelection() {
        // A missing source always fails; a missing target fails only when not auto-accepting.
        // Example: autoAccept true, source set, target null passes here and also skips the
        // equality check below, so validation succeeds.
        if ((!autoAccept && targetAdapter.getCurrent() == null) || sourceAdapter.getCurrent() == null) {
            errorText.setText(R.string.error_select_source_and_target);
            errorLayout.setVisibility(View.VISIBLE);
        } else if (targetAdapter.getCurrent() != null && targetAdapter.getCurrent().equals(sourceAdapter.getCurrent())) {
            errorText.setText(R.string.error_source_same_as_target);
            errorLayout.setVisibility(View.VISIBLE);

        } else {
            errorText.setText(null);
            errorLayout.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onPageChanged(PagedFragmentAdapter adapter, int pageIndex, BaseEntity entity) {
        // Null entities are ignored, so a page change without a selected entity neither moves the
        // pager nor redraws.
        if (entity != null) {
            if (sourceAdapter == adapter) {
                selectPage(sourcePager, pageIndex);
            } else if (targetAdapter == adapter) {
                selectPage(targetPager, pageIndex);
            }
            this.updateView();
        }

    }

    @Override
    public void onPageSelected(PagedFragmentAdapter adapter, int pageIndex, BaseEntity entity) {
        // Picking a source jumps to the summary if a target already exists, otherwise moves on to
        // target selection.
        if (sourceAdapter == adapter) {
            if (targetAdapter.getCurrent() != null) {
                state = STATE_READY;
            } else {
                state = STATE_SELECTING_TARGET;
            }
        } else if (targetAdapter == adapter) { // we only autoprogress from source to target but not from target to source
            // Picking a target always goes to the summary; there is no automatic step back to the
            // source.
            state = STATE_READY;
        }
        // Any explicit pick ends auto-accept, so the summary then shows the picked target title
        // instead of "my position".
        autoAccept = false;
        this.updateView();
    }

    @Override
    public void onPagerReady(PagedFragmentAdapter adapter) {
        // Only the target pager becoming ready switches on auto-accept and jumps straight to the
        // summary.
        if (targetAdapter == adapter) {
            autoAccept = true;
            state = STATE_READY;
            updateView();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    protected void initViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();
        List sourceList = buildSourceItems();
        sourceAdapter = new PagedFragmentAdapter(getChildFragmentManager(), sourceList).setListener(this);
        sourcePager = view.findViewById(R.id.source_pager);
        // An offscreen limit equal to the tab count keeps every page's fragment alive, so
        // selections on other tabs are not lost when swiping.
        sourcePager.setOffscreenPageLimit(sourceList.size()); // keep all the pages loaded!
        sourcePager.setAdapter(sourceAdapter);
        TabLayout sourceTabs = view.findViewById(R.id.source_pager_tabs);
        sourceTabs.setupWithViewPager(sourcePager);

        List targetList = buildTargetItems();
        targetAdapter = new PagedFragmentAdapter(getChildFragmentManager(), targetList).setListener(this);
        NavigationManager.NavigationPoint currentDestination = NavigationManager.getInstance().getCurrentPoint();
        if (currentDestination != null) {
            // Preselects the target from the current point's POI before the adapter is attached to
            // its pager.
            targetAdapter.setCurrent(currentDestination.getPoi());
        }
        targetPager = view.findViewById(R.id.target_pager);
        targetPager.setOffscreenPageLimit(targetList.size());
        targetPager.setAdapter(targetAdapter);
        TabLayout targetTabs = view.findViewById(R.id.target_pager_tabs);
        targetTabs.setupWithViewPager(targetPager);
        choiceLayout = view.findViewById(R.id.route_chooser_choice_layout);
        listLayout = view.findViewById(R.id.route_chooser_list_layout);
        summaryScroll = view.findViewById(R.id.route_chooser_summary);
        sourceTitle = view.findViewById(R.id.route_chooser_source_title);
        sourceTitle.setOnClickListener(this::onSourceOptionClick);

        targetTitle = view.findViewById(R.id.route_chooser_target_title);
        targetTitle.setOnClickListener(this::onTargetOptionClick);
        errorText = view.findViewById(R.id.route_chooser_error);
        errorLayout = view.findViewById(R.id.route_chooser_error_layout);

        favSyncSwitch = view.findViewById(R.id.navigate_sync_favs);
        // The sync switch starts checked only when barrier-free navigation is enabled.
        favSyncSwitch.setChecked(FeatureConfig.isBarrierFreeNavigationEnabled());
        nearbyLayout = view.findViewById(R.id.navigate_nearby_layout);

        // The nearby section is shown only if this query returns at least one entry in list mode.
        int standCount = new NodesByTypeQuery(93).load(ViewMode.LIST).size();
        nearbyLayout.setVisibility(standCount > 0 ? View.VISIBLE : View.GONE);
        progressBar = view.findViewById(R.id.navigate_progress);
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        if (progressDrawable != null) {
            // Tints the indeterminate spinner with the action bar color to match the toolbar.
            progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.actionBarColor), PorterDuff.Mode.SRC_IN);
        }
        Button actionButton = view.findViewById(R.id.navigate_button);
        actionButton.setOnClickListener(v -> onConfirmClick(actionButton, v));

        NavigationManager.NavigationPoint currentTargetPoint = NavigationManager.getInstance().getDestination();
        // With a known destination, its item (or its POI when the item is null) becomes the
        // preselected source, and the dialog skips to the summary if a target is also preselected;
        // without one, the state stays at source selection.
        if (currentTargetPoint != null) {
            if (currentTargetPoint.getItem() != null) {
                sourceAdapter.setCurrent(currentTargetPoint.getItem());
            } else {
                sourceAdapter.setCurrent(currentTargetPoint.getPoi());
            }
            if (targetAdapter.getCurrent() != null) {
                state= STATE_READY;
            } else {
                state= STATE_SELECTING_TARGET;
            }
        }
        // Drawn once here so the initial state is visible even if no pager callback arrives.
        this.updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up only after the inflated layout exists, which is why initialisation
        // happens here and not in onCreateView.
        initViews(view);
    }

    protected void setupToolbar() {
        // The toolbar is styled and wired only when it has a navigation icon, so a layout without
        // one gets no back handler.
        if ((toolbar != null) && (toolbar.getNavigationIcon()!=null)) {
            toolbar.setNavigationOnClickListener(this::onBackClick);
            int colorInt = ContextCompat.getColor(getContext(), R.color.actionBarColor);
            // Picks black or white for the title and icon depending on whether the bar color is
            // light, keeping them readable.
            int navColor = ColorUtils.isLightColor(colorInt) ? Color.BLACK : Color.WHITE;
            toolbar.setBackgroundColor(colorInt);
            toolbar.setTitleTextColor(navColor);
            toolbar.getNavigationIcon().setColorFilter(navColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected boolean isFavSyncChecked() {
        // False when called before initViews has found the switch.
        return (favSyncSwitch != null) && (favSyncSwitch.isChecked());
    }

    /**
     * sets the listener for dialog actions
     *
     * @param listener the listener that will be notified of dialog actions.
     * @return this
     */
    public NavSelectDialog setSelectionListener(final SelectionListener listener) {
        // Returns this so it can be chained with setShowGps before showing the dialog.
        this.selectionListener = listener;
        return this;
    }

    /**
     * sets whether the GPS tab is to be shown in this route selector dialog.
     *
     * @param showGps true to show the GPS tab, false otherwise.
     * @return this
     */
    public NavSelectDialog setShowGps(boolean showGps) {
        // Returns this for chaining; has effect only if called before the view is created.
        this.showGps = showGps;
        return this;
    }

    /**
     * displays the correct section depending on the current state
     */
    protected void updateView() {
        try {
            // Exactly one of the three sections is made visible per state.
            if (state == STATE_SELECTING_SOURCE) {
                listLayout.setVisibility(View.GONE);
                summaryScroll.setVisibility(View.GONE);
                choiceLayout.setVisibility(View.VISIBLE);
            } else if(state == STATE_SELECTING_TARGET){
                choiceLayout.setVisibility(View.GONE);
                summaryScroll.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
            } else if(state == STATE_READY) {
                // The keyboard is hidden on entering the summary, since no text input is shown
                // there.
                hideKeyboard();
                choiceLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.GONE);
                summaryScroll.setVisibility(View.VISIBLE);

                // update source/target labels
                if (sourceAdapter != null && sourceAdapter.getCurrent() != null) {
                    sourceTitle.setText(sourceAdapter.getCurrent().getTitle());
                } else {
                    sourceTitle.setText(null);
                }

                if (targetAdapter != null) {
                    // Auto-accept wins over a selected target, so the label reads "my position"
                    // even when the target adapter has a current entity.
                    if (autoAccept) {
                        targetTitle.setText(R.string.my_position);
                    } else if (targetAdapter.getCurrent() != null) {
                        targetTitle.setText(targetAdapter.getCurrent().getTitle());
                    }
                } else {
                    targetTitle.setText(null);
                }
                // Re-running validation here shows or clears the error box as soon as the summary
                // appears.
                this.validateSelection();
            }
        } catch (final Exception ex) {
            // Errors are only logged, for example when a callback fires before initViews has
            // assigned the views.
            Log.e("NavSelDialog", "error while updating view: "+ex.getMessage());
        }
    }
}

/*
 * Runs the app's main screen: a tab bar built from the configured tab entries, a content pane and,
 * on large landscape screens, a second detail pane. Navigation requests from web fragments,
 * intents, banners, scanned codes and tab clicks all end up in onCallRequested. That method either
 * hands the URI to another app or calls setViewForDescriptor, which builds the fragments, swaps
 * them in transactions, pushes a HistoryState onto a bounded history stack and picks the
 * highlighted tab. Back handling pops that stack and replays the previous entry through
 * navigateBack. initUi must run before the rest: it restores the history, sets fragmentManager and
 * calls resetUi, which inflates the layout and builds the tabs. onResume registers the feed, sync
 * and matchmaking listeners and starts the kiosk idle timers, and onPause undoes both.
 */
package de.teldatix.android.eyeguidecf.activities;

import app.agenda.Lecture;
import app.badge.BadgeCounts;
import app.badge.CountEntry;
import app.browse.DisplayHost;
import app.bluetooth.BluetoothCheck;
import app.calendar.CalendarFragment;
import app.util.SecondaryTracker;
import app.ui.ThemeAttributes;
import app.company.Company;
import app.content.AdManager;
import app.content.FeedListener;
import app.content.InboxStore;
import app.content.PackType;
import app.content.RssFeedManager;
import app.model.AssignmentRepository;
import app.exhibit.BannerRequest;
import app.exhibit.HomeEntry;
import app.favourites.DatedItem;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.model.ViewMode;
import app.oauth.NavigationManager;
import app.oauth.OAuthConfig;
import app.oauth.ResultListener;
import app.oauth.SalesforceOAuth;
import app.oauth.SyncManager;
import app.prefs.StepCounting;
import app.product.ProductEntity;
import app.product.ProductListLoader;
import app.toast.ToastMaker;
import app.ui.SettingsStore;
import app.ui.TutorialOverlay;
import app.ui2.BaseDialogActivity;
import app.util.AppUris;
import app.util.DisplayUtils;
import app.util.DeepLinkRouter;
import app.util.FontUtils;
import app.util.HistoryState;
import app.util.IntentFactory;
import app.util.AnalyticsTracker;
import app.util.PageState;
import app.util.WifiConnector;
import app.beacon.BeaconScanner;
import app.web.BackgroundImageFragment;
import app.web.BaseWebFragment;
import app.web.BookFragment;
import app.web.ContactQrFragment;
import app.web.DefaultWebFragment;
import app.web.IntroWebFragment;
import app.web.KeyDownListener;
import app.web.MapFragment;
import app.web.NoteEditFragment;
import app.dialog.ConfirmDialog;
import app.dialog.FavSyncInfoDialog;
import api.ApiBase;
import matchmaking.CallFragment;
import matchmaking.MatchmakingFragment;
import matchmaking.MatchmakingListener;
import matchmaking.MatchmakingManager;
import matchmaking.ProfileEditFragment;
import matchmaking.RefreshListener;
import app.list.HeaderOffsetAdapter;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.ContentManager;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;
import de.teldatix.android.eyeguidecf.views.BannerView;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the fragment, banner, feed, OAuth result and matchmaking callback interfaces, so
 * fragments and singleton managers call straight back into this activity. The listeners added in
 * onResume are removed again in onPause.
 */
public class EgcfFragmentActivity extends BaseDialogActivity
        implements BaseWebFragment.EgcfFragmentListener, View.OnClickListener, AdManager.BannerClickListener, ResultListener, FeedListener, MatchmakingListener, RefreshListener {

    /**
     * contentFragment sits in R.id.content_fragment and detailFragment in R.id.detail_container.
     * In single-pane layouts setViewForDescriptor puts the linked detail fragment into the content
     * slot, so only contentFragment changes there. Both toolbar listeners below cast these fields
     * to BaseWebFragment.
     */
    protected Fragment contentFragment, detailFragment;

    protected FragmentManager fragmentManager;

    /**
     * listAdapter and listPosition are set by showListDialog and reset to null and -1 by
     * clearPendingState at the start of every onCallRequested. dialogRequester is the fragment
     * whose onCreateDialog builds the next legacy dialog in createDialog.
     */
    BannerView topBanner, bottomBanner;
    ListAdapter listAdapter;
    int listPosition;
    BaseWebFragment dialogRequester;

    ShutdownReceiver shutdownReceiver;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    /**
     * dualPane is decided by resetUi. backPressedOnce arms the double-back exit and is cleared by
     * every setViewForDescriptor. resultReceived is set for request codes 5 and 6 and consumed by
     * showBanner(BannerRequest). activityResultPending is set for every result and consumed by
     * checkPendingLink.
     */
    private boolean dualPane, backPressedOnce, resultReceived, activityResultPending;
    /**
     * lastRotation stays -1 until initUi reads the display rotation. initTabs uses it to size tabs
     * against the screen height instead of the width when the device is turned 90 or 270 degrees.
     */
    private int tabCount, lastRotation = -1;
    /**
     * startNanos marks onStart, so onStop can add the visible time to the usage counter.
     * versionTimestamp is the web content version seen at onCreate, compared again in onNewIntent.
     */
    private long startNanos, versionTimestamp;

    /**
     * kioskTimer is the idle timeout that returns to the start page. kioskAdTimer is created when
     * that timeout fires and opens the kiosk ad after a further delay.
     */
    private CountDownTimer kioskTimer, kioskAdTimer;
    /**
     * kioskAdShown stops onUserInteraction from restarting the idle timer once the ad has opened;
     * startKioskTimer clears it. tabHighlightShown is what isSplashShown reports while the tab
     * tutorial overlay is attached.
     */
    private boolean kioskAdShown, tabHighlightShown;
    /**
     * Set by setFullscreen. While it is true, onConfigurationChanged skips the full UI rebuild.
     */
    private boolean fullscreen;

    private TabHost tabHost;
    private TabWidget tabWidget;
    private LinearLayout navBar;
    private Toolbar mainToolbar, detailToolbar;
    /**
     * Stack of HistoryState. Each holds its own Stack of PageState with one entry (main page only)
     * or two (main page below, detail page on top). setViewForDescriptor keeps the stack at no
     * more than maxHistorySize entries by dropping the oldest.
     */
    private Stack history;
    private final int maxHistorySize = 30;
    /**
     * Maps each HomeEntry.EntryType to its HomeEntry. It is cleared and refilled by initTabs on
     * every resetUi. For duplicate types the first entry stays in the map.
     */
    private HashMap tabControllers;
    private HomeEntry.EntryType currentTabType;
    /**
     * True from onConfigurationChanged until the end of the next setViewForDescriptor. While set,
     * that method ignores the top history entry when comparing old and new pages and does not push
     * a new entry.
     */
    private boolean configurationChanging;
    private boolean hasCamera;
    /**
     * Link delivered in the "egcfLink" extra of a request-code-6 result. checkPendingLink opens it
     * on the next resume and then clears it.
     */
    private String pendingLink;
    /**
     * Created on first use by addTabHighlight, when at least one tab has a highlight page.
     * closeTabHighlight sets it back to null after the user finishes the tutorial.
     */
    private TutorialOverlay tabHighlightView;
    private TextView subtitleView;
    private View.OnClickListener navigationClickListener;
    /**
     * The last banner request that was shown. removeBanner clears it only when handed the same
     * object, not an equal one.
     */
    private BannerRequest pendingBanner;
    private ViewGroup detailContainer;
    private ArrayList tabIds;
    /**
     * Both launchers are registered in onCreate. scheduleAlarmLauncher opens the exact-alarm
     * settings page, and permissionLauncher asks for activity recognition.
     */
    private ActivityResultLauncher scheduleAlarmLauncher, permissionLauncher;
    /**
     * Holds the earliest time of the next permission prompt, not the time of the last one. It is
     * kept only in memory, so a new activity instance may ask again at once.
     */
    Date lastPermissionRequest;

    /**
     * Forwards toolbar menu clicks to the content fragment. It returns false when no content
     * fragment is set, so the click is left unhandled.
     */
    private final Toolbar.OnMenuItemClickListener contentToolbarListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return contentFragment != null && ((BaseWebFragment) contentFragment).onToolbarItemClick(item);
        }
    };

    /**
     * Same forwarding for the detail toolbar. setViewForDescriptor attaches it through
     * setToolbarMenu each time the detail fragment is replaced.
     */
    private final Toolbar.OnMenuItemClickListener detailToolbarListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return detailFragment != null && ((BaseWebFragment) detailFragment).onToolbarItemClick(item);
        }
    };

    /**
     * The layout listener only calls updateTabHighlight. Creating it once here keeps the same
     * instance, so removeOnLayoutChangeListener can later detach exactly what
     * registerTabLayoutListener added.
     */
    public EgcfFragmentActivity() {
        tabLayoutListener = (view, i, i1, i2, i3, i4, i5, i6, i7) -> onLayoutChanged(view, i, i1, i2, i3, i4, i5, i6, i7);
    }

    /**
     * Applies override values from the URI query to the app, restarts the kiosk timer and
     * destination, then relaunches StartActivity and finishes this activity one second (1000 ms)
     * later. A dump=true parameter only adds an error-level log entry.
     */
    private void handleTestConfigUri(Uri uri) {
        if (uri.getBooleanQueryParameter("dump", false)) {
            AppLog.logError("dump");
        }
        EyeGuideCFApp.getInstance().applyUriOverrides(uri);
        startKioskTimer();
        applyKioskLocation();
        ToastMaker.makeToast(getApplicationContext(), "Test config set! Restarting app...", Toast.LENGTH_LONG).show();
        // The Handler is bound to the calling thread's looper. This path is reached from
        // handleIntent and handleTaggedUri, so the restart runs on the UI thread after the toast
        // has been queued.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent testConfigIntent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), StartActivity.class);
                startActivity(testConfigIntent);
                finish();
            }
        }, TimeUnit.SECONDS.toMillis(1));

    }

    /**
     * Cancels both timers but keeps the objects, so startKioskTimer can start the same instances
     * again on the next resume.
     */
    private void cancelKioskTimers() {
        if (kioskTimer != null) {
            kioskTimer.cancel();
        }
        if (kioskAdTimer != null) {
            kioskAdTimer.cancel();
        }
    }

    /**
     * Chooses the animation for swapping removeF for addF. It only does so when removeF is an
     * enabled SettingsStore. Animation ids come from removeF's ThemeAttributes, or from the new
     * PageState when there are none. Transition objects are used only when no animation ids were
     * found. The return value tells callers whether to use replace, true, or remove followed by
     * add, false.
     */
    private boolean prepareTransition(FragmentTransaction trans, Fragment removeF, Fragment addF,
                                      PageState state, PageState oldState) {

        boolean useTransition = false;
        int[] pages = null;
        View view = null;
        Object[] viewData = null;
        if (removeF instanceof SettingsStore && ((SettingsStore) removeF).isEnabled()) {
            ThemeAttributes pair = ((SettingsStore) removeF).getPreferences();
            if (pair != null) {
                pages = pair.getAnimations();
            } else if (null != state) {
                pages = state.getPages();
            }
            if (pair != null) {
                view = pair.getSharedView();
            }
            if (pair != null) {
                viewData = pair.getTransitions();
            }

            // A shared element is added only when the old fragment names a view and the new
            // fragment can take its name. Reordering is switched on because fragment
            // shared-element transitions need reordered transactions.
            if (null != view && addF instanceof SettingsStore) {
                ((SettingsStore) addF).setSharedElementName(view.getTransitionName());
                trans.setReorderingAllowed(true);
                trans.addSharedElement(view, view.getTransitionName());
            }

            if (null != pages) {
                // With four ids, for example {a, b, c, d}, the transaction gets enter a, exit b,
                // pop-enter c, pop-exit d, and the old page state keeps {c, d}. With two ids, {a,
                // b} are used for both and stored. Either way the stored pair is there when back
                // navigation rebuilds the old page.
                if (pages.length > 2) {
                    trans.setCustomAnimations(pages[0], pages[1], pages[2], pages[3]);
                    oldState.setPages(new int[] {pages[2], pages[3]});
                } else {
                    trans.setCustomAnimations(pages[0], pages[1]);
                    oldState.setPages(new int[] {pages[0], pages[1]});
                }
                useTransition = true;
            } else {
                // Four or more transitions set enter, exit, return and reenter. One or two set
                // only enter and exit, read again from the ThemeAttributes.
                if (null != viewData && viewData.length > 0) {
                    if (viewData.length > 2) {
                        addF.setEnterTransition(viewData[0]);
                        removeF.setExitTransition(viewData[1]);
                        addF.setReturnTransition(viewData[2]);
                        removeF.setReenterTransition(viewData[3]);
                    } else {
                        addF.setEnterTransition(pair.getTransitions()[0]);
                        removeF.setExitTransition(pair.getTransitions()[1]);
                    }
                    useTransition = true;
                }
            }

        }
        // The incoming fragment is put into its loading state only when an animation or transition
        // was set up.
        if (useTransition && addF instanceof SettingsStore) {
            ((SettingsStore) addF).setLoading(true);
        }
        return useTransition;
    }

    /**
     * Called from onDestroy. The receiver field keeps its value, so registerShutdownReceiver will
     * not register a second receiver on this instance.
     */
    private void unregisterShutdownReceiver() {
        if (shutdownReceiver != null) {
            LocalBroadcastManager.getInstance(EyeGuideCFApp.getInstance().getApplicationContext()).unregisterReceiver(shutdownReceiver);
        }
    }

    /**
     * Turns a local push URI into an inbox item from its title, message, url and sender query
     * parameters. If parsing the url throws, the item is stored without a link.
     */
    private void handlePushLocalUri(Uri uri) {
        String title = uri.getQueryParameter("title");
        String message = uri.getQueryParameter("message");
        String urlStr = uri.getQueryParameter("url");
        String sender = uri.getQueryParameter("sender");
        Uri url = null;
        try {
            url = Uri.parse(urlStr);
        } catch (Exception e) {
            // ignore
        }
        InboxStore.addItem(title, sender, message, url, null, "push_local", 0);
    }

    /**
     * The argument is true from onPause and false from onResume. While the beacon scanner is
     * enabled and running it is stopped or started outright. Otherwise only its background-mode
     * flag is changed.
     */
    private void setLocationTracking(boolean lowFrequencies) {
        if (BeaconScanner.isEnabled() && BeaconScanner.isRunning()) {
            if (lowFrequencies) {
                BeaconScanner.stopScanning();
            } else {
                BeaconScanner.startScanning();
            }
        } else {
            BeaconScanner.setBackgroundMode(lowFrequencies);
        }
    }
    /**
     * Copies the matchmaking badge count onto its tab. It does nothing while the activity is
     * finishing or when no matchmaking tab is configured, so the many matchmaking callbacks can
     * call it freely.
     */
    private void refreshMatchmakingTab() {
        if (isFinishing()) {
            return;
        }
        HomeEntry.EntryType tabEntry = HomeEntry.EntryType.MATCHMAKING;
        if (hasTab(tabEntry)) {
            updateBadgeFor(tabEntry, BadgeCounts.getInstance().getCount(tabEntry));
        }
    }

    /**
     * Handles ACTION_VIEW intents. A tagged URI is tried first. Then app-scheme URIs: the
     * test-config and local-push hosts are handled and return at once, and a second call link is
     * ignored while a call fragment is open. Any other app URI records the analytics extras and is
     * opened. Intents without an action or URI fall through to loading the start page.
     */
    private void handleIntent(Intent intent, boolean restored) {
        if (intent != null) {
            String newAction = intent.getAction();

            // Check that the intent contains an action.
            if (newAction != null) {
                if (newAction.equals(Intent.ACTION_VIEW)) {
                    Uri uri = intent.getData();
                    // false disables both the screen refresh and the final app-link branch inside
                    // handleTaggedUri. An app URI that is not tagged is therefore left to the
                    // branch below.
                    if (uri != null && handleTaggedUri(uri.toString(), false)) {
                        AppLog.logInfo("handleQRCode: " + uri);
                    } else if (uri != null && AppUris.isAppScheme(uri.getScheme())) {
                        AppLog.logInfo("handleStartIntent: " + uri);
                        if (uri.getHost().equals(getString(R.string.egcf_param_testconfig))) {
                            handleTestConfigUri(uri);
                            return;
                        } else if (uri.getHost().equals(getString(R.string.egcf_param_push_local))) {
                            handlePushLocalUri(uri);
                            return;
                        } else if (uri.getHost().equals(getString(R.string.egcf_param_call)) && contentFragment instanceof CallFragment) {
                            // prevent restarting call if already in a call
                            AppLog.logInfo("ignoring another incoming call while in call ");
                            return;
                        }
                        if (intent.getExtras() != null) {
                            String eis = intent.getExtras().getString("beaconActionId");
                            if (eis != null) {
                                AnalyticsTracker.getInstance().trackBeaconClick(eis, uri.toString());
                            }
                            String geofenceNewEventId = intent.getExtras().getString("geofenceActionId");
                            if (geofenceNewEventId != null) {
                                AnalyticsTracker.getInstance().trackGeofenceClick(geofenceNewEventId, uri.toString());
                            }
                            String pushNewEventId = intent.getExtras().getString("PUSH_RECEIVER_EXTRA__ACTION_ID");
                            if (pushNewEventId != null) {
                                AnalyticsTracker.getInstance().trackRemotePushClick(pushNewEventId, uri.toString());
                            }
                            String timedNotificationNewEventId = intent.getExtras().getString("EXTRA_TIMED_NOTIFICATION_ID");
                            if (timedNotificationNewEventId != null) {
                                AnalyticsTracker.getInstance().trackLocalPushClick(timedNotificationNewEventId, uri.toString());
                            }
                        }
                        onCallRequested(uri);
                        // onCallRequested may have passed the URI to another app and pushed
                        // nothing. The start page is then loaded, so the activity does not stay
                        // empty.
                        if (history.isEmpty()) {
                            onCallRequested(getStartUri());
                        }
                        return;
                    }
                }
            }
        }
        // On a fresh start with no history the start page is shown. On a restore,
        // navigateBack(null) pops the restored top entry and shows it again, which rebuilds its
        // fragments.
        if (history.isEmpty()) {
            onCallRequested(getStartUri());
        } else if (restored) {
            navigateBack(null);
        }
    }

    /**
     * Moves each tutorial step to the centre of its tab in window coordinates. For example, a tab
     * at (120, 1800) that is 100 by 80 pixels gives (170, 1840). A location of (0, 0) means the
     * tab has not been laid out yet and is skipped. The overlay is attached once, as the topmost
     * child of the content root.
     */
    private void updateTabHighlight() {
        if (tabHighlightView != null && !tabHighlightView.isFinished()) {
            boolean updated = false;

            for (TutorialOverlay.Step step : tabHighlightView.getTargetList()) {
                HomeEntry.EntryType tabType = (HomeEntry.EntryType) step.getTag();
                int pos = ((HomeEntry) tabControllers.get(tabType)).getPosition();
                View tab = tabWidget.getChildTabViewAt(pos);

                int[] loc = new int[2];
                tab.getLocationInWindow(loc);
                Point location = new Point(Math.round(loc[0] + 0.5f * tab.getWidth()), Math.round(loc[1] + 0.5f * tab.getHeight()));
                // Only real positions count as an update. The overlay is redrawn only when at
                // least one step moved.
                if (location.x != 0 || location.y != 0) {
                    step.setPoint(location);
                    updated = true;
                }
            }
            if (tabHighlightView.getParent() == null) {
                ViewGroup root = findViewById(android.R.id.content);
                root.addView(tabHighlightView, root.getChildCount());
                tabHighlightShown = true;

                tabHighlightView.requestLayout();
                tabHighlightView.setOnCloseListener(() -> closeTabHighlight(root));
                // After the overlay is attached, further tab layouts no longer need to move it, so
                // the layout listener is removed. registerTabLayoutListener adds it again on
                // resume or rotation while the preference is still true.
                tabWidget.removeOnLayoutChangeListener(tabLayoutListener);
                tabHighlightView.setOnTouchListener(new TutorialOverlay.TouchListener() {
                    @Override
                    public void onStepChanged(Object tag) {
                        HomeEntry.EntryType tabType = (HomeEntry.EntryType) tag;
                        selectTab(tabType);
                    }
                });
            } else if (updated) {
                tabHighlightView.invalidate();
            }
        }

    }

    View.OnLayoutChangeListener tabLayoutListener;

    /**
     * The listener is added only while the "showTabHighlighting" preference is true (true by
     * default). closeTabHighlight sets it to false, which ends the tutorial for good.
     */
    private void registerTabLayoutListener() {
        if (EyeGuideCFApp.getInstance().getBooleanPref("showTabHighlighting", true)) {
            tabWidget.addOnLayoutChangeListener(tabLayoutListener);
        }
    }

    /**
     * Rebuilds the tab bar from the configured entries, dropping the QR scanner tab when the
     * device has no camera. Each tab gets an equal share of the screen edge, clamped to 60 to 100
     * dp. For example, on a 1080 px wide portrait screen at density 2.625, five tabs give 216 px,
     * inside the 157.5 to 262.5 px range, while three tabs give 360 px, capped at 262.5.
     */
    private void initTabs() {
        AppLog.logInfo("initTabs");

        tabHost = findViewById(R.id.tabhost);
        tabHost.setup();

        tabIds = new ArrayList();
        tabWidget = findViewById(android.R.id.tabs);
        tabWidget.setDividerDrawable(null);

        int width = EyeGuideCFApp.getInstance().getDisplayMetrics().widthPixels;
        int height = EyeGuideCFApp.getInstance().getDisplayMetrics().heightPixels;

        List entries = loadTabControllers();
        for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
            if (((HomeEntry) iter.next()).getType() == HomeEntry.EntryType.QRSCANNER && !hasCamera) {
                iter.remove();
            }
        }
        tabCount = entries.size();
        // The map is reused across rebuilds, so it must be cleared here. Otherwise tabs dropped
        // from the configuration would still answer hasTab.
        if (tabControllers == null) {
            tabControllers = new HashMap(tabCount);
        }
        tabControllers.clear();

        float minWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, EyeGuideCFApp
                .getInstance().getDisplayMetrics());
        float maxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, EyeGuideCFApp
                .getInstance().getDisplayMetrics());

        int tabCount_ = tabCount;
        float tabWidth = lastRotation != Surface.ROTATION_0 && lastRotation != Surface.ROTATION_180
                ? Math.min(Math.max(height * 1.0f / tabCount_, minWidth), maxWidth)
                : Math.min(Math.max(width * 1.0f / tabCount_, minWidth), maxWidth);

        // The extra RSS feed is reset before the loop. If several RSS tabs carry a feed parameter,
        // the last one wins.
        RssFeedManager.getInstance().setExtraFeed(null);
        for (int i = 0; i < entries.size(); i++) {
            HomeEntry controller = (HomeEntry) entries.get(i);
            controller.setPosition(i);
            addTab(controller, tabWidth, 0.0f, HomeEntry.getIconResId(controller.getType()));

            if (controller.getType() == HomeEntry.EntryType.RSS) {
                String feedUrl = controller.getUri().getQueryParameter("feed");
                if (feedUrl != null) {
                    RssFeedManager.getInstance().setExtraFeed(feedUrl);
                }
            }
            addTabHighlight(controller.getType());

            // The listener goes on the newest indicator view. onClick reads the EntryType tag that
            // createTabSpec put on it.
            tabHost.getTabWidget().getChildAt(tabHost.getTabWidget().getTabCount() - 1)
                    .setOnClickListener(this);
        }
    }

    /**
     * Shows the stored banner request. Without one, updateBanner with a null id ends up hiding the
     * bottom banner.
     */
    private void applyPendingBanner() {
        BannerRequest request = pendingBanner;
        if (request != null) {
            showBanner(request.getBannerId(), request.getBannerDestination(), request.getBannerImage(), request.isTopBanner(), request.isBottomBanner());
        } else {
            updateBanner(null, null, null);
        }

    }

    /**
     * Matches by file extension on a URI path, which holds no query string. A null path throws.
     */
    public static boolean isOfficeDocument(String p) {
        return p.toLowerCase().endsWith(".docx") || p.endsWith(".doc")
                || p.endsWith(".xls")
                || p.endsWith(".xlsx")
                || p.endsWith(".ppt")
                || p.endsWith(".pptx");
    }

    /**
     * Called by the timed-notification error listener. Only status 1 leads to the exact-alarm
     * dialog; other values are ignored.
     */
    private void handleAlarmPermission(int status) {
        if (status == 1) {
            showAlarmPermissionDialog();
        }
    }

    private void toggleDrawer(View view) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * The layout coordinates are not used. Any layout pass of the tab bar just triggers a new
     * position update for the tutorial overlay.
     */
    private void onLayoutChanged(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        updateTabHighlight();
    }

    private void onFavoritesLoaded(List favorites) {
        updateFavorites(favorites);
        refreshMatchmakingTab();
    }

    /**
     * Runs on the background executor started in onStart. Only the sync item collection happens
     * off the main thread, and the badge update is posted back to the UI thread.
     */
    private void loadFavorites() {
        List favorites = SyncManager.getInstance().collectSyncItems();
        runOnUiThread(() -> onFavoritesLoaded(favorites));
    }

    /**
     * Used by the toolbar back button. It forwards to whichever listener the current fragment set
     * through setNavigationOnClickListener and does nothing when none is set.
     */
    private void onBannerClick(View view) {
        if (navigationClickListener != null) {
            navigationClickListener.onClick(view);
        }
    }

    /**
     * Zero or negative counts hide the badge; positive counts show the number. Indicator layouts
     * without a tab_badge view are skipped.
     */
    private void updateTabBadge(int position, int unreadCount) {
        View child = tabHost.getTabWidget().getChildAt(position);
        TextView badge = (TextView) child.findViewById(R.id.tab_badge);
        if (badge != null) {
            if (unreadCount > 0) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(Integer.toString(unreadCount));
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the confirm dialog. Only a confirmation opens the system page for this package's
     * exact-alarm permission, and the result comes back to onAlarmSettingsResult.
     */
    private void requestExactAlarmPermission(boolean confirmed) {
        if (confirmed) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            scheduleAlarmLauncher.launch(intent);
        }
    }

    /**
     * A completion listener runs on success and on failure alike, so the review counts as shown
     * even if the review flow failed.
     */
    private static void onReviewDone(Task task) {
        AppLog.logInfo("review done");
        FeatureConfig.setReviewShown(true);
    }

    private static void onReviewFlowFailed(Exception error) {
        AppLog.logInfo("launchReviewFlow failed");
    }

    /**
     * Only a successful request has a ReviewInfo to launch the flow with. A failed request is
     * logged and leaves the review unmarked, so checkRatingPrompt may try again later.
     */
    private void onReviewRequested(ReviewManager manager, Task request) {
        if (request.isSuccessful()) {
            AppLog.logInfo("review request successful");
            // We can get the ReviewInfo object
            ReviewInfo reviewInfo = (ReviewInfo) request.getResult();
            Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(task -> onReviewDone(task))
                    .addOnFailureListener(error -> onReviewFlowFailed(error));
        } else {
            AppLog.logInfo("requestTask failed");
        }
    }

    private static void onRequestReviewFailed(Exception error) {
        AppLog.logInfo("requestReviewFlow failed");
    }

    /**
     * Removes the overlay, switches to the configured start tab and turns the tutorial preference
     * off. From then on registerTabLayoutListener no longer adds the listener.
     */
    private void closeTabHighlight(ViewGroup root) {
        root.removeView(tabHighlightView);
        tabHighlightView = null;

        String tabType = getStartTabType();
        selectTab(((HomeEntry) tabControllers.get(parseTabType(tabType))).getType());
        tabHighlightShown = false;
        EyeGuideCFApp.getInstance().setBooleanPrefKeyed("showTabHighlighting", false);
    }

    /**
     * Tints the chosen tab's icon with the highlight colour and makes it the current tab; all
     * other icons are tinted white. Tabs are matched by comparing the indicator tag with the type
     * name, ignoring case. Invalid or unconfigured types are only logged, and tabs without an icon
     * drawable are left alone.
     */
    private void highlightSelectedTab(HomeEntry.EntryType controllerType) {
        if ((controllerType == null) || (TextUtils.isEmpty(controllerType.toString())) || (!hasTab(controllerType))) {
            try {
                AppLog.logInfo("invalid tab: " + controllerType);
            } catch (Exception localException) {
            }
            return;
        }
        for (int i = 0; i < this.tabWidget.getTabCount(); i++) {
            View tab = this.tabWidget.getChildAt(i);

            ImageView image = tab.findViewById(R.id.tab_image);
            TextView text = tab.findViewById(R.id.tab_text);

            Drawable d;
            if (image != null) {
                d = image.getDrawable();
            } else {
                d = null;
            }

            if (d != null) {
                if (tab.getTag().toString().equalsIgnoreCase(controllerType.toString())) {
                    // The old filter is cleared before the new one is set, so the icon does not
                    // keep a previous tint.
                    d.setColorFilter(null);
                    d.setColorFilter(getResources().getColor(R.color.custom_tab_text_higlighted),
                            PorterDuff.Mode.SRC_IN);
                    this.tabHost.setCurrentTab(i);
                } else {

                    d.setColorFilter(null);
                    d.setColorFilter(Color.WHITE,
                            PorterDuff.Mode.SRC_IN);
                }
                d.invalidateSelf();
            }
        }

    }

    /**
     * Runs after the activity-recognition prompt. The tournament starts only if the permission was
     * granted and a tournament is still running.
     */
    private void onPermissionResult(Boolean result) {
        if (Boolean.TRUE.equals(result)) {
            if (StepCounting.isTournamentRunning()) {
                EyeGuideCFApp.getInstance().startStepCountingTournament();
            }
        }
    }

    /**
     * Runs on return from the exact-alarm settings page. On RESULT_OK, pending timed notifications
     * are scheduled again.
     */
    private void onAlarmSettingsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (TimedNotificationManager.hasActions()) {
                TimedNotificationManager.registerActions();
            }
        }
    }

    /**
     * Opens the tab's start URI, or the map hint URI when one applies. The tab type is passed
     * explicitly, so setViewForDescriptor does not have to work the tab out from the URI.
     */
    private void selectTab(HomeEntry.EntryType type) {
        Uri mapHint = buildMapHintUri(type);

        setViewForDescriptor(new PageState(mapHint != null ? mapHint : ((HomeEntry) tabControllers.get(type)).getUri(), null),
                null, null, type);
        tabHost.setCurrentTabByTag(type.toString());

        updateToolbarVisibility();
    }

    /**
     * Clears the menu every time, so a fragment without a menu does not keep its predecessor's
     * items. Only a positive layout resource id is inflated. The click listener is set even when
     * no menu was inflated.
     */
    private void setToolbarMenu(Toolbar toolbar, Fragment f, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        if (toolbar != null) {
            toolbar.getMenu().clear();
            if (f != null && f instanceof BaseWebFragment) {
                int menuId = ((BaseWebFragment) f).getLayoutResId();
                if (menuId > 0) {
                    toolbar.inflateMenu(menuId);
                }
            }
            toolbar.setOnMenuItemClickListener(onMenuItemClickListener);

        }
    }

    /**
     * Undoes the registrations from onResume, so the singleton managers keep no reference to a
     * paused activity.
     */
    private void unregisterListeners() {
        SyncManager.getInstance().removeChangeListener(this);
        RssFeedManager.getInstance().removeListener(this);
        MatchmakingManager.getInstance().removeObserver(this);
        MatchmakingManager.getInstance().removeListener(this);
    }

    /**
     * Once the fragment's "uri" argument matches the state's URI with reload=true, the state drops
     * that parameter. For example, a stored "…/page?reload=true" becomes "…/page", so returning to
     * it later does not reload again.
     */
    private void reloadIfNeeded(PageState pageState, Fragment fragment) {
        Uri uri = pageState.getUri();
        if (fragment != null && uri.getBooleanQueryParameter("reload", false)) {
            if (fragment.getArguments() != null && Uri.parse(fragment.getArguments().getString("uri")).equals(uri)) {
                pageState.setUri(AppUris.withoutQueryParameter(uri, "reload"));
            }
        }
    }

    /**
     * The file name is built from the lowercased type name, so MAP looks for
     * "tabbarhighlight_map.html". A tab gets a tutorial step only when that file exists in web
     * storage.
     */
    private void addTabHighlight(HomeEntry.EntryType type) {
        String source = "tabbarhighlight_" + type.name().toLowerCase() + ".html";
        if (!TextUtils.isEmpty(FileStorage.INSTANCE.getWebResourcePath(source))) {
            if (tabHighlightView == null) {
                tabHighlightView = new TutorialOverlay(this);
            }
            tabHighlightView.addTarget(source, type);
        }
    }

    private void clearPendingState() {
        listAdapter = null;
        listPosition = -1;
    }

    /**
     * Only the first entry of a type goes into the map, but every entry still gets a visible tab.
     * Its id is kept in tabIds in tab order.
     */
    private void addTab(HomeEntry homeEntry, float tabWidth, float tabHeight, int iconId) {
        HomeEntry.EntryType type = homeEntry.getType();
        if (!tabControllers.containsKey(type)) {
            tabControllers.put(type, homeEntry);
        }
        TabHost.TabSpec tab = createTabSpec(type, homeEntry.getTitle(), iconId, tabWidth, tabHeight);
        tabIds.add(type.toString());
        this.tabHost.addTab(tab);
    }

    /**
     * Builds the whole layout for the given orientation. Screens over 6.5 inches in landscape get
     * the dual-pane layout; for example, a 10-inch tablet turned sideways is dual-pane, while a
     * 6-inch phone in landscape keeps the tabs layout. Callers must replay a page afterwards,
     * because both fragment slots are emptied here.
     */
    private void resetUi(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppLog.logInfoSource(getClass(), "resetUI portrait");
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLog.logInfoSource(getClass(), "resetUI landscape");
        }
        int uiMode = getRequestedOrientation();
        if (uiMode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            AppLog.logInfoSource(getClass(), "requested orientation portrait (resetUI)");
        } else if (uiMode == ActivityInfo.SCREEN_ORIENTATION_FULL_USER) {
            AppLog.logInfoSource(getClass(), "requested orientation full user (resetUI)");
        }

        // The old fragments are removed before setContentView replaces the views that hold them.
        // State loss is allowed because this also runs from onConfigurationChanged.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        float inches = DisplayUtils.getScreenDiagonalInches();
        if (contentFragment != null) {
            ft.remove(contentFragment);
            setContentFragment(null);
        }
        if (detailFragment != null) {
            ft.remove(detailFragment);
            setDetailFragment(null);
        }

        ft.commitAllowingStateLoss();

        if (inches > 6.5f && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.master_detail_dual);
            dualPane = true;
            AppLog.logInfo("using master_detail_dual");
        } else {
            setContentView(R.layout.activity_tabs);
            AppLog.logInfo("using tabs activity");
            dualPane = false;
        }

        topBanner = findViewById(R.id.top_banner);
        final String id = EyeGuideCFApp.getInstance().getStringPref("kioskTopBannerId");
        String target = EyeGuideCFApp.getInstance().getStringPref("kioskTopBannerDestination");

        // A kiosk top banner is shown only when an id is stored. The click handler looks up the
        // name and destination at the currently displayed image index.
        if (!TextUtils.isEmpty(id)) {
            try {
                AnalyticsTracker.getInstance().trackBannerView(id, null);
            } catch (Exception e2) {
                AppLog.logUnknownThrowable(e2);
            }
            final AdManager.BannerState banner = new AdManager.BannerState(id, target, null);
            topBanner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = topBanner.getCurrentIndex();
                    try {
                        AnalyticsTracker.getInstance().trackBannerClick(banner.names[position], banner.target);
                    } catch (Exception e3) {
                        AppLog.logUnknownThrowable(e3);
                    }
                    onBannerClicked(banner.names[position], banner.destinations != null ? banner.destinations[position] : null);

                }
            });

            // The banner becomes visible only if images were actually loaded for that id.
            // showBanner and setBannerVisibility then keep the bottom banner hidden.
            File[] files = AdManager.getInstance().getBannerFiles(id);
            if (topBanner.setImages(files, 0)) {
                topBanner.setVisibility(View.VISIBLE);
            }
        }

        bottomBanner = findViewById(R.id.bottom_banner);
        AdManager.getInstance().attachBannerView(bottomBanner, this);

        LinearLayout tabs = findViewById(R.id.tabwidget_container);
        if (tabs != null) {
            tabs.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
        initTabs();
        // A banner id and destination from the launching intent's extras take effect as soon as
        // the tabs exist.
        updateBanner(getIntent().getStringExtra("bannerId"), getIntent().getStringExtra("bannerDestination"), null);

        // Selects the last tab by index. With no tabs this is -1.
        tabHost.setCurrentTab(tabIds.size() - 1);

        mainToolbar = findViewById(R.id.main_toolbar);
        detailToolbar = findViewById(R.id.detail_toolbar);

        FontUtils.styleToolbar(mainToolbar);
        FontUtils.styleToolbar(detailToolbar);

        detailContainer = findViewById(R.id.toolbar_overlay);
        View backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            // The toolbar back button forwards to the current fragment's navigation listener.
            backButton.setOnClickListener(view -> onBannerClick(view));
        }
        subtitleView = findViewById(R.id.toolbar_subtitle);
        navBar = findViewById(R.id.tabcontainer);
        // In layouts that have it, the drawer button opens the start page. setupDrawer hides it
        // when the side menu is enabled.
        ImageView drawerBtn = findViewById(R.id.drawer_button);
        if (drawerBtn != null) {
            drawerBtn.setClickable(true);
            drawerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCallRequested(getStartUri());
                }
            });
        }
        if (EyeGuideCFApp.getInstance().isSideMenuEnabled()) {
            setupDrawer();
        }

    }

    /**
     * Rebuilds the favourites badge section from the given items. It is linked to the HTML
     * favourites tab when that tab exists and to the FAVORITES type otherwise, and the count is
     * then pushed to that tab.
     */
    private void updateFavorites(List favorites) {
        BadgeCounts.getInstance().clear(BadgeCounts.Section.FAVORITES);
        for (DatedItem item : (List<DatedItem>) favorites) {
            BadgeCounts.getInstance().add(BadgeCounts.Section.FAVORITES, item);
        }
        HomeEntry.EntryType entryType = HomeEntry.EntryType.HTML_FAVORITES;
        if (hasTab(entryType)) {
            BadgeCounts.getInstance().link(entryType, BadgeCounts.Section.FAVORITES);
        } else {
            entryType = HomeEntry.EntryType.FAVORITES;
            BadgeCounts.getInstance().link(entryType, BadgeCounts.Section.FAVORITES);
        }
        updateBadgeFor(entryType, BadgeCounts.getInstance().getCount(entryType));
    }

    /**
     * Called on every user interaction. It drops a pending ad countdown and restarts the idle
     * countdown from full. Without a kiosk timer nothing happens.
     */
    private void restartKioskTimer() {
        if (kioskTimer != null) {
            if (kioskAdTimer != null) {
                kioskAdTimer.cancel();
                kioskAdTimer = null;
            }
            kioskTimer.cancel();
            kioskTimer.start();
        }
    }

    /**
     * Saves the live fragments' state and toolbar titles into the top history entry before the UI
     * is torn down or saved. In a two-page dual-pane entry, the lower page pairs with
     * contentFragment and mainToolbar and the top page with detailFragment. In single pane the top
     * page pairs with contentFragment, since that slot shows it.
     */
    private void saveToolbarTitles() {
        if (!history.isEmpty()) {
            Stack historyHandle = ((HistoryState) history.peek()).getHistory();
            PageState stateMain = null;
            PageState stateDetail;
            if (historyHandle.size() == 2) {
                if (!isListVisible()) {
                    stateMain = null;
                    stateDetail = (PageState) historyHandle.peek();
                } else {
                    stateMain = (PageState) historyHandle.peek();
                    stateDetail = (PageState) historyHandle.elementAt(historyHandle.size() - 2);
                }
            } else {
                stateDetail = (PageState) historyHandle.peek();
            }
            if (stateDetail != null && contentFragment != null) {
                stateDetail.saveState(contentFragment);

                if (mainToolbar.getTitle() != null) {
                    stateDetail.setTitle(mainToolbar.getTitle().toString());
                }
            }
            if (stateMain != null && detailFragment != null) {
                stateMain.saveState(detailFragment);

                if (detailToolbar.getTitle() != null) {
                    stateMain.setTitle(detailToolbar.getTitle().toString());
                }

            }
        }
    }

    /**
     * A disabled animation on the bottom banner maps to replace=true and enableAnimation=false,
     * and the other way round.
     */
    private void updateBanner(String id, String target, String targetImage) {
        showBanner(id, target, targetImage, bottomBanner.isAnimationDisabled(), !bottomBanner.isAnimationDisabled());
    }

    /**
     * Runs once per "checkFavChanges" flag. It collects lectures with a warning, online-only or
     * highlight state, then adds an inbox item and shows dialog 25 linking to them; ids 12 and 40
     * are passed as "12,40". The flag is removed even when no lecture matched.
     */
    private void checkFavoriteChanges() {
        if (!EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("checkFavChanges", Boolean.FALSE)) {
            return;
        }
        List<Lecture> lectures = AssignmentRepository.getAllLectures();
        List<String> ids = new ArrayList<>();
        for (Lecture lec : lectures) {
            if (lec.hasWarning() || lec.isOnlineOnly() || lec.isHighlighted()) {
                ids.add(lec.getId());
            }
        }
        if (!ids.isEmpty()) {
            String[] params = new String[] {"ids", "title"};
            String[] values = new String[] {TextUtils.join(",", ids), getString(R.string.info_lectures_changed)};
            Uri uri = AppUris.appUriWithKey(EyeGuideCFApp.getInstance().hostSessions, params, values);
            Bundle args = new Bundle();
            args.putParcelable("callUri", uri);
            String notificationMessage = getString(R.string.notifications_lectures_changed);
            InboxStore.addItem(null, null, notificationMessage, uri, null, "lecture_change", 0);
            showDialog(25, args);
        }
        EyeGuideCFApp.getInstance().removePref("checkFavChanges");
    }

    /**
     * The bottom banner goes to AdManager only for a non-empty id, a screen at least 320 px wide,
     * and no visible top banner. In every other case it is hidden.
     */
    private void showBanner(String bannerId, String bannerDestination, String imageUri, boolean replace, boolean enableAnimation) {
        if (!TextUtils.isEmpty(bannerId) && EyeGuideCFApp.getInstance().getDisplayMetrics().widthPixels >= 320 && (topBanner == null || topBanner.getVisibility() != View.VISIBLE)) {
            AdManager.getInstance().showBanner(bannerId, bannerDestination, imageUri, replace, enableAnimation);
        } else {
            setBannerVisibility(false);
        }
    }

    /**
     * Book, call, and map or calendar fragments with the tab bar hidden get immersive fullscreen,
     * as does any kiosk setup. Everything else restores the normal system bars.
     */
    private void updateSystemUi() {
        if ((contentFragment instanceof BookFragment || contentFragment instanceof CallFragment ||
                ((contentFragment instanceof MapFragment || contentFragment instanceof CalendarFragment) && tabWidget.getVisibility() == View.GONE)) || FeatureConfig.isKioskTimeoutSet()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Even a request to show it keeps the bottom banner gone while the top kiosk banner is
     * visible.
     */
    private void setBannerVisibility(boolean visible) {
        bottomBanner.setVisibility((visible && (null == topBanner || topBanner.getVisibility() != View.VISIBLE)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Registers for matchmaking updates and asks for fresh counts, which come back through the
     * badge callbacks.
     */
    private void registerBeaconListeners() {
        MatchmakingManager.getInstance().addObserver(this);
        MatchmakingManager.getInstance().addListener(this);
        MatchmakingManager.getInstance().refreshAll();
    }

    /**
     * Every content swap also hides the detail overlay container through
     * setHomeButtonEnabled(false).
     */
    private void setContentFragment(Fragment f) {
        contentFragment = f;
        setHomeButtonEnabled(false);
    }

    /**
     * Tablets may rotate freely. Phones follow the sensor only when the content or detail fragment
     * allows rotation and are otherwise held in portrait. The tab bar is hidden for note, book and
     * call fragments, for a rotatable phone held in landscape, and until the intro has been shown.
     */
    private void updateOrientation() {
        boolean rotationAllowed = false;
        if (contentFragment != null && FeatureConfig.isRotationApplicable(contentFragment)) {
            rotationAllowed = true;
        } else if (detailFragment != null && FeatureConfig.isRotationApplicable(detailFragment)) {
            rotationAllowed = true;
        }
        if (DisplayUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            AppLog.logInfoSource(getClass(), "set orientation full user (checkOrientation)");
        } else {
            if (rotationAllowed) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            AppLog.logInfoSource(getClass(), "set orientation portrait (checkOrientation)");
        }
        if (DisplayUtils.isTablet()
                || !rotationAllowed
                || DisplayUtils.getOrientation()
                != Configuration.ORIENTATION_LANDSCAPE
        ) {
            if (!(contentFragment instanceof NoteEditFragment) && !(contentFragment instanceof BookFragment) && !(contentFragment instanceof CallFragment)) {
                if (FeatureConfig.isIntroShown()) {
                    tabWidget.setVisibility(View.VISIBLE);
                } else {
                    tabWidget.setVisibility(View.GONE);
                }
                return;
            }
        }
        tabWidget.setVisibility(View.GONE);

    }

    private void setDetailFragment(Fragment fragment) {
        detailFragment = fragment;
    }

    /**
     * Registers for feed item counts and refreshes the feeds; results arrive in onItemsChanged.
     */
    private void startLocationUpdates() {
        RssFeedManager.getInstance().addListener(this);
        RssFeedManager.getInstance().refreshFeeds();
    }

    /**
     * An existing route is reset before the kiosk location's stand becomes the navigation
     * destination. Without a stored location nothing changes.
     */
    private void applyKioskLocation() {
        String location = EyeGuideCFApp.getInstance().getStringPref("kioskLocation");
        if (!TextUtils.isEmpty(location)) {
            if (NavigationManager.getInstance().hasPath()) {
                NavigationManager.getInstance().reset();
            }
            NavigationManager.getInstance().setDestinationById(location);
        }
    }

    /**
     * Keeps onStart from starting the tournament again on each restart of this activity instance.
     */
    private boolean tournamentStarted;

    private void startStepCountingTournament() {
        if (StepCounting.isTournamentRunning() && ContextCompat.checkSelfPermission(this, "android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED) {
            EyeGuideCFApp.getInstance().startStepCountingTournament();
            tournamentStarted = true;
        }
    }

    /**
     * Asks for activity recognition while a tournament runs without the permission, at most once
     * per five minutes. For example, a prompt at 10:00 stores 10:05, so a resume at 10:03 is
     * skipped and one at 10:06 asks again.
     */
    private void requestActivityRecognition() {
        boolean hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACTIVITY_RECOGNITION") == PackageManager.PERMISSION_GRANTED;
        if (StepCounting.isTournamentRunning() && !hasPermission) {
            // ask at most once every five minutes
            Date now = new Date();
            if (null == lastPermissionRequest || now.after(lastPermissionRequest)) {
                lastPermissionRequest = new Date(now.getTime() + TimeUnit.MINUTES.toMillis(5));

                permissionLauncher.launch("android.permission.ACTIVITY_RECOGNITION");
            }
        }
    }

    /**
     * Only the dual-pane layout has a detail column. A calendar, timeline or map main page with
     * both URIs present gets weight 1. A map, scanner, calendar, timeline or note page on either
     * side otherwise hides the column. Other pages get weight 2.
     */
    private void updateLayoutWeights(Uri newMainUri, Uri oldMainUri) {
        final LinearLayout col2 = findViewById(R.id.detail_column);
        if (col2 != null) {
            if (newMainUri != null && oldMainUri != null && (newMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostCalendar) || newMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostTimeline) || newMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostMap))) {
                ViewGroup.LayoutParams params = col2.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).weight = 1.0f;
                }
                findViewById(R.id.detail_column).setVisibility(View.VISIBLE);
            } else if ((newMainUri != null && newMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostMap)) ||
                (oldMainUri != null && oldMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostMap)) ||
                (newMainUri != null && newMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostScanner)) ||
                (oldMainUri != null && oldMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostScanner)) ||
                (newMainUri != null && newMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostCalendar)) ||
                (oldMainUri != null && oldMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostCalendar)) ||
                (newMainUri != null && newMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostTimeline)) ||
                (oldMainUri != null && oldMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostTimeline)) ||
                (newMainUri != null && newMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostNote)) ||
                (oldMainUri != null && oldMainUri.getHost().equals(EyeGuideCFApp.getInstance().hostNote))) {
                findViewById(R.id.detail_column).setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams params = col2.getLayoutParams();
                if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).weight = 2.0f;
                }
                findViewById(R.id.detail_column).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Android 12 and later need the exact-alarm permission. The error listener lets later
     * scheduling failures show the dialog. The check runs only when timed notifications are
     * pending. onStop removes the listener again.
     */
    private void checkExactAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            TimedNotificationManager.setErrorListener(reqId -> handleAlarmPermission(reqId));
            if (TimedNotificationManager.hasActions()) {
                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                if (!am.canScheduleExactAlarms()) {
                    showAlarmPermissionDialog();
                }
            }
        }
    }

    /**
     * Hides the navigation bar for book, call, intro, and calendar with the tab bar hidden. When
     * the content fragment shows its tab's own start URI, the tab entry's isBookmarkDisabled value
     * decides. Any other page shows the bar. The detail toolbar is hidden only over the background
     * image placeholder.
     */
    private void updateToolbarVisibility() {
        HomeEntry controller = (HomeEntry) tabControllers.get(currentTabType);
        boolean visible = true;
        boolean showNavBar = controller != null && controller.isBookmarkDisabled();
        Uri oldUri = null;
        Uri contentUri = null;
        if (contentFragment != null && contentFragment.getArguments() != null) {
            oldUri = Uri.parse(contentFragment.getArguments().getString("uri"));
        }
        if (controller != null) {
            contentUri = controller.getUri();
        }
        if ((contentFragment instanceof BookFragment) || (contentFragment instanceof CallFragment) || (contentFragment instanceof IntroWebFragment)
                || ((contentFragment instanceof CalendarFragment) && tabWidget.getVisibility() == View.GONE)
        ) {
            visible = false;
        } else if (contentUri != null && contentUri.equals(oldUri)) {
            // the tab's own start page decides
            visible = showNavBar;
        }
        AppLog.logInfo("checkToolbarVisibility left visible " + visible);
        navBar.setVisibility(visible ?
                View.VISIBLE
                : View.GONE
        );
        if (detailFragment instanceof BackgroundImageFragment) {
            if (detailToolbar != null) {
                detailToolbar.setVisibility(View.GONE);
            }
        } else {
            if (detailToolbar != null) {
                detailToolbar.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * The indicator is tagged with the EntryType, which onClick and highlightSelectedTab read
     * back. Width and height are set only when positive; initTabs passes a height of 0, so the
     * layout's own height stays.
     */
    private TabHost.TabSpec createTabSpec(HomeEntry.EntryType type, String subtitle, int iconResId, float tabWidth, float tabHeight) {
        TabHost.TabSpec spec = this.tabHost.newTabSpec(type.toString());
        View indicatorView = LayoutInflater.from(this).inflate(R.layout.tab_host_indicator, tabWidget, false);
        indicatorView.setTag(type);

        ((TextView) indicatorView.findViewById(R.id.tab_text)).setText(subtitle);
        ((ImageView) indicatorView.findViewById(R.id.tab_image)).setImageResource(iconResId);

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) indicatorView.getLayoutParams();
        if (tabWidth > 0.0F) {
            p.width = Math.round(tabWidth);
        }
        if (tabHeight > 0.0F) {
            p.height = Math.round(tabHeight);
        }
        indicatorView.setLayoutParams(p);
        spec.setIndicator(indicatorView);
        spec.setContent(android.R.id.tabcontent);
        return spec;
    }

    /**
     * The "startController" entry of the tours configuration, CATALOG when unset.
     */
    private String getStartTabType() {
        return EyeGuideCFApp.getInstance().getWebToursConfig().getStringOrDefault("startController", HomeEntry.EntryType.CATALOG.toString());
    }

    private void showAlarmPermissionDialog() {
        new ConfirmDialog(this::requestExactAlarmPermission).show(getSupportFragmentManager(), "dialog_permission_alarms");
    }


    /**
     * Matches the exact enum constant name, so "MAP" works and "map" returns null. Empty or
     * unknown names give null, and unknown names are also logged.
     */
    public static HomeEntry.EntryType parseTabType(String q) {
        if (TextUtils.isEmpty(q)) {
            return null;
        }
        try {
            return HomeEntry.EntryType.valueOf(q);
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
            return null;
        }
    }

    /**
     * Turns each map in the "controllerInfos" array into a HomeEntry; other elements are skipped.
     * Banner ids and destinations are joined with '|'. For example, ids ["a","b"] with
     * destinations ["x"] give "a|b" and "x|". With no destinations array the destinations are
     * null, and an empty banner list gives "" for both. A missing showNavBar or slides value
     * counts as false.
     */
    private List loadTabControllers() {
        List list = new ArrayList();
        Object controllerProp = EyeGuideCFApp.getInstance().getWebToursConfig().get("controllerInfos");
        if (controllerProp instanceof Object[]) {
            Object[] controllerPropsRaw = (Object[]) controllerProp;
            for (int i = 0; i < controllerPropsRaw.length; i++) {
                Object controllerPropsRaw_ = controllerPropsRaw[i];
                if (controllerPropsRaw_ instanceof Map) {
                    Map controllerProps = (Map) controllerPropsRaw_;
                    String controllerType = (String) controllerProps.get("controllerType");
                    String tabTitle = (String) controllerProps.get("tabBarTitle");
                    String backgroundImageUrl = (String) controllerProps.get("bgImage");
                    String navbarTitle = (String) controllerProps.get("navBarTitle");
                    Object[] bannerList = (Object[]) controllerProps.get("bannerList");
                    Object[] destinations = (Object[]) controllerProps.get("bannerDestinations");
                    String controllerUrl = (String) controllerProps.get("url");
                    Boolean showNavBar = (Boolean) controllerProps.get("showNavBar");
                    Boolean slidesMode = (Boolean) controllerProps.get("slides");
                    String slideTheme = (String) controllerProps.get("slidesTheme");
                    String banners, bannerDestinations;

                    if ((bannerList != null) && (bannerList.length > 0)) {
                        StringBuilder bannersBuilder = new StringBuilder();
                        StringBuilder destinationsBuilder = new StringBuilder();
                        for (int j = 0; j < bannerList.length; j++) {
                            if (j > 0) {
                                bannersBuilder.append('|');
                                destinationsBuilder.append('|');
                            }
                            bannersBuilder.append(bannerList[j]);
                            if (destinations != null && j < destinations.length) {
                                destinationsBuilder.append(destinations[j]);
                            }
                        }
                        banners = bannersBuilder.toString();
                        bannerDestinations = destinations != null ? destinationsBuilder.toString() : null;
                    } else {
                        banners = "";
                        bannerDestinations = "";
                    }
                    HomeEntry.EntryType controllerType_ = parseTabType(controllerType);
                    HomeEntry homeEntry = new HomeEntry(controllerType_, tabTitle, banners, bannerDestinations, backgroundImageUrl, navbarTitle, controllerUrl, Boolean.TRUE.equals(showNavBar), Boolean.TRUE.equals(slidesMode), slideTheme);

                    list.add(homeEntry);
                }
            }
        } else {
            AppLog.logInfo("no tabControllers!!!");
        }
        return list;
    }

    /**
     * Works out which tab owns an app-scheme URI. Favourites and calendar hosts map to the HTML
     * favourites tab if present, else FAVORITES. A matchmaking host maps to MATCHMAKING if that
     * tab exists. Known page names map to fixed types, and a map host without a path maps to MAP.
     * Last comes an exact match against each tab's URI. A returned type may have no tab, and
     * callers check hasTab.
     */
    private HomeEntry.EntryType resolveTabForUri(Uri uri) {
        if (uri != null && AppUris.isAppScheme(uri.getScheme())) {
            String host = uri.getHost();
            HomeEntry.EntryType entryType;
            if (host.equals(EyeGuideCFApp.getInstance().hostFavorites) || host.equals(EyeGuideCFApp.getInstance().hostCalendar)) {
                if (hasTab(entryType = HomeEntry.EntryType.HTML_FAVORITES)) {
                    return entryType;
                }
                return HomeEntry.EntryType.FAVORITES;
            }
            if (host.equals(EyeGuideCFApp.getInstance().hostMatchmaking)) {
                if (hasTab(HomeEntry.EntryType.MATCHMAKING)) {
                    return HomeEntry.EntryType.MATCHMAKING;
                }
            }
            if (uri.getLastPathSegment() != null) {
                if (uri.getLastPathSegment().equals("ihome.html")) {
                    return HomeEntry.EntryType.CATALOG;
                } else if (uri.getLastPathSegment().equals("highlights.html")) {
                    return HomeEntry.EntryType.HIGHLIGHTS;
                } else if (uri.getLastPathSegment().equals("favorites.html")) {
                    return HomeEntry.EntryType.HTML_FAVORITES;
                } else if (uri.getLastPathSegment().equals("index.html")) {
                    return HomeEntry.EntryType.INFO;
                } else if (uri.getLastPathSegment().equals("matchmaking.html")) {
                    return HomeEntry.EntryType.MATCHMAKING;
                } else if (uri.getLastPathSegment().equals("quicklinks.html")) {
                    return HomeEntry.EntryType.QUICKLINKS;
                } else if (uri.getLastPathSegment().equals("events.html")) {
                    return HomeEntry.EntryType.EVENTS;
                }
            } else if (host.equals(EyeGuideCFApp.getInstance().hostMap)) {
                return HomeEntry.EntryType.MAP;
            }
            Iterator tabIterator = tabControllers.values().iterator();
            while (tabIterator.hasNext()) {
                HomeEntry controller = (HomeEntry) tabIterator.next();
                if (uri.equals(controller.getUri())) {
                    return controller.getType();
                }
            }
        }
        return null;
    }

    /**
     * Reads the idle timeout in seconds, with -1 and 0 meaning no kiosk mode. If the ad countdown
     * already exists it is restarted instead and the idle timer is left alone. The tick interval
     * equals the whole timeout, so the timers work only through onFinish.
     */
    private void startKioskTimer() {
        kioskAdShown = false;
        long timeout = EyeGuideCFApp.getInstance().getLongPref("kioskTimeout", -1L);
        if (timeout > 0) {
            if (kioskAdTimer != null) {
                kioskAdTimer.cancel();
                kioskAdTimer.start();
                AppLog.logInfo("Restarted kiosk ad timer");
                return;
            }
            if (kioskTimer != null) {
                kioskTimer.cancel();
            } else {
                // For example, a kioskTimeout of 120 gives a 120000 ms countdown. The timer object
                // is created once and then only cancelled and restarted.
                kioskTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(timeout), TimeUnit.SECONDS.toMillis(timeout)) {
                    @Override
                    public void onFinish() {
                        // idle timeout: return to the start page, then show the kiosk ad after a further delay
                        applyKioskLocation();
                        // When the visitor has moved past the start page, the history is wiped and
                        // the start page loaded, leaving exactly one entry. A single entry is left
                        // as it is.
                        if (history.size() != 1) {
                            history.removeAllElements();
                            onCallRequested(getStartUri());
                        }
                        // The ad follows after kioskAdTimeout seconds (45 by default), only when
                        // an ad spec is configured.
                        long adTimeout = EyeGuideCFApp.getInstance().getLongPref("kioskAdTimeout", 45L);
                        final String adSpec = EyeGuideCFApp.getInstance().getStringPref("kioskAdSpec");
                        if (adTimeout > 0 && !TextUtils.isEmpty(adSpec)) {
                            kioskAdTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(adTimeout), TimeUnit.SECONDS.toMillis(adTimeout)) {
                                @Override
                                public void onFinish() {
                                    // Once the ad opens, user interaction stops restarting the
                                    // timer until startKioskTimer runs again on resume.
                                    kioskAdShown = true;
                                    IntentFactory.startSplashActivity(adSpec, AdManager.getInstance().nextBannerPart(adSpec), EgcfFragmentActivity.this);
                                }

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }
                            };
                            kioskAdTimer.start();
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                };
            }
            kioskTimer.start();
            AppLog.logInfo("Started kiosk timer with timeout " + timeout);
        }
    }

    /**
     * Pops the top entry and shows it again, so setViewForDescriptor pushes it back. refreshScreen
     * pops the current entry before calling this, so with [A, B, C] back shows B and leaves [A,
     * B]. tabSender is the page being left; it is compared and its fragments saved, and the shown
     * entry's mode is passed as the tab.
     */
    private void navigateBack(HistoryState tabSender) {

        HistoryState old = (HistoryState) history.pop();
        Stack oldHistory = old.getHistory();
        if (oldHistory.size() == 1) {
            setViewForDescriptor(((PageState) oldHistory.peek()).copyWithoutSplash(), null, tabSender, old.getMode());
        } else {
            setViewForDescriptor(((PageState) oldHistory.elementAt(oldHistory.size() - 2)).copyWithoutSplash(),
                    ((PageState) oldHistory.peek()).copyWithoutSplash(),
                    tabSender, old.getMode());
        }
    }

    /**
     * Registers once for the local shutdown broadcast, which finishes this activity from anywhere
     * in the app.
     */
    private void registerShutdownReceiver() {
        if (shutdownReceiver == null) {
            shutdownReceiver = new ShutdownReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("EYEGUIDECFACTIVITY_SHUTDOWN");
            LocalBroadcastManager.getInstance(EyeGuideCFApp.getInstance().getApplicationContext()).registerReceiver(shutdownReceiver, filter);
        }
    }

    /**
     * Checks the main page and, if present, the detail page of the top history entry. Each loses
     * its reload=true marker once its fragment already shows that URI.
     */
    @Override
    public void resetState() {
        if (!history.isEmpty()) {
            AppLog.logDebug("removeReloadUriParam");
            Stack m = ((HistoryState) history.peek()).getHistory();
            PageState oldMain = null;
            PageState oldDetail = null;
            if (m.size() == 1) {
                oldMain = (PageState) m.peek();
            } else {
                oldDetail = (PageState) m.peek();
                oldMain = (PageState) m.elementAt(m.size() - 2);
            }
            reloadIfNeeded(oldMain, contentFragment);
            if (oldDetail != null) {
                reloadIfNeeded(oldDetail, detailFragment);
            }
        }
    }

    @Override
    public void onRefresh() {
        updateFavorites(SyncManager.getInstance().collectSyncItems());
    }

    /**
     * Tries the configured patterns in order and returns true at the first that handles the
     * string: tag links, company ids, lecture ids, location URLs, innovation hall URLs, and, only
     * when b is true, plain app links. With b true the location and failed innovation cases also
     * refresh the screen. A pattern is skipped when it or the input is empty.
     */
    public boolean handleTaggedUri(String uriStr, boolean b) {
        String pattern = EyeGuideCFApp.getInstance().getUrlConfig().getString("tagging_rgx");
        // The XOR with true negates, and the non-short-circuit & evaluates both sides; empty
        // checks are cheap, so the result is the same as a plain "both non-empty" test.
        if ((TextUtils.isEmpty(pattern) ^ true) & (TextUtils.isEmpty(uriStr) ^ true)) {
            Matcher matcher = Pattern.compile(pattern).matcher(uriStr);
            if (matcher.matches()) {
                // The first capture group must hold the tag name. It is looked up in the
                // "taggingLinks" map of the tours configuration, and an unknown tag falls through
                // to the next pattern.
                String taggingType = matcher.group(1);
                if (!TextUtils.isEmpty(taggingType)) {
                    Map taggingLinks = EyeGuideCFApp.getInstance().getWebToursConfig().getMap("taggingLinks");
                    if (taggingLinks != null) {
                        String uriString = (String) taggingLinks.get(taggingType);
                        if (!TextUtils.isEmpty(uriString)) {
                            AnalyticsTracker.getInstance().trackQrScan(taggingType, null);
                            onCallRequested(Uri.parse(uriString));
                            return true;
                        }
                    }
                }
            }
        }
        // A match counts only if the captured id belongs to a known company, which then opens its
        // event page.
        pattern = EyeGuideCFApp.getInstance().getUrlConfig().getString("companytagging_rgx");
        if ((TextUtils.isEmpty(pattern) ^ true) & (TextUtils.isEmpty(uriStr) ^ true)) {
            Matcher matcher = Pattern.compile(pattern).matcher(uriStr);
            if (matcher.matches()) {
                String companyId = matcher.group(1);
                if (!TextUtils.isEmpty(companyId)) {
                    Company company = AssignmentRepository.findCompany(companyId);
                    if (company != null) {
                        AnalyticsTracker.getInstance().trackScan(company);
                        onCallRequested(AppUris.eventUri(companyId));
                        return true;
                    }
                }
            }
        }
        // Same as the company case, for lecture ids and their session page.
        pattern = EyeGuideCFApp.getInstance().getUrlConfig().getString("lecturetagging_rgx");
        if ((TextUtils.isEmpty(pattern) ^ true) & (TextUtils.isEmpty(uriStr) ^ true)) {
            Matcher matcher = Pattern.compile(pattern).matcher(uriStr);
            if (matcher.matches()) {
                String lectureId = matcher.group(1);
                if (!TextUtils.isEmpty(lectureId)) {
                    Lecture lecture = AssignmentRepository.findLecture(lectureId);
                    if (lecture != null) {
                        AnalyticsTracker.getInstance().trackScan(lecture);
                        onCallRequested(AppUris.sessionUri(lectureId));
                        return true;
                    }
                }
            }
        }
        pattern = EyeGuideCFApp.getInstance().getUrlConfig().getString("location_url_prefix");
        // The standId query parameter becomes the navigation destination. This counts as handled
        // only when navigation already has a current position, otherwise the string falls through.
        if ((TextUtils.isEmpty(pattern) ^ true) & (TextUtils.isEmpty(uriStr) ^ true) && uriStr.startsWith(pattern)) {
            String standId = Uri.parse(uriStr).getQueryParameter("standId");
            if (!TextUtils.isEmpty(standId)) {
                NavigationManager.getInstance().setDestinationById(standId);
                if (NavigationManager.getInstance().getCurrentPoint() != null) {
                    if (NavigationManager.getInstance().isRecalcRequested()) {
                        NavigationManager.getInstance().markRouteStart();
                    }
                    if (b)
                    {
                        refreshScreen();
                    }
                    return true;
                }
            }
        }
        pattern = EyeGuideCFApp.getInstance().getUrlConfig().getString("innovation_url_prefix");
        if ((TextUtils.isEmpty(pattern) ^ true) & (TextUtils.isEmpty(uriStr) ^ true) && uriStr.startsWith(pattern)) {
            String id = SecondaryTracker.hallIdFromUri(Uri.parse(uriStr));
            if (id != null) {
                ProductListLoader loader = new ProductListLoader(id);
                ArrayList list = loader.load(ViewMode.LIST);
                ArrayList clearedProducts = new ArrayList();
                // When hall clearance is enabled, restricted products are left out. When it is
                // disabled every product is kept.
                boolean displayAllExhibits = SecondaryTracker.isHallClearanceEnabled();
                for (ProductEntity p : (ArrayList<ProductEntity>) list) {
                    if (!displayAllExhibits || !p.isRestricted()) {
                        clearedProducts.add(p);
                    }
                }
                // An id of "*" picks the wording for all halls. The message also depends on
                // whether exactly one product or several were cleared; for example, hall "3" with
                // two cleared products and clearance enabled uses innovation_unlocked_n with 2 and
                // "3".
                String title = id.equals("*") ? getString(R.string.innovation_unlocked_title_all) : getString(R.string.innovation_unlocked_title, id);
                if (clearedProducts.size() > 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    String msg;
                    if (displayAllExhibits) {
                        if (id.equals("*")) {
                            msg = getString(clearedProducts.size() == 1 ? R.string.innovation_unlocked_all_1 : R.string.innovation_unlocked_all_n, clearedProducts.size());
                        } else {
                            msg = getString(clearedProducts.size() == 1 ? R.string.innovation_unlocked_1 : R.string.innovation_unlocked_n, clearedProducts.size(), id);
                        }
                    } else {
                        if (id.equals("*")) {
                            msg = getString(clearedProducts.size() == 1 ? R.string.innovation_clearance_all_1 : R.string.innovation_clearance_all_n, clearedProducts.size());
                        } else {
                            msg = getString(clearedProducts.size() == 1 ? R.string.innovation_clearance_1 : R.string.innovation_clearance_n, clearedProducts.size(), id);
                        }
                    }
                    dialog.setTitle(title)
                            .setMessage(msg)
                            .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.create().show();
                    AnalyticsTracker.getInstance().trackInnovationUnlock("QRCode", id, clearedProducts.size());
                    onCallRequested(AppUris.innovationHallUri(id));
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    String msg;
                    if (displayAllExhibits) {
                        msg = id.equals("*") ? getString(R.string.innovation_uncleared_all) : getString(R.string.innovation_uncleared_1);
                    } else {
                        msg = id.equals("*") ? getString(R.string.innovation_insufficient_all) : getString(R.string.innovation_insufficient_1);
                    }
                    dialog.setTitle(title)
                            .setMessage(msg)
                            .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.create().show();
                    if (b)
                    {
                        refreshScreen();
                    }
                }
                // The hall counts as cleared even when no product was found, and the method
                // returns true in both outcomes.
                EyeGuideCFApp.getInstance().setBooleanPrefKeyed("hall_clearance_" + id, true);
                return true;
            }
        }
        // Plain app links are accepted only when b is true. The test-config host goes to
        // handleTestConfigUri, and other hosts are opened in the app.
        if (b && (TextUtils.isEmpty(uriStr) ^ true) && uriStr.startsWith(EyeGuideCFApp.getInstance().appUriPrefix))
        {
            try {
                Uri parsedUri = Uri.parse(uriStr);
                if (AppUris.isAppScheme(parsedUri.getScheme())) {
                    if (parsedUri.getHost().equals(getString(R.string.egcf_param_testconfig))) {
                        handleTestConfigUri(parsedUri);
                    } else {
                        onCallRequested(parsedUri);
                    }
                    return true;
                }
            } catch (Exception e) {
                AppLog.logWarningWithCause("failed to parse " + uriStr, e);
            }
        }
        return false;
    }

    public boolean hasTab(HomeEntry.EntryType type) {
        return tabControllers.containsKey(type);
    }


    /**
     * Applies only when the tab being opened has the same URI as the map tab, more than one
     * history entry exists, and the current main page is on the map host with a different "id" and
     * a highlight parameter. That highlight, plus any stand hints for the stand_list and stand_id
     * keys, is carried over to the new map URI. Otherwise it returns null and the tab opens
     * plainly.
     */
    Uri buildMapHintUri(HomeEntry.EntryType newType) {
        Uri contentUri = ((HomeEntry) tabControllers.get(newType)).getUri();
        HomeEntry mainScreen = (HomeEntry) tabControllers.get(HomeEntry.EntryType.MAP);
        if (mainScreen != null && contentUri.equals(mainScreen.getUri()) && history.size() > 1) {
            Uri previousUri = ((PageState) ((HistoryState) history.peek()).getHistory().get(0)).getUri();
            if (EyeGuideCFApp.getInstance().hostMap.equals(previousUri.getHost())) {
                String curId = contentUri.getQueryParameter("id");
                String prevId = previousUri.getQueryParameter("id");
                String prevHighlightKey = MapFragment.getHighlightParam(previousUri);
                if (!android.text.TextUtils.equals(curId, prevId) && !TextUtils.isEmpty(prevHighlightKey)) {
                    if ("stand_list".equals(prevHighlightKey) || "stand_id".equals(prevHighlightKey)) {
                        List h = AppUris.mapHintsFromUri(previousUri);
                        if (h != null) {
                            contentUri = contentUri
                                    .buildUpon()
                                    .appendQueryParameter("map_hints", AppUris.joinCollection(h))
                                    .build();
                        }
                    }
                    return contentUri.buildUpon()
                            .appendQueryParameter(prevHighlightKey, previousUri.getQueryParameter(prevHighlightKey))
                            .build();
                }
            }
        }
        return null;
    }

    @Override
    public void onGroupResult(String roomId, String senderId, int type, String message) {

    }

    /**
     * Like the other matchmaking callbacks, this only refreshes the matchmaking tab badge.
     */
    @Override
    public void onUnreadMessages(String s, int i) {
        refreshMatchmakingTab();
    }

    @Override
    public void onBadgesChanged(int newMessages, int totalGroups, int totalPerson) {
        refreshMatchmakingTab();
    }

    @Override
    public void onRequestResult(String currentUserId, String roomId, int date, String profileId, ApiBase.ChatType chatType) {

    }

    @Override
    public void onMessageResult(String type, String messageId, String callUri) {

    }

    /**
     * true shows the detail overlay container and false hides it. setContentFragment passes false
     * on every content swap.
     */
    @Override
    public void setHomeButtonEnabled(boolean fullScreen) {
        if (detailContainer != null) {
            detailContainer.setVisibility(fullScreen ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Turns the hamburger indicator off and swaps the drawer button for the nav bar container,
     * which toggles the drawer. "menu.html" is loaded into the left panel. Needs fragmentManager
     * and mainToolbar to be set, which resetUi does before calling this.
     */
    public void setupDrawer() {
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, mainToolbar, R.string.content_desc_open_drawer, R.string.content_desc_open_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        findViewById(R.id.drawer_button).setVisibility(View.GONE);
        findViewById(R.id.nav_bar_container).setVisibility(View.VISIBLE);
        findViewById(R.id.nav_bar_container).setOnClickListener(view -> toggleDrawer(view));
        BaseWebFragment f = new DefaultWebFragment();
        Bundle args = new Bundle();
        args.putString("uri", "menu.html");
        f.setArguments(args);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.left_panel, f);
        ft.commitAllowingStateLoss();
    }

    /**
     * true hides the tab and navigation bars, unlocks rotation and goes immersive. false restores
     * the bars and works out the orientation again. While it is true, configuration changes skip
     * the UI rebuild.
     */
    @Override
    public void setFullscreen(boolean isLoading) {
        fullscreen = isLoading;
        if (isLoading) {
            tabWidget.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            AppLog.logInfoSource(getClass(), "set orientation full user (fullscreen)");
            navBar.setVisibility(View.GONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);

        } else {
            updateOrientation();
            navBar.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public boolean isListVisible() {
        return dualPane;
    }
    /**
     * Drops the entry below the top and keeps the top. For example, [A, B, C] becomes [A, C].
     * showListDialog uses it so paging through list items does not pile up history.
     */
    @Override
    public void showHome() {
        if (!history.isEmpty()) {
            HistoryState historyState = (HistoryState) history.pop();
            history.pop();
            history.push(historyState);
        }
    }

    /**
     * Returns the start URI of the current tab, not the page that is displayed. It is null when no
     * tab is selected.
     */
    @Override
    public Uri getCurrentUri() {
        HomeEntry controller = (HomeEntry) tabControllers.get(currentTabType);
        Uri contentUri = null;
        if (controller != null) {
            contentUri = controller.getUri();
        }
        return contentUri;
    }

    @Override
    public void removeBanner(BannerRequest request) {
        if (request == pendingBanner) {
            pendingBanner = null;
            applyPendingBanner();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Each count belongs to the feed at the same index. A local feed file names its tab; for
     * example, "events.rss" is looked up as EVENTS. The menu feed also drives the news_topic
     * counter. Remote feeds count towards the RSS tab. The RSS section is cleared only when a
     * non-empty list arrives.
     */
    @Override
    public void onItemsChanged(List countList) {
        if (null != countList && countList.size() > 0) {
            BadgeCounts.getInstance().clear(BadgeCounts.Section.RSS);
            for (int i = 0; i < countList.size(); i++) {
                HomeEntry.EntryType feed;
                Long badge = (Long) countList.get(i);
                URL feedUrl = RssFeedManager.getInstance().getFeedUrl(i);
                if (feedUrl != null && badge != null) {
                    if (AppUris.isFileScheme(feedUrl.getProtocol())) {
                        String feedName = AppUris.fileName(feedUrl);
                        if (feedName != null) {
                            feed = parseTabType(feedName.replace(".rss", "").toUpperCase(Locale.ENGLISH));
                        } else {
                            feed = null;
                        }
                        if ("menu.rss".equals(feedName)) {
                            TextView topicView = findViewById(R.id.news_topic);
                            topicView.setText(badge.toString());
                            topicView.setVisibility(badge.longValue() > 0 ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        feed = HomeEntry.EntryType.RSS;
                    }
                    if (feed != null) {
                        CountEntry count = new CountEntry(Integer.valueOf(badge.intValue()), Integer.valueOf(0));
                        BadgeCounts.getInstance().add(BadgeCounts.Section.RSS, count);
                        BadgeCounts.getInstance().link(feed, BadgeCounts.Section.RSS);
                        updateBadgeFor(feed, BadgeCounts.getInstance().getCount(feed));
                    }
                }
            }
        }
    }

    /**
     * Returns the tab entry's subtitle, or an empty string for types without a tab.
     */
    @Override
    public String getStringFor(HomeEntry.EntryType type) {
        HomeEntry controller = (HomeEntry) tabControllers.get(type);
        if (controller != null) {
            return controller.getSubtitle();
        }
        return "";
    }

    @Override
    public void openUri(Uri uri) {
        onCallRequested(uri);
    }

    /**
     * Marks every stored page with the same host and path, ignoring case and trailing slashes,
     * with reload=true and replaces any older marker. For example, "…/page?x=1" becomes
     * "…/page?x=1&reload=true", and resetState strips it once the page has been shown.
     */
    @Override
    public void reload(Uri newUri) {
        String newHost = newUri.getHost();
        String newPath = AppUris.pathWithoutSlash(newUri);

        for (int j = 0; j < history.size(); j++) {
            HistoryState historyState = (HistoryState) history.get(j);
            for (int k = 0; k < historyState.getHistory().size(); k++) {
                PageState pageState = (PageState) historyState.getHistory().get(k);
                Uri oldUri = pageState.getUri();
                String oldHost = oldUri.getHost();
                String oldHostPath = AppUris.pathWithoutSlash(oldUri);
                if (oldHost.equalsIgnoreCase(newHost)) {
                    if (oldHostPath.equalsIgnoreCase(newPath)) {
                        if (oldUri.getQueryParameter("reload") != null) {
                            oldUri = AppUris.withoutQueryParameter(oldUri, "reload");
                        }
                        AppLog.logDebug("append reload parameter to " + oldUri);
                        pageState.setUri(oldUri.buildUpon().appendQueryParameter("reload", "true").build());
                    }
                }
            }
        }
    }

    @Override
    public void onContactRequestReceived() {
        refreshMatchmakingTab();
    }
    /**
     * Any dialog of the previous requester is dismissed first, so createDialog only ever asks one
     * fragment to build the dialog for this id.
     */
    @Override
    public void showFragment(BaseWebFragment fragment, int id, Bundle args) {
        if (dialogRequester != null) {
            dismissFragment(dialogRequester);
        }
        dialogRequester = fragment;
        AppLog.logInfo("showCustomDialog " + id);
        showDialog(id, args);
    }
    /**
     * Asks for a review only when a positive review threshold is set, no review was shown and no
     * crash was recorded. The threshold is compared with the accumulated usage seconds that onStop
     * adds up.
     */
    protected void checkRatingPrompt() {
        long reviewTime = FeatureConfig.getReviewTime();
        if (reviewTime > 0 && !FeatureConfig.isReviewShown() && !FeatureConfig.isCrashOccurred()) {
            if (FeatureConfig.getUsageTime() >= reviewTime) {
                requestReview();
            }
        }
    }

    @Override
    public ListAdapter getAdapter() {
        return listAdapter;
    }

    /**
     * Always answers false, so no conversation counts as open; the call only refreshes the badge.
     */
    @Override
    public boolean isConversationOpen(String roomId, int senderId, String messageId) {
        refreshMatchmakingTab();
        return false;
    }

    @Override
    public int getCurrentPosition() {
        return listPosition;
    }

    /**
     * Only the data URI of the given intent is forwarded to StartActivity, and this activity
     * finishes.
     */
    protected void relaunchStart(Intent i) {
        Intent startIntent = new Intent(
                EyeGuideCFApp.getInstance().getApplicationContext(),
                StartActivity.class
        );
        if (i != null) {
            startIntent.setData(i.getData());
        }
        startActivity(startIntent);
        finish();
        AppLog.logInfo("calling start activity");
    }

    /**
     * Returns true while the app configuration is not yet loaded, and callers must stop there. A
     * restore or a view intent relaunches StartActivity. Any other intent waits for a later
     * onNewIntent.
     */
    protected boolean handleStartupIntent(Intent intent, boolean restoring) {
        if (!EyeGuideCFApp.getInstance().isConfigLoaded()) {
            if (restoring || (intent != null && intent.getAction() != null
                    && intent.getAction()
                    .equals(Intent.ACTION_VIEW))) {
                relaunchStart(intent);
            } else {
                AppLog.logInfo("wait onNewIntent");
            }
            return true;
        }
        return false;
    }

    @Override
    public void onContactRemoved() {
        refreshMatchmakingTab();
    }

    @Override
    public boolean isSplashShown() {
        return tabHighlightShown;
    }

    @Override
    public void onReadReceipts(Collection unreadCounts) {

    }

    /**
     * Opens the splash activity for the target with the banner part currently shown.
     */
    @Override
    public void setSplashId(String target) {
        if (!TextUtils.isEmpty(target)) {
            IntentFactory.startSplashActivity(target, AdManager.getInstance().getCurrentBannerPart(target), this);
        }
    }

    /**
     * Returns the intro page while the intro is needed. Otherwise a leftover introInProgress flag
     * is cleared and logged, and kiosk setups use their stored home URI if it parses. Otherwise
     * the URI of the configured start tab is used.
     */
    @Override
    public Uri getStartUri() {
        Uri startUri = null;
        if (FeatureConfig.needsIntro()) {
            startUri = AppUris.indexPageUri();
        } else {
            if (EyeGuideCFApp.getInstance().getPrefs().getBoolean("introInProgress", false)) {
                EyeGuideCFApp.getInstance().getPrefs().edit().putBoolean("introInProgress", false).apply();
                AppLog.logError("PREF_INTRO_IN_PROGRESS still set");
            }

            if (FeatureConfig.isKioskTimeoutSet()) {
                String startUriStr = EyeGuideCFApp.getInstance().getPrefs().getString("kioskHome", null);
                if (!TextUtils.isEmpty(startUriStr)) {
                    try {
                        startUri = Uri.parse(startUriStr);
                    } catch (Exception ee) {
                        AppLog.logUnknownThrowable(ee);
                    }
                    if (startUri != null) {
                        return startUri;
                    }
                }
            }
            String tabType = getStartTabType();

            HomeEntry homeEntry = (HomeEntry) tabControllers.get(
                    parseTabType(tabType)
            );
            if (homeEntry == null) {
                AppLog.logInfo("tabType: " + tabType);
                AppLog.logInfo("tabControllerMap: " + tabControllers.toString());
            }
            startUri = homeEntry.getUri();
        }
        return startUri;
    }

    @Override
    public void onCallRequested(Uri uri) {
        // Any navigation ends the list context that showListDialog set up. showListDialog itself
        // goes through navigateTo, so its own context survives.
        clearPendingState();

        String scheme = uri.getScheme();
        // Voice links open the voice app when it is installed; otherwise the user is asked to
        // install it.
        if (AppUris.isLiveVoiceLink(uri)) {
            if (AppUris.hasLaunchIntent("io.livevoice.client")) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else {
                // ask for install
                AlertDialog.Builder ad;
                ad = new AlertDialog.Builder(this);
                ad.setMessage(
                        getString(R.string.dialog_message_install_livevoice)
                )
                        .setPositiveButton(R.string.dialog_positive_confirm_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                openAppOrMarket("io.livevoice.client");
                            }
                        })
                        .setNegativeButton(R.string.dialog_negative_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        } else if (AppUris.isHttpScheme(scheme) && (!EyeGuideCFApp.getInstance().isInternalBrowserEnabled() || uri.getPath().toLowerCase().endsWith(".pdf"))) {
            // Web links leave the app when the internal browser is off. With it on, PDFs, MP4
            // videos and office documents still go to an external viewer through the next
            // branches.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    uri
            ));
        } else if (AppUris.isHttpScheme(scheme) && (!EyeGuideCFApp.getInstance().isInternalBrowserEnabled() || uri.getPath().toLowerCase().endsWith(".mp4"))) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    uri
            ));
        } else if (AppUris.isHttpScheme(scheme) && (!EyeGuideCFApp.getInstance().isInternalBrowserEnabled() || isOfficeDocument(uri.getPath()))) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    uri
            ));
        } else if (AppUris.isAppScheme(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().hostOpenUrl)) {
            // The target web address is read from the "url" query parameter and opened outside the
            // app.
            String url = uri.getQueryParameter("url");
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)
            ));
        } else if (AppUris.isAppScheme(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().hostLaunchApp)) {
            // The "id" parameter names a package to launch. A missing package is logged and handed
            // to openAppOrMarket.
            String packageName = uri.getQueryParameter("id");
            try {
                EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(packageName, 0);
                startActivity(EyeGuideCFApp.getInstance().getPackageManager().getLaunchIntentForPackage(packageName));
            } catch (PackageManager.NameNotFoundException nnfe) {
                AppLog.logInfo(packageName + "not installed");
                openAppOrMarket(packageName);
            }
        } else if (AppUris.isAppScheme(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().hostThemeCompanies)) {
            // The detail fragment is preferred over the content fragment as the web fragment
            // passed to WifiConnector.
            BaseWebFragment f = null;
            if (detailFragment instanceof BaseWebFragment) {
                f = (BaseWebFragment) detailFragment;
            } else if (contentFragment instanceof BaseWebFragment) {
                f = (BaseWebFragment) contentFragment;
            }
            WifiConnector.connectFromUri(uri, f);
        } else if (AppUris.isAppScheme(scheme) && uri.getHost().equals(EyeGuideCFApp.getInstance().hostExport) && uri.getPath().toLowerCase().endsWith(".pdf")) {
            // The PDF path is resolved inside the web content directory and opened through the
            // detail or content web fragment. Any failure shows an error toast.
            try {
                String path = uri.getPath();
                File dir = FileStorage.INSTANCE.getWebContentDir(false);
                File file = new File(dir, path);
                BaseWebFragment f = null;
                if (detailFragment instanceof BaseWebFragment) {
                    f = (BaseWebFragment) detailFragment;
                } else if (contentFragment instanceof BaseWebFragment) {
                    f = (BaseWebFragment) contentFragment;
                }
                if (f != null) {
                    IntentFactory.openPdf(f, file);
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_opening_mindmap), Toast.LENGTH_LONG).show();
                AppLog.logSourceError(EgcfFragmentActivity.class, e);
            }
        } else if (!AppUris.isAppScheme(scheme) && !AppUris.isHttpScheme(scheme) && !AppUris.isFileScheme(scheme)) {
            // Other schemes, such as mail or phone links, go to the system. If no app takes them,
            // a toast appears except for a few listed schemes, and the error is logged except for
            // known app-link schemes.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    uri
            );
            try {
                startActivity(intent);
            } catch (Exception e) {
                String scheme_ = uri.getScheme();
                switch (scheme_) {
                    case "chrome-extension":
                    case "snssdk1233":
                    case "snssdk1340":
                    case "wix":
                        break;
                    default:
                        Toast.makeText(
                                this,
                                getString(R.string.apps_required),
                                Toast.LENGTH_SHORT
                        ).show();
                        break;
                }
                switch (scheme_) {
                    case "snssdk1233":
                    case "snssdk1340":
                    case "twitter":
                    case "twitch":
                    case "fb":
                    case "wix":
                    case "vimeo":
                        // Ignore known app link url
                        break;
                    default:
                        AppLog.logUnknownThrowable(e);
                        break;
                }
            }
        } else if (uri.getHost() == null) {
            // App or web URIs without a host cannot be routed and are only logged.
            AppLog.logError("ignoring uri: " + uri.toString());
        } else if (uri.getHost().equals(EyeGuideCFApp.getInstance().titleFeedback)) {
            // Opens the start URI of the tab named by controllerType, then the optional splash.
            String controllerType = uri.getQueryParameter("controllerType");
            String splashId = uri.getQueryParameter("splashId");
            onCallRequested(((HomeEntry) tabControllers.get(parseTabType(controllerType))).getUri());
            if (!TextUtils.isEmpty(splashId)) {
                setSplashId(splashId);
            }
        } else if (uri.getHost().equals(EyeGuideCFApp.getInstance().hostNews)) {
            onCallRequested(getStartUri());
        } else if (uri.getHost().equals(EyeGuideCFApp.getInstance().hostFavSync)) {
            // When favourites sync is configured, a link URI is built from a token response. The
            // "mm_openid" type uses the matchmaking OAuth setup, and any other type the default
            // one. Without configuration an info dialog is shown.
            if (FeatureConfig.isFavSyncConfigured()) {
                String title = uri.getQueryParameter("title");
                String type = uri.getQueryParameter("type");
                onCallRequested(AppUris.linkUri("mm_openid".equals(type) ? SalesforceOAuth.getInstance().createTokenRequest(SalesforceOAuth.getDefaultConfig()).getRawTokenResponse() : OAuthConfig.getInstance().createTokenRequest(OAuthConfig.defaultConfig()).getRawTokenResponse(), title, type));
            } else {
                FavSyncInfoDialog.newInstance().show(fragmentManager, "show");
            }
        } else {
            // Every other URI is shown in the app as a main page without detail.
            navigateTo(uri, null);
        }
    }

    /**
     * Ignored when it comes from the current detail fragment; only the content side owns the main
     * toolbar's navigation icon. A null listener removes the refresh icon.
     */
    @Override
    public void setRefreshListener(UUID instanceId, View.OnClickListener listener) {
        if (detailFragment instanceof BaseWebFragment && instanceId.equals(((BaseWebFragment) detailFragment).getInstanceId())) {
            return;
        }
        if (mainToolbar != null) {
            int iconColor;
            if (listener != null) {
                mainToolbar.setNavigationIcon(R.drawable.ic_action_refresh);
                iconColor = FeatureConfig.getNavBarFgColor();
                if (iconColor != 0) {
                    Drawable navIcon = mainToolbar.getNavigationIcon();
                    if (navIcon != null) {
                        // mutate() keeps the tint from reaching other users of the same refresh
                        // drawable. A colour value of 0 means no tint.
                        navIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            } else {
                mainToolbar.setNavigationIcon(null);
            }
            mainToolbar.setNavigationOnClickListener(listener);
        }

    }

    /**
     * Request code 5 only marks a returned result. Code 6 also keeps the returned link for
     * checkPendingLink. Other codes go to the base class. Every result sets activityResultPending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResultPending = true;
        if (requestCode == 5) {
            resultReceived = true;
        } else if (requestCode == 6) {
            resultReceived = true;
            if (data != null) {
                pendingLink = data.getStringExtra("egcfLink");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Tab indicators carry their EntryType as tag, so a click selects that tab.
        selectTab((HomeEntry.EntryType) v.getTag());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Before initUi has created the history, or while fullscreen, only the base class handles
        // the change.
        if (history != null && !fullscreen) {
            // Pending transactions run first, so contentFragment and detailFragment are the
            // attached fragments whose state is saved next.
            fragmentManager.executePendingTransactions();

            saveToolbarTitles();

            super.onConfigurationChanged(newConfig);


            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            int rotation = display.getRotation();

            AppLog.logInfo("getRotation " + rotation + " (onConfigChanged)");

            // The new rotation makes initTabs size tabs against the correct screen edge.
            lastRotation = rotation;
            // Makes the replay below rebuild both panes without comparing against or pushing to
            // the history.
            configurationChanging = true;

            if (tabHighlightView != null) {
                tabHighlightView.detach();
                tabWidget.removeOnLayoutChangeListener(tabLayoutListener);
            }

            // resetUi empties both fragment slots, so the top history entry is replayed right
            // after. A two-page entry replays its first and second page as main and detail.
            resetUi(newConfig.orientation);

            Stack stack = ((HistoryState) history.peek()).getHistory();
            if (stack.size() > 1) {
                setViewForDescriptor(((PageState) stack.firstElement()).copyWithoutSplash(), ((PageState) stack.elementAt(1)).copyWithoutSplash(), null, null);
            } else {
                setViewForDescriptor(((PageState) stack.peek()).copyWithoutSplash(), null, null, null);
            }
            updateBanner(null, null, null);
            registerTabLayoutListener();
        } else {
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The launchers are registered here because result launchers must be registered before the
     * activity starts. The stored web version becomes the baseline for onNewIntent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        versionTimestamp = ContentManager.getStoredVersion(PackType.WEB);

        scheduleAlarmLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    onAlarmSettingsResult(result);
                }
        );

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    onPermissionResult(isGranted);
                }
        );
    }

    @Override
    public void onDestroy() {
        unregisterShutdownReceiver();
        super.onDestroy();
    }

    /**
     * Back goes first to the detail fragment, then to the content fragment. If neither consumes
     * it, refreshScreen navigates the history, and back is always reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (detailFragment instanceof KeyDownListener) {
                if (((KeyDownListener) detailFragment).onKeyDown(keyCode, event)) {
                    return true;
                }

            }
            if (contentFragment instanceof KeyDownListener) {
                if (((KeyDownListener) contentFragment).onKeyDown(keyCode, event)) {
                    return true;
                }
            }
            return refreshScreen();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * When the web content version has changed since onCreate, the history is dropped so no page
     * from the old content is replayed. handleIntent then loads the start page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (handleStartupIntent(intent, false)) {
            AppLog.logInfo("onNewIntent callingStartActivity");
            return;
        }
        long timestamp = ContentManager.getStoredVersion(PackType.WEB);
        AppLog.logInfo("onNewIntent handleStartIntent " + timestamp);
        if (timestamp != versionTimestamp) {
            AppLog.logError("version mismatch: " + timestamp + " != " + versionTimestamp);
            versionTimestamp = timestamp;
            history.clear();
        }
        handleIntent(intent, false);
    }

    /**
     * Timers are cancelled so they do not fire while the activity is hidden, and scanning is
     * reduced.
     */
    @Override
    protected void onPause() {
        cancelKioskTimers();
        super.onPause();
        setLocationTracking(true);
        unregisterListeners();
    }

    /**
     * Both web fragments are told through onDialogDismissed before the base class prepares the
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle data) {
        if (contentFragment != null && contentFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) contentFragment).onDialogDismissed(id, dialog);
        }
        if (detailFragment != null && detailFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) detailFragment).onDialogDismissed(id, dialog);
        }
        super.onPrepareDialog(id, dialog, data);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back to the screen moves the bottom banner on, except after a request-code-5 or 6
        // result.
        if (bottomBanner != null && bottomBanner.getVisibility() == View.VISIBLE && !resultReceived) {
            bottomBanner.advanceNow();
        }
    }

    /**
     * The resume steps run in order: startup check, toolbar menus, beacon scanning, kiosk timer,
     * pending link or rating prompt, tutorial listener, lecture changes, listener registration,
     * then the permission checks. The early return leaves everything unregistered until the app
     * configuration is loaded.
     */
    @Override
    protected void onResume() {
        AppLog.logInfo("onResume EgcfFragmentActivity");

        super.onResume();
        if (handleStartupIntent(null, true)) {
            return;
        }
        if (contentFragment != null && mainToolbar != null && contentFragment instanceof BaseWebFragment) {
            Menu menu = mainToolbar.getMenu();
            ((BaseWebFragment) contentFragment).onTabMenuCreated(menu);
        }
        if (detailFragment != null && detailToolbar != null && detailFragment instanceof BaseWebFragment) {
            Menu menu = detailToolbar.getMenu();
            ((BaseWebFragment) detailFragment).onTabMenuCreated(menu);
        }
        setLocationTracking(false);
        startKioskTimer();
        checkPendingLink();

        registerTabLayoutListener();
        checkFavoriteChanges();

        SyncManager.getInstance().addChangeListener(this);
        startLocationUpdates();
        registerBeaconListeners();
        if (FeatureConfig.isDemoModeEnabled()) {
            if (EyeGuideCFApp.getInstance().isBluetoothEnabled()) {
                BluetoothCheck.checkPermissions(this);
            }
        }
        checkExactAlarmPermission();
        requestActivityRecognition();

    }

    /**
     * Stores the whole history under "egcf-history" after saving the live titles; initUi reads it
     * back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (history != null) {
            saveToolbarTitles();
            HistoryState[] historyState = new HistoryState[history.size()];
            historyState = (HistoryState[]) history.toArray(historyState);
            outState.putParcelableArray("egcf-history", historyState);
        }
    }

    /**
     * Shows the Bluetooth hint, dialog 22, once per install. Later starts run the step-counting
     * tournament when the BLE service is enabled. Favourites are loaded on a new single-thread
     * executor on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        DisplayHost.getInstance().setActivity(this);
        startNanos = System.nanoTime();
        applyKioskLocation();
        if (!handleStartupIntent(null, false)) {
            if (EyeGuideCFApp.getInstance().hasBluetoothLe() && EyeGuideCFApp.getInstance().getBeaconConfig() != null) {
                if (!EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("bleHintShown", Boolean.FALSE)) {
                    EyeGuideCFApp.getInstance().setBooleanPref("bleHintShown", true);
                    showDialog(22);
                } else if (FeatureConfig.isBleServiceEnabled() && !tournamentStarted) {
                    startStepCountingTournament();
                }
            }
            final EgcfFragmentActivity self = this;
            Executors.newSingleThreadExecutor().execute(() -> {
                self.loadFavorites();
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        long endTime = System.nanoTime();
        // Visible time is added in whole seconds, so a 90.5 s visit adds 90.
        if (endTime - startNanos > 0) {
            FeatureConfig.setUsageTime((endTime - startNanos) / 1000000000L + FeatureConfig.getUsageTime());
        }
        // The activity is no longer visible, so timed-notification errors should not open its
        // dialog.
        TimedNotificationManager.setErrorListener(null);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Each touch or key press restarts the idle countdown until the kiosk ad has opened.
        if (!kioskAdShown) {
            restartKioskTimer();
        }
    }

    @Override
    public void setNavigationOnClickListener(View.OnClickListener onClickListener) {
        navigationClickListener = onClickListener;
    }

    /**
     * App-scheme destinations, and all destinations when the internal browser is on, open in the
     * app. Others go to openUrl. An empty destination does nothing.
     */
    @Override
    public void onBannerClicked(String id, String destination) {
        if (!TextUtils.isEmpty(destination)) {
            Uri uri = Uri.parse(destination);
            if (AppUris.isAppScheme(uri.getScheme()) || EyeGuideCFApp.getInstance().isInternalBrowserEnabled()) {
                onCallRequested(uri);
            } else {
                openUrl(destination);
            }
        }
    }

    @Override
    public void setBadgeText(String title) {
        // An empty title hides the subtitle view.
        if (subtitleView != null) {
            subtitleView.setText(title);
            subtitleView.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The navigation bar visibility is updated first, so a title is only set on a toolbar that is
     * showing, and only by the fragment that owns that toolbar.
     */
    @Override
    public void setFragmentTitle(Fragment fragment, String title) {
        updateToolbarVisibility();
        if (mainToolbar != null && navBar.getVisibility() == View.VISIBLE && fragment.equals(contentFragment)) {
            AppLog.logInfo("setActionBarTitle left " + title);
            mainToolbar.setTitle(title);
        }
        if (detailToolbar != null && detailToolbar.getVisibility() == View.VISIBLE && fragment.equals(detailFragment)) {
            AppLog.logInfo("setActionBarTitle right " + title);

            detailToolbar.setTitle(title);
        }
    }

    /**
     * Both web fragments get onBeforeLoad when a dialog closes and onAfterLoad when one opens, as
     * below.
     */
    @Override
    protected void onDialogDismissed() {
        if (contentFragment != null && contentFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) contentFragment).onBeforeLoad();
        }
        if (detailFragment != null && detailFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) detailFragment).onBeforeLoad();
        }
    }

    /**
     * Positions past the last tab are ignored. The update is posted to the UI thread, so feed and
     * sync callbacks from other threads can call this.
     */
    public void setTabBadge(final int position, final int unseenCount) {
        if (tabHost != null) {
            if (tabHost.getTabWidget().getChildCount() > position) {
                runOnUiThread(() -> updateTabBadge(position, unseenCount));
            }
        }
    }

    /**
     * Right after a request-code-5 or 6 result, the bottom banner is only shown again if the
     * request has the same id as the stored one, and the result flag is consumed. Otherwise the
     * request is stored and shown.
     */
    @Override
    public void showBanner(BannerRequest request) {
        if (resultReceived && pendingBanner != null) {
            resultReceived = false;
            if (pendingBanner != null && request != null && pendingBanner.getBannerId().equals(
                    request.getBannerId()
            )) {
                setBannerVisibility(true);
            }
        } else {
            pendingBanner = request;
            applyPendingBanner();
        }
    }

    @Override
    protected void onDialogShown() {
        if (contentFragment != null && contentFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) contentFragment).onAfterLoad();
        }
        if (detailFragment != null && detailFragment instanceof BaseWebFragment) {
            ((BaseWebFragment) detailFragment).onAfterLoad();
        }
    }

    /**
     * Types without a tab are ignored.
     */
    public void updateBadgeFor(HomeEntry.EntryType controller, int count) {
        HomeEntry tab = (HomeEntry) tabControllers.get(controller);
        if (tab != null) {
            setTabBadge(tab.getPosition(), count);
        }
    }

    @Override
    public void onListLoaded(List countList) {
        updateFavorites(countList);
    }

    /**
     * Shows a main page and an optional detail page. It reuses or creates fragments, swaps them in
     * per-pane transactions, records the result as a new history entry and updates the tab
     * highlight, layout, orientation and system bars. history_ is the entry being left during back
     * navigation, and tabMode forces the tab to select. mainState must not be null.
     */
    public void setViewForDescriptor(PageState mainState, PageState detailState, HistoryState history_, HomeEntry.EntryType tabMode) {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        Stack historyHandle = null;
        Uri newMainUri = mainState != null ? mainState.getUri() : null;
        Uri newDetailUri = detailState != null ? detailState.getUri() : null;


        AppLog.logInfo("setViewForDescriptor: " + (newMainUri != null ? newMainUri : "-") + ", " + (newDetailUri != null ? newDetailUri : "-"));

        backPressedOnce = false;
        // An explicit sender wins. Otherwise the top history entry is the old state, except during
        // a configuration change, where no old state forces a full rebuild.
        if (history_ != null) {
            historyHandle = history_.getHistory();
        } else if (!this.history.isEmpty() && !this.configurationChanging) {
            historyHandle = (
                    (HistoryState) this.history.peek()
            ).getHistory();
        }
        PageState oldMain = null;
        PageState oldDetail = null;
        if (null != historyHandle) {
            if (historyHandle.size() == 1) {
                oldMain = (PageState) historyHandle.peek();
            } else {
                oldDetail = (PageState) historyHandle.peek();
                oldMain = (PageState) historyHandle.elementAt(historyHandle.size() - 2);
            }
            // Same main URI, same detail URI or none on both sides, and fragments still attached:
            // nothing to do.
            if (newMainUri.equals(
                    oldMain.getUri()
            ) && (
                    (newDetailUri == null && oldDetail == null) || (newDetailUri != null && oldDetail != null && newDetailUri
                            .equals(oldDetail.getUri()))
            ) && !fragmentManager.getFragments().isEmpty() ) {
                return;
            }
        }

        Fragment sameFragment = null;

        // A map fragment that owns the new route takes the new URI in place instead of being
        // replaced.
        if (EyeGuideCFApp.getInstance().hostMap.equals(mainState.getUri().getHost())
                && contentFragment != null && contentFragment.getClass().equals(MapFragment.class) && ((MapFragment) contentFragment).isOwnRoute(mainState.getUri())) {
            ((MapFragment) contentFragment).applyUri(mainState.getUri());
            sameFragment = contentFragment;
        }

        // f1 is the main fragment. Without a detail state, a main URI that the router can show as
        // a linked page becomes the detail page instead, and the main URI is kept only if a main
        // fragment exists as well.
        Fragment f1 = sameFragment != null ? sameFragment : DeepLinkRouter.createFragmentForRequest(mainState);
        Fragment f2;
        // descriptor used for the transition of the fragment that is added
        PageState transitionState;
        if (newDetailUri != null) {
            f2 = DeepLinkRouter.createLinkedFragmentForRequest(detailState);
            transitionState = detailState;
        } else {
            f2 = DeepLinkRouter.createLinkedFragmentForRequest(mainState);
            if (f2 != null) {
                transitionState = mainState;
                newDetailUri = newMainUri;
                if (f1 == null) {
                    newMainUri = null;
                }
            } else {
                transitionState = detailState;
            }
        }
        // If the router builds no fragment for a non-app URI, an external activity that can open
        // it gets the URI, and nothing else changes.
        if (f1 == null && f2 == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, newMainUri);
            if (!AppUris.isAppScheme(newMainUri.getScheme()) && intent.resolveActivity(getPackageManager()) != null) {
                AppLog.logInfo("starting intent for uri: " + newMainUri);
                startActivity(intent);
            } else {
                AppLog.logError("undefined state");
            }
            return;
        }
        // A single pane only shows one fragment, so the detail fragment takes the content slot.
        if (!dualPane) {
            if (f2 != null) {
                f1 = f2;
            } else {
                transitionState = mainState;
            }
        } else {
            // Dual pane always needs a detail fragment, so the background image placeholder fills
            // an empty detail slot.
            if (f2 == null) {
                f2 = new BackgroundImageFragment();
            }

            // The detail pane is only replaced when its URI changed, or when the placeholder is
            // used.
            if (!AppUris.urisEqual(
                    newDetailUri,
                    oldDetail != null ? oldDetail.getUri() : null
            ) || f2 instanceof BackgroundImageFragment) {
                FragmentTransaction trans2 = fragmentManager.beginTransaction();

                // The old detail page's fragment state and toolbar title are saved before
                // replacement, so back navigation can restore them.
                if (detailFragment != null) {
                    if (oldDetail != null) {
                        oldDetail.saveState(detailFragment);

                        if (detailToolbar.getTitle() != null) {
                            oldDetail.setTitle(detailToolbar.getTitle().toString());
                        }
                    }
                    // Animated swaps use replace. Without animation the old fragment is removed
                    // and the new one added in the same transaction.
                    if (prepareTransition(trans2, detailFragment, f2, transitionState, oldDetail)) {
                        trans2.replace(
                                R.id.detail_container,
                                f2
                        );
                        AppLog.logInfo(
                                "add right fragment with animation: " + f2.getClass()
                        );
                    } else {
                        trans2.remove(detailFragment)
                                .add(
                                        R.id.detail_container,
                                        f2
                                );
                        AppLog.logInfo(
                                "add right fragment with remove: " + f2.getClass()
                        );
                    }
                } else {
                    trans2.add(
                            R.id.detail_container,
                            f2
                    );
                    AppLog.logInfo("add right fragment: " + f2.getClass());
                }
                // A titled transition state sets the detail title. Without a state the title is
                // cleared, and an empty title leaves the old one.
                if (transitionState != null) {
                    if (!TextUtils.isEmpty(
                            transitionState.getTitle()
                    )) {
                        detailToolbar.setTitle(transitionState.getTitle());
                    }
                } else {
                    detailToolbar.setTitle(null);
                }
                setDetailFragment(f2);
                trans2.commitAllowingStateLoss();

                setToolbarMenu(detailToolbar, detailFragment, this.detailToolbarListener);
            }
            // Dual pane with an empty left pane and no main fragment falls back to the start page
            // on the left.
            if (this.contentFragment == null && f1 == null) {
                newMainUri = getStartUri();
                f1 = DeepLinkRouter.createFragmentForRequest(new PageState(newMainUri, null));
            }

            transitionState = mainState;
        }
        // After a rotation in dual pane the main fragment is rebuilt from the first page of the
        // top history entry when nothing else produced one.
        if (configurationChanging && dualPane && f1 == null && !history.isEmpty()) {
            f1 = DeepLinkRouter.createFragmentForRequest((PageState) ((HistoryState) history.peek()).getHistory().firstElement());
        }
        // The content slot is replaced unless f1 is already there, or dual pane keeps the same
        // main URI.
        if (f1 != null && !f1.equals(contentFragment)
                && !(AppUris.urisEqual(
                newMainUri,
                oldMain != null ? oldMain.getUri() : null
        ) && dualPane)) {

            FragmentTransaction trans1 = this.fragmentManager.beginTransaction();

            if (null != contentFragment) {
                // The entry that receives the outgoing content fragment's state is the previous
                // main page in dual pane or for one-page entries, and the previous top page in
                // single pane, because that page was shown in the content slot.
                if (dualPane || null == oldDetail) {
                    oldDetail = oldMain;
                }
                if (null != oldDetail) {
                    oldDetail.saveState(
                            contentFragment
                    );
                    if (mainToolbar.getTitle() != null) {
                        oldDetail.setTitle(mainToolbar.getTitle().toString());
                    }
                }

                if (prepareTransition(
                        trans1,
                        this.contentFragment,
                        f1,
                        transitionState,
                        oldDetail
                )) {

                    trans1.replace(
                            R.id.content_fragment,
                            f1
                    );
                    AppLog.logInfo("add left fragment with animation: " + f1.getClass());
                } else {
                    trans1.remove(
                            this.contentFragment
                    ).add(
                            R.id.content_fragment,
                            f1
                    );
                    AppLog.logInfo("add left fragment with remove: " + f1.getClass());
                }
            } else {
                trans1.add(
                        R.id.content_fragment,
                        f1
                );
                AppLog.logInfo("add left fragment: " + f1.getClass());
            }

            // Leaving the intro the first time after it was shown clears the history and marks the
            // intro done, so back cannot reach the intro again.
            if (contentFragment instanceof IntroWebFragment && FeatureConfig.isIntroShown()) {
                if (!FeatureConfig.isIntroDone()) {
                    history.removeAllElements();
                    FeatureConfig.markIntroDone();
                }
            }
            // contentFragment is updated before commit, so setToolbarMenu below already sees the
            // new fragment.
            setContentFragment(f1);
            trans1.commitAllowingStateLoss();
            setToolbarMenu(mainToolbar, contentFragment, this.contentToolbarListener);
        }
        // Without a main page the history's current main page, or the start page, is used for tab
        // resolution and history.
        if (newMainUri == null || f1 == null) {
            newMainUri = this.history.isEmpty() ? getStartUri() : (
                    (PageState) ((HistoryState) this.history.peek()).getHistory()
                            .firstElement()
            ).getUri();
        }


        // The tab is chosen in this order: explicit tabMode, then the main URI, then the detail
        // URI, then the top history entry's mode, then the configured start tab, then CATALOG.
        if (null != tabMode) {
            this.currentTabType = tabMode;
        } else {
            this.currentTabType = resolveTabForUri(newMainUri);
            if (null == this.currentTabType) {
                this.currentTabType = resolveTabForUri(newDetailUri);
            }
            if (this.currentTabType == null || !hasTab(this.currentTabType)) {
                if (this.history.size() > 0) {
                    this.currentTabType = (
                            (HistoryState) this.history.peek()
                    ).getMode();
                } else {
                    try {
                        String tabType = getStartTabType();

                        this.currentTabType = (
                                (HomeEntry) this.tabControllers.get(
                                        parseTabType(tabType)
                                )
                        ).getType();
                    } catch (Exception e) {
                        AppLog.logUnknownThrowable(e);
                        this.currentTabType = HomeEntry.EntryType.CATALOG;
                    }
                    if (this.currentTabType == null || !hasTab(this.currentTabType)) {
                        this.currentTabType = HomeEntry.EntryType.CATALOG;
                    }
                }
            }
        }
        highlightSelectedTab(this.currentTabType);
        // Configuration changes replay an existing entry, so the history is left unchanged.
        if (!this.configurationChanging) {

            Stack fragmentUris = new Stack();
            // A page with a "callback" parameter on the app scheme is not recorded; the top entry
            // is popped instead.
            if ((
                    newMainUri.getQueryParameter("callback") == null
                            || !AppUris.isAppScheme(newMainUri.getScheme())
            ) && (
                    newDetailUri == null || newDetailUri.getQueryParameter("callback") == null
                            || !AppUris.isAppScheme(newDetailUri.getScheme())
            )) {

                // The new entry is pushed only when its page list differs from the top entry's.
                fragmentUris.push(new PageState(newMainUri, null));
                if (null != newDetailUri) {
                    fragmentUris.push(new PageState(newDetailUri, null));
                }

                // do not store if state is not changed
                if (this.history.isEmpty() || !fragmentUris.equals(
                        (
                                (HistoryState) this.history.peek()
                        ).getHistory()
                )) {
                    // A contact QR or matchmaking detail page with a "url" parameter, when history
                    // holds more than one entry, pops the top entry instead of pushing, except for
                    // the profile editor.
                    if (this.history.size() > 1
                            && (
                            f2 instanceof ContactQrFragment || f2 instanceof MatchmakingFragment
                    ) && null != newDetailUri && newDetailUri
                            .getQueryParameter("url") != null) {
                        if (!(f2 instanceof ProfileEditFragment)) {
                            this.history.pop();
                        }
                    } else {
                        HistoryState eqState = new HistoryState(this.currentTabType, fragmentUris);
                        // At 30 entries the oldest is dropped before the push, so the size stays
                        // at 30.
                        if (this.history.size() == this.maxHistorySize) {
                            this.history.removeElementAt(0);
                        }
                        this.history.push(eqState);
                    }
                }
            } else {
                this.history.pop();
            }
        }

        // Layout weights, orientation and system bars follow the newly shown fragments.
        updateLayoutWeights(newMainUri, newDetailUri);
        updateOrientation();
        updateSystemUi();

        // Both one-shot flags end with this navigation.
        configurationChanging = false;
        resultReceived = false;
    }

    /**
     * Returns the toolbar menu of the pane that holds the fragment, or null for any other fragment
     * or a missing toolbar.
     */
    public Menu getMenuFor(BaseWebFragment fragment) {
        if (fragment.equals(contentFragment)) {
            if (mainToolbar != null) {
                return mainToolbar.getMenu();
            }
        } else if (fragment.equals(detailFragment)) {
            if (detailToolbar != null) {
                return detailToolbar.getMenu();
            }
        }
        return null;
    }

    /**
     * uri2 may be null; a detail state without a URI counts as no detail page.
     */
    public void navigateTo(Uri uri1, Uri uri2) {
        setViewForDescriptor(new PageState(uri1, null), new PageState(uri2, null), null, null);
    }

    /**
     * Goes back one history entry when there is more than one. A lone call page goes to the start
     * page. Otherwise the first press shows a toast and the second press finishes the activity,
     * unless some navigation cleared the flag in between.
     */
    @Override
    public boolean refreshScreen() {
        if (history.size() > 1) {
            AppLog.logInfo("back");

            HistoryState old = (HistoryState) history.pop();
            clearPendingState();
            navigateBack(old);
        } else if (history.size() == 1 && contentFragment instanceof CallFragment) {
            history.pop();
            onCallRequested(getStartUri());
        } else {
            if (!backPressedOnce) {
                // double click to exit
                backPressedOnce = true;

                Toast.makeText(this, getString(R.string.press_again_exit), Toast.LENGTH_SHORT).show();

            } else {
                finish();
            }
        }
        return true;
    }

    /**
     * Header-wrapped adapters are converted so the stored position skips header rows. When a list
     * was already open, showHome removes the previous item's entry, so stepping through items
     * keeps one history entry.
     */
    @Override
    public void showListDialog(Uri uri, ListAdapter adapter, int position) {
        boolean backNavRequired = listAdapter != null;
        if (adapter instanceof HeaderViewListAdapter) {
            HeaderOffsetAdapter offsetAdapter = new HeaderOffsetAdapter((HeaderViewListAdapter) adapter);
            listAdapter = offsetAdapter;
            listPosition = offsetAdapter.toWrappedPosition(position);
        } else {
            listAdapter = adapter;
            listPosition = position;
        }
        navigateTo(uri, null);

        if (backNavRequired) {
            showHome();
        }
    }

    /**
     * Without a pending result the interstitial ad is shown, or the rating prompt if no
     * interstitial is set. After a result, the returned link is opened, or the rating prompt is
     * checked if there is none. The pending flag is consumed.
     */
    protected void checkPendingLink() {
        if (!activityResultPending) {
            String link = AdManager.getInstance().getInterstitialName();
            if (!TextUtils.isEmpty(link)) {
                IntentFactory.startInterstitial(this, link, AdManager.getInstance().getInterstitialDestination());
            } else {
                checkRatingPrompt();
            }
        } else {
            activityResultPending = false;
            if (!TextUtils.isEmpty(pendingLink)) {
                onCallRequested(Uri.parse(pendingLink));
                pendingLink = null;
            } else {
                checkRatingPrompt();
            }
        }
    }

    /**
     * The requesting fragment builds the dialog. Without a requester the content fragment is asked
     * first, then the detail fragment.
     */
    @Override
    protected Dialog createDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (dialogRequester != null) {
            dialog = dialogRequester.onCreateDialog(id, args);
        } else {
            AppLog.logInfo("WARNING: dialogRequester null, custom dialogs must be opened using dialogRequester (ID = " + id + ")");
            if (contentFragment != null && contentFragment instanceof BaseWebFragment) {
                dialog = ((BaseWebFragment) contentFragment).onCreateDialog(id, args);

            }
            if (dialog == null && detailFragment != null && detailFragment instanceof BaseWebFragment) {
                dialog = ((BaseWebFragment) detailFragment).onCreateDialog(id, args);
            }
        }

        return dialog;
    }

    // Create an instance of a review manager.
    protected void requestReview() {
        // Requests review info asynchronously. A successful request continues in
        // onReviewRequested, and failures are only logged.
        ReviewManager manager = ReviewManagerFactory.create(this);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener((task) -> onReviewRequested(manager, task)).addOnFailureListener(error -> onRequestReviewFailed(error));
    }

    /**
     * The steps must run in this order. The startup check comes first, then the saved history is
     * restored from "egcf-history", then fragmentManager is set before resetUi uses it, then
     * handleIntent picks the first page, which needs the tabs resetUi built.
     */
    @Override
    protected void initUi(Bundle savedInstanceState) {
        AppLog.logInfo("initializeUI " + ContentManager.getStoredVersion(PackType.WEB));

        if (handleStartupIntent(getIntent(), false)) {
            AppLog.logInfo("callingStartActivity");
            return;
        }

        registerShutdownReceiver();
        boolean restored;
        if (null != savedInstanceState) {

            Parcelable[] toRestore = savedInstanceState.getParcelableArray("egcf-history");
            history = new Stack();

            for (Parcelable aToRestore : toRestore) {
                history.push((HistoryState) aToRestore);
            }
            // A restore counts only if the saved history had entries; handleIntent then replays
            // its top entry.
            restored = !history.isEmpty();
        } else {
            restored = false;
        }
        if (history == null) {
            history = new Stack();
        }

        hasCamera = IntentFactory.hasCamera(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // The starting rotation lets initTabs size tabs for the current orientation.
        lastRotation = display.getRotation();
        AppLog.logInfo("getRotation " + display.getRotation());

        resultReceived = false;
        fragmentManager = getSupportFragmentManager();
        resetUi(getResources().getConfiguration().orientation);

        handleIntent(this.getIntent(), restored);
    }

    /**
     * Only the current requester can dismiss the dialog. Other fragments only cause a log entry.
     */
    @Override
    public void dismissFragment(BaseWebFragment f) {
        if (f == dialogRequester) {
            dismissDialog();
            dialogRequester = null;
        } else if (null == dialogRequester) {
            AppLog.logInfo("dialog requester is null");
        } else {
            AppLog.logInfo("dialog requester is " + f.getClass().getSimpleName());
        }
    }

    /**
     * Finishes the activity when the local shutdown broadcast arrives. It keeps the activity as a
     * BaseDialogActivity because it only needs finish().
     */
    public final class ShutdownReceiver extends BroadcastReceiver {

        final BaseDialogActivity activity;

        public ShutdownReceiver(BaseDialogActivity act) {
            activity = act;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("EYEGUIDECFACTIVITY_SHUTDOWN".equals(intent.getAction())) {
                AppLog.logInfo("received EYEGUIDECFACTIVITY_SHUTDOWN");
                activity.finish();
            }
        }
    }
}

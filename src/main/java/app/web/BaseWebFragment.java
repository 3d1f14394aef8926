/*
 * Provides the base for web-page fragments whose host activity must implement
 * EgcfFragmentListener, which onAttach checks. Most UI work (titles, dialogs, banners, splash id,
 * refresh listener) is handed to that listener. onCreateView reads page options from the "uri"
 * argument and lets the subclass build the view in createWebView. onResume either starts a
 * PreloadTask, which runs preloadData off the main thread and then dismisses the request dialog,
 * may show a splash and refreshes the menu, or goes straight to maybeShowSplash and refreshMenu.
 * onPause and onDestroy cancel that task, and onPause also dismisses the tracked dialogs; uri,
 * preloadTask, bannerRequest and dialogs are the state these steps share.
 */
package app.web;

import app.content.AdManager;
import app.exhibit.BannerRequest;
import app.exhibit.HomeEntry;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.model.Item;
import app.ui2.BaseDialogActivity;
import app.util.AppUris;
import app.util.AppUtils;
import app.util.FontUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BaseWebFragment extends SafeIntentFragment {

    private final boolean initialized = true;
    /**
     * Built from the uri on the first onResume that finds it null and shown through the listener;
     * onDestroy removes it and sets it back to null.
     */
    protected BannerRequest bannerRequest;

    /**
     * Set from the "uri" argument in onCreateView; while null, getSplashId, parseBanner and
     * shouldShowSplash give null or false.
     */
    protected Uri uri;
    /**
     * True from onCreate until onStop.
     */
    protected boolean created = false;
    protected String title;
    protected boolean noTracking = false;
    protected boolean noSplash = false;
    protected boolean reload = false;
    /**
     * Random per fragment instance; it keys the refresh listener and banner requests and tags
     * every lifecycle log line.
     */
    protected final UUID instanceId = UUID.randomUUID();
    protected EgcfFragmentListener listener;
    /**
     * Non-null while a preload is in flight; cleared when a result is handled, and cancelled by
     * onPause, onDestroy and cancelPreload.
     */
    private PreloadTask preloadTask;
    /**
     * Dialogs opened through showDialog, kept so onPause can dismiss them all and empty the list.
     */
    protected List dialogs = new ArrayList();

    /**
     * Dismisses the request dialog before logging, and catches errors from the subclass hook
     * onPreloadError so a failing hook is only logged.
     */
    private void onPreloadFailed(Exception e) {

        dismissRequest();

        AppLog.logThrowableMessage(getClass().toString() + " Preload task failed", e);

        try {
            preloadTask = null;
            onPreloadError(e);
        } catch (Exception innerException) {
            AppLog.logSourceError(this.getClass(), innerException);
        }
    }

    /**
     * The task is cleared first, and errors from onPreload are logged but not rethrown, so the
     * dismiss, splash and menu refresh still run after a faulty subclass preload hook.
     */
    private void onPreloadSucceeded() {

        preloadTask = null;

        try {
            onPreload();
        } catch (Exception e1) {
            AppLog.logSourceError(this.getClass(), e1);
        }

        dismissRequest();
        maybeShowSplash();
        onPostRefresh();
    }

    /**
     * Compares the lower-cased absolute path against six suffixes. For example "/x/Report.DOCX"
     * becomes "/x/report.docx" and matches, while "/x/a.pdf" does not.
     */
    public static boolean isOfficeFile(final File target) {
        final String filePath = target.getAbsolutePath().toLowerCase();
        return filePath.endsWith(".docx") || filePath.endsWith(".doc") ||
                filePath.endsWith(".xls") || filePath.endsWith(".xlsx") ||
                filePath.endsWith(".ppt") || filePath.endsWith(".pptx");
    }

    /**
     * Registered as the refresh listener in onCreateView when shouldShowSplash is true; the
     * clicked view is ignored and the listener's screen refresh runs instead.
     */
    private void onSplashReady(View view) {
        refreshPage();
    }

    /**
     * Five seconds later, if the host activity still shows a dialog and its id is 14 (the id
     * maybeShowSplash requests), dismisses the request and advances AdManager to its next nag. The
     * cast means a host that is not a BaseDialogActivity throws ClassCastException here.
     */
    private void scheduleFirstRunCheck() {

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        if (getActivity() != null && ((BaseDialogActivity) getActivity()).getCurrentDialog() != null) {
                            // is splash visible?
                            if (((BaseDialogActivity) getActivity()).getDialogId() == 14) {
                                dismissRequest();
                                AdManager.getInstance().nextNag();
                            }
                        }
                    }
                },
                5000);
    }

    /**
     * Same check as scheduleFirstRunCheck, but after ten seconds, for dialog id 23, and without
     * advancing the nag.
     */
    private void scheduleSecondRunCheck() {
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        if (getActivity() != null && ((BaseDialogActivity) getActivity()).getCurrentDialog() != null) {
                            // is splash visible?
                            if (((BaseDialogActivity) getActivity()).getDialogId() == 23) {
                                dismissRequest();
                            }
                        }
                    }
                },
                10000);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        AppLog.logInfo(getClass().getSimpleName() + " onAttach " + instanceId);

        // Many methods call listener without a null check, so any other host fails here at once
        // instead of later.
        if (!(activity instanceof EgcfFragmentListener)) {
            throw new ClassCastException(activity.toString() + " must implement EgcfFragmentListener");
        }

        this.listener = (EgcfFragmentListener) activity;
    }

    /**
     * Returns a request only when the "bannerId" query parameter is non-empty; the destination may
     * be null. For "...?bannerId=7&bannerDestination=top" this yields BannerRequest("7", "top",
     * instanceId, null).
     */
    protected BannerRequest parseBanner(final Uri uri) {
        if (uri == null) {
            return null;
        }

        final String bannerAppWorkId = uri.getQueryParameter("bannerId");
        final String bannerDestination = uri.getQueryParameter("bannerDestination");
        if (!TextUtils.isEmpty(bannerAppWorkId)) {
            return new BannerRequest(bannerAppWorkId, bannerDestination, instanceId, null);
        }
        return null;
    }

    /**
     * Default creates no dialog and returns null.
     */
    public Dialog onCreateDialog(int id, Bundle bundle) {
        return null;
    }

    /**
     * Shows the error dialog and returns null when AppUris.isNotBookmarkedEntry is false, so
     * callers must handle a null result.
     */
    protected Uri resolveUri(final Item navEntry) {
        if (!AppUris.isNotBookmarkedEntry(navEntry)) {
            showErrorDialog(navEntry);
            return null;
        }
        return AppUris.uriForEntry(navEntry);
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logInfo(getClass().getSimpleName() + " onCreate " + instanceId);
        created = true;
    }

    public EgcfFragmentListener getListener() {
        return listener;
    }

    /**
     * Null when no uri is set or it has no "splashId" parameter.
     */
    protected String getSplashId() {
        if (uri != null) {
            return uri.getQueryParameter("splashId");
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logInfo(getClass().getSimpleName() + " onCreateView " + instanceId);
        setHasOptionsMenu(true);
        // Without arguments the uri and the flags keep their current values (null and false on a
        // fresh instance).
        if (getArguments() != null) {
            this.uri = Uri.parse(getArguments().getString("uri"));
            title = uri.getQueryParameter("title");

            // Either source can switch the flag on: "noSplash=true" in the query (parseBoolean is
            // case-insensitive, so "1" gives false), or the mere presence of the argument key,
            // whatever its value.
            noSplash = Boolean.parseBoolean(uri.getQueryParameter("noSplash"));
            if (getArguments().containsKey("noSplash")) {
                noSplash = true;
            }

            noTracking = Boolean.parseBoolean(uri.getQueryParameter("noTracking"));
            if (getArguments().containsKey("noTracking")) {
                noTracking = true;
            }
            reload = Boolean.parseBoolean(uri.getQueryParameter("reload"));
        }

        View view = null;
        // A failure in createWebView is logged, not rethrown; the view then stays null and null is
        // returned.
        try {
            view = createWebView(inflater, container, savedInstanceState);
        } catch (Exception e) {
            // For inflate errors, WebView availability is logged as well to help diagnose the
            // failure.
            if (AppLog.isInflateError(e)) {
                AppLog.logInfo("webview installed: " + AppUris.isWebViewInstalled());
                AppLog.logInfo("webview available: " + AppUris.hasWebViewFeature());
            }
            AppLog.logUnknownThrowable(e);
        }

        updateTitle(title);

        FontUtils.applyFont(view);

        // A refresh listener is set only for a page other than the listener's current uri;
        // otherwise null is set under this instance id.
        if (shouldShowSplash()) {
            listener.setRefreshListener(instanceId, (view1) -> onSplashReady(view1));
        } else {
            listener.setRefreshListener(instanceId, null);
        }
        return view;
    }

    protected abstract View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception;

    public Uri getUri() {
        return uri;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.logInfo(getClass().getSimpleName() + " onDestroy " + instanceId);

        try {
            // The field is read into a local first; cancelTask also sets the task's own flag so
            // any late result is ignored.
            final PreloadTask currentTask = preloadTask;
            if (currentTask != null) {
                currentTask.cancelTask(true);
            }

            BannerRequest currentRequest = bannerRequest;
            if (currentRequest != null) {
                listener.removeBanner(currentRequest);
            }

            bannerRequest = null;

        } catch (Exception e) {
            AppLog.logSourceError(getClass(), e);
        }
    }

    /**
     * Default handles nothing and returns false.
     */
    public boolean handleMenuItem(MenuItem item) {
        return false;
    }

    /** A click on an item of the menu that the activity's toolbar shows for this page. */
    public boolean onToolbarItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /** The activity's toolbar shows this page's menu again. */
    public void onTabMenuCreated(Menu menu) {
        tintMenuItems(menu);
    }

    /** Hide the soft keyboard */
    protected void hideKeyboard() {
        try {
            if (getActivity() != null) {
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Does nothing when detached or when there is no view; any exception is only
                // logged.
                if (inputManager != null && getView() != null) {
                    inputManager.hideSoftInputFromWindow(
                            getView().getWindowToken(),
                            0);
                }
            }
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    /**
     * Changes only VISIBLE views; an INVISIBLE view stays as it is.
     */
    protected void hideView(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.logInfo(getClass().getSimpleName() + " onDetach " + instanceId);
    }

    /**
     * True only when a uri is set and it differs from the uri the listener reports as current.
     */
    protected boolean shouldShowSplash() {
        return uri != null && !uri.equals(listener.getCurrentUri());
    }

    protected void onPreloadError(final Exception e) {

    }

    protected void onPreload() {
    }

    /**
     * Result of refreshScreen is discarded.
     */
    protected void refreshPage() {
        listener.refreshScreen();
    }

    @Override
    public void onPause() {
        AppLog.logInfo(getClass().getSimpleName() + " onPause " + instanceId);
        super.onPause();

        // The request dialog and tracked dialogs are closed, the list is emptied, then any running
        // preload is cancelled so its result cannot reach a paused fragment; the next onResume
        // creates a fresh task.
        dismissRequest();

        // The raw list is cast on each read; it only receives Dialogs through showDialog.
        for (final Dialog dialog : (List<Dialog>) dialogs) {
            dialog.dismiss();
        }

        dialogs.clear();

        try {
            final PreloadTask currentTask = preloadTask;
            if (currentTask != null) {
                currentTask.cancelTask(true);
            }
        } catch (Exception e) {
            AppLog.logSourceError(this.getClass(), e);
        }
    }

    /**
     * Runs after a successful preload, so the menu and fonts reflect the loaded data.
     */
    protected void onPostRefresh() {
        refreshMenu();
        FontUtils.applyFont(getView());
    }

    protected abstract void configureMenu(Menu menu);

    public void onDialogDismissed(int id, Dialog dialog) {

    }

    protected void preloadData() throws Exception {
    }

    /**
     * configureMenu always runs; tinting is skipped when the configured foreground colour is 0,
     * otherwise every item gets the colour.
     */
    public void tintMenuItems(Menu menu) {
        configureMenu(menu);

        int tintColor = FeatureConfig.getNavBarFgColor();
        if (tintColor == 0) {
            return;
        }

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem menuItem = menu.getItem(i);
            AppUtils.tintMenuItem(menuItem, tintColor);
        }
    }

    /**
     * Safe to call after detach: a null activity is logged with the caller stack and the method
     * returns; a non-null host is cast to EgcfFragmentActivity.
     */
    protected final void refreshMenu() {
        EgcfFragmentActivity hostingActivity = (EgcfFragmentActivity) getActivity();

        if (hostingActivity == null) {
            AppLog.logInfo("activity is null in refreshMenu()");
            AppLog.logCallerStack();
            return;
        }

        final Menu menu = hostingActivity.getMenuFor(this);
        if (menu != null) {
            tintMenuItems(menu);
        }
    }

    @Override
    public void onResume() {
        AppLog.logInfo(getClass().getSimpleName() + " onResume " + instanceId);

        if (shouldPreload()) {
            // Splash visibility is only known for an EgcfFragmentActivity host; any other host
            // counts as no splash.
            boolean splashVisible = getActivity() instanceof EgcfFragmentActivity &&
                    ((EgcfFragmentActivity)
                            getActivity()).isSplashShown();

            // The default dialog (id 1) is requested only if the subclass says the preload is
            // needed and no splash is on screen, so the two do not overlap.
            if (isPreloadNeeded() && !splashVisible) {
                requestDefaultDialog();
            }
            // A new task per resume; the serial executor runs preloads one after another rather
            // than in parallel.
            preloadTask = new PreloadTask();
            preloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            maybeShowSplash();
        }

        // The banner is parsed and shown at most once until onDestroy clears it, so later resumes
        // do not show it again.
        if (bannerRequest == null) {
            bannerRequest = parseBanner(uri);
            if (bannerRequest != null) {
                listener.showBanner(bannerRequest);
            }
        }

        // With a preload, the menu refresh waits for onPostRefresh after success.
        if (!shouldPreload()) {
            refreshMenu();
        }

        // The splash id, possibly null, is sent to the listener only on the first resume of a page
        // without noSplash; setting the flag stops repeats.
        if (!noSplash) {
            noSplash = true;
            String splashId = getSplashId();
            listener.setSplashId(splashId);
        }

        super.onResume();
    }

    protected abstract boolean shouldPreload();

    protected abstract boolean isPreloadNeeded();

    @Override
    public void onStop() {
        super.onStop();
        AppLog.logInfo(getClass().getSimpleName() + " onStop " + instanceId);
        // Marks the fragment as no longer created once stopped.
        created = false;
    }

    public void setNoTracking(boolean noTracking) {
        this.noTracking = noTracking;
    }

    /**
     * Only a non-empty "title" parameter changes the title; otherwise the current one stays.
     */
    protected void applyTitleFromUri(Uri linkUri) {
        if (linkUri != null) {
            final String bannerLinkTitle = linkUri.getQueryParameter("title");
            if (!TextUtils.isEmpty(bannerLinkTitle)) {
                updateTitle(bannerLinkTitle);
            }
        }
    }

    /**
     * A null title is sent as ""; nothing happens while no listener is attached.
     */
    protected void updateTitle(String newTitle) {
        if (listener != null) {
            listener.setFragmentTitle(this, newTitle == null ? "" : newTitle);
        }
    }

    /**
     * Runs preloadData in the background and returns its exception as the result instead of
     * throwing; onPostExecute then routes null to success and non-null to failure on the main
     * thread.
     */
    protected final class PreloadTask extends AsyncTask<Object, Object, Exception> {

        /**
         * Set by cancelTask and checked in onResult so a cancelled task reports nothing.
         */
        private boolean cancelled = false;

        public boolean cancelTask(boolean mayInterruptIfRunning) {
            cancelled = true;
            return super.cancel(mayInterruptIfRunning);
        }

        @Override
        protected Exception doInBackground(Object... params) {
            try {
                preloadData();
            } catch (Exception e) {
                return e;
            }

            return null;
        }

        protected void onResult(Exception result) {
            if (!cancelled) {
                if (result != null) {
                    onPreloadFailed(result);
                } else {
                    onPreloadSucceeded();
                }
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            onResult(e);
        }
    }

    /**
     * Added to the list before showing so onPause can dismiss it.
     */
    protected void showDialog(Dialog dialog) {
        dialogs.add(dialog);
        dialog.show();
    }

    public void requestDialog(final int id) {
        requestDialog(id, null);
    }

    /**
     * The fragment only asks the listener to show dialog id with args; the host decides how to
     * show it.
     */
    public void requestDialog(final int id, final Bundle args) {
        AppLog.logInfo(getClass().getSimpleName() + " show request: " + instanceId + " " + id);
        listener.showFragment(this, id, args);
    }

    /**
     * The neutral button passes AppUris.innovationGuideUri() to the listener's onCallRequested; OK
     * and outside taps just close the dialog.
     */
    protected void showErrorDialog(final Item navEntry) {
        final Dialog dialog = new AlertDialog.Builder(
                getContext()).setMessage(R.string.ui_entryNotBookmarked).
                setTitle(R.string.ui_errorTitle).
                setNeutralButton(R.string.ui_contact,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onCallRequested(AppUris.innovationGuideUri());
                            }
                        }
                )
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                )
                .setCancelable(true)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Contract the host activity must meet; onAttach rejects any other activity.
     */
    public interface EgcfFragmentListener {
        void resetState();

        void setHomeButtonEnabled(boolean enabled);

        void setFullscreen(boolean isFullscreen);

        boolean isListVisible();

        void showHome();

        Uri getCurrentUri();

        void removeBanner(BannerRequest currentRequest);

        Context getContext();

        String getStringFor(HomeEntry.EntryType entryType);

        void reload(Uri itemUri);

        void openUri(Uri uri);

        void showFragment(BaseWebFragment fragment, int id, Bundle args);

        ListAdapter getAdapter();

        int getCurrentPosition();

        boolean isSplashShown();

        Uri getStartUri();

        void onCallRequested(Uri callRequest);

        /**
         * Keyed by the fragment's instance id; null is passed when no splash refresh is wanted.
         */
        void setRefreshListener(UUID identifier, View.OnClickListener listener);

        void setNavigationOnClickListener(View.OnClickListener listener);

        void setBadgeText(String newTitle);

        void setFragmentTitle(Fragment fragment, String newTitle);

        void showBanner(BannerRequest request);

        void setSplashId(String splashId);

        boolean refreshScreen();

        void showListDialog(Uri itemUri, ListAdapter adapter, int title);

        void dismissFragment(BaseWebFragment baseWebFragment);
    }

    /**
     * showSplashIfNeeded runs first; only if it requested nothing is dialog 14 requested, and then
     * only when isSplashAllowed (true by default) and AdManager reports a displayable nag, with a
     * five-second check that closes it again.
     */
    public void maybeShowSplash() {
        if (!showSplashIfNeeded() && isSplashAllowed() && AdManager.getInstance().isNagDisplayable()) {
            requestDialog(14);
            scheduleFirstRunCheck();
        }
    }

    /**
     * Uses the application's static debugFlag as a per-process latch: the first call sets it, and
     * only that call can request dialog 23, when AdManager has a popup file. Later calls and the
     * no-file case return false.
     */
    public boolean showSplashIfNeeded() {
        if (!EyeGuideCFApp.debugFlag) {
            // checked only once per process
            EyeGuideCFApp.debugFlag = true;
            if (AdManager.getInstance().getPopupFile() != null) {
                requestDialog(23);
                scheduleSecondRunCheck();
                return true;
            }
        }
        return false;
    }

    public void requestDefaultDialog() {
        requestDialog(1);
    }

    protected void showView(View targetView) {
        if (targetView != null && targetView.getVisibility() == View.GONE) {
            targetView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Default allows the splash; subclasses may override.
     */
    public boolean isSplashAllowed() {
        return true;
    }

    /**
     * Does nothing if the view or handler is null; otherwise posts the update, hiding the view for
     * null or empty text and showing it otherwise, with the text set on TextView targets.
     */
    protected void setTextOrHide(Handler handler, final View target, final String text) {
        if (target == null || handler == null) {
            return;
        }

        handler.post(
                new Runnable() {
                    public void run() {
                        if (TextUtils.isEmpty(text)) {
                            target.setVisibility(View.GONE);
                        } else {
                            target.setVisibility(View.VISIBLE);
                            if (target instanceof TextView) {
                                ((TextView) target).setText(text);
                            } else if (target instanceof Button) {
                                ((Button) target).setText(text);
                            }
                        }
                    }
                });
    }

    public void onBeforeLoad() {

    }

    public void onAfterLoad() {

    }

    /**
     * Inflates the button without attaching it, then adds it to the container found by
     * containerId, makes it visible and wires the click listener.
     */
    protected FloatingActionButton createFab(LayoutInflater inflater, RelativeLayout layout, int containerId, View.OnClickListener onClickListener) {
        ViewGroup fabContainer = layout.findViewById(containerId);
        FloatingActionButton myFab = (FloatingActionButton) inflater.inflate(R.layout.fab, fabContainer, false);
        if (myFab != null) {
            fabContainer.addView(myFab);
            myFab.setVisibility(View.VISIBLE);
            myFab.setOnClickListener(onClickListener);
        }
        return myFab;
    }

    /**
     * Cancels the running preload, if any, so its result is ignored; the field itself is left set.
     */
    protected void cancelPreload() {
        PreloadTask task = preloadTask;
        if (task != null) {
            task.cancelTask(true);
        }
    }

    public abstract int getLayoutResId();

    /**
     * Asks the listener to dismiss this fragment's request; it is called on preload results, in
     * onPause and by the delayed splash checks.
     */
    public synchronized final void dismissRequest() {
        AppLog.logInfo(getClass().getSimpleName() + " dismiss request: " + instanceId);
        listener.dismissFragment(this);
    }

}

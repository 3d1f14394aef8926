/*
 * Shows one piece of content in a WebView, chosen from the fragment's uri. handleUri sorts the uri
 * into a local file url, a remote httpUrl or inline HTML. createWebView then builds the
 * InAppWebViewClient, restores saved scroll and accordion state, applies settings and loads
 * whichever of the three was found. The inner chrome client handles fullscreen custom views,
 * progress, page titles (which also drive analytics) and media permission requests; those requests
 * wait in pendingPermissionRequest until the runtime permission callbacks answer them. Menu items,
 * the back key and the lifecycle callbacks all read this shared state: the controller's error
 * flag, the bookmark flags and the current url.
 */
package app.web;

import app.bookmark.Bookmark;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.oauth.SyncManager;
import app.ui.CachedFileImageView;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.HtmlUtils;
import app.util.HttpUtils;
import app.util.PermissionBase;
import app.util.PermissionHelper;
import app.util.AppUris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.ObservableWebView;

import matchmaking.MatchmakingManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class WebFragment extends BaseWebFragment implements KeyDownListener {

    /**
     * Holds the fullscreen view supplied by the chrome client; it is visible only while customView
     * is non-null.
     */
    private FrameLayout customViewContainer;

    /**
     * Non-null exactly while a custom view is on screen. It is used to refuse a second custom view
     * and to undo the swap on hide.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * A media permission request from the page that waits while runtime permissions are asked. The
     * permission callbacks grant or deny it and then clear it.
     */
    private PermissionRequest pendingPermissionRequest;

    protected ObservableWebView webView;
    protected FrameLayout progressLayout;
    private String pageTitle;

    private String url;

    CachedFileImageView backgroundView;
    String httpUrl;
    /**
     * Set only by loadHttpUrl, so the progress layout is toggled only for remote pages.
     */
    private boolean showProgress;
    /**
     * Non-null while a feedback upload runs; it is cleared in onPostExecute and cancelled in
     * onStop.
     */
    private FeedbackTask feedbackTask;
    private InAppWebViewClient webController;

    private boolean bookmarkDisabled = false;
    private boolean isHomePage = false;
    protected boolean pageFinished = false;

    /**
     * Runs after webController exists, because it writes into it. Scroll is restored only when
     * both keys are present, and accordion state is read only inside that branch. A bundle saved
     * while webView was null has no scroll keys, so its htmlState is ignored.
     */
    private void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        if (bundle.containsKey("scrollX") && bundle.containsKey("scrollY")) {
            int scrollX = bundle.getInt("scrollX");
            int scrollY = bundle.getInt("scrollY");

            webController.setScrollX(scrollX);
            webController.setScrollY(scrollY);

            if (bundle.containsKey("htmlState")) {
                String htmlState = bundle.getString("htmlState");
                webController.setAccordionState(htmlState);
            }
        }
    }

    private void refreshController() {
        webController.subscribeRss();
    }

    private boolean isRssFeedPage() {
        Object urlParts[] = EyeGuideCFApp.getInstance().getListConfig().getArray("rssFeedPages");

        if (urlParts != null) {
            if (!TextUtils.isEmpty(url)) {
                try {
                    Uri uri = Uri.parse(url);
                    String lastPart = uri.getLastPathSegment();
                    for (Object part : urlParts) {
                        if (part.equals(lastPart)) {
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    // A parse failure is logged and the page is treated as not a feed page.
                    AppLog.logUnknownThrowable(ex);
                }
            }
            return false;
        } else {
            return isHomePage;
        }
    }

    private void updateZoomControls(WebView searchView) {
        boolean useControls = uri.getQueryParameter("zoomEnabled") != null;
        if (!useControls) {
            if (!TextUtils.isEmpty(url) && (AppUris.urlWithoutQuery(url).toLowerCase(Locale.ROOT).endsWith(".png") ||
                    AppUris.urlWithoutQuery(url).toLowerCase(Locale.ROOT).endsWith(".jpg"))) {
                useControls = true;
            } else if (!TextUtils.isEmpty(httpUrl)) {
                useControls = AppUris.urlWithoutQuery(httpUrl).toLowerCase(Locale.ROOT).endsWith(".png") ||
                        AppUris.urlWithoutQuery(httpUrl).toLowerCase(Locale.ROOT).endsWith(".jpg");
            } else {
                useControls = false;
            }
        }
        searchView.getSettings().setBuiltInZoomControls(useControls);
    }

    private void flushCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Writes in-memory cookies to persistent storage so the remote session survives the app
        // being stopped.
        cookieManager.flush();
    }

    /**
     * The explicit title from the uri wins over the document title. The method returns null when
     * either the url or the title is empty, and configureMenu then hides the bookmark item.
     */
    private Bookmark buildBookmark() {
        String bookmarkUrl = currentUrl();
        String bookmarkTitle = this.title;

        if (TextUtils.isEmpty(title)) {
            bookmarkTitle = this.pageTitle;
        }
        if (!TextUtils.isEmpty(bookmarkUrl) && !TextUtils.isEmpty(bookmarkTitle)) {
            return new Bookmark(bookmarkTitle, bookmarkUrl);
        }

        return null;
    }

    private void loadHttpUrl() {
        // The prefix check also matches "https", so the progress layout shows for both schemes. It
        // is hidden again by onProgressChanged once progress reaches 100.
        if (httpUrl.startsWith("http")) {
            showProgress = true;
            webController.setProgressEnabled(true);
            progressLayout.setVisibility(View.VISIBLE);
        }
        onLoadStart(webView);
        loadUrlInView(webView, httpUrl);
    }

    private void loadHtmlData(String htmlData) {
        // Inline HTML is excluded from analytics tracking in onReceivedTitle.
        noTracking = true;
        onPageStarted(webView);
        String baseUrl = uri.getQueryParameter("baseUrl");
        // With a baseUrl parameter, the HTML is passed through unchanged and relative links
        // resolve against that base. Otherwise it is percent-encoded, because loadData without
        // base64 reads its string as URL-encoded data, where characters such as '#' or '%' would
        // cut or corrupt the content.
        if (baseUrl != null) {
            webView.loadDataWithBaseURL(baseUrl, htmlData, "text/html", "utf-8", null);
        } else {
            String encoded = Uri.encode(htmlData);
            webView.loadData(encoded, "text/html; charset=utf-8", null);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onDialogDismissed(DialogInterface dialog) {

    }

    /**
     * The order of preference is the local url, then the WebView's live url (which follows
     * navigation) falling back to httpUrl before anything has loaded, then the live url for inline
     * HTML. The result goes through AppUris.localUriFromPath, and the method returns null if no
     * url is known.
     */
    private String currentUrl() {
        String bookmarkUrl;
        if (!TextUtils.isEmpty(this.url)) {
            bookmarkUrl = this.url;
        } else if (!TextUtils.isEmpty(httpUrl)) {
            String url = webView.getUrl();
            bookmarkUrl = url != null ? url : httpUrl;
        } else {
            bookmarkUrl = webView.getUrl();
        }

        return bookmarkUrl != null ? AppUris.localUriFromPath(bookmarkUrl)  : null;
    }

    /**
     * The default dialog stays up until the task's onPostExecute dismisses it. SERIAL_EXECUTOR is
     * process-wide, so uploads run one at a time.
     */
    private void sendFeedback(String body, String subject) {
        requestDefaultDialog();
        feedbackTask = new FeedbackTask(body, subject);
        feedbackTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * The menu is refreshed so the bookmark icon reflects the saved status. Any failure is logged
     * and not passed on to the menu handler.
     */
    private void addBookmark() {
        try {
            Bookmark bookmark = buildBookmark();

            if (bookmark != null) {
                SyncManager.getInstance().saveAppointment(bookmark);
                refreshMenu();
            }

        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    protected void evaluateScript(String script) {
        // A null callback means the script's result is discarded.
        webView.evaluateJavascript(script, null);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_page;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the drawable and the reference so the image view is not held after the view
        // hierarchy is gone.
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        if (item.getItemId() == R.id.action_bookmark) {
            addBookmark();
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            Bundle bundle = new Bundle();
            bundle.putString("uri", currentUrl());
            // Share hands the current url to the dialog under the key "uri". Returning false for
            // other items lets other handlers process them.
            requestDialog(13, bundle);
            return true;
        } else if (item.getItemId() == R.id.action_home) {
            listener.openUri(AppUris.registrationUri());
            return true;
        } else {
            return false;
        }
    }

    protected String getPageTitle() {
        return pageTitle;
    }

    protected InAppWebViewClient getWebClient() {
        return webController;
    }

    /**
     * Does nothing without a bgImage parameter. The image is inserted at index 0 so it sits behind
     * the WebView, and the WebView background is made transparent so the image shows through.
     */
    void addBackgroundImage(View view) {
        String bgImage = uri.getQueryParameter("bgImage");
        if (!TextUtils.isEmpty(bgImage)) {
            backgroundView = new CachedFileImageView(getActivity(), bgImage);
            backgroundView.setAlignmentY(FeatureConfig.getBgImageAlign());
            RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            backgroundView.setLayoutParams(lay);
            webView.setBackgroundColor(0x00000000);
            RelativeLayout parent = view.findViewById(R.id.page_container);
            if (parent != null) {
                parent.addView(backgroundView, 0);
            }
        }
    }

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.empty_webview, container, false);

        webView = (ObservableWebView) view.findViewById(R.id.webView);
        customViewContainer = (FrameLayout) view.findViewById(R.id.customViewContainer);
        progressLayout = view.findViewById(R.id.progressLayout);

        // Missing arguments abort creation, because everything below depends on them.
        if (getArguments() == null) {
            throw new IllegalArgumentException("args must not be null");
        }

        // The controller must exist before restoreState and handleUri, since both write into it.
        webController = new InAppWebViewClient(this, webView);
        webController.setLoadingView(progressLayout);
        webController.setPageFinishedListener(this::onPageFinished);
        webController.setErrorListener(this::onReceivedError);
        webController.setFeedbackListener(this::sendFeedback);
        webController.setUrlInterceptor(this::shouldOverrideUrlLoading);

        restoreState(savedInstanceState);
        // If the feature setting turns bookmarks off, the uri cannot turn them back on. handleUri
        // may still disable them for inline HTML.
        bookmarkDisabled = !EyeGuideCFApp.getInstance().getFeatureSettings().getBoolean("bookmarksEnabled", true);
        if (!bookmarkDisabled) {
            bookmarkDisabled = AppUris.isTrueString(uri.getQueryParameter("bookmarkDisabled"));
        }
        isHomePage = uri.equals(listener.getStartUri());

        String hint = uri.getQueryParameter("hint");
        if (!TextUtils.isEmpty(hint)) {
            Toast.makeText(getContext(), hint, Toast.LENGTH_LONG).show();
        }

        // Runs before configureWebView because hasUrl and the zoom decision both depend on the url
        // and httpUrl fields it sets.
        String htmlData = handleUri(uri);

        boolean hasUrl = !TextUtils.isEmpty(url) || !TextUtils.isEmpty(httpUrl);

        configureWebView(webView, hasUrl);

        webView.setWebViewClient(getWebClient());
        webView.setWebChromeClient(new FragmentChromeClient());

        // The order of precedence is local url, then remote url, then inline HTML. Remote pages
        // get no background image.
        if (!TextUtils.isEmpty(url)) {
            loadUrlFromSettings(view);
            addBackgroundImage(view);
        } else if (!TextUtils.isEmpty(httpUrl)) {
            loadHttpUrl();
        } else if (!TextUtils.isEmpty(htmlData)) {
            loadHtmlData(htmlData);
            addBackgroundImage(view);
        }

        return view;
    }

    /**
     * The query is stripped from the local url before loading, and an empty header map is sent.
     * onBeforeLoadUrl lets subclasses adjust the WebView first.
     */
    protected void loadUrlFromSettings(View view) {
        HashMap<String, String> extraHeaders = new HashMap<>();
        onBeforeLoadUrl(webView);
        webView.loadUrl(AppUris.urlWithoutQuery(url), extraHeaders);
    }

    @Override
    protected boolean isPreloadNeeded() {
        return false;
    }

    protected void requestMediaPermission() {
        // Video is checked first; audio is asked for here only when no video is requested. For a
        // request with both, the audio prompt follows the camera grant in onPermissionGranted.
        if (Arrays.asList(pendingPermissionRequest.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            PermissionHelper.requestCameraPermission(this, -1);
        } else if (Arrays.asList(pendingPermissionRequest.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            PermissionHelper.requestAudioPermissions(this, -1);
        }
    }

    /**
     * HtmlUtils applies its defaults first, then DOM storage and database are enabled and
     * universal file-URL access is turned off. Zoom is set last, because it reads fields that
     * handleUri filled in.
     */
    protected void configureWebView(WebView view, boolean external) {
        HtmlUtils.applyDefaultSettings(view, external);

        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setAllowUniversalAccessFromFileURLs(false);

        updateZoomControls(view);
    }

    protected boolean canBookmark() {
        return !bookmarkDisabled;
    }

    protected boolean canShareUrl() {
        // Sharing needs an http(s) url, no kiosk timeout and no error page on screen.
        return AppUris.hasHttpScheme(currentUrl()) &&
                !FeatureConfig.isKioskTimeoutSet() &&
                !webController.isErrorShown();
    }

    protected boolean canShowHomeAction() {
        return isHomePage && !FeatureConfig.isKioskTimeoutSet();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView along with the fragment so page timers and media stop in the
        // background.
        webView.onPause();
    }

    protected void loadUrlInView(WebView view, String url) {
        // The controller is told the target url before the load starts, so its callbacks can
        // compare against it.
        webController.setCurrentUrl(url);
        view.loadUrl(url);
    }

    protected void onPageStarted(WebView view) {

    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();

        // Background loading is restarted on each resume and stopped again in onStop.
        if (backgroundView != null) {
            AppLog.logInfo("WebFragment start backloader");
            backgroundView.startLoading();
        }
    }

    @Override
    public void configureMenu(Menu menu) {
        // Handle action buttons
        MenuItem bookmarkMenuItem = menu.findItem(R.id.action_bookmark);
        MenuItem shareMenuItem = menu.findItem(R.id.action_share);

        // The bookmark item shows only when bookmarks are allowed, the WebView exists, a bookmark
        // can be built and no error page is shown. Its icon reflects the bookmark's saved status.
        if (canBookmark() && webView != null) {
            Bookmark bookmark = buildBookmark();
            if (bookmark != null && !webController.isErrorShown()) {
                bookmarkMenuItem.setIcon(AppUtils.getStatusIconResId(bookmark.getStatus()));
                bookmarkMenuItem.setVisible(true);
            } else {
                bookmarkMenuItem.setVisible(false);
            }
        } else {
            bookmarkMenuItem.setVisible(false);
        }

        shareMenuItem.setVisible(canShareUrl());
        MenuItem homeMenuItem = menu.findItem(R.id.action_home);
        homeMenuItem.setVisible(canShowHomeAction());
    }

    protected void onLoadStart(WebView view) {

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Scroll is saved only when a WebView exists, but accordion state is always written.
        // restoreState reads that state back only when scroll keys are present.
        if (webView != null) {
            bundle.putInt("scrollX", webView.getScrollX());
            bundle.putInt("scrollY", webView.getScrollY());
        }

        bundle.putString("htmlState", webController.getAccordionState());
    }

    protected void onBeforeLoadUrl(WebView searchView) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Feed pages resubscribe on every start, so returning to the page refreshes its feed.
        if (isRssFeedPage()) {
            refreshController();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cookies are flushed only for remote pages, and only when cookie persistence is
        // configured.
        if (httpUrl != null && FeatureConfig.isPersistCookies()) {
            flushCookies();
        }

        if (feedbackTask != null) {
            // cancel(true) may interrupt a running upload. onPostExecute is then skipped, so the
            // dialog and the field are not reset there.
            feedbackTask.cancel(true);
        }

        if (backgroundView != null) {
            backgroundView.stopLoading();
        }
    }

    protected void onReceivedError(WebView view, int webResourceErrorCode, String webResourceErrorDescription, String failingUrl) {

    }

    /**
     * Registered as the controller's url interceptor. The base returns false; subclasses override
     * this to take over particular navigations.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
        return false;
    }

    protected void onPageFinished(WebView view) {
        pageFinished = true;
        // The fragment's original uri, not the page's current url, is handed to deep-link
        // handling.
        MatchmakingManager.getInstance().handleDeepLink(uri);
    }

    /**
     * Posts the feedback text to the configured crash-report url and reports the outcome with a
     * toast.
     */
    public class FeedbackTask extends AsyncTask<Object, Integer, Object> {
        final String body;
        final String subject;
        String feedbackUrl;

        FeedbackTask(String body, String subject) {
            this.body = body;
            this.subject = subject;
            feedbackUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("crashreport_url");
            // "$(NAME)" in the configured url is replaced by a generated file name for this
            // upload.
            feedbackUrl = feedbackUrl.replace("$(NAME)", AppLog.LogFileWriter.buildFileName("feedback"));

            // The subject is prefixed with the localized feedback label. appendQueryParameter
            // encodes it; "Login", for example, becomes subject=<label>%3A%20Login.
            if (!TextUtils.isEmpty(subject)) {
                String subj = String.format("%s: %s", EyeGuideCFApp.getInstance().getString(R.string.feedback_link), subject);
                feedbackUrl = Uri.parse(feedbackUrl).buildUpon().appendQueryParameter("subject", subj).toString();
            }
        }

        @Override
        protected Object doInBackground(Object... context) {
            StringBuffer response = new StringBuffer();

            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                HttpUtils.postBytes(feedbackUrl, body.getBytes(), "application/octet-stream", response);
            } catch (Exception exc) {
                AppLog.logThrowable(FeedbackTask.class, exc);
                // The exception is returned as the result, so a non-null value in onPostExecute
                // means failure and null means success.
                return exc;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object response) {
            // Runs on the UI thread. It clears the field first so onStop does not cancel a task
            // that has already finished.
            feedbackTask = null;
            dismissRequest();
            if (response != null) {
                Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), getString(R.string.feedback_failure), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), getString(R.string.feedback_success), Toast.LENGTH_LONG).show();
                // Only a successful upload asks the listener to refresh the screen.
                listener.refreshScreen();
            }
        }
    }

    /**
     * Sets url or httpUrl from the uri and returns inline HTML only for the stringdata case; it
     * returns null otherwise. App-scheme uris are read from their parameters. http and https uris
     * become httpUrl, file uris are used as they are, and any other scheme or no scheme maps the
     * path into web resource storage.
     */
    protected String handleUri(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String fragment = uri.getFragment();
        String htmlData = null;

        if (!TextUtils.isEmpty(scheme)) {
            if (AppUris.isAppScheme(scheme)) {
                String searchQuery = uri.getQueryParameter("q");
                // The search query is passed on for every app-scheme uri, whatever the host.
                webController.setSearchQuery(searchQuery);
                if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostZoomImage)) {
                    String srcPath = uri.getQueryParameter("path");
                    // The zoom-image host shows a stored picture, located by the path parameter.
                    url = "file://" + FileStorage.INSTANCE.getPictureFilePath(srcPath);
                } else if (host.equalsIgnoreCase(EyeGuideCFApp.getInstance().hostFavSync)) {
                    String srcPath = uri.getQueryParameter("path");
                    url = "file://" + FileStorage.INSTANCE.getWebResourcePath(srcPath);
                } else {
                    title = uri.getQueryParameter("title");

                    String extUrl = uri.getQueryParameter("url");
                    if (extUrl != null) {
                        if (extUrl.startsWith("file://")) {
                            url = extUrl;
                        } else {
                            httpUrl = uri.getQueryParameter("url");
                        }
                    } else {
                        htmlData = uri.getQueryParameter("stringdata");
                        if (htmlData != null) {
                            // Inline HTML has no address to bookmark.
                            bookmarkDisabled = true;
                        } else {
                            url = uri.getPath();
                            String query = uri.getEncodedQuery();
                            if (url != null) {
                                // if path is absolute, add file://<directory>/
                                url = "file://" + FileStorage.INSTANCE.getWebResourcePath(url);
                            }

                            if (!TextUtils.isEmpty(query)) {
                                url += "?" + query;
                            }

                            if (!TextUtils.isEmpty(fragment)) {
                                url += "#" + fragment;
                            }
                        }
                    }
                }
            } else if (scheme.equals("http") || scheme.equals("https")) {
                httpUrl = uri.toString();
            } else if (AppUris.isFileScheme(scheme)) {
                url = uri.toString();
            } else {
                url = "file://" + FileStorage.INSTANCE.getWebResourcePath(uri.getPath());
            }
        } else {
            url = "file://" + FileStorage.INSTANCE.getWebResourcePath(uri.getPath());
        }

        // A remote url always wins, so the local url is emptied.
        if (!TextUtils.isEmpty(httpUrl)) {
            url = "";
        }

        return htmlData;
    }

    protected void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
        // The title is also handed to the controller through setExternalUrl.
        webController.setExternalUrl(pageTitle);
    }

    protected void showErrorDialog(String title, String message) {
        try {
            // A fragment that is not attached has no context for a dialog, so it only logs a
            // warning.
            if (getContext() == null) {
                AppLog.logWarning("trying to show the error dialog without context");
                return;
            }
            Dialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok,
                            WebFragment::dismissDialog
                    )
                    .create();
            dialog.setOnDismissListener(WebFragment::onDialogDismissed);
            dialog.show();
        } catch (Exception exc) {
            // Any exception from building or showing the dialog is logged instead of thrown.
            AppLog.logError(exc.getMessage());
        }
    }

    protected void showErrorResource(int resourceId) {
        showErrorMessage(EyeGuideCFApp.getInstance().getString(resourceId));
    }

    /**
     * Every error message is shown under the standard error title.
     */
    protected void showErrorMessage(String message) {
        showErrorDialog(EyeGuideCFApp.getInstance().getString(R.string.dialog_error_title), message);
    }

    /**
     * An inner class, so it reads and writes the fragment's fields directly.
     */
    private class FragmentChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The orientation argument is ignored; both overloads share one path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Hides the WebView, enters fullscreen and shows the container holding the page's
            // view. The callback is kept so the WebView can be told when the view is hidden.
            customView = view;
            webView.setVisibility(View.GONE);
            listener.setFullscreen(true);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing to undo when no custom view is shown.
            if (customView == null)
                return;

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            listener.setFullscreen(false);
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            // Tells the WebView the view is gone. Clearing customView afterwards lets the next
            // show request through.
            customViewCallback.onCustomViewHidden();
            customView = null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (showProgress) {
                // Progress runs from 0 to 100; the layout is hidden once loading completes.
                if (newProgress >= 100) {
                    progressLayout.setVisibility(View.GONE);
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (getActivity() != null) {
                // The request waits here while the runtime prompt runs on the UI thread.
                pendingPermissionRequest = request;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestMediaPermission();
                    }
                });
            } else {
                // Without an activity nothing can be asked, so the request is only logged; a
                // failure while logging is ignored.
                try {
                    if (request != null && request.getOrigin() != null) {
                        AppLog.logInfo("no activity during onPermissionRequest from " + request.getOrigin().toString());
                    } else {
                        AppLog.logInfo("no activity during onPermissionRequest");
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String contentTitle) {
            super.onReceivedTitle(view, contentTitle);

            // Empty titles are ignored, so an earlier title stays in place.
            if (TextUtils.isEmpty(contentTitle)) {
                return;
            }

            // An explicit title from the uri always beats the document's own title.
            setPageTitle(!TextUtils.isEmpty(title)? title : contentTitle);

            if (created && !noTracking && uri != null && pageTitle != null) {
                try {
                    if (!TextUtils.isEmpty(httpUrl)) {
                        AnalyticsTracker.getInstance().trackUrlView(httpUrl, pageTitle);
                    } else {
                        String trackUrl = uri.getQueryParameter("trackUrl");
                        if (TextUtils.isEmpty(trackUrl)) {
                            trackUrl = uri.getQueryParameter("url");
                        }
                        if (TextUtils.isEmpty(trackUrl)) {
                            trackUrl = uri.toString();
                        }
                        AnalyticsTracker.getInstance().trackWebsiteView(
                                trackUrl,
                                title != null ? title : pageTitle);
                    }
                    noTracking = true;
                } catch (Exception e) {
                    AppLog.logUnknownThrowable(e);
                }
            }
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);

        // 3: camera request, 9: microphone request
        if (requestCode == PermissionBase.ACTION_PERMISSION_CAMERA ||
                requestCode == 9) {
            // The whole pending request is denied, not just the refused resource, and it is then
            // dropped. Other request codes go only to the base handling.
            if (pendingPermissionRequest != null) {
                pendingPermissionRequest.deny();
                pendingPermissionRequest = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the page history unless an error page is shown. Returning false lets
        // the host handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            if (!webController.isErrorShown()) {
                webView.goBack();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
       if (requestCode == PermissionBase.ACTION_PERMISSION_CAMERA) {
            if (pendingPermissionRequest != null) {
                // If audio is also requested, the audio prompt is chained and the request stays
                // pending. Otherwise every requested resource is granted at once.
                if (Arrays.asList(pendingPermissionRequest.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    PermissionHelper.requestAudioPermissions(this, -1);
                } else {
                    pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                    pendingPermissionRequest = null;
                }
                // Returns without calling the base handler once a pending request has been
                // handled. When none is pending, the code falls through to the base handler.
                return;
            }
        } else if (requestCode == 9) {
            if (pendingPermissionRequest != null) {
                // For request code 9, every resource in the pending request is granted and the
                // request is cleared.
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                pendingPermissionRequest = null;
                return;
            }
        }

        super.onPermissionGranted(requestCode);
    }

    @Override
    protected boolean shouldPreload() {
        return false;
    }
}

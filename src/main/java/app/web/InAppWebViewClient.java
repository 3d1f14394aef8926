/*
 * A WebView client that decides, link by link, whether a navigation is handled by the app or
 * loaded by the WebView, and then prepares each finished page with JavaScript. handleUrl checks
 * the URL's scheme and host in a fixed order and sends each case to a helper that opens mail,
 * intents, local files, dialogs or tracking calls. Only remote http/https/blob pages are let
 * through for loading, and that sets the downloadPending flag. The page-finished, error and SSL
 * callbacks all read that flag. onPageFinished sets pageLoaded, which releases buffered RSS counts
 * and lets loadUrlOnMainThread start loading.
 */
package app.web;

import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.util.HtmlUtils;
import app.util.HttpUtils;
import app.util.IntentFactory;
import app.util.StringUtils;

import app.web.BaseWebViewClient;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.content.PackType;
import app.content.RssFeedManager;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.ContentManager;
import de.teldatix.android.eyeguidecf.guide2015.view.UserPassInputView;
import de.teldatix.android.eyeguidecf.views.ObservableWebView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Keeps per-page state that handleUrl and the page callbacks share. The host fragment supplies the
 * context, strings and intent launching, so every dialog and toast here needs the host to still be
 * attached.
 */
public class InAppWebViewClient extends BaseWebViewClient {
    private final app.web.BaseWebFragment host;
    private final ObservableWebView webView;
    /**
     * Set by setCurrentUrl or by handleDownload. The app reload link loads it again when there is
     * no back history, and http/https/blob links reach handleDownload only while it is non-null.
     */
    private String currentUrl;
    /**
     * True while the local error page is shown. onPageFinished then skips all page scripting, and
     * the app reload link clears it and navigates away from the error page.
     */
    private boolean errorShown;
    /**
     * -1 means there is no saved position. A restore runs only when both axes differ from -1, and
     * a negative scrollY also makes the header threshold include the current scroll offset.
     */
    int scrollX = -1;
    int scrollY = -1;
    /**
     * Set when a remote page is handed to the WebView to load. It allows the local error page and
     * the SSL dialog, and it turns off the JavaScript header probing in onPageFinished.
     */
    private boolean downloadPending;
    /**
     * Becomes true at the end of onPageFinished. Until then RSS counts are buffered and
     * loadUrlOnMainThread drops its URL.
     */
    private boolean pageLoaded;
    /**
     * Counts waiting for the page to finish loading. applyRssCounts sets this to null once it has
     * pushed them into the page.
     */
    private List rssCounts;
    private String searchQuery;
    private String accordionState;
    private String externalUrl;
    /**
     * Whether the host title currently shows externalUrl. The scroll listener flips it when the
     * scroll position crosses headerBottom.
     */
    private boolean headerVisible;
    /**
     * Allows only one reload of an anchored URL. It is true right after such a reload, and the
     * next page finish resets it to false.
     */
    private boolean hashReloaded;
    /**
     * Scroll offset, in physical pixels, below which the page header counts as scrolled out of
     * view.
     */
    private float headerBottom;
    /**
     * Once set, later SSL errors are cancelled without showing a dialog.
     */
    private boolean sslErrorShown;
    private View loadingView;

    private FeedbackListener feedbackListener;
    private ReceivedErrorListener errorListener;
    private UrlInterceptor urlInterceptor;
    private PageFinishedListener pageFinishedListener;

    public InAppWebViewClient(BaseWebFragment host, ObservableWebView webView) {
        this.host = host;
        this.webView = webView;
    }
    
	/**
	 * Reads the title and date query parameters and parses the date with the fixed pattern
	 * yyyy-MM-dd in the root locale. It passes the parsed day as both the start and the end of the
	 * new event. On a ParseException nothing is tracked or launched.
	 */
	private void handleExportCalendar(Uri uri) {
        String title = uri.getQueryParameter("title");
        String date = uri.getQueryParameter("date");

        try {
            Date justDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date);

            AnalyticsTracker.getInstance().trackCalendarExport(date, title);

            launchIntent(IntentFactory.createEditEventIntentSimple(title, null, null, justDate, justDate, true));
        } catch (ParseException e) {
            e.printStackTrace();
        }
	}

    /**
     * Returns true when the link was handled here and false when the WebView should load it. For
     * example, ".../guide.PDF" puts pos on the last dot, and "PDF" matches without regard to case.
     * A query after the extension, as in "a.pdf?x=1", leaves "pdf?x=1", so that link is loaded
     * instead.
     */
    private boolean handleDownload(String url, Uri uri) {
        int pos = url.lastIndexOf('.');
        if (pos > 0 && "pdf".equalsIgnoreCase(url.substring(pos + 1))) {
            host.getListener().openUri(uri);
        } else {
            // Marks that a remote load is in progress, shows the spinner, turns tracking back on
            // and records the URL. Returning false then lets the WebView load the page itself.
            downloadPending = true;

            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }

            host.setNoTracking(false);

            currentUrl = url;
            return false;
        }
        return true;
    }

    private void handleExternalContent(Uri uri) {
        // The path without its slash must be exactly "true" to enable external content, so any
        // other value, including a missing path, disables it.
        FeatureConfig.setExternalContentEnabled("true".equals(AppUris.pathWithoutSlash(uri)));
    }

    private void handleFeedback(WebView view, Uri uri) {
        // evaluateJavascript hands back the result as a JavaScript-encoded string, which is
        // unquoted first. A JSON object supplies message and an optional topic. If it is not an
        // object, or it lacks "message" so getString throws, the raw string is used as the message
        // instead.
        view.evaluateJavascript("getFeedback();", new ValueCallback() {
            public void handleResult(String str) {
                str = HtmlUtils.unquoteJs(str);
                if (str != null && str.startsWith("{")) {
                    try {
                        JSONObject obj = new JSONObject(str);
                        confirmFeedback(obj.getString("message"), obj.optString("topic"));
                        return;
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
                confirmFeedback(str, null);
            }

            @Override
            public void onReceiveValue(Object value) {
                handleResult((String) value);
            }
        });
    }

    private void confirmFeedback(final String message, final String topic) {
        // The literal "null" and a quoted empty string are also rejected, because these are what a
        // null or empty JavaScript value looks like after evaluation.
        if (message == null || "null".equals(message) || message.isEmpty() || "\"\"".equals(message)) {
            Toast.makeText(getContext(), getString(R.string.please_add_message), Toast.LENGTH_LONG).show();
        } else if(message.contains("?")) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setMessage(R.string.please_dont_add_question)
                    .setTitle(R.string.your_feedback)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // The cancel button has no action of its own, and the dialog closes by the
                        // default button behaviour.
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    })
                    .setPositiveButton(R.string.add_this_to_feedback, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            notifyFeedback(message, topic);
                        }
                    })
                    .setCancelable(true)
                    .create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            notifyFeedback(message, topic);
        }
    }

    private void handleIntentUrl(String url) {
        try {
            // Parses an intent: URI, adds the browsable category and clears the component and
            // selector. The intent can then resolve only through its action, data and package, not
            // through an explicit target class.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            // When the named package has a launch intent, the intent is started directly. A
            // missing activity for one specific package shows a toast, and for any other package
            // the exception is rethrown to the outer catch, which also shows a toast and logs it.
            if (intent.getPackage() != null && AppUris.hasLaunchIntent(intent.getPackage())) {
                try {
                    startActivitySafely(intent);
                } catch (ActivityNotFoundException ae) {
                    if(intent.getPackage().equals("com.instagram.android")) {
                        if(getContext() != null) {
                            Toast.makeText(getContext(), getString(R.string.apperror), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        throw ae;
                    }
                }
            } else {
                try {
                    startActivitySafely(intent);
                } catch (ActivityNotFoundException ae) {
                    // If no activity handles the intent, this falls back to the
                    // browser_fallback_url extra when it is present. Otherwise it falls back to a
                    // market details link built from the intent's package.
                    Uri market = Uri.parse("market://details?id=" + intent.getPackage());

                    String _url = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(_url)) {
                        market = Uri.parse(_url);
                    }
                    startActivitySafely(new Intent(Intent.ACTION_VIEW, market));
                }
            }
        } catch (Exception e) {
            if(getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.apperror), Toast.LENGTH_SHORT).show();
            }

            AppLog.logInfo("handled exception in handleIntent:");
            AppLog.logUnknownThrowable(e);
        }
    }

    private void handleMailto(WebView view, String url) {
        // Builds an ACTION_SEND email with the RFC 822 type from the mailto fields and asks for
        // confirmation before it opens the chooser. view.reload() runs as soon as the dialog is
        // shown, not after a button is pressed.
        final MailTo mt = MailTo.parse(url);
        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        i.putExtra(Intent.EXTRA_CC, mt.getCc());
        i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
        new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setMessage(host.getString(R.string.email_dialog_message, mt.getTo()))
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivitySafely(Intent.createChooser(i, getString(R.string.send_email)));
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
        view.reload();
    }

    private void openDocument(Uri uri) {
        // Opens the local file at the URI's path through IntentFactory. Any exception, such as no
        // app to handle the file type, becomes a toast and a logged error.
        try {
            String path = uri.getPath();
            File file = new File(path);

            IntentFactory.viewFile(host, file);
        } catch (Exception e) {
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.no_doc_app),
                        Toast.LENGTH_LONG).show();
            }
            AppLog.logSourceError(WebFragment.class, e);
        }
    }

    private void openPdfFile(Uri uri) {
        // Follows the same pattern as openDocument but for PDF files, with a PDF-specific toast
        // when it fails.
        try {
            String path = uri.getPath();
            File file = new File(path);

            IntentFactory.openPdf(host, file);
        } catch (Exception e) {
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.no_pdf_app),
                        Toast.LENGTH_LONG).show();
            }
            AppLog.logSourceError(WebFragment.class, e);
        }
    }

    private void openVideoFile(Uri uri) {
        // Follows the same pattern as openDocument but for video files, with a video-specific
        // toast when it fails.
        try {
            String path = uri.getPath();
            File file = new File(path);

            IntentFactory.openVideo(host, file);
        } catch (Exception e) {
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.no_video_app),
                        Toast.LENGTH_LONG).show();
            }
            AppLog.logSourceError(WebFragment.class, e);
        }
    }

    private void injectSearchHighlight(WebView view) {
        // Does nothing for a null or empty query. Otherwise it prepends the search script resource
        // to a searchhi.process call with the query quoted for JavaScript. JavaScript is enabled
        // first because a javascript: URL runs only when scripting is on.
        if (!TextUtils.isEmpty(searchQuery)) {
            String code = getString(R.string.searchjs) + " "
                    + "searchhi.process(" + StringUtils.quoteJs(searchQuery) + ");";

            String javascript = "javascript: " + code;

            view.getSettings().setJavaScriptEnabled(true);
            view.loadUrl(javascript);
        }
    }

    private static boolean isOfficeDocument(String path) {
        // Lower-casing first lets upper-case extensions such as ".DOCX" match.
        path = path.toLowerCase();
        return path.endsWith(".docx") || path.endsWith(".doc")
                || path.endsWith(".xls") || path.endsWith(".xlsx")
                || path.endsWith(".ppt") || path.endsWith(".pptx");
    }

    private void loadUrlSafely(final String url) {
        // Logs any exception from loadUrl instead of passing it on to the posted runnable.
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    private void notifyFeedback(String message, String topic) {
        // Does nothing while no listener is set.
        if(feedbackListener != null) {
            feedbackListener.onFeedback(message, topic);
        }
    }

    private void updateExternalContent(String msg) {
        host.updateTitle(msg);
    }

    /**
     * Asks for a user and password for a URL that contains credential placeholders. OK stores the
     * pair in preferences when "remember" is ticked, puts the values into the placeholders and
     * opens the result outside the app. When the dialog is shown, the fields are filled from the
     * stored preferences, with empty strings as defaults.
     */
    private void showLoginDialog(final Uri uri) {
        final UserPassInputView passView = new UserPassInputView(getContext());
        passView.setPadding(10, 0, 10, 0);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setView(passView)
                .setTitle(R.string.login_title)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (passView.isRemembered()) {
                            EyeGuideCFApp.getInstance().setStringPref("favsynchuser", passView.getUser());
                            EyeGuideCFApp.getInstance().setStringPref("favsynchpass", passView.getPass());
                        }

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(HttpUtils.replaceCredentials(uri.toString(), passView.getUser(), passView.getPass())));
                        startActivitySafely(i);
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                passView.fillFields(
                        EyeGuideCFApp.getInstance().getStringPrefOrDefault("favsynchuser", ""),
                        EyeGuideCFApp.getInstance().getStringPrefOrDefault("favsynchpass", ""),
                        true
                );
            }
        });

        dialog.show();
    }

    /**
     * Both startActivitySafely and launchIntent pass the intent to the host's safe start method.
     */
    private void startActivitySafely(Intent intent) {
        host.startIntentSafely(intent);
    }

    private void launchIntent(Intent intent) {
        host.startIntentSafely(intent);
    }

	private void applyRssCounts(List list) {
        	// Always stores the list. If the page has already loaded, each entry becomes
        	// setRSSCount(index, count) and the buffer is cleared. If not, onPageFinished replays
        	// it later. For example, the list [3, 0] gives setRSSCount(0,3) and setRSSCount(1,0).
        	// Each element is cast to long, so entries must be Long values.
        	rssCounts = list;

        	if (rssCounts != null && pageLoaded) {
        	    for(int i = 0; i < rssCounts.size(); i++) {
        	        webView.loadUrl("javascript: setRSSCount(" + Integer.toString(i) + "," + Long.toString((long)rssCounts.get(i)) + ");");
                }

        	    rssCounts = null;
            }
	}

    private FragmentActivity getActivity() {
        return host.getActivity();
    }

    private Context getContext() {
        return host.getContext();
    }

    private String getString(int resId) {
        return host.getString(resId);
    }

    private void handleVcard(Uri uri) {
        try {
            String vcard = FileStorage.INSTANCE.readText(new File(uri.getPath()));
            launchIntent(IntentFactory.createContactIntentFromVCard(vcard));
        } catch (Exception e) {
            AppLog.logSourceError(WebFragment.class, e);
        }
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    public void loadUrlOnMainThread(final String url) {
        // Posts to the main looper because WebView calls must run on the UI thread. A null URL, or
        // a call made before the first page finish, is silently dropped.
        if (url != null && pageLoaded) {
            new Handler(Looper.getMainLooper()).post(() -> loadUrlSafely(url));
        }
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public void setDownloadPending(boolean downloadPending) {
        this.downloadPending = downloadPending;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

	public void setAccordionState(String state) {
        this.accordionState = state;
    }

    public void setExternalUrl(String externalUrl) {
        // Updates the title at once only while the header is scrolled out. Otherwise the value
        // waits for the scroll listener.
        this.externalUrl = externalUrl;

        if(headerVisible) {
            updateExternalContent(externalUrl);
        }
    }

    public void setFeedbackListener(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    public void setErrorListener(ReceivedErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setUrlInterceptor(UrlInterceptor urlInterceptor) {
        this.urlInterceptor = urlInterceptor;
    }
    public void setPageFinishedListener(PageFinishedListener listener) {
        this.pageFinishedListener = listener;
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        // Without an activity no dialog or intent can be started, so the URL is consumed and only
        // logged.
        if (getActivity() == null) {
            // we are running with an invalid context - that's a flaw
            AppLog.logInfo("received processUri call for " + url + " without context");
            return true;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // should the url be externally handled by the embedding class?
        if (urlInterceptor != null && urlInterceptor.shouldIntercept(view, uri)) {
            return true;
        }

        if ("mailto".equalsIgnoreCase(scheme)) {
            handleMailto(view, url);
        } else if ("tel".equalsIgnoreCase(scheme) ||
                "market".equalsIgnoreCase(scheme)) {
            // process intents
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            launchIntent(intent);
        } else if (AppUris.isFileScheme(scheme) &&
                FileStorage.INSTANCE.isInStorage(uri.getPath()) && "VCF".equalsIgnoreCase(FileStorage.INSTANCE.extractExtension(url))) {
            handleVcard(uri);
        } else if (AppUris.isFileScheme(scheme) &&
                FileStorage.INSTANCE.isInStorage(uri.getPath()) && "PDF".equalsIgnoreCase(FileStorage.INSTANCE.extractExtension(uri.getPath()))) {
            openPdfFile(uri);
        } else if (AppUris.isFileScheme(scheme) &&
                "MP4".equalsIgnoreCase(FileStorage.INSTANCE.extractExtension(uri.getPath()))) {
            openVideoFile(uri);
        } else if (AppUris.isFileScheme(scheme) && isOfficeDocument(uri.getPath())) {
            openDocument(uri);
        } else if (AppUris.isAppScheme(scheme) && "accordion".equalsIgnoreCase(uri.getHost())) {
            // Stores the state from the path so that onPageFinished can give it back to the page
            // after the next load.
            accordionState = AppUris.pathWithoutSlash(uri);
        } else if ("data".equalsIgnoreCase(scheme)) {
            // ignore it
            return true;
        } else if ("intent".equalsIgnoreCase(scheme)) {
            if (getContext() != null) {
                handleIntentUrl(url);
            }
        } else if (AppUris.isAppScheme(scheme) && "reload".equalsIgnoreCase(uri.getHost())) {
            // Acts only while the error page is shown. It goes back past the error page if there
            // is history, and otherwise it loads currentUrl again.
            if (errorShown) {
                errorShown = false;
                if(view.canGoBack()) {
                    view.goBack();
                } else {
                    view.loadUrl(currentUrl);
                }
            }
        } else if (AppUris.isAppScheme(scheme) && "externalContent".equalsIgnoreCase(uri.getHost())) {
                handleExternalContent(uri);
                return true;
        } else if (AppUris.isAppScheme(scheme) && "exportCalendar".equalsIgnoreCase(uri.getHost())) {
                handleExportCalendar(uri);
                return true;
        } else if (AppUris.isAppScheme(scheme) && "feedback".equalsIgnoreCase(uri.getHost())) {
            handleFeedback(view, uri);
            return true;
        } else if (AppUris.isAppScheme(scheme) && EyeGuideCFApp.getInstance().videoHangupKey.equalsIgnoreCase(uri.getHost())) {
            host.getListener().refreshScreen();
        } else if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && HttpUtils.hasCredentialPlaceholders(url)) {
            // special authentication handler for web links with license and user credentials
            showLoginDialog(uri);
        } else if (!downloadPending && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && AppUris.isSocialLink(uri)) {
            AnalyticsTracker.getInstance().trackUrlView(url, "");

            // open social links in an external app
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // Any failure to open the social link, not only a missing activity, shows a toast and
            // is logged.
            try {
                startActivitySafely(i);
            } catch(Exception e) {
                if(getContext() != null) {
                    Toast.makeText(getContext(), R.string.socialerror, Toast.LENGTH_SHORT).show();
                }
                AppLog.logUnknownThrowable(e);
            }
        } else if (currentUrl != null &&
                ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) || "blob".equals(uri.getScheme()))) {
            return handleDownload(url, uri);
        } else if ("about".equalsIgnoreCase(scheme)) {
            // ignore external "about...." URLs
            AppLog.logInfo("ignoring URL: " + url);
        }
        else if(AppUris.isAppScheme(uri.getScheme()) && uri.getHost()!=null && uri.getHost().equalsIgnoreCase(EyeGuideCFApp.getInstance().trackKey)) {
            // possible track code
            String scheme0 = AppUris.pathWithoutSlash(uri);
            // Only the paths "showad" and "clickad" that carry an ad parameter are tracked, and
            // source may be null. Any other path under this host is consumed without action.
            if (scheme0 != null) {
                String ad = uri.getQueryParameter("ad");

                if (ad != null) {
                    String source = uri.getQueryParameter("source");
                    // a click or impression
                    if (scheme0.equals("showad")) {
                        AnalyticsTracker.getInstance().trackBannerView(ad, source);
                    } else if(scheme0.equals("clickad")) {
                        AnalyticsTracker.getInstance().trackBannerClick(ad, source);
                    }
                }
            }
        } else {
            // not an external link but we need to handle
            AppUris.handleLink(uri);

            // other links will be handled internally
            AppLog.logInfo(url);
            host.getListener().openUri(uri);
        }

        return true;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);

        if (isProgressEnabled() && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (getActivity() == null) {
            // we are fragment-less and might die soon
            return;
        }

        if (errorShown) {
            // do not reset script because we've shown error page
            return;
        }

        // Below Android 10 an anchored URL is loaded once more. For example, the first finish of
        // "a.html#x" reloads it and sets hashReloaded. The second finish takes the else branch and
        // resets the flag, so the reload does not repeat.
        final boolean backForwardListAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

        // reload pages with an anchor once
        if(backForwardListAvailable && !downloadPending && url.contains("#") && !hashReloaded) {
            view.loadUrl(url);
            hashReloaded = true;
        } else {
            hashReloaded = false;
        }

        if(!downloadPending) {
            // Tells the page whether external content is enabled. This is skipped during a remote
            // load.
            view.loadUrl("javascript: externalContentAdd(" + (FeatureConfig.isExternalContentEnabled() ? "true" : "false") + ");");
        }

        if(!downloadPending) {
            final String headerBottomFunction = "getHeaderBottom();";
            // getHeaderBottom returns the header's bottom edge in CSS pixels, and multiplying by
            // the density gives physical pixels: for example 120 × 2.0 = 240. With no saved
            // scroll, the current scroll offset is added to that. The listener then shows
            // externalUrl as the title past that point and clears the title above it.
            view.evaluateJavascript(headerBottomFunction, new ValueCallback() {
                public void handleResult(String str) {
                    // Ensure that we have a valid context before continuing
                    if (getContext() == null) {
                        // No context, so return without doing anything
                        return;
                    }
                    if (str != null && !"null".equals(str)) {
                        try {
                            headerBottom = Float.parseFloat(str);
                            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                            headerBottom *= metrics.density;
                            if(scrollY < 0) {
                                headerBottom += webView.getScrollY();
                            }
                            ObservableWebView.ScrollListener scrollListener = new ObservableWebView.ScrollListener() {
                                @Override
                                public void onScrollChanged(final int x, final int y) {
                                    if (y >= headerBottom) {
                                        if (!headerVisible) {
                                            headerVisible = true;
                                            updateExternalContent(externalUrl);
                                        }
                                    }
                                    else {
                                        if (headerVisible) {
                                            headerVisible = false;
                                            updateExternalContent("");
                                        }
                                    }
                                }
                            };
                            // Called once right away so the title matches the current scroll
                            // position before any scroll event arrives.
                            scrollListener.onScrollChanged(webView.getScrollX(), webView.getScrollY());
                            webView.setCustomOnScrollChangedCallback(scrollListener);
                        } catch (NumberFormatException e) {
                            // A result that is not numeric leaves the header state as it is and
                            // sets the title only when the host has no title yet.
                            if(TextUtils.isEmpty(host.getTitle())) {
                                updateExternalContent(externalUrl);
                            }
                        }
                    } else {
                        // When the page returns no header value, the header counts as out of view
                        // and the title shows externalUrl unless it already does.
                        headerVisible = true;
                        if (externalUrl != null && !externalUrl.equals(host.getTitle())) {
                            updateExternalContent(externalUrl);
                        }
                    }
                }

                @Override
                public void onReceiveValue(Object value) {
                    handleResult((String) value);
                }
            });
        } else {
            // For a remote page no header probing is done, so externalUrl is shown as the title at
            // once.
            headerVisible = true;
            if(externalUrl != null && !externalUrl.equals(host.getTitle())) {
                updateExternalContent(externalUrl);
            }
        }

        injectSearchHighlight(view);

        // restore the scroll position once the page is fully loaded
        if(scrollX != -1 && scrollY != -1) {
            // A one-element array serves as a mutable attempt counter shared with
            // ScrollRestoreTask. The first attempt runs 10 ms after the page finishes.
            final int[] tries = { 0 };
            view.postDelayed(new ScrollRestoreTask(this, view, tries), 10);
        }

        host.refreshMenu();

        pageLoaded = true;

        applyRssCounts(rssCounts);

        if(!TextUtils.isEmpty(accordionState)) {
            // accordionState is inserted without quotes, so it is passed on as JavaScript source
            // just as it arrived in the app link's path.
            final String accordionJs = "setAccordionState(" + accordionState + ");";
            webView.loadUrl("javascript: " + accordionJs);
        }

        if(pageFinishedListener != null) {
            pageFinishedListener.onPageFinished(view);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String string, String uri) {
        // Logs every error together with the stored web content version. The local error.html is
        // shown only for a remote load, only once, and only if the file exists. errorShown is set
        // before loading it, so the error page's own page finish skips all scripting. The error
        // listener is called in every case.
        if(downloadPending && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        AppLog.logInfo("WebView error " + errorCode + " " + string
                + " version: " + ContentManager.getStoredVersion(PackType.WEB));

        // show the local error page only on download fails
        if (downloadPending && !errorShown) {
            final String path = FileStorage.INSTANCE.getWebResourcePath("error.html");
            if (new File(path).exists()) {
                errorShown = true;
                host.refreshMenu();
                view.loadUrl(AppUris.localUri("error.html").toString());
            }
        }

        if(errorListener != null) {
            errorListener.onReceivedError(view, errorCode, string, uri);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every path through this method ends in handler.cancel(), so a page with a certificate
        // error is never loaded. A dialog is shown only on Android 6 and later, during a remote
        // load, once per client, with a context, and when the failing host equals the current
        // page's host.
        if (downloadPending && error.getUrl() != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Uri uri = Uri.parse(error.getUrl());
                if ("apps.guidehost.example".equals(uri.getHost()) || "apps2.guidehost.example".equals(uri.getHost())
                        || "i.guidehost.example".equals(uri.getHost())) {
                    handler.cancel();
                } else {
                    handler.cancel();
                }
            } else if(!sslErrorShown && getContext() != null) {
                // tell the user about the SSL error of the current page
                try {
                    Uri uri = Uri.parse(error.getUrl());
                    Uri current = Uri.parse(webView.getUrl());

                    if (uri.getHost().equals(current.getHost())) {
                        sslErrorShown = true;

                        // The spinner is hidden only when the failing URL is the page being
                        // loaded, not a sub-resource.
                        if(loadingView != null && currentUrl != null && currentUrl.equals(error.getUrl())) {
                            loadingView.setVisibility(View.GONE);
                        }

                        AppLog.logInfo("SSL error for: " + currentUrl + " " + error.getUrl());
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(String.format(getString(R.string.cansnot_connect_to), error.getUrl()));
                        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });

                        builder.create().show();
                        handler.cancel();
                    } else {
                        handler.cancel();
                    }
                } catch(Exception e) {
                    // Any exception here, such as a null host from getHost, falls through to
                    // cancelling.
                    handler.cancel();
                }
            } else {
                handler.cancel();
            }
        } else {
            handler.cancel();
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The renderer was either killed by the system or crashed.

        if (getContext() != null) {
            if (!detail.didCrash()) {
                // Renderer was killed by the system.
                AppLog.logWarning("handled website kill: " + view.getUrl());

                host.getListener().refreshScreen();
                return true;
            }

            AppLog.logError("handled website crash: " + view.getUrl());

            host.getListener().refreshScreen();

            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.app_crash_title)
                    .setMessage(R.string.app_crash_message)
                    .setNeutralButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

        // returning true keeps the host application alive
        return true;
    }

	public void subscribeRss() {
        // The listener is registered before refreshFeeds so that results from this refresh are
        // delivered. Counts that arrive before the page finishes stay buffered in applyRssCounts.
        RssFeedManager.getInstance().addListener(list -> { applyRssCounts(list); });
        RssFeedManager.getInstance().refreshFeeds();
	}

    public String getAccordionState() {
        return accordionState;
    }

    /**
     * Receives feedback text that is non-empty, and confirmed by the user when it contains a
     * question mark. topic may be null.
     */
    public interface FeedbackListener {
        void onFeedback(String message, String topic);
    }

    /**
     * Called for every WebView error after the local error page has been handled.
     */
    public interface ReceivedErrorListener {
        void onReceivedError(WebView view, int errorCode, String string, String uri);
    }

    /**
     * Returning true from shouldIntercept makes handleUrl consume the URL before any built-in
     * handling runs.
     */
    public interface UrlInterceptor {
        boolean shouldIntercept(WebView view, Uri uri);
    }

    /**
     * Called last in onPageFinished, after the scripts, scroll restore and RSS counts have been
     * set up. It is not called when the host is detached or the error page is showing.
     */
    public interface PageFinishedListener {
        void onPageFinished(WebView view);
    }
}

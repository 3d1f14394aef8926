/*
 * Shows a web page fetched by POSTing the user's theme data instead of loading the URL directly.
 * loadUrlInView starts PostDataTask, which posts the JSON off the main thread and renders the
 * response HTML into the web view with the requested URL as base. The task field tracks the post
 * in flight so onDestroy can cancel it. URLs matching the configured company pattern open that
 * company's event screen, and links to other hosts go to the listener. Sharing, bookmarking and
 * key handling are switched off.
 */
package matchmaking;

import api.ApiBase;
import api.UserApi;
import app.model.AssignmentRepository;
import app.featureconfig.AppLog;
import app.util.ApiHelper;
import app.util.AppUris;
import app.util.HttpUtils;
import app.web.WebFragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewFragment extends WebFragment {
	
	/**
	 * Holds the running post, if any; cleared when it completes and cancelled on destroy.
	 */
	PostDataTask task;
	
	public class PostDataTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Filled with the response body by HttpUtils.postBytes.
		 */
		StringBuffer result = new StringBuffer();
		final WebView webView;
		final String url;
		final String body;
		
		public PostDataTask(WebView webView, String url, String body) {
            this.webView = webView;
            this.url = url;
            this.body = body;
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The body is sent as UTF-8 JSON. Any exception is logged and returned so
				// onPostExecute can tell failure from success.
				HttpUtils.postBytes(url, body.getBytes("UTF-8"), "application/json", result);
				return null;
			} catch (Exception e) {
				AppLog.logThrowable(PostDataTask.class, e);
				return e;
			}
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Nothing is shown once the fragment no longer has a context.
			if (getContext() != null) {
				if (result instanceof Exception) {
					ApiHelper.showDefaultError(getContext());
				} else {
					// Using the request URL as base URL makes relative links and resources in the
					// returned page resolve against it. The null mime type and encoding leave the
					// WebView defaults.
					webView.loadDataWithBaseURL(url, this.result.toString(), null, null, null);
				}
			}
			// Cleared on both outcomes so a later load can start a new task.
			task = null;
		}
		
	}
	
	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	protected boolean canShareUrl() {
		return false;
	}
	
	@Override
	protected boolean canBookmark() {
		return false;
	}
	
	@Override
	protected void loadUrlInView(WebView view, String url) {
		// The current user's themes, wrapped by UserApi, form the POST body, so a current user is
		// required here.
		String initData = UserApi.wrapThemes(ApiBase.getCurrentUser(getContext()).themes).toString();		
		task = new PostDataTask(view, url, initData);
		task.execute();
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, Uri swipeUri) {
		String uri = swipeUri.toString();
		
		// if uri matches a companytagging_rgx, replace it with an eventUri
		String rgx = EyeGuideCFApp.getInstance().getUrlConfig()
				.getString("companytagging_rgx");
		boolean handled = false;
		// Pattern matching runs only when both a configured regex and a URL are present.
		if (!TextUtils.isEmpty(rgx) & !TextUtils.isEmpty(uri)) {
			Pattern pattern = Pattern.compile(rgx);
			Matcher matcher = pattern.matcher(uri);
			// The whole URL must match, and group 1 holds the company id. That id is used only if
			// AssignmentRepository knows the company.
			if (matcher.matches()) {
				String rid = matcher.group(1);
				if (!TextUtils.isEmpty(rid) && AssignmentRepository.findCompany(rid) != null) {
					listener.onCallRequested(AppUris.eventUri(rid));
					return true;
				}
			}
		}
		
		// if target uri is outside of the current host, ask listener for action
		String targetHost = swipeUri.getHost();
		// Example: while the screen is on one host, a link to a different host is handed to the
		// listener and true is returned. Same-host links and host-less URIs fall through to the
		// superclass.
		if (targetHost != null && !this.uri.getHost().equals(targetHost)) {
			listener.onCallRequested(swipeUri);
			handled = true;
		}		
		return handled ? handled : super.shouldOverrideUrlLoading(view, swipeUri);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so none is consumed here.
		return false;
	}
	
}

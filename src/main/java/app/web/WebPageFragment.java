/*
 * Shows a web page at the smallest initial scale and logs every link navigation as a quick-link
 * click. Once a page finishes, it runs the page's swaptiles() script and, 500 ms later, scroll().
 */
package app.web;

import app.util.DeepLinkRouter;
import app.util.AppUris;
import app.util.AnalyticsTracker;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

public class WebPageFragment extends WebFragment {
	
	@Override
	protected void onBeforeLoadUrl(WebView newWebPageFragment) {
		newWebPageFragment.setInitialScale(1);
	}
	
	@Override
	public boolean isSplashAllowed() {
		return false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView webView, Uri uri) {
		String linkId = null;
		// App-scheme links are logged by item id; other links, and those without an id, are logged
		// by full url.
		if(AppUris.isAppScheme(uri.getScheme())) {
			linkId = DeepLinkRouter.getItemId(uri);
		}
		if(TextUtils.isEmpty(linkId)) {
			linkId = uri.toString();
		}
		AnalyticsTracker.getInstance().trackQuickLinkClick(linkId);
		// Returning false lets the web view load every link itself.
		return false;
	}
	
	@Override
	protected void onPageFinished(final WebView webView) {
		webView.loadUrl("javascript: swaptiles();");
		// The delay gives swaptiles() time to act before scroll() runs.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(webView != null) {
					webView.loadUrl("javascript: scroll();");
				}
			}
		}, 500);
	}
	
}

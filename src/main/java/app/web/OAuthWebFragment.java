/*
 * Shows a provider sign-in page in a web view and intercepts its redirect. On creation it reads
 * return and type from the fragment uri and makes fresh random state and nonce tokens. handleUri
 * rewrites the page url so that its state and nonce parameters carry those tokens. When the page
 * navigates to the redirect address, the state in the redirect must equal stateToken. If it
 * matches, the web view is hidden and the listener opens the return uri, with the redirect as its
 * callback parameter plus type and nonce.
 */
package app.web;

import app.featureconfig.AppLog;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Set;

public class OAuthWebFragment extends WebFragment {
	
	protected String type;
	protected String returnUrl;
	protected String nonce;
	protected String stateToken;
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Produces 16 random bytes as 32 lowercase hex characters. Masking with 0xff makes byte -1
	 * print as "ff" rather than a sign-extended value.
	 */
	private static String randomToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
	
	@Override
	protected void hideKeyboard() {
		Activity activity = getActivity();
		if(activity != null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = activity.getCurrentFocus();
			if(view == null) {
				view = new View(activity);
			}
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		this.returnUrl = this.uri.getQueryParameter("return");
		this.type = this.uri.getQueryParameter("type");
		// New tokens are made each time the view is created, so a redirect that carries an older
		// state will not match.
		this.stateToken = randomToken();
		this.nonce = randomToken();
		return super.createWebView(inflater, parent, savedInstanceState);
	}
	
	@Override
	protected boolean canBookmark() {
		return false;
	}
	
	@Override
	protected boolean canShareUrl() {
		return false;
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
		String uriString = uri.toString();
		if(this.httpUrl != null && uriString.startsWith("https://auth-host.example/callback/oauth2.cfm")) {
			// On a mismatch it logs and returns true, which blocks the navigation and stays on the
			// page.
			if(!stateMatches(uri)) {
				AppLog.logError(String.format("state from server '%s' does not match state '%s'", new Object[] { uri.toString(), this.stateToken }));
				return true;
			}
			this.noTracking = true;
			view.setVisibility(View.GONE);
			hideKeyboard();
			this.listener.openUri(buildCallbackUri(uri));
			return true;
		}
		return false;
	}
	
	@Override
	protected String handleUri(Uri uri) {
		String result = super.handleUri(uri);
		// Only parameters already in the url are rewritten, and a missing state or nonce is not
		// added. For example, "?client=x&state=old" becomes "?client=x&state=<stateToken>". A
		// repeated key keeps only its first value.
		if(!TextUtils.isEmpty(this.httpUrl)) {
			String key;
			Uri parsedHttpUrl = Uri.parse(this.httpUrl);
			Uri.Builder builder = parsedHttpUrl.buildUpon();
			builder.clearQuery();
			Set parameterKeys = parsedHttpUrl.getQueryParameterNames();
			if(parameterKeys != null) {
				Iterator iter = parameterKeys.iterator();
				while(true) {
					if(!iter.hasNext()) {
						break;
					}
					key = (String)iter.next();
					String value;
					switch(key) {
						case "nonce":
							value = this.nonce;
							break;
						case "state":
							value = this.stateToken;
							break;
						default:
							value = parsedHttpUrl.getQueryParameter(key);
							break;
					}
					builder.appendQueryParameter(key, value);
				}
			}
			this.httpUrl = builder.build().toString();
		}
		return result;
	}
	
	protected boolean stateMatches(Uri newUrl) {
		String serverStateToken = newUrl.getQueryParameter("state");
		// A redirect without a state parameter gives null and so fails the check.
		return this.stateToken.equals(serverStateToken);
	}
	
	protected Uri buildCallbackUri(Uri newUrl) {
		Uri callbackUrl = Uri.parse(this.returnUrl);
		Uri.Builder builder = callbackUrl.buildUpon();
		builder.clearQuery();
		Set parameterKeys = callbackUrl.getQueryParameterNames();
		if(parameterKeys != null) {
			Iterator iter = parameterKeys.iterator();
			while(true) {
				if(!iter.hasNext()) {
					break;
				}
				String key = (String)iter.next();
				// Drops callback and nonce, and drops type when a type is set, then appends fresh
				// values. For example, "?page=1&callback=old&type=a" with type "b" becomes
				// "?page=1&callback=R&type=b&nonce=N". With no type set, an existing type is kept.
				if(!key.equals("callback") && (this.type == null || !key.equals("type")) && !key.equals("nonce")) {
					builder.appendQueryParameter(key, callbackUrl.getQueryParameter(key));
				}
			}
		}
		builder.appendQueryParameter("callback", newUrl.toString());
		if(this.type != null) {
			builder.appendQueryParameter("type", this.type);
		}
		builder.appendQueryParameter("nonce", this.nonce);
		return builder.build();
	}
	
}

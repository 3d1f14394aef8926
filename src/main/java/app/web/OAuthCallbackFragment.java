/*
 * Base for screens that finish a sign-in redirect passed in the fragment uri's callback parameter.
 * createWebView stores that callback and a main-thread handler. The preload hooks run only while a
 * callback is pending, and preloadData hands the callback to handleCallback. A code parameter on
 * the expected redirect address goes to the subclass; otherwise an error text built from the
 * subclass prefix and any error_description is posted to the main thread.
 */
package app.web;

import app.util.AppUris;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class OAuthCallbackFragment extends PlaceholderWebFragment {
	
	protected String callbackUrl;
	protected Handler mainHandler;
	
	/**
	 * Called from the posted Runnable to show the message.
	 */
	private void showErrorMessage2(String msg) {
		showErrorMessage(msg);
	}
	
	@Override
	protected View createWebView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = super.createWebView(inflater, parent, savedInstanceState);
		this.callbackUrl = this.uri.getQueryParameter("callback");
		this.mainHandler = new Handler(Looper.getMainLooper());
		return view;
	}
	
	@Override
	protected boolean isPreloadNeeded() {
		return this.callbackUrl != null;
	}
	
	@Override
	protected void preloadData() throws Exception {
		super.preloadData();
		handleCallback();
	}
	
	@Override
	protected boolean shouldPreload() {
		return this.callbackUrl != null;
	}
	
	protected abstract String getErrorPrefix();
	protected abstract void onAuthCodeReceived(String authCode);
	
	protected void handleCallback() {
		if(this.callbackUrl != null) {
			Uri url = Uri.parse(this.callbackUrl);
			String authCode = null;
			if(!TextUtils.isEmpty("https://auth-host.example/callback/oauth2.cfm") && this.callbackUrl.startsWith("https://auth-host.example/callback/oauth2.cfm")) {
				authCode = url.getQueryParameter("code");
			}
			// Cleared before dispatch, so the callback is handled once and the preload hooks turn
			// false.
			this.callbackUrl = null;
			if(authCode != null) {
				onAuthCodeReceived(authCode);
			} else {
				String errorKey = AppUris.queryParameterOrNull(url, "error");
				String errorDesc = AppUris.queryParameterOrNull(url, "error_description");
				// Without an error parameter nothing is shown.
				if(errorKey != null && !errorKey.isEmpty()) {
					String errorMessage = getErrorPrefix();
					if(errorDesc != null && !errorDesc.isEmpty()) {
						// Plus signs become spaces: "access+denied" shows as "access denied" in
						// quotes under the prefix.
						errorMessage = errorMessage + "\n\n \"" + errorDesc.replace("+", " ") + "\"";
					}
					final String finalErrorMessage = errorMessage;
					this.mainHandler.post(new Runnable() {
						public void run() {
							OAuthCallbackFragment.this.showErrorMessage2(finalErrorMessage);
						}
					});
				}
			}
		}
	}
	
}

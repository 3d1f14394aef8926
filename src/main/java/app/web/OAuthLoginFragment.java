/*
 * Completes an OAuth authorization-code login that runs inside a web view. When the page is sent
 * to the callback address, the fragment checks the returned state and reads the code. For the
 * "mm_openid" type the code goes straight to SyncManager; otherwise a background task trades it
 * for an access token and then starts a sync with that token. Either way, the sync reports back
 * through onCompleted or onError, which close the progress dialog, show a toast and go back.
 */
package app.web;

import app.util.NavigationHelper;
import app.featureconfig.AppLog;

import app.http.AuthorizationCodeTokenRequest;

import app.oauth.ErrorCallback;
import app.oauth.OAuthConfig;
import app.oauth.SyncManager;

import app.net.AccessToken;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class OAuthLoginFragment extends OAuthWebFragment implements ErrorCallback {
	public OAuthLoginFragment() {
	}

	@Override
	public void onCompleted() {
		dismissRequest();
		Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), 
				R.string.login_successfull, 
				Toast.LENGTH_SHORT
		).show();
		if(getActivity() != null) {
			NavigationHelper.goBack();
		}
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, Uri uri) {

		boolean ret = false;

		// Only the callback address is intercepted, and only once httpUrl is set; any other URL
		// returns false and loads normally.
		if(httpUrl != null && uri.toString().startsWith("https://auth.example/callback/oauth2.cfm")) {
			ret = true;
			// A state mismatch still consumes the URL, since ret is already true, but no request
			// starts, so the user stays on the current page.
			if(!stateMatches(uri)) {
				AppLog.logError("state from server does not match the expected state");
			} else {
				hideKeyboard();
				String code = uri.getQueryParameter("code");

				// With no code parameter (for example, when the user declines), the fragment just
				// goes back.
				if(code != null) {
					requestDefaultDialog();
					// The web view is hidden so that only the progress dialog shows while the
					// token is fetched.
					view.setVisibility(View.GONE);
					noTracking = true;
					if("mm_openid".equals(type)) {
						SyncManager.getInstance().syncWithToken(code, this);
					} else {
						EyeGuideCFApp.getInstance().executeTask(new AccessTokenTask(code));
					}
				} else {
					NavigationHelper.goBack();
				}
			}
		}
		return ret;
	}

	@Override
	public void onError(Exception e, int errorCode) {
		dismissRequest();
		Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), 
				R.string.error_get_auth_token, 
				Toast.LENGTH_SHORT
		).show();
		if(getActivity() != null) {
			NavigationHelper.goBack();
		}
	}

	/**
	 * Runs the code exchange off the main thread, then hands the token to applyToken on the main
	 * thread.
	 */
	private final class AccessTokenTask extends AsyncTask {

		private String authCode;

		public AccessTokenTask(String code) {
			authCode = code;
		}

		@Override
		protected AccessToken doInBackground(Object... params) {
			AccessToken ret = null;
			AuthorizationCodeTokenRequest tokenReq = OAuthConfig.getInstance().createTokenRequest(
					OAuthConfig.defaultConfig());
			try {
				// If any of the three exceptions is thrown, ret stays null, and applyToken turns
				// that into onError(null, 0).
				ret = tokenReq.exchangeCode(authCode);
			} catch (IOException | InterruptedException | ExecutionException e) {
				AppLog.logThrowableMessage(
						"error retrieving access token",
						e);
			}
			return ret;
		}

		protected void applyToken(AccessToken result) {
			if(result != null) {
				SyncManager manager = SyncManager.getInstance();
				// The fragment is passed as the callback, so the sync ends in onCompleted or
				// onError.
				manager.syncWithRequest(result, OAuthLoginFragment.this);
			} else {
				onError(null, 0);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			applyToken((AccessToken)result);
		}

	}

}

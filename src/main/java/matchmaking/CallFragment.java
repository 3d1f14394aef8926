/*
 * Hosts a web-based call page that must appear over the lock screen. onCreate wakes the screen and
 * asks to dismiss the keyguard, then stops the ReceiverBridge service. On API 27 and later it uses
 * activity methods, and before that it uses window flags. When the page finishes loading, it marks
 * the keyguard as released and passes the device's ANDROID_ID to the page's setDeviceId script.
 * onStop hangs up through the page script and, only if the page had loaded, undoes the lock-screen
 * settings.
 */
package matchmaking;

import app.util.PermissionBase;
import app.util.ReceiverBridge;
import app.util.StringUtils;
import app.web.WebFragment;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

public class CallFragment extends WebFragment {

	/**
	 * Set once the page has loaded; it decides whether onStop undoes the lock-screen settings.
	 */
	private boolean keyguardReleased = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// O_MR1 is API 27, where these activity methods replace the older window flags.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
			getActivity().setShowWhenLocked(true);
			getActivity().setTurnScreenOn(true);
			KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
			keyguardManager.requestDismissKeyguard(getActivity(), null);
		} else {
			getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		Intent receiverService = ReceiverBridge.createIntent(getActivity());
		getActivity().stopService(receiverService);
	}

	@Override
	protected void configureWebView(WebView webView, boolean incognito) {
		super.configureWebView(webView, incognito);
		// Lets the call page start audio or video playback without a user tap.
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
	}

	@Override
	public void onStop() {
		// Runs before super.onStop so the page can still end the call.
		evaluateScript("hangup();");
		if (keyguardReleased && getActivity() != null) {
			// The newer branch turns off show-when-locked and turn-screen-on; the keyguard dismiss
			// request has nothing to undo.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
					getActivity().setShowWhenLocked(false);
					getActivity().setTurnScreenOn(false);
			} else {
				getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		super.onStop();
	}

	@Override
	protected void onPageFinished(WebView webView) {
		super.onPageFinished(webView);
		keyguardReleased = true;
		String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		// The id is quoted for JavaScript before it is inserted into the script call.
		evaluateScript(String.format("setDeviceId(%s);", StringUtils.quoteJs(androidId)));
	}
	
	@Override
	public void maybeShowSplash() {
		// never show splash
	}
	
	@Override
	public void onPermissionDenied(int requestCode) {
		super.onPermissionDenied(requestCode);
		// Either request code makes the screen reload.
		if (requestCode == PermissionBase.ACTION_PERMISSION_CAMERA || requestCode == 9) {
			listener.refreshScreen();
		}		
	}
	
}

/*
 * Catches any navigation whose URL starts with httpUrl, hides the WebView and keyboard, turns off
 * tracking, and opens the callback URI built from it; other URLs load normally.
 */
package app.web;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

public class RedirectFragment extends OAuthWebFragment {
  @Override
  protected boolean shouldOverrideUrlLoading(WebView view, Uri frag) {
    String uriString = frag.toString();
    if (httpUrl != null && uriString.startsWith(httpUrl.toString())) {
      noTracking = true;
      view.setVisibility(View.GONE);
      hideKeyboard();
      listener.openUri(buildCallbackUri(frag));
      return true;
    } else {
      return false;
    }
  }
}

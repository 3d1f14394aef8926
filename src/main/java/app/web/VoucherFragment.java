/*
 * Handles voucher links from a web page. A request link fetches a voucher through PathResolver;
 * the barcode from the JSON reply is shown in the page with addBarcode and saved in the string
 * preference voucher. A saved barcode is sent again every time a page finishes loading. Results
 * and errors are posted through uiHandler, which onCreate must set before any request or page
 * load.
 */
package app.web;

import app.util.AppUris;
import app.util.StringUtils;

import app.oauth.PathResolver;

import app.net.ResponseCallback;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import app.featureconfig.AppLog;

import org.json.JSONObject;

public class VoucherFragment extends PlaceholderWebFragment {
  private Handler uiHandler;

  /**
   * Dismisses the request dialog opened by requestVoucher before running the script.
   */
  private void runScript(String script) {
    dismissRequest();
    evaluateScript(script);
  }

  private void showVoucherError(String msg) {
    dismissRequest();
    showErrorMessage(msg);
    // The error is shown both natively and in the page, through showError with the quoted message.
    evaluateScript(String.format("showError(%s);", StringUtils.quoteJs(msg)));
  }

  protected void postErrorMessage(String msg) {
    uiHandler.post(() -> showVoucherError(msg));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    uiHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  protected boolean shouldOverrideUrlLoading(WebView view, Uri url) {
    if (AppUris.isAppScheme(url.getScheme())) {
      // Voucher links are always consumed, even with an unknown path. Only request acts, and only
      // when the network is available; other links go to the parent.
      if ("voucher".equalsIgnoreCase(
          url.getHost())) {
        String function = AppUris.pathWithoutSlash(url);
        if ("request".equals(function)) {
          if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
            requestVoucher();
          } else {
            showErrorResource(R.string.text_error_offline);
          }
        }
        return true;
      }
    }
    return super.shouldOverrideUrlLoading(view, url);
  }

  @Override
  protected void onPageFinished(WebView view) {
    loadSavedVoucher();
    super.onPageFinished(view);
  }

  protected void loadSavedVoucher() {
    String barcodeText = EyeGuideCFApp.getInstance().getStringPref("voucher");
    // A null or empty preference means there is no voucher to show.
    if (barcodeText != null && !barcodeText.isEmpty()) {
      sendBarcode(barcodeText);
    }
  }

  protected void requestVoucher() {
    // The dialog stays open until runScript or showVoucherError dismisses it.
    requestDefaultDialog();
    new PathResolver().resolve(getContext(), new ResponseCallback() {
      @Override
      public void onError(Exception e) {
        AppLog.logInfo(e.getMessage());
        postGenericError();
      }

      @Override
      public void onHttpError(int statusCode, String response) {
        AppLog.logInfo(response);
        postGenericError();
      }

      @Override
      public void onResponse(String response) {
        // errorMessage stays null only on success. A barcode key takes precedence over an error
        // key, and an error object supplies its message. Anything else, or any parse failure,
        // falls back to the generic text.
        String errorMessage = null;
        AppLog.logInfo(response);
        JSONObject result;
        try {
          result = new JSONObject(response);
          if (result.has("barcode")) {
            String barcodeText = result.getString("barcode");
            // The barcode is posted to the page, then stored so that loadSavedVoucher can restore
            // it later.
            sendBarcode(barcodeText);
            saveVoucher(barcodeText);
          } else if (result.has("error")) {
            JSONObject error = result.getJSONObject("error");
            errorMessage = error.getString("message");
          } else {
            errorMessage = EyeGuideCFApp.getInstance().getString(R.string.text_unknown_error_loading_voucher);
          }
        } catch (Exception e) {
          errorMessage = EyeGuideCFApp.getInstance().getString(R.string.text_unknown_error_loading_voucher);
        }
        if (errorMessage != null) {
          postErrorMessage(errorMessage);
        }
      }
    });
  }

  protected void saveVoucher(String barcodeText) {
    EyeGuideCFApp.getInstance().setStringPref("voucher", barcodeText);
  }

  protected void postGenericError() {
    postErrorMessage(EyeGuideCFApp.getInstance().getString(R.string.text_unknown_error_loading_voucher));
  }

  protected void sendBarcode(String barcodeText) {
    final String script = String.format("addBarcode(%s);", StringUtils.quoteJs(barcodeText));
    // Posted to the main thread because callers include network callbacks.
    uiHandler.post(()  -> runScript(script));

  }
}

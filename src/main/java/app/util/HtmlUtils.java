package app.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView settings, and the values that {@code WebView.evaluateJavascript} hands back (JSON literals).
 */
public abstract class HtmlUtils {

    public static void configureWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
    }

    /**
     * The settings of the app's web pages; external (remote) pages are fitted to the screen's width.
     */
    public static void applyDefaultSettings(WebView view, boolean external) {
        configureWebView(view);
        WebSettings settings = view.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(external);
        settings.setUseWideViewPort(external);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * The string that a JavaScript result stands for: the JSON string literal unquoted and unescaped,
     * null for a JavaScript null or undefined.
     */
    public static String decode(String jsValue) {
        if (jsValue == null || "null".equals(jsValue) || "undefined".equals(jsValue)) {
            return null;
        }
        try {
            Object value = new JSONArray("[" + jsValue + "]").get(0);
            return value == JSONObject.NULL ? null : value.toString();
        } catch (JSONException e) {
            return jsValue;
        }
    }

    public static String decodeJsString(String jsValue) {
        return decode(jsValue);
    }

    public static String unquoteJs(String jsValue) {
        return decode(jsValue);
    }

    public static String unquoteJsString(String jsValue) {
        return decode(jsValue);
    }
}

/*
 * Turns the page's route settings into a route request. The value returned by the script is
 * unquoted and then parsed on a pool thread into a start date, a duration in minutes and two
 * flags. These values are passed with the chosen items to requestRoutes. Any JSON, date or number
 * error shows the start error dialog through the fragment's main handler.
 */
package app.web;

import app.db.query.CatalogItem;
import app.util.StringUtils;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import app.featureconfig.AppLog;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// receives the route settings returned by the web view's getRouteSettings() script
class RouteSettingsCallback implements ValueCallback<String> {
    final RoutePlannerFragment routePlanner;
    final List<CatalogItem> items;

    RouteSettingsCallback(RoutePlannerFragment routePlanner, List<CatalogItem> items) {
        this.routePlanner = routePlanner;
        this.items = items;
    }

    private void showStartError() {
        routePlanner.showRouteErrorDialog(R.string.error_route_start);
    }

    /**
     * startDate and duration are required; a missing key throws and shows the error. The two flags
     * default to false when absent. For example, duration "90" gives durationMin 90, and startDate
     * is parsed with the fragment's minute-precision pattern.
     */
    private void parseSettingsAndRoute(String jsonString, List<CatalogItem> items) {
        try {
            final JSONObject jsonObject = new JSONObject(jsonString);
            String startDateJson = jsonObject.getString("startDate");
            String durationJson = jsonObject.getString("duration");
            boolean follow = jsonObject.has("useproducts") && jsonObject.getBoolean("useproducts");
            boolean shouldAddTimeForReturn = jsonObject.has("useproductduration") && jsonObject.getBoolean("useproductduration");
            AppLog.logInfo("startDate " + startDateJson + " duration " + durationJson);
            Date startDate = routePlanner.dateFormat.parse(startDateJson);
            int durationMin = Integer.parseInt(durationJson);

            routePlanner.requestRoutes(startDate, items, durationMin, follow, shouldAddTimeForReturn);
        } catch (JSONException | ParseException | NumberFormatException e) {
            AppLog.logUnknownThrowable(e);
            routePlanner.mainHandler.post(() -> RouteSettingsCallback.this.showStartError());
        }
    }

    @Override
    public void onReceiveValue(String jsonString) {
        // evaluateJavascript returns the script's value in JSON-encoded form, so it is unquoted
        // first. An empty result is ignored without any dialog.
        if(!TextUtils.isEmpty(jsonString)) {
            String jsonEscaped = StringUtils.unquoteCsv(jsonString);
            EyeGuideCFApp.getInstance().getThreadPool().execute(() -> RouteSettingsCallback.this.parseSettingsAndRoute(jsonEscaped, items));
        }
    }

    public void onSettingsReceived(String jsonString) {
        this.onReceiveValue(jsonString);
    }
}

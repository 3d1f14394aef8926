/*
 * Plans a visit route inside a web page and shows it. When the page's start link fires, the user
 * picks one start point or all of them. The page's settings are then read, and one route request
 * per start point is posted to the route planner service. The responses are compared while holding
 * the fragment's monitor. The shortest route wins, and once every item has answered with a route
 * it is saved to preferences and displayed. The round-state fields are reset on each request, so
 * the first fatal error ends that round. Showing a route updates the NavigationManager singleton
 * on a pool thread and then opens a stand URI on the main thread.
 */
package app.web;

import app.content.PackType;
import app.db.query.CatalogItem;
import app.db.query.NodesByTypeQuery;
import app.db.query.Stand;
import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import app.model.ViewMode;
import app.net.HttpRequestTask;
import app.net.ResponseCallback;
import app.oauth.NavigationManager;
import app.route.model.Route;
import app.route.model.RouteHighlights;
import app.route.model.RouteNode;
import app.route.model.RouteStatus;
import app.route.model.RouteStop;
import app.route.model.TimeRange;
import app.route2.JsCommandBuilder;
import app.route2.RouteJobResult;
import app.route2.RouteRequest;
import app.util.AnalyticsTracker;
import app.util.AppUris;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.ContentManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutePlannerFragment extends PlaceholderWebFragment {
    /**
     * The pattern has no seconds or zone. RouteSettingsCallback uses it to parse the page's
     * startDate, and pushOpeningHours uses it to format each range's begin and end.
     */
    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    Handler mainHandler;
    /**
     * JSON text of the response behind bestRoute. It is persisted under route_planner_data after
     * the last item answers, and onPageFinished restores it from there.
     */
    String lastRouteJson = null;
    /**
     * Route with the smallest distance seen so far in the current round. A later response replaces
     * it only with a strictly smaller distance.
     */
    RouteJobResult bestRoute = null;
    /**
     * Set once the round ends with an error or with no reachable destinations. From then on,
     * responses and errors for the same round are ignored. It is read and written only while
     * holding the fragment's monitor.
     */
    boolean routeHandled = false;
    /**
     * Counts parsed responses that reached the comparison step. Fatal errors and exceptions are
     * not counted, so the final step needs every item to succeed.
     */
    int responseCount = 0;
    /**
     * Last result handed to handleRouteResponse. restoreRouteData compares against it to skip
     * unchanged data, and the show link displays it.
     */
    private RouteJobResult lastRoute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main-looper handler that pool threads and web view callbacks use to post dialogs, script
        // evaluation and URI opening back to the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Sends one createRouteAndStart request per item, each a round trip from that item. The
     * callbacks keep the shortest result. For example, three items answering with distances 500,
     * 300 and 400 leave the 300 route as bestRoute. On the third response, that route's JSON is
     * restored and saved.
     */
    final void requestRoutes(Date startDate, final List<CatalogItem> items,
                                     int durationMin, boolean follow, boolean shouldAddTimeForReturn) {
        // Clears the previous round's state. Without this, an earlier routeHandled of true would
        // make every new response be ignored.
        lastRouteJson = null;
        bestRoute = null;
        routeHandled = false;
        responseCount = 0;
        for (final CatalogItem item : items) {
            List<RouteStop> destinations = JsCommandBuilder.getDestinations(item, startDate,follow, shouldAddTimeForReturn);
            // An item with no destinations ends the round. Only the first such item posts the
            // unavailable dialog. Later items are still requested, but their callbacks then see
            // routeHandled and do nothing.
            if (destinations.isEmpty()) {
                synchronized (this) {
                    if (!routeHandled) {
                        this.routeHandled = true;
                        this.mainHandler.post(() -> RoutePlannerFragment.this.showRouteUnavailable());
                    }
                }
            } else {
                // The same exit node is used as start and end, so each request describes a loop
                // that begins and finishes at this item.
                RouteStop start = new RouteStop(item.getId(),
                        RouteNode.NodeType.EXIT, item.getExternalId());

                List<TimeRange> openingHours = FeatureConfig.getOpeningHours();
                // The stored database pack version, not a clock time. It is sent as the request's
                // version string.
                long now = ContentManager.getStoredVersion(PackType.DATABASE);

                RouteRequest.RouteRequestBuilder request = new RouteRequest.RouteRequestBuilder(start)
                        .setEnd(start)
                        .setWalkingSpeedMps(1)
                        .setDestinations(destinations)
                        .setOpeningHours(openingHours)
                        .setStartDate(startDate)
                        .setDurationMin(durationMin)
                        .setPlatform("android")
                        .setVersion(Long.toString(now));
                // Serialisation errors are only logged here. The request is still built with
                // whatever json holds.
                String json = null;
                try {
                    json = request.build().toJson().toString();
                } catch (Exception e) {
                    AppLog.logUnknownThrowable(e);
                }
                AppLog.logInfo("send create route " + json);
                final RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json"), json);
                HttpRequestTask task;
                // Base URL, language, app base name, then the endpoint. If the setting is empty,
                // the URL is only the path, which OkHttp's builder rejects, and that lands in the
                // catch below.
                String url = getRoutePlannerUrl() + "/createRouteAndStart";
                Request req;
                try {
                    req = new Request.Builder().url(url).post(jsonBody).build();
                } catch (Exception e) {
                    // Returning here stops the loop, so items after this one are not requested in
                    // this round.
                    this.showRouteErrorDialog(R.string.error_network);
                    AppLog.logThrowableMessage("building route request failed", e);
                    return;
                }
                task = new HttpRequestTask(this.getContext(), false, req, new ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        AppLog.logInfo("create Route onFinished " + response);
                        // Several responses may arrive concurrently. This lock is the same monitor
                        // used by the unavailable check above, so the round-state fields change
                        // consistently.
                        synchronized (RoutePlannerFragment.this) {
                            if (!routeHandled) {
                                try {
                                    RouteJobResult jobResult = RouteJobResult.parse(new JSONObject(response));
                                    // An error with no route ends the round with the server's
                                    // message. An error that comes with a route is only logged,
                                    // and that route still competes for best.
                                    if (!TextUtils.isEmpty(jobResult.getError())) {
                                        if (jobResult.getRoute() == null) {
                                            routeHandled = true;
                                            showErrorDialog(jobResult.getError());
                                            return;
                                        } else {
                                            AppLog.logInfo(jobResult.getError());
                                        }
                                    }
                                    responseCount++;
                                    if (bestRoute == null) {
                                        lastRouteJson = response;
                                        bestRoute = jobResult;
                                    } else if (jobResult.getRoute().getDistance() < bestRoute.getRoute().getDistance()) {
                                        lastRouteJson = response;
                                        bestRoute = jobResult;
                                    }
                                    // Reached only when every item has produced a counted
                                    // response. A single failed item leaves the round without a
                                    // display.
                                    if (responseCount == items.size()) {
                                        // restoreRouteData may start the display asynchronously.
                                        // Saving the JSON lets onPageFinished restore the same
                                        // route after the page reloads.
                                        restoreRouteData(lastRouteJson);
                                        EyeGuideCFApp.getInstance().setStringPref("route_planner_data", lastRouteJson);
                                        int nodesTotal = 0;
                                        if (bestRoute != null && bestRoute.getRoute() != null &&
                                                bestRoute.getRoute().getNodes() != null) {
                                            // Subtracts the start and end, which are the same exit
                                            // node, and clamps at zero. For example, 7 nodes
                                            // report 5 and 2 nodes report 0.
                                            nodesTotal = bestRoute.getRoute().getNodes().size() - 2;
                                            if (nodesTotal < 0)
                                                nodesTotal = 0;
                                        }
                                        int nodesMissed = 0;
                                        if (bestRoute != null && bestRoute.getInfeasibleNodes() != null) {
                                            nodesMissed = bestRoute.getInfeasibleNodes().size();
                                        }
                                        AnalyticsTracker.getInstance().trackRoutePlannerView(nodesTotal, nodesMissed);
                                    }
                                } catch (Exception e) {
                                    AppLog.logThrowableMessage("error starting route calculation", e);
                                    showRouteErrorDialog(R.string.error_route_start);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        synchronized (RoutePlannerFragment.this) {
                            if (!routeHandled) {
                                routeHandled = true;
                                AppLog.logThrowable(RoutePlannerFragment.class, e);
                                showRouteErrorDialog(R.string.error_network);
                            }
                        }
                    }

                    @Override
                    public void onHttpError(int responseCode, String message) {
                        synchronized (RoutePlannerFragment.this) {
                            if (!routeHandled) {
                                routeHandled = true;
                                // Codes below 100 show the callback's message text. Real HTTP
                                // status codes show the generic network error instead.
                                if (responseCode < 100) {
                                    showErrorDialog(message);
                                } else {
                                    showRouteErrorDialog(R.string.error_network);
                                }
                                AppLog.logInfo("create route code " + responseCode + ' ' + message);
                            }
                        }
                    }
                });
                task.execute();
            }

        }
    }

    /**
     * Appends "/language/appNameBase" to the configured base URL. For example, base B with
     * language "de" gives "B/de/" followed by the app base name. An empty setting stays empty.
     */
    private String getRoutePlannerUrl() {
        String url = EyeGuideCFApp.getInstance().getSettings().getString("route_planner_url", "");
        if (!TextUtils.isEmpty(url)) {
            url += String.format("/%s/%s", ContentManager.getAppLanguage(), EyeGuideCFApp.getInstance().appNameBase);
        }
        return url;
    }

    private void postRouteSettings(final List<CatalogItem> items) {
        // Posted to the main looper because the web view's script evaluation must run on the UI
        // thread.
        mainHandler.post(() -> RoutePlannerFragment.this.fetchRouteSettings(items));
    }

    /**
     * Returns true only for a COMPLETE status with a route and nodes, and then builds the display
     * on the pool. lastRoute is set first, so even unusable results become the basis for the next
     * change check. For any status other than READY, QUEUED or IN_PROGRESS that was not displayed,
     * the progress request is dismissed. Only ERROR shows a dialog, and it falls back to the
     * generic start text when the message is empty.
     */
    private boolean handleRouteResponse(RouteJobResult result) {
        lastRoute = result;
        // COMPLETE also counts as an error state here, so a COMPLETE result without nodes
        // dismisses the request without a dialog.
        boolean showError = result.getStatus() != RouteStatus.READY && result.getStatus() != RouteStatus.QUEUED && result.getStatus() != RouteStatus.IN_PROGRESS;
        if (RouteStatus.COMPLETE == result.getStatus() && result.getRoute() != null && result.getRoute().getNodes() != null) {
            this.buildRouteAsync(result);
            return true;
        } else {
            if (showError) {
                dismissRequest();
                if (RouteStatus.ERROR == result.getStatus()) {
                    String errorMsg = TextUtils.isEmpty(result.getError()) ? this.getString(R.string.error_route_start) : result.getError();
                    this.showErrorDialog(errorMsg);
                }
            }
            return false;
        }
    }

    private void showRouteUnavailable() {
        showRouteErrorDialog(R.string.error_route_unavailable);
    }

    private void fetchRouteSettings(List<CatalogItem> items) {
        // The page's getRouteSettings() result goes to RouteSettingsCallback, which parses it off
        // the UI thread and calls requestRoutes with these items.
        webView.evaluateJavascript("getRouteSettings();", new RouteSettingsCallback(this, items));
    }

    /**
     * Runs on the main thread. A null snippet means script building produced nothing, so the
     * content is still shown and the end-of-route error follows.
     */
    private void loadRouteHtml(final String htmlSnippet) {
        if (htmlSnippet != null) {
            this.evaluateScript(htmlSnippet);
        }
        showContent();
        dismissRequest();
        if (htmlSnippet == null) {
            showRouteErrorDialog(R.string.error_route_end);
        }
    }

    /**
     * Runs on a pool thread, so building the script does not block the UI. Only the evaluation is
     * posted back to the main looper. Without a context nothing is evaluated, and only a log line
     * is written.
     */
    private void prepareRouteDisplay(final RouteJobResult routeJobResult) {
        Context context = this.getContext();
        if (context != null) {
            AppLog.logInfoSource(this.getClass(), "load route from response");
            final String script = JsCommandBuilder.buildScript(context, routeJobResult);
            mainHandler.post(() -> RoutePlannerFragment.this.loadRouteHtml(script));
        } else {
            AppLog.logInfoSource(this.getClass(), "no context at route response");
        }
    }

    private void showRouteEmptyError() {
        showContent();
        showRouteErrorDialog(R.string.error_route_empty);
    }

    private void openRouteUri(final Uri uri) {
        getListener().openUri(uri);
    }

    /**
     * Runs on a pool thread. buildDirections fills highlights and returns the start stand with the
     * ordered node ids. The highlight preferences are written only when there are stand ids. The
     * navigation state is then filled in this order: path, distance, bearing, fallback titles, and
     * skipping to the start stand. Finally, the route planner URI for the resulting current point
     * is opened on the main thread.
     */
    private void computeAndShowRoute(RouteJobResult result) {
        RouteHighlights highlights = new RouteHighlights();
        Pair<Stand, ArrayList<String>> directions = JsCommandBuilder.buildDirections(this.getContext(), result, highlights);
        Stand startPoi = directions.first;
        ArrayList<String> nodelist = directions.second;
        if (nodelist != null && !nodelist.isEmpty()) {
            String hightlight = highlights.getStandIds();
            String mapHighlightId = highlights.getHint();
            if (!hightlight.isEmpty()) {
                EyeGuideCFApp.getInstance().setStringPref("mapHightlightStandIds", hightlight);
                EyeGuideCFApp.getInstance().setStringPref("mapHightlightHint", mapHighlightId);
            }
            Route route = result.getRoute();
            NavigationManager.getInstance().setPathFromStart(nodelist);
            NavigationManager.getInstance().setRouteDistance(route.getDistance());
            NavigationManager.getInstance().setBearing(route.getBearing());
            String startPointId = highlights.getStartPointId();
            if (startPointId != null) {
                NavigationManager.getInstance().getOrigin().setFallbackTitle(startPointId);
                NavigationManager.getInstance().getCurrentPoint().setFallbackTitle(startPointId);
            }
            String destinationId = highlights.getDestinationId();
            if (destinationId != null) {
                NavigationManager.getInstance().getDestination().setFallbackTitle(destinationId);
            }
            if (startPoi != null) {
                // advance is called only when skipToPoi returns true, so the current point moves
                // one further just in that case.
                boolean newPoint = NavigationManager.getInstance().skipToPoi(startPoi);
                if (newPoint) {
                    NavigationManager.getInstance().advance();
                }
            }
            final Uri routePlannerUri = AppUris.standRoutePlannerUri(NavigationManager.getInstance().getCurrentPoint().getItem().getId(),
                    NavigationManager.getInstance().getCurrentPoi().getTitle());
            mainHandler.post(() -> RoutePlannerFragment.this.openRouteUri(routePlannerUri));
        } else {
            AppLog.logError("showRoute - nodelist empty");
            mainHandler.post(() -> RoutePlannerFragment.this.showRouteEmptyError());
        }
    }

    private void buildRouteAsync(final RouteJobResult routeJobResult) {
        // Moves script building for a complete route onto the application's thread pool.
        // prepareRouteDisplay then hops back to the main thread.
        EyeGuideCFApp.getInstance().getThreadPool().execute(() -> RoutePlannerFragment.this.prepareRouteDisplay(routeJobResult));
    }

    /**
     * Parses the JSON and returns false when it equals lastRoute, after dismissing the progress
     * request. Otherwise it returns handleRouteResponse's result. Unparsable text throws
     * JSONException to the caller, and onPageFinished reacts to that by clearing the saved
     * preference.
     */
    private boolean restoreRouteData(String json) throws JSONException {
        AppLog.logDebug("getRouteData " + json);
        RouteJobResult response = RouteJobResult.parse(new JSONObject(json));
        if (response.equals(lastRoute)) {
            AppLog.logDebug("route data did not change");
            this.dismissRequest();
            return false;
        } else {
            return handleRouteResponse(response);
        }
    }

    private void pickStartPoint(final Context context) {
        // Loads the start candidates for the node type given to the query. With exactly one,
        // routes are requested for it at once, without a dialog.
        final NodesByTypeQuery query = new NodesByTypeQuery(96);
        final ArrayList<CatalogItem> items = query.load(ViewMode.LIST);
        if (items.size() == 1) {
            requestDefaultDialog();
            postRouteSettings(Collections.singletonList(items.get(0)));
        } else {
            // Rows follow the items' order, with an "all entries" row appended at index
            // items.size(). For example, three nodes give rows 0 to 2 for a single start and row 3
            // for all three.
            ArrayList<CharSequence> entries = new ArrayList<>();
            for (CatalogItem node : items) {
                entries.add(node.getDisplayName());
            }
            entries.add(context.getString(R.string.all_entries));
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            CharSequence[] items2 = entries.toArray(new CharSequence[entries.size()]);
            builder.setTitle(context.getString(R.string.choose_start_title)).setItems(items2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestDefaultDialog();
                    // An index inside the item range selects that single node. The extra last row
                    // passes the whole list, so one request is sent per node.
                    List<CatalogItem> options = which < items.size() ? Collections.singletonList(items.get(which)) : items;
                    postRouteSettings(options);
                }
            }).setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog2 = builder.create();
            dialog2.show();
        }
    }

    /**
     * Sends the configured ranges to the page as a JSON array in single quotes, each range given
     * begin and end in the shared date pattern. Nothing is sent when no ranges are configured.
     */
    private void pushOpeningHours() throws JSONException {
        List<TimeRange> openingHours = FeatureConfig.getOpeningHours();
        if(openingHours != null && !openingHours.isEmpty()) {
            final JSONArray routeOpeningHours = new JSONArray();
            for(TimeRange range : openingHours) {
                final JSONObject obj = new JSONObject();
                obj.put("begin", dateFormat.format(range.getBegin()));
                obj.put("end", dateFormat.format(range.getEnd()));
                routeOpeningHours.put(obj);
            }
            evaluateScript(String.format("setOpeningHours('%s');", routeOpeningHours.toString()));
        }
    }

    /**
     * Does nothing when the fragment has no context. This lets callbacks that arrive after
     * detaching call it without a dialog.
     */
    final void showRouteErrorDialog(int resId) {
        Context context = this.getContext();
        if (context != null) {
            showErrorDialog(this.getString(resId));
        }

    }

    /**
     * Dismisses the progress request before showing the dialog. The OK button only closes the
     * dialog.
     */
    private void showErrorDialog(String msg) {
        Context context = this.getContext();
        if (context != null) {
            this.dismissRequest();
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setTitle(R.string.errortitle);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showRouteIfValid(RouteJobResult result) {
        // Requires a route with positive distance and at least three nodes, meaning at least one
        // node besides the start and end counted out in requestRoutes. Anything else shows the
        // no-route error.
        if (result.getRoute() != null && !(result.getRoute().getDistance() <= 0.0D) && result.getRoute().getNodes() != null && result.getRoute().getNodes().size() >= 3) {
            this.showPlaceholder();
            EyeGuideCFApp.getInstance().getThreadPool().execute(() -> RoutePlannerFragment.this.computeAndShowRoute(result));
        } else {
            this.showRouteErrorDialog(R.string.error_route_none);
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
        if (AppUris.isAppScheme(uri.getScheme())) {
            Objects.requireNonNull(EyeGuideCFApp.getInstance());
            if ("route_planner".equalsIgnoreCase(uri.getHost())) {
                String path = AppUris.pathWithoutSlash(uri);
                if ("start".equals(path)) {
                    AppLog.logInfo("onWebViewLinkClicked start");
                    if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
                        pickStartPoint(this.getContext());
                    } else {
                        showRouteErrorDialog(R.string.no_network);
                    }
                } else if ("show".equals(path)) {
                    AppLog.logInfo("onWebViewLinkClicked show");
                    if(lastRoute != null && lastRoute.getRoute() != null) {
                        showRouteIfValid(lastRoute);
                    }
                }
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, uri);
    }

    @Override
    protected void onPageFinished(WebView view) {
        super.finishPageLoad(view, false);
        AppLog.logInfo("onWebViewPageLoaded");
        String response = EyeGuideCFApp.getInstance().getStringPref("route_planner_data");
        if(!TextUtils.isEmpty(response)) {
            try {
                // A true result means the display is being built asynchronously, and loadRouteHtml
                // shows the content later. A false result shows it now.
                if (!restoreRouteData(response)) {
                    showContent();
                }
            } catch (Exception e) {
                AppLog.logUnknownThrowable(e);
                showContent();
                // Removing the unparsable saved data keeps the next page load from failing the
                // same way.
                EyeGuideCFApp.getInstance().removePref("route_planner_data");
            }
        } else {
            showContent();
        }
        try {
            pushOpeningHours();
        } catch (JSONException e) {
            AppLog.logUnknownThrowable(e);
        }
    }

}

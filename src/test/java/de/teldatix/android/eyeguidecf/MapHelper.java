package de.teldatix.android.eyeguidecf;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

/** Helpers of the map tests (group F). */
final class MapHelper {
    private MapHelper() {
    }

    /**
     * Robolectric has no EGL (EGLContext.getEGL() fails in native code); the map's tile loader asks it for the largest
     * texture size. Its cached value is set here to what AppUtils.getMaxTextureSize() answers on a device at least.
     */
    static void noEgl() {
        try {
            java.lang.reflect.Field size = app.mapview.AppUtils.class.getDeclaredField("maxTextureSize");
            size.setAccessible(true);
            // The target is null because the field is static.
            size.setInt(null, 2048);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the program with the sample pack (its hall map) installed, as TestSupport.startWithContent() does. */
    static org.robolectric.android.controller.ActivityController<de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity> start() {
        // The cached texture size must be in place before startWithContent() loads the map, or the
        // tile loader would query EGL.
        noEgl();
        return TestSupport.startWithContent();
    }

    static void idle() {
        // Runs the work queued on the main looper, so clicks and posted work take effect before
        // the next check.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the tab of this type (HomeEntry.EntryType, e.g. MAP) in the tab bar. */
    static void tab(android.app.Activity activity, String type) {
        android.widget.TabWidget tabs = activity.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a missing tag into "null", so an untagged tab never matches a
            // real type.
            if (type.equals(String.valueOf(tabs.getChildTabViewAt(i).getTag()))) {
                tabs.getChildTabViewAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    static void click(android.app.Activity activity, int id) {
        android.view.View view = activity.findViewById(id);
        if (view == null) {
            // getResourceName gives the id's full name for the failure message.
            throw new AssertionError("no view " + activity.getResources().getResourceName(id) + " on " + TestSupport.describe(activity));
        }
        view.performClick();
        idle();
    }

    /** The steps of the route NavigationManager holds: the nodes' names, the unnamed ones by their id. */
    static java.util.List<String> routeSteps() {
        java.util.List<String> steps = new java.util.ArrayList<>();
        for (Object o : app.oauth.NavigationManager.getInstance().getPath()) {
            app.route.RouteNode node = (app.route.RouteNode) o;
            // Unnamed nodes appear by their id, such as "dijkstraManualId.Node.E1" in the route
            // tests.
            steps.add(node.getNode().getName() != null ? node.getNode().getName() : node.getNode().getId());
        }
        return steps;
    }

    /** The web view of the screen (shown or not). */
    static android.webkit.WebView webView(android.view.View view) {
        // The search is depth-first, and the first web view found wins, shown or not.
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.webkit.WebView web = webView(group.getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    /** What the server stand-in keeps (GET /_state). */
    static org.json.JSONObject serverState() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TestSupport.SERVER + "/_state").openConnection();
        // An error status makes getInputStream throw, which fails the test; the body is read as
        // UTF-8 JSON.
        try (java.io.InputStream in = c.getInputStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    static TouchImageView mapView(android.app.Activity activity) {
        return activity.findViewById(R.id.map_view);
    }

    /** The labels of the areas marked on a map. */
    static java.util.List<String> markedLabels(TouchImageView map, String mapId) {
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List areas = map.markedAreasFor(mapId);
        // A null list gives an empty result, so "nothing marked" and "no areas for this map" look
        // the same.
        if (areas != null) {
            for (Object area : areas) {
                labels.add(((app.map.Hotspot) area).getLabel());
            }
        }
        return labels;
    }
}

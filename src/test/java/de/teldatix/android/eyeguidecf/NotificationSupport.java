package de.teldatix.android.eyeguidecf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Test helpers of the settings and notification jobs (groups I and J). */
final class NotificationSupport {
    /**
     * Static helpers only; no instances.
     */
    private NotificationSupport() {
    }

    /** What the server stand-in keeps (GET /_state). */
    static JSONObject serverState() {
        // Any failure in reaching or parsing the server becomes an AssertionError; the stream is
        // closed either way.
        try (InputStream in = new URL(TestSupport.SERVER + "/_state").openStream()) {
            // The whole body is read as UTF-8 and parsed as one JSON object.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shown view whose text is the given one, below root. */
    static TextView withText(View root, String text) {
        TextView found = findText(root, text);
        if (found == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        return found;
    }

    private static TextView findText(View view, String text) {
        // contentEquals also matches styled text; isShown skips views that are hidden themselves
        // or under a hidden parent.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        // Depth first in child order: the first match wins if several views show the same text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Activity.showDialog(id, args) calls onCreateDialog(id, args) on a device; Robolectric's ShadowActivity calls
     * onCreateDialog(id) only, which the app (BaseDialogActivity) does not override, so no managed dialog would show.
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // ShadowActivity's own cache of managed dialogs by id, read by reflection; a dialog is
            // created only once per id.
            Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
            if (!dialogs.containsKey(id)) {
                // The two-argument onCreateDialog, called on the real activity as a device would
                // call it.
                Dialog dialog = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
                // Nothing is cached when the activity makes no dialog, and showDialog returns
                // false.
                if (dialog == null) {
                    return false;
                }
                dialogs.put(id, dialog);
            }
            // The superclass now finds the dialog for this id in the cache and shows it.
            return super.showDialog(id, args);
        }
    }
}

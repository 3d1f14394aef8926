package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The settings screen (SettingsFragment) with its two pages, NotificationSettingsView and PlaybackSettingsView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationSupport.DeviceDialogs.class)
public class SettingsJobsTest {

    @Test
    public void theSettingsOfTheSideMenuKeepWhatTheUserChooses() throws Exception {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        EgcfFragmentActivity activity = main.get();
        SharedPreferences prefs = EyeGuideCFApp.getInstance().getPrefs();
        // The settings open through the same link that the side menu uses.
        TestSupport.open(main, "eyeguidecf://settings?title=Settings"); // the side menu's link (menu.html)
        String screen = TestSupport.describe(activity);
        // The description lists the section labels in this order, two spaces deep.
        assertTrue(screen, screen.contains("Notifications\n  Favourites\n  Push notifications\n  Anonymous usage statistics"));

        String token = prefs.getString("fcmToken", null);
        // The first registration time is kept so that a later registration can be told apart from
        // it.
        String firstRegistration = registeredAt(token);

        // push off, then on: Android 13+ asks for the notification permission first; refused, it stays off
        CompoundButton push = activity.findViewById(R.id.pushNotificationButton);
        assertTrue(push.isChecked());
        // The first click turns push off and writes false at once.
        push.performClick();
        assertFalse(prefs.getBoolean("pushNotificationsEnabled", true));
        // The permission was never granted in this test, so turning push on asks for it instead of
        // enabling push.
        push.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        // The permission result is handed to the activity as denied, the way the system answers
        // after the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.settle();
        assertFalse(prefs.getBoolean("pushNotificationsEnabled", true));
        // After the refusal both the preference and the switch stay off.
        assertFalse(push.isChecked());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notifications are turned off. Turn them on in the settings.", shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // The dialog's positive button opens the app's notification settings in the system.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // allowed, push is on again and the device registers anew at apns_url
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push.performClick();
        // The main looper is idled so that the toggle's posted work runs before the preference is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("pushNotificationsEnabled", false));
        // The registration runs in the background; the test waits until the stored time differs
        // from the first one.
        TestSupport.waitFor("the new push registration", () -> !registeredAt(token).equals(firstRegistration));
        assertEquals("enabled", registration(token).getString("alert"));

        ((CompoundButton) activity.findViewById(R.id.tracking_button)).performClick();
        assertTrue(prefs.getBoolean("googleAnalyticsEnabled", false));
        ((CompoundButton) activity.findViewById(R.id.externalContentButton)).performClick();
        assertTrue(prefs.getBoolean("externalContent", false));
        Spinner interval = activity.findViewById(R.id.periodSpinner);
        // Position 1 of the interval spinner is stored as DAILY.
        interval.setSelection(1);
        TestSupport.settle();
        assertEquals("DAILY", prefs.getString("listUpdateInterval", null));

        // the favourites page: a sort order per type, talk reminders and their lead time
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        TestSupport.settle();
        // The option is looked up by its shown text within the company group; choosing it stores
        // MANUAL for companies.
        NotificationSupport.withText(activity.findViewById(R.id.companyGroup), "My own order").performClick();
        assertEquals("MANUAL", prefs.getString("fav_sort_company", null));
        TextView leadTime = activity.findViewById(R.id.talkReminderStart);
        assertEquals("15 minutes before the start", leadTime.getText().toString());
        leadTime.performClick();
        Dialog reminder = ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        collect(reminder.getWindow().getDecorView(), pickers);
        // The pickers are in layout order: the first holds the amount and the second the unit, and
        // both are set to 2.
        pickers.get(0).setValue(2);
        pickers.get(1).setValue(2); // HOURS_BEFORE
        ((AlertDialog) reminder).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(2, prefs.getInt("talk_reminders_type", -1));
        assertEquals(2, prefs.getInt("talk_reminders_amount", -1));
        // Amount 2 with the hours unit reads back as 2 hours before the start.
        assertEquals("2 hours before the start", leadTime.getText().toString());
        ((CompoundButton) activity.findViewById(R.id.talkReminderToggle)).performClick();
        assertFalse(prefs.getBoolean("talk_reminders", true));
        // Turning reminders off also hides their lead-time layout.
        assertEquals(View.GONE, activity.findViewById(R.id.talkReminderLayout).getVisibility());
    }

    /**
     * A token that the server does not know throws a JSONException, which becomes an
     * AssertionError that fails the test.
     */
    private static org.json.JSONObject registration(String token) {
        try {
            return NotificationSupport.serverState().getJSONObject("pushRegistrations").getJSONObject(token);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String registeredAt(String token) {
        // optString gives an empty string when the field is missing, so the comparison in the wait
        // never sees null.
        return registration(token).optString("registered_at");
    }

    /**
     * Depth-first, children in index order, so the list follows the dialog's layout order.
     */
    private static void collect(View view, List<NumberPicker> pickers) {
        if (view instanceof NumberPicker) {
            pickers.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), pickers);
            }
        }
    }
}

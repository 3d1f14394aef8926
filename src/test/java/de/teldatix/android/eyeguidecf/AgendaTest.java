package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.agenda.Lecture;
import app.calendar.CalendarFragment;
import app.calendar.EventCalendarFragment;
import app.calendar.TimelineCalendarFragment;
import app.db.Database;
import app.oauth.SyncManager;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.view.CalendarView;

/**
 * My schedule (EventCalendarFragment), the programme timeline's day cards (TimelineCalendarFragment), and
 * the exportCalendar link of a web page and the favourite lectures' button to the calendar app.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    /** My schedule's columns (the calendar view's data source): per day its title and the titles of its lectures. */
    static List<String> columns(ActivityController<EgcfFragmentActivity> main) throws Exception {
        Fragment fragment = DetailEventTest.visible(main.get(), EventCalendarFragment.class);
        // This reads the private field "adapter" by reflection, so renaming that field makes this
        // throw NoSuchFieldException.
        java.lang.reflect.Field field = CalendarFragment.class.getDeclaredField("adapter");
        field.setAccessible(true);
        CalendarView.EntrySource source = (CalendarView.EntrySource) field.get(fragment);
        List<String> columns = new ArrayList<>();
        // While the adapter is still null, the result is an empty list, so waitFor can poll before
        // the schedule is built.
        for (int i = 0; source != null && i < source.getColumnCount(); i++) {
            StringBuilder column = new StringBuilder(source.getTitle(i)).append(':');
            for (Object lecture : source.getEntries(i)) {
                // Entries must be Lecture objects, or the cast throws.
                column.append(' ').append(((Lecture) lecture).getTitle());
            }
            columns.add(column.toString());
        }
        return columns;
    }

    /**
     * Depth-first search in child order. It returns the first WebView found, or null if there is
     * none.
     */
    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void calendarExportLinkScheduleAndTimeline() throws Exception {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();

        // a link of a web page (the start tab's) puts the fair into the calendar app
        WebView page = findWebView(main.get().findViewById(R.id.content_fragment));
        // Clearing first makes started() return the intent from this link and not from an earlier
        // one.
        DetailSupport.clearStarted();
        // The link must be consumed (true). Its %20 is decoded in the title, and a date without a
        // time is expected to give an all-day event.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "eyeguidecf://exportCalendar?title=EyeGuide%20Fair&date=2027-06-09"));
        Intent export = DetailSupport.started();
        assertEquals(Intent.ACTION_EDIT, export.getAction());
        assertEquals("EyeGuide Fair", export.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(export.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));

        // my schedule: the favourite lectures, one column a day
        SyncManager.getInstance().setState("V1", Lecture.class, "Opening keynote");
        SyncManager.getInstance().setState("V3", Lecture.class, "Cloud without tears");
        TestSupport.open(main, "eyeguidecf://calendar?title=Calendar");
        TestSupport.waitFor("my schedule", () -> DetailEventTest.visible(main.get(), EventCalendarFragment.class) != null);
        // columns() may throw while the fragment is still being set up. Returning false keeps
        // waiting instead of failing.
        TestSupport.waitFor("its lectures", () -> {
            try {
                return columns(main).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        List<String> schedule = columns(main);
        // The two favourites must fall on different days, in this order, one column each.
        assertTrue(schedule.toString(), schedule.get(0).endsWith(": Opening keynote") && schedule.get(1).endsWith(": Cloud without tears"));

        // the timeline: a card a day of the programme
        String timeline = DetailSupport.openAndWait(main, "eyeguidecf://timeline?title=My%20day", "Thursday");
        assertTrue(timeline, timeline.contains("Wednesday"));
        // also with a lecture that ends on a day before its beginning
        Database.getInstance().exec("UPDATE VORTRAEGE SET ENDE = '2027-06-08 14:45' WHERE ID = 'V2'");
        // The timeline must still be built after V2's end is moved to the day before its start.
        timeline = DetailSupport.openAndWait(main, "eyeguidecf://timeline?title=Programme", "Wed");
        assertTrue(timeline, timeline.contains("Thu"));

        // the favourite lectures' button adds an appointment of one's own to the calendar app
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        TestSupport.open(main, "eyeguidecf://favorites?type=lectures&title=Lectures");
        // The calendar permissions are granted just above. Clearing here ties the checked intent
        // to the button click.
        DetailSupport.clearStarted();
        DetailEventTest.findText(main.get().findViewById(R.id.listButtonContainer), Button.class, "New appointment").performClick();
        // Work posted by the click runs only when the main looper is idled, so this must happen
        // before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CalendarContract.Events.CONTENT_URI, DetailSupport.started().getData());
    }
}

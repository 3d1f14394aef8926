package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.BrowseScreens.clickLink;
import static de.teldatix.android.eyeguidecf.BrowseScreens.rows;
import static de.teldatix.android.eyeguidecf.BrowseScreens.shown;
import static de.teldatix.android.eyeguidecf.BrowseScreens.tap;
import static de.teldatix.android.eyeguidecf.BrowseScreens.texts;
import static de.teldatix.android.eyeguidecf.BrowseScreens.uriOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.company2.EventDetailFragment;
import app.ui.list.TabbedListFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The programme: all lectures now and next, the lectures of a theme by day; a tap opens the lecture. */
@RunWith(RobolectricTestRunner.class)
public class BrowseProgrammeTest {

    @Test
    public void catalogueListsTheLecturesByStartAndThemeByDayAndATapOpensTheLecture() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        clickLink(main, "Lectures");
        List<String> rows = rows(main);
        // before the fair every lecture is still to come: one section, Upcoming, by start time
        assertEquals(4, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("Upcoming") && rows.get(1).startsWith("Opening keynote") && rows.get(2).startsWith("ERP in practice")
                && rows.get(3).startsWith("Cloud without tears"));
        tap(main, "ERP in practice");
        assertEquals("V2", uriOf(shown(main, EventDetailFragment.class)).getQueryParameter("id"));

        // a theme with only lectures opens its programme, one section a day
        TestSupport.open(main, "eyeguidecf://themes?id=T4&title=Stage");
        rows = rows(main);
        assertEquals(4, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("6/9/27") && rows.get(1).startsWith("Opening keynote")
                && rows.get(2).contains("6/10/27") && rows.get(3).startsWith("Cloud without tears"));

        // with a date filter: a tab a day, the list shows the day asked for, a tap on a tab shows its day
        TestSupport.open(main, "eyeguidecf://themes?id=T4&title=Stage&dateFilter=2027-06-09");
        rows = rows(main);
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.get(1).startsWith("Opening keynote"));
        android.widget.LinearLayout days = shown(main, TabbedListFragment.class).getView().findViewById(R.id.tabsContainer);
        assertEquals(2, days.getChildCount());
        assertTrue(texts(days), texts(days).startsWith("Wednesday") && texts(days).contains("Thursday"));
        days.getChildAt(1).performClick();
        TestSupport.settle();
        rows = rows(main);
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), rows.get(1).startsWith("Cloud without tears"));
    }
}

/*
 * Opens detail pages and reaches other pages from them by tapping their texts: a product and a job
 * from exhibitor F1, and a speaker from lecture V1. The brand page is opened straight from its map
 * link. tapText finds the text and clicks its nearest clickable ancestor. It waits for the target
 * page and its text and returns the screen, and assertShows checks that screen for several texts.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.company2.ExhibitorFragment;
import app.company2.PersonDetailFragment;
import app.company2.PlaceDetailFragment;
import app.util.AppUris;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The product detail (ExhibitorFragment) and the other detail pages (job, brand, person), reached by a tap. */
@RunWith(RobolectricTestRunner.class)
public class DetailItemsTest {
    /**
     * Each text is checked on its own, so a failure names the missing one and prints the whole
     * screen.
     */
    static void assertShows(String screen, String... texts) {
        for (String text : texts) {
            assertTrue(text + " in\n" + screen, screen.contains(text));
        }
    }

    static String tapText(ActivityController<EgcfFragmentActivity> main, String text, Class<?> page, String shown) {
        android.widget.TextView view = DetailEventTest.findText(main.get().getWindow().getDecorView(), android.widget.TextView.class, text);
        assertTrue("no " + text, view != null);
        android.view.View clickable = view;
        // The text itself often has no listener; the walk climbs to the first ancestor that has
        // one.
        while (!clickable.hasOnClickListeners()) {
            clickable = (android.view.View) clickable.getParent();
        }
        clickable.performClick();
        String[] screen = new String[1];
        // Both conditions are needed: the page must be visible and its text must contain shown,
        // which tells it the content has loaded; the last screen read is kept for the return.
        TestSupport.waitFor(page.getSimpleName() + " with " + shown, () -> DetailEventTest.visible(main.get(), page) != null
                && (screen[0] = TestSupport.describe(main.get())).contains(shown));
        return screen[0];
    }

    @Test
    public void theExhibitorsProductJobAndBrandAndTheSpeakerOfALectureOpenTheirPages() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        DetailSupport.openAndWait(main, AppUris.eventUri("F1").toString(), "Acme ERP");
        assertShows(tapText(main, "Acme ERP", ExhibitorFragment.class, "https://acme.example/erp"),
                "Acme ERP", "1 / A10", "Acme ERP data sheet");

        // The exhibitor page is opened again, because the previous tap left the product page in
        // front.
        DetailSupport.openAndWait(main, AppUris.eventUri("F1").toString(), "Java developer");
        assertShows(tapText(main, "Java developer", PlaceDetailFragment.class, "https://acme.example/jobs/1"),
                "Java developer", "Berlin", "Acme Software GmbH");

        // The brand page is opened from map id M1 rather than by a tap.
        assertShows(DetailSupport.openAndWait(main, AppUris.mapIdUri("M1").toString(), "Bolt Devices Ltd"),
                "Bolt");

        DetailSupport.openAndWait(main, AppUris.sessionUri("V1").toString(), "Anna Example");
        assertShows(tapText(main, "Anna Example", PersonDetailFragment.class, "CEO"), "Anna Example", "Acme Software GmbH");
    }
}

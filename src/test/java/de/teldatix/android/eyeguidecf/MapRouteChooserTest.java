package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dialog.NavSelectDialog;
import app.oauth.NavigationManager;
import app.web.EntityPickerFragment;
import app.web.MapFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The route button of the map lets the visitor choose start and destination (NavSelectDialog). */
@RunWith(RobolectricTestRunner.class)
public class MapRouteChooserTest {
    @Test
    public void theRouteButtonOfTheMapComputesTheRouteBetweenTheChosenStandAndExhibitor() {
        ActivityController<EgcfFragmentActivity> main = MapHelper.start();
        MapHelper.tab(main.get(), "MAP");
        MapFragment map = (MapFragment) main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MapFragment).findFirst().orElseThrow(() -> new AssertionError(TestSupport.describe(main.get())));
        // performIdentifierAction returns true only when the menu held the route item and handled
        // it.
        assertTrue(main.get().getMenuFor(map).performIdentifierAction(R.id.action_route, 0));
        MapHelper.idle();

        // The dialog lives in the map fragment's child fragments under "navSelect"; the last
        // assertion checks that it is gone.
        NavSelectDialog chooser = (NavSelectDialog) map.getChildFragmentManager().findFragmentByTag("navSelect");
        pick(chooser, R.id.source_pager_tabs, R.id.source_pager, 0, "Acme Software GmbH");
        pick(chooser, R.id.target_pager_tabs, R.id.target_pager, 1, "2 / C05");
        chooser.getView().findViewById(R.id.navigate_button).performClick();
        NavigationManager navigation = NavigationManager.getInstance();
        TestSupport.waitFor("the route", navigation::hasRoute);
        MapHelper.idle();

        assertEquals(Arrays.asList("dijkstraManualId.Node.E3", "Central square", "West aisle", "dijkstraManualId.Node.E1"),
                MapHelper.routeSteps());
        assertEquals("2 / C05", navigation.getCurrentPoint().getTitle());
        assertEquals("Acme Software GmbH", navigation.getDestination().getTitle());
        // There are four line items for the four route steps above.
        assertEquals(4, MapHelper.mapView(main.get()).getNavLineItems().size());
        assertNull("the chooser is closed", map.getChildFragmentManager().findFragmentByTag("navSelect"));
    }

    /** Taps the tab of the page in the tab bar of the pager and then the entry with this text in the page's list. */
    private static void pick(NavSelectDialog chooser, int tabsId, int pagerId, int page, String text) {
        TabLayout tabs = chooser.getView().findViewById(tabsId);
        tabs.getTabAt(page).select();
        MapHelper.idle();
        // One-element arrays let the polling lambda hand its results back, since a lambda can only
        // capture effectively final locals.
        ListView[] list = new ListView[1];
        int[] position = new int[1];
        TestSupport.waitFor("the entry " + text, () -> {
            // The result is reset on every poll, so a list found on an earlier attempt is not
            // reused.
            list[0] = null;
            for (Fragment f : chooser.getChildFragmentManager().getFragments()) {
                // The pager's pages share the pager's id. Only a page with a view that passes
                // isMenuVisible, which is meant to be the selected one, is searched.
                if (f instanceof EntityPickerFragment && f.getId() == pagerId && f.isMenuVisible() && f.getView() != null) {
                    list[0] = findList(f.getView());
                }
            }
            position[0] = -1;
            // The last matching row wins. The position stays -1, and polling continues, while the
            // list, its adapter or a match is missing.
            for (int i = 0; list[0] != null && list[0].getAdapter() != null && i < list[0].getAdapter().getCount(); i++) {
                // With a null convertView, the adapter builds a fresh row only to read its text,
                // whether or not the row is shown.
                if (hasText(list[0].getAdapter().getView(i, null, list[0]), text)) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        // setSelection brings the row among the laid-out children, so getChildAt below can find
        // it.
        list[0].setSelection(position[0]);
        MapHelper.idle();
        // getChildAt counts only laid-out rows: position 7 with first visible position 5 is child
        // 2.
        View entry = list[0].getChildAt(position[0] - list[0].getFirstVisiblePosition());
        // performItemClick calls the list's item click listener as a tap would.
        list[0].performItemClick(entry, position[0], list[0].getItemIdAtPosition(position[0]));
        MapHelper.idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            // contains is used, so "2 / C05" also matches a row that shows more text around it.
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

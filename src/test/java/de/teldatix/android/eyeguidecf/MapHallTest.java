package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

/** The hall map with the stand highlighted. */
@RunWith(RobolectricTestRunner.class)
public class MapHallTest {
    @Test
    public void theStandButtonOfAnExhibitorOpensTheHallMapWithItsStandMarked() {
        ActivityController<EgcfFragmentActivity> main = MapHelper.start();
        // Opens exhibitor F1 through the app's own link scheme before its stand button is tapped.
        TestSupport.open(main, "eyeguidecf://companies?id=F1");
        MapHelper.click(main.get(), R.id.stand);

        TouchImageView map = MapHelper.mapView(main.get());
        // The stand lies on map FAIR, so the view must have switched to that map.
        assertEquals("FAIR", map.getCurrentMapId());
        assertEquals(Collections.singletonList("1 / A10"), MapHelper.markedLabels(map, "FAIR"));
    }
}

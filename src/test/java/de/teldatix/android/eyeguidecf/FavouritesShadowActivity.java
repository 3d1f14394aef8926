package de.teldatix.android.eyeguidecf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity.showDialog(id, args) asks the activity's one-argument onCreateDialog(id) for the dialog;
 * a device's Activity asks onCreateDialog(id, args), which BaseDialogActivity implements (the fragments' requestDialog).
 * This shadow lets Activity.showDialog(id, args) do as on a device.
 */
@Implements(Activity.class)
public class FavouritesShadowActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @ForType(value = Activity.class, direct = true)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}

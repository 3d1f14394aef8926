package de.teldatix.android.eyeguidecf;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Android lets an app ask to dismiss the keyguard without a callback (the call screen does); Robolectric's shadow
 * calls the callback it was given, null or not. This one hands it a callback that does nothing instead of null.
 */
@Implements(KeyguardManager.class)
public class MatchmakingKeyguard extends ShadowKeyguardManager {

    @Implementation
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        // Android lets the callback be null, but the parent shadow calls it either way; an empty
        // anonymous callback keeps that call from failing.
        super.requestDismissKeyguard(activity, callback != null ? callback : new KeyguardManager.KeyguardDismissCallback() {
        });
    }
}

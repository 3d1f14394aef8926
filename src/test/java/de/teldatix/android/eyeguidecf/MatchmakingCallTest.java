/*
 * Checks the video call from two directions. First, a call push makes the app start a service; the
 * test builds and starts that service by hand, takes its foreground notification and delivers the
 * notification's saved intent to the running activity, which opens the call page until a hang-up
 * link closes it. Second, a loaded plist switches on demo mode, the signed-in user starts a call
 * from a contact's page, and the test checks that the ringing service was stopped.
 * MatchmakingKeyguard is configured because the call screen asks to dismiss the keyguard.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.MatchmakingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.service.BaseService;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The video call (an incoming call from its push; in the demo mode, a call from a contact's page). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MatchmakingWebPages.class, MatchmakingKeyguard.class})
public class MatchmakingCallTest {

    @Before
    public void freshProcess() {
        MatchmakingSupport.freshProcess();
    }

    @Test
    public void takesAnIncomingCallAndCallsAContact() throws Exception {
        String anna = signedIn("Anna", "Berg", "{}");
        String bob = register("Bob", "Miller", "Bolt Devices", "{}");
        requestContact(bob, anna, "Hi Anna");
        requestContact(anna, bob, "Hi Bob");
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));

        // Bob calls: the push rings in the foreground; its notification opens his call page
        String bobsCall = TestSupport.SERVER + "/chat?name=Bob%20Miller&me=" + anna + "&peer=" + bob + "&call=1&accept=1";
        // The expiration is one minute after now, in milliseconds; the call URL is encoded so that
        // it survives as a single query parameter of the eyeguidecf link.
        MatchmakingSupport.push("title", "Bob Miller", "message", "Incoming video call", "url", "eyeguidecf://call?url=" + Uri.encode(bobsCall),
                "expiration", Long.toString(System.currentTimeMillis() + 60000));
        // Robolectric records started services but does not run them, so the recorded intent is
        // used to build BaseService and deliver one start command (flags 0, start id 1).
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        BaseService ringing = Robolectric.buildService(BaseService.class, ring).create().startCommand(0, 1).get();
        Notification call = shadowOf(ringing).getLastForegroundNotification();
        // Hands the notification's saved intent to the activity that is already running, as
        // tapping the notification would.
        main.newIntent(shadowOf(call.contentIntent).getSavedIntent());
        waitForScreen(main, "[web] " + bobsCall);
        // the page's hang-up link ends the call
        tapLink(main, "eyeguidecf://video_hangup");
        waitFor("the call to end", () -> !screen(main).contains(bobsCall));

        // in the fair's video call demo (config.plist demoModeEnabled) Anna calls Bob from his page
        EyeGuideCFApp.getInstance().getWebToursConfigPlist().load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<plist version=\"1.0\"><dict><key>demoModeEnabled</key><true/></dict></plist>", false);
        tab(main, "MATCHMAKING");
        tapLink(main, "eyeguidecf://matchmaking/list?title=Contacts");
        waitForScreen(main, "Bob Miller");
        tapPerson(main, "Bob Miller");
        waitForScreen(main, "Video call");
        click(main, R.id.demo_call_btn);
        waitForScreen(main, "[web] " + TestSupport.SERVER + "/chat?name=Bob%20Miller&initials=BM&me=" + anna + "&peer=" + bob);
        // the call screen stops the ringing
        assertEquals(BaseService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        tapLink(main, "eyeguidecf://video_hangup");
        waitForScreen(main, "Video call");
    }
}

/*
 * Drives the matchmaking profile screen against the test server: each test opens it from a link on
 * the matchmaking page, fills in or changes its fields, and then checks both sides. The server's
 * users are read through state(), and the copy the app keeps in the default preferences is read
 * through storedProfile(). The first test takes one profile from registration to deletion, so each
 * step relies on the server data and preferences left by the step before. Nothing is carried over
 * between tests.
 */
package de.teldatix.android.eyeguidecf;

import static de.teldatix.android.eyeguidecf.MatchmakingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The matchmaking profile (ProfileEditFragment, "My profile" on the Networking tab). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchmakingWebPages.class)
public class MatchmakingProfileTest {

    /**
     * Runs before every test and wipes the server's matchmaking data, so the first test can expect
     * zero users after its first failed save.
     */
    @Before
    public void freshProcess() {
        MatchmakingSupport.freshProcess();
    }

    /**
     * Reads the key that signedIn writes. It returns null once the app keeps no profile, which is
     * how the deletion check sees that the profile was forgotten.
     */
    private static JSONObject storedProfile() throws Exception {
        String json = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("MMD1", null);
        return json == null ? null : new JSONObject(json);
    }

    /** A JPEG as a gallery app hands it over. */
    private static byte[] galleryPicture() throws Exception {
        // Only the encoded bytes matter: a blank 320 by 240 RGB image written as JPEG, served
        // below as the content of the gallery URI.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void registersWithPhotoConfirmsResendsAndDeletes() throws Exception {
        TestSupport.server(false);
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        tab(main, "MATCHMAKING");
        tapLink(main, "eyeguidecf://matchmaking/edit?title=My%20profile");
        waitForScreen(main, "Save");

        // the form insists on a name and sends nothing without it
        click(main, R.id.item_accept);
        assertEquals("Please enter your name.", dialogMessage());
        dialogButton("OK");
        // Zero users on the server proves that the missing name stopped the request, not just that
        // a dialog appeared.
        assertEquals(0, state().getJSONObject("users").length());

        type(main, R.id.field_firstname, "Anna");
        type(main, R.id.field_lastname, "Berg");
        type(main, R.id.field_email, "anna@example.org");
        type(main, R.id.field_company, "Acme");

        // a picture from the gallery
        Uri picture = Uri.parse("content://media/external/images/media/7");
        byte[] jpeg = galleryPicture();
        // The URI is registered before the tap, so the app's read of the picked picture returns
        // real JPEG bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg));
        click(main, R.id.matchmaking_profile_add_edit_image);
        // The tap starts a chooser for a result; answering it with RESULT_OK and the picture URI
        // plays the visitor's pick in a gallery.
        Intent chooser = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));

        click(main, R.id.item_accept);
        // Registration runs in the background, so the main looper is run until the server holds
        // exactly one user.
        waitFor("the registration", () -> state().optJSONObject("users").length() == 1);
        JSONObject user = state().getJSONObject("users");
        // With a single user, the first key of users is the new id; the photo path, the
        // confirmation link and the stored profile are all checked against it.
        String id = user.keys().next();
        user = user.getJSONObject(id);
        assertEquals("Anna Berg", user.getString("fullName"));
        assertEquals("Acme", user.getString("organization"));
        assertEquals("anna@example.org", user.getString("email"));
        assertTrue(user.getString("photo"), user.getString("photo").endsWith("/mm/photos/" + id + ".jpg"));
        assertFalse(user.getBoolean("confirmed"));
        String link = state().getJSONObject("confirmationLinks").getString(id);
        dialogButton("OK");
        // Right after registering, the app already keeps the server's id but not yet the confirmed
        // flag.
        assertEquals(id, storedProfile().getString("id"));
        assertFalse(storedProfile().getBoolean("confirmed"));
        waitForScreen(main, "matchmaking.html");

        // the e-mail did not come: the page sends it again
        tapLink(main, "eyeguidecf://matchmaking/resend");
        waitFor("the resend", () -> "We have sent you the confirmation e-mail again.".equals(ShadowToast.getTextOfLatestToast()));

        // the visitor follows the e-mail's link; back on the page the app learns that the profile is confirmed
        get(link.replace(TestSupport.SERVER, ""));
        // Leaving the tab and coming back brings the matchmaking page back, after which the stored
        // flag is polled.
        tab(main, "CATALOG");
        tab(main, "MATCHMAKING");
        waitFor("the confirmation", () -> {
            try {
                return storedProfile().getBoolean("confirmed");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(api.ApiBase.isConfirmed());

        // the profile shows what was saved; deleting it asks for this fair only or all, then forgets the profile
        tapLink(main, "eyeguidecf://matchmaking/edit?title=My%20profile");
        waitForScreen(main, "Delete profile");
        assertTrue(screen(main), screen(main).contains("Anna") && screen(main).contains("Acme"));
        click(main, R.id.delete_button);
        assertEquals("Delete your profile?", dialogMessage());
        dialogButton("OK");
        // A second question follows the first OK; with no other events, picking the fair's own
        // button is enough to delete the profile.
        waitFor("the question", () -> dialogMessage().startsWith("Your profile is also used for 0 other events."));
        dialogButton("Company workshop");
        waitFor("the deletion", () -> "Your profile was deleted.".equals(dialogMessage()));
        // Deletion has to reach both sides: the id leaves the server's users, and the preferences
        // entry is removed, so storedProfile returns null.
        assertFalse(state().getJSONObject("users").has(id));
        assertNull(storedProfile());
        dialogButton("OK");
    }

    @Test
    public void discardsTheEditsWhenLeavingWithBack() throws Exception {
        // Writes a confirmed profile to preferences and to the server, so the screen opens with
        // Delete profile instead of registering.
        String id = signedIn("Anna", "Berg", "{}");
        ActivityController<EgcfFragmentActivity> main = TestSupport.start(new Intent(Intent.ACTION_MAIN));
        tab(main, "MATCHMAKING");
        tapLink(main, "eyeguidecf://matchmaking/edit?title=My%20profile");
        waitForScreen(main, "Delete profile");
        // Only the typed field differs from what was saved; the two empty headlines below show
        // that neither the server nor the stored copy took it.
        type(main, R.id.extra, "Looking for sensors");
        back(main);
        assertEquals("Discard your changes?", dialogMessage());
        dialogButton("Discard");
        waitForScreen(main, "matchmaking.html");
        assertEquals("", state().getJSONObject("users").getJSONObject(id).optString("headline"));
        assertEquals("", storedProfile().optString("headline"));
    }
}

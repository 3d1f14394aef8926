/*
 * Tests two contact features of the in-app web pages, driving each through the same tap-and-check
 * steps with Robolectric. The first fills the QR contact form, decodes the drawn code back to a
 * vCard, and checks that the contact is saved in preferences, reloaded when the screen reopens,
 * and restored by reset. The second taps a page's .vcf link and checks the address-book insert
 * intent built from that card, field by field.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.web.ContactQrFragment;
import app.web.WebFragment;
import app.web.WebPageFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * My contact as a QR code (ContactQrFragment with the QRCodeEncoder stand-in), and a web page's vCard link
 * that offers the contact to the address book (InAppWebViewClient, IntentFactory.createContactIntentFromVCard).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Scripts.class)
public class WebContactQrTest {

    /**
     * Reaches the contact screen the way a visitor does, through the quick-links page, and returns
     * its root view; calling it again builds a fresh fragment.
     */
    private static View openContactQr(ActivityController<EgcfFragmentActivity> main) {
        TestSupport.open(main, "eyeguidecf://web/quicklinks.html?isIndex=1&title=Quick%20links");
        WebPages.tap(WebPages.webView(WebPages.fragment(main, WebPageFragment.class)), "eyeguidecf://contactqr?title=My%20contact");
        return WebPages.fragment(main, ContactQrFragment.class).getView();
    }

    /**
     * Callers must pass the id of an EditText; any other view fails with ClassCastException.
     */
    private static void type(View screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void encodesTheVisitorsContactAsAVCardQrCodeAndKeepsIt() {
        ActivityController<EgcfFragmentActivity> main = WebPages.start(false);
        View screen = openContactQr(main);
        // Tapping the code image opens the form for editing; the fields are filled only after
        // that.
        screen.findViewById(R.id.qr_encoder).performClick();
        type(screen, R.id.field_firstname, "Ann");
        type(screen, R.id.field_lastname, "Visitor");
        type(screen, R.id.field_company, "Example Ltd");
        type(screen, R.id.field_email, "ann@example.com");
        screen.findViewById(R.id.show_qr).performClick();

        // The expected card, with only the filled fields present and the name also given as
        // family;given.
        String vcard = "BEGIN:VCARD\nVERSION:3.0\nN:Visitor;Ann;;;\nFN:Ann Visitor\nORG:Example Ltd\nEMAIL:ann@example.com\nEND:VCARD\n";
        // The code is drawn as the image's background bitmap, so it is read back from there.
        Bitmap code = ((BitmapDrawable) screen.findViewById(R.id.qr_encoder).getBackground()).getBitmap();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        code.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The bitmap is compressed to PNG so that it can be decoded back to text; line endings are
        // normalised to \n before comparing.
        assertEquals(vcard, WebPages.decodeQr(png.toByteArray()).replace("\r\n", "\n"));
        // After the code is shown, the form is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.contact_fields).getVisibility());
        // Showing the code also saves the contact in the app's preferences.
        assertEquals("Ann", EyeGuideCFApp.getInstance().getStringPref("prefQrFirstName"));

        // opened again, the screen shows the kept contact's code
        View again = openContactQr(main);
        assertTrue(((TextView) again.findViewById(R.id.field_qr)).getText().toString().startsWith("Ann Visitor\nExample Ltd"));

        // an unsaved edit, reset: the kept contact stays, the form shows it again
        again.findViewById(R.id.qr_encoder).performClick();
        type(again, R.id.field_firstname, "Bob");
        again.findViewById(R.id.reset_qr).performClick();
        assertEquals("Ann", EyeGuideCFApp.getInstance().getStringPref("prefQrFirstName"));
        assertEquals("Ann", ((EditText) again.findViewById(R.id.field_firstname)).getText().toString());
    }

    @Test
    public void aVCardLinkOfAPageOffersTheContactToTheAddressBook() {
        ActivityController<EgcfFragmentActivity> main = WebPages.start(false);
        TestSupport.open(main, "eyeguidecf://web/index.html?isIndex=1&title=Info");
        WebView info = WebPages.webView(WebPages.fragment(main, WebFragment.class));
        // The card lies beside the page, so its URL is the page's address with the file name
        // swapped; the app must take the tap.
        assertTrue(WebPages.tap(info, shadowOf(info).getLastLoadedUrl().replace("index.html", "contact.vcf")));

        // The card becomes a contacts insert intent whose extras carry its fields, with the phone
        // typed as work.
        Intent insert = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Visitor Service", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Visitor", insert.getStringExtra(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        assertEquals("+49 30 1234567", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, -1));
        assertEquals("visitors@fair.example", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // The postal address travels as the first ContentValues row of the DATA extra, not as a
        // plain string extra.
        android.content.ContentValues address = (android.content.ContentValues)
                insert.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA).get(0);
        assertEquals("Berlin", address.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
        assertEquals("14055", address.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
    }
}

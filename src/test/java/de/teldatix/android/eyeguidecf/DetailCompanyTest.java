/*
 * Tests of the exhibitor detail page on exhibitor F1. The main test first changes a database flag
 * and loads a config that turns slot booking off. It then opens the page, checks the texts shown,
 * and taps each action button, checking the intent that DetailSupport records as started. Finally
 * it grants the calendar permissions, books an appointment, and checks both the calendar insert
 * intent and the private-talk row stored in the favourites database. The second test opens an id
 * that has no exhibitor.
 */
package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.company2.CompanyDetailFragment;
import app.db.Database;
import app.util.AppUris;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** The exhibitor detail (CompanyDetailFragment) and its actions; CompanyDetailFragment.addCalendarEvent. */
@RunWith(RobolectricTestRunner.class)
public class DetailCompanyTest {
    @Test
    public void showsTheExhibitorWithItsProductsJobsAndLecturesAndItsActionsReachTheDevice() throws Exception {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        // the exhibitor allows its contact to be exported (flag 128)
        Database.getInstance().exec("UPDATE FIRMEN SET FLAGS = 128 WHERE ID = 'F1'");
        // appointments go to the device calendar, not to the slot booking of the matchmaking
        EyeGuideCFApp.getInstance().getConfig().load(
                "<plist><dict><key>slotBookingEnabled</key><false/></dict></plist>", false);

        // Returns the screen's text once it contains the exhibitor's name.
        String screen = DetailSupport.openAndWait(main, AppUris.eventUri("F1").toString(), "Acme Software GmbH");
        // Sections of the page: stand, product, job and lecture texts.
        for (String shown : new String[]{"1 / A10", "Software", "Acme ERP", "Java developer", "ERP in practice"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }

        // Clears earlier intents so started() reports only what the next taps start.
        DetailSupport.clearStarted();
        DetailSupport.tap(main, R.id.button_contact);
        assertEquals("mailto:info@acme.example", DetailSupport.started().getDataString());
        // Tapping button_video starts a tel: intent with the exhibitor's phone number.
        DetailSupport.tap(main, R.id.button_video);
        assertEquals("tel:+49 30 1234567", DetailSupport.started().getDataString());
        DetailSupport.tap(main, R.id.button_website);
        assertEquals("https://acme.example", DetailSupport.started().getDataString());

        // Sharing offers the contact to the device's contacts app, filled with name and email,
        // which needs the export flag set above.
        DetailSupport.tap(main, R.id.button_share);
        Intent contact = DetailSupport.started();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Acme Software GmbH", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("info@acme.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        // an appointment with the exhibitor: a new event for the calendar app, remembered as a private talk
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The appointment is reached through company_request_password.
        DetailSupport.tap(main, R.id.company_request_password);
        Intent event = DetailSupport.started();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Acme Software GmbH", event.getStringExtra(CalendarContract.Events.TITLE));
        // The private talk is stored as a favourite whose TITLE holds JSON text, so the company is
        // matched with LIKE on "companyId":"F1".
        assertEquals(1, Database.getInstance().queryForLong(
                "SELECT COUNT(*) FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = 'privatetalk' AND TITLE LIKE '%\"companyId\":\"F1\"%'", null));
    }

    @Test
    public void anUnknownExhibitorOpensAnEmptyPage() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        TestSupport.open(main, AppUris.eventUri("F9").toString());
        // The page is still shown for F9, a company that the query above never touches.
        assertNotNull(DetailEventTest.visible(main.get(), CompanyDetailFragment.class));
    }
}

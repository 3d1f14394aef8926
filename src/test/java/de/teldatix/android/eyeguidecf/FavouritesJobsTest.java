package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.Database;
import app.util.AppUris;
import contacts.LookupPerson;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/** Group D: favourites and their lists, the "my fair" hub, notes, export, sync, contacts from badges, books by ISBN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationSupport.DeviceDialogs.class)
public class FavouritesJobsTest {

    /** A flag tapped in the exhibitor list is a favourite on its list, on the hub page and on the tab. */
    @Test
    public void favouritesMarkedInTheListShowOnTheirListTheHubAndTheTabBadge() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        TestSupport.open(main, "eyeguidecf://companies?title=Exhibitors");
        tapFlag(main, "Bolt Devices Ltd");
        assertEquals("F2:4", rows("SELECT ENTITY_ID || ':' || STATE FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = 'company'"));
        assertEquals("1", badge(main, "Favourites"));

        tab(main, "Favourites").performClick();
        idle();
        WebView hub = pageFinished(main);
        TestSupport.waitFor("the counts on the page", () -> String.valueOf(shadowOf(hub).getLastEvaluatedJavascript())
                .contains("setFavCount('company','1','1')"));

        click(main, hub, "eyeguidecf://favorites?type=companies&title=Exhibitors");
        assertEquals(List.of("Bolt Devices Ltd"), titles(main));

        // the next tap marks it done: still listed, no longer counted on the tab
        tapFlag(main, "Bolt Devices Ltd");
        assertEquals("F2:8", rows("SELECT ENTITY_ID || ':' || STATE FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_TYPE = 'company'"));
        assertEquals("", badge(main, "Favourites"));

        // a page of the in-app browser is kept as a bookmark and listed with the bookmarks
        TestSupport.open(main, "eyeguidecf://web/datenschutz.html?title=Privacy");
        menu(main, R.id.action_bookmark);
        TestSupport.open(main, "eyeguidecf://favorites?type=bookmarks&title=Bookmarks");
        assertEquals(List.of("Privacy"), titles(main));

        // a favourite lecture begins in (at least) two minutes: the hub loads its counts again once it has begun
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        Database.getInstance().execWithArgs("UPDATE VORTRAEGE SET BEGINN = ?, ENDE = ? WHERE ID = 'V2'", new String[]{
                minutes.format(new Date(System.currentTimeMillis() + 180000)), minutes.format(new Date(System.currentTimeMillis() + 3780000))});
        DetailSupport.openAndWait(main, AppUris.sessionUri("V2").toString(), "ERP in practice");
        DetailSupport.tap(main, R.id.action_fav);
        tab(main, "Favourites").performClick();
        idle();
        WebView hubAgain = pageFinished(main);
        TestSupport.waitFor("the lecture's count", () -> String.valueOf(shadowOf(hubAgain).getLastEvaluatedJavascript()).contains("setFavCount('lecture','1'"));
        hubAgain.evaluateJavascript("counted();", null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(4));
        TestSupport.waitFor("the counts again", () -> String.valueOf(shadowOf(hubAgain).getLastEvaluatedJavascript()).contains("setFavCount('lecture','1'"));
    }

    /** With the manual order chosen in the settings, the favourites are dragged into a new order, which is kept. */
    @Test
    @Config(qualifiers = "h800dp") // the A-Z list's rows and their letters on one screen
    public void favouritesAreReorderedByHand() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        TestSupport.open(main, "eyeguidecf://companies?title=Exhibitors");
        tapFlag(main, "Acme Software GmbH");
        tapFlag(main, "Bolt Devices Ltd");
        tapFlag(main, "Cirrus Consulting AG");
        TestSupport.open(main, "eyeguidecf://favorites?type=companies&title=Exhibitors");
        titles(main);
        menu(main, 2131296450); // the list's settings
        RadioGroup order = (RadioGroup) ((ViewGroup) main.get().findViewById(R.id.companyGroup)).getChildAt(1);
        order.findViewWithTag("2").performClick(); // manual
        idle();

        TestSupport.open(main, "eyeguidecf://favorites?type=companies&title=Exhibitors");
        assertEquals(List.of("Acme Software GmbH", "Bolt Devices Ltd", "Cirrus Consulting AG"), titles(main));
        menu(main, R.id.menu_search_quicksearch);
        ListView list = main.get().findViewById(R.id.search_content_list);
        drag(list, row(list, "Cirrus Consulting AG"), row(list, "Acme Software GmbH"));
        menu(main, R.id.menu_search_quicksearch);
        assertEquals("F3,F1,F2", rows("SELECT ENTITY_ID FROM FAVOURITE_DB.FAVOURITES ORDER BY S_ORDER"));

        TestSupport.open(main, "eyeguidecf://favorites?type=companies&title=Exhibitors");
        assertEquals(List.of("Cirrus Consulting AG", "Acme Software GmbH", "Bolt Devices Ltd"), titles(main));
    }

    /**
     * A product page's note button opens the note editor; the note is saved (which makes the product a
     * favourite), shown on the button and in the editor again, and deleted. A lecture page's button opens its note.
     */
    @Test
    public void notesAreSavedShownAgainAndDeleted() {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        DetailSupport.openAndWait(main, "eyeguidecf://products?id=P1", "Add note");
        DetailSupport.tap(main, R.id.c_mapBtn);
        assertTrue(TestSupport.describe(main.get()), TestSupport.describe(main.get()).contains("Note on Acme ERP"));
        ((EditText) main.get().findViewById(R.id.note_edit_text)).setText("Ask about the ERP demo");
        menu(main, R.id.action_save);
        assertEquals("Ask about the ERP demo", rows("SELECT TEXT FROM FAVOURITE_DB.FAVOURITES_NOTES WHERE ENTITY_ID = 'P1'"));
        assertEquals("20", rows("SELECT STATE FROM FAVOURITE_DB.FAVOURITES WHERE ENTITY_ID = 'P1'")); // favourite + note

        DetailSupport.openAndWait(main, "eyeguidecf://products?id=P1", "Edit note");
        DetailSupport.tap(main, R.id.c_mapBtn);
        EditText editor = main.get().findViewById(R.id.note_edit_text);
        assertEquals("Ask about the ERP demo", editor.getText().toString());
        menu(main, R.id.action_delete);
        AlertDialog confirm = (AlertDialog) main.get().getCurrentDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", app.oauth.SyncManager.getInstance().getNote("P1", app.product.ProductEntity.class));
        assertEquals(0, app.oauth.SyncManager.getInstance().getStateById("P1", app.product.ProductEntity.class) & 0x10);

        DetailSupport.openAndWait(main, "eyeguidecf://sessions?id=V2", "Add note");
        DetailSupport.tap(main, R.id.locationButton);
        assertTrue(TestSupport.describe(main.get()), TestSupport.describe(main.get()).contains("Note on ERP in practice"));
    }

    /**
     * From the hub page, the favourites are shared as a text and as a zip: a folder per exhibitor with its note
     * and photo, and the contacts as CSV; the downloads list shares the downloaded documents as a zip.
     */
    @Test
    public void favouritesAreExportedAsTextAndAsAZip() throws Exception {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        TestSupport.open(main, "eyeguidecf://companies?title=Exhibitors");
        tapFlag(main, "Bolt Devices Ltd");
        TestSupport.open(main, "eyeguidecf://note?type=companies&id=F1");
        ((EditText) main.get().findViewById(R.id.note_edit_text)).setText("Ask about the ERP demo");
        menu(main, R.id.action_save);
        // what the camera and the badge scanner leave: a photo of Acme's stand, a private contact
        File photo = new File(main.get().getFilesDir(), "stand.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        app.oauth.SyncManager.getInstance().setFavorite("F1", app.company.Company.class, "Acme Software GmbH", photo.getPath());
        LookupPerson contact = new LookupPerson("badge-1");
        contact.setFirstName("Clara");
        contact.setLastName("Visitor");
        contact.setEmail("clara@visitor.example");
        contact.saveToDatabase();

        tab(main, "Favourites").performClick();
        idle();
        click(main, pageFinished(main), "eyeguidecf://export?title=Export");
        // the summary is made in the background: until it is there, Share only asks to choose something
        TestSupport.waitFor("the summary to share", () -> {
            main.get().findViewById(R.id.shareButton).performClick();
            return shadowOf(main.get()).peekNextStartedActivity() != null;
        });
        Intent text = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Exhibitors:\r\n\t\t\u2022 Bolt Devices Ltd\r\n\t\t\t1 B20\r\n\t\t\u2022 Acme Software GmbH\r\n\t\t\t1 A10\r\n\r\n\r\n"
                + "Persons:\r\n\t\t\u2022 Clara Visitor\r\n\t\t\tclara@visitor.example\r\n\r\n\r\n",
                text.getStringExtra(Intent.EXTRA_TEXT));

        main.get().findViewById(R.id.exportButton).performClick();
        Map<String, String> entries = sharedZip(main, "favourites.zip");
        assertEquals(Set.of("Exhibitors/Acme Software GmbH/Acme Software GmbH.txt",
                "Exhibitors/Acme Software GmbH/Acme Software GmbH_0001.jpeg", "contacts-favourites.csv"), entries.keySet());
        assertEquals("Ask about the ERP demo", entries.get("Exhibitors/Acme Software GmbH/Acme Software GmbH.txt"));
        assertTrue(entries.get("contacts-favourites.csv"), entries.get("contacts-favourites.csv").contains("Clara"));

        // the downloads list's export zips the downloaded documents
        DetailSupport.openAndWait(main, AppUris.exhibitorIdUri("P1").toString(), "Acme ERP data sheet (2.00 KBytes - not loaded)");
        ((View) DetailEventTest.findText(main.get().getWindow().getDecorView(), TextView.class,
                "Acme ERP data sheet (2.00 KBytes - not loaded)").getParent()).performClick();
        TestSupport.waitFor("the download", () -> shadowOf(main.get()).getNextStartedActivity() != null); // it opens
        TestSupport.open(main, "eyeguidecf://favorites?type=downloads&title=Downloads");
        titles(main);
        menu(main, R.id.action_exportDownloads);
        Set<String> documents = sharedZip(main, null).keySet();
        assertTrue(documents.toString(), documents.stream().anyMatch(name -> name.endsWith("acme-erp.pdf")));
    }

    /**
     * Where the fair has no sync login page, the favourites are synced with a password account: what another
     * device of the account synced before (a favourite with its note) is merged with this device's favourite and note.
     */
    @Test
    public void favouritesAndNotesAreMergedWithAServerAccount() throws Exception {
        ActivityController<EgcfFragmentActivity> main = TestSupport.startWithContent();
        EyeGuideCFApp.getInstance().getWebToursConfigPlist()
                .load("<plist><dict><key>favSyncConfigured</key><false/></dict></plist>", false);
        http("POST", TestSupport.SERVER + "/sync?user=ann&password=secret&device=tablet",
                "{\"Exhibitors\":[{\"Id\":\"F3\",\"ModifiedDate\":\"2027-06-08 10:00:00\"}],"
                + "\"ExhibitorNotes\":[{\"BelongsToId\":\"F3\",\"Text\":\"Demo at 3 pm\",\"ModifiedDate\":\"2027-06-08 10:00:00\"}]}");
        TestSupport.open(main, "eyeguidecf://note?type=companies&id=F1");
        ((EditText) main.get().findViewById(R.id.note_edit_text)).setText("Ask about the ERP demo");
        menu(main, R.id.action_save);

        TestSupport.open(main, "eyeguidecf://favsync?title=Sync");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.password_userInput)).setText("ann");
        ((EditText) login.findViewById(R.id.password_passwordInput)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the sync", () -> "The synchronisation is complete.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("F1,F3", rows("SELECT ENTITY_ID FROM FAVOURITE_DB.FAVOURITES WHERE STATE & 4 ORDER BY ENTITY_ID"));
        assertEquals("Demo at 3 pm", app.oauth.SyncManager.getInstance().getNote("F3", app.company.Company.class));
        String account = http("GET", TestSupport.SERVER + "/sync/tours?account=user%3Aann", null);
        assertTrue(account, account.contains("<li>F1</li>") && account.contains("<li>F1: Ask about the ERP demo</li>"));
        assertEquals(TestSupport.SERVER + "/sync/tours?account=user%3Aann", EyeGuideCFApp.getInstance().getWebToursUrl());
    }

    /**
     * On the contacts list, a badge's QR code (a vCard) is scanned into a contact; a tap hands it to the
     * device's contacts app to add, the next tap shows it there.
     */
    @Test
    public void aScannedBadgeIsAContactThatIsAddedToTheDeviceContacts() throws Exception {
        ActivityController<EgcfFragmentActivity> main = startScannerReady(Manifest.permission.READ_CONTACTS);
        EyeGuideCFApp.getInstance().getWebToursConfigPlist()
                .load("<plist><dict><key>personFavoritesFromQRCodeEnabled</key><true/></dict></plist>", false);
        TestSupport.open(main, "eyeguidecf://favorites?type=persons&title=Contacts");
        DetailEventTest.findText(main.get().findViewById(R.id.listButtonContainer), android.widget.Button.class, "Scan").performClick();
        idle();
        pickCode(main, BarcodeFormat.QR_CODE, "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Visitor;Clara\r\nFN:Clara Visitor\r\n"
                + "ORG:Example Ltd\r\nEMAIL:clara@visitor.example\r\nEND:VCARD\r\n");
        assertEquals("The contact has been saved.", ShadowToast.getTextOfLatestToast());

        TestSupport.open(main, "eyeguidecf://favorites?type=persons&title=Contacts");
        assertTrue(titles(main).contains("Clara Visitor"));
        ListView list = main.get().findViewById(R.id.search_content_list);
        list.performItemClick(row(list, "Clara Visitor"), list.getPositionForView(row(list, "Clara Visitor")), 0);
        idle();
        ShadowActivity.IntentForResult insert = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.intent.getAction());
        assertEquals("clara@visitor.example", insert.intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // the contacts app answers with the new contact, whose lookup key the app keeps
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(main.get()).receiveResult(insert.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/0r7-clara/7")));
        idle();

        list = main.get().findViewById(R.id.search_content_list);
        list.performItemClick(row(list, "Clara Visitor"), list.getPositionForView(row(list, "Clara Visitor")), 0);
        idle();
        Intent view = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "0r7-clara"), view.getData());
    }

    /**
     * On the books list, the button opens the ISBN scanner; a known ISBN's book (from the book service) joins the
     * list, for an unknown one the app offers to photograph the cover, which then joins the list under its ISBN.
     */
    @Test
    public void booksScannedByTheirIsbnJoinTheBookList() throws Exception {
        ActivityController<EgcfFragmentActivity> main = startScannerReady();
        TestSupport.open(main, "eyeguidecf://favorites?type=books&title=Books");
        ((ViewGroup) main.get().findViewById(R.id.action_isbnSearch)).getChildAt(0).performClick();
        idle();
        pickCode(main, BarcodeFormat.EAN_13, "9783161484100");
        TestSupport.waitFor("the book", () -> shownDialog().contains("Found: Trade Fairs in Practice"));

        pickCode(main, BarcodeFormat.EAN_13, "9780000000002");
        TestSupport.waitFor("the offer of a cover photo", () -> shownDialog().contains("Take a photo of the cover?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(main.get()).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();

        TestSupport.open(main, "eyeguidecf://favorites?type=books&title=Books");
        assertEquals(List.of("9780000000002", "Trade Fairs in Practice"), titles(main));
    }

    // ------------------------------------------------------------------------------------------------------------
    // the scanner

    /** Starts the program on a device with a camera, the permissions granted. */
    static ActivityController<EgcfFragmentActivity> startScannerReady(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return TestSupport.startWithContent();
    }

    /** In the scanner that is shown, picks a picture of the code from the gallery (the camera stand-in sees no code). */
    static void pickCode(ActivityController<EgcfFragmentActivity> main, BarcodeFormat format, String text) throws Exception {
        main.get().findViewById(R.id.scanner_pick).performClick();
        Intent chooser = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 400, format == BarcodeFormat.QR_CODE ? 400 : 200);
        Bitmap picture = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                picture.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File file = File.createTempFile("code", ".png", main.get().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** The texts of the dialog that is shown, "" when none is. */
    static String shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** The device's contacts, with the contact that the contacts app added (lookup key 0r7-clara). */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String kind = args != null && args.length > 1 ? args[1] : uri.getPath();
            Map<String, Object> row = new java.util.LinkedHashMap<>();
            if (kind.startsWith("/contacts")) {
                row.put(ContactsContract.Contacts._ID, "7");
                row.put(ContactsContract.Contacts.LOOKUP_KEY, "0r7-clara");
                row.put(ContactsContract.Contacts.DISPLAY_NAME, "Clara Visitor");
                row.put(ContactsContract.Contacts.PHOTO_URI, null);
                row.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, "0");
            } else if (kind.startsWith("/data/emails")) {
                row.put(ContactsContract.CommonDataKinds.Email.DATA, "clara@visitor.example");
            } else if (kind.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                row.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Clara");
                row.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Visitor");
            }
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : row.keySet().toArray(new String[0]));
            if (!row.isEmpty()) {
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(cursor.getColumnName(i));
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // the screen

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles of the rows the list shows (its entries that are not section headers), once it has loaded. */
    static List<String> titles(ActivityController<EgcfFragmentActivity> main) {
        ListView list = main.get().findViewById(R.id.search_content_list);
        TestSupport.waitFor("the list", () -> list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (!(item instanceof app.model.LocalItem)) {
                titles.add(((app.model.Item) item).getTitle());
            }
        }
        return titles;
    }

    /** The list row that shows the title. */
    static View row(ListView list, String title) {
        TestSupport.waitFor("the rows", () -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return out.toString();
    }

    /** The entries (name: text) of the zip that the app shares when it is ready; its file name if one is given. */
    static Map<String, String> sharedZip(ActivityController<EgcfFragmentActivity> main, String name) throws java.io.IOException {
        TestSupport.waitFor("the zip", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent zip = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", zip.getType());
        Uri stream = zip.getParcelableExtra(Intent.EXTRA_STREAM); // the app's FileProvider serves it from the temp dir
        if (name != null) {
            assertEquals(name, stream.getLastPathSegment());
        }
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(
                new File(FileStorage.INSTANCE.getTempDir(), stream.getLastPathSegment())))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** Taps the flag of the row with the title in the list that is shown. */
    static void tapFlag(ActivityController<EgcfFragmentActivity> main, String title) {
        titles(main);
        row(main.get().findViewById(R.id.search_content_list), title)
                .findViewById(R.id.static_ui_element_listitem_mode_image).performClick();
        idle();
    }

    /** Drags a row by its handle and lets it go over another row. */
    static void drag(ListView list, View row, View target) {
        View handle = row.findViewById(R.id.static_ui_element_listitem_mode_image);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        float targetY = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, targetY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, targetY, 0));
        idle();
    }

    /** Chooses the item of the toolbar's menu. */
    static void menu(ActivityController<EgcfFragmentActivity> main, int itemId) {
        Toolbar toolbar = main.get().findViewById(R.id.main_toolbar);
        assertTrue("no menu item " + itemId, toolbar.getMenu().findItem(itemId) != null && toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static View tab(ActivityController<EgcfFragmentActivity> main, String label) {
        TabWidget tabs = main.get().findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView text = tabs.getChildAt(i).findViewById(R.id.tab_text);
            if (label.contentEquals(text.getText())) {
                return tabs.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** The number the tab's badge shows, "" when it shows none. */
    static String badge(ActivityController<EgcfFragmentActivity> main, String label) {
        idle();
        TextView badge = tab(main, label).findViewById(R.id.tab_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The web view of the main pane, once its page has loaded: Robolectric loads nothing, so the test says it has. */
    static WebView pageFinished(ActivityController<EgcfFragmentActivity> main) {
        WebView[] web = new WebView[1];
        TestSupport.waitFor("the page", () -> (web[0] = webView(main.get().findViewById(R.id.content_fragment))) != null
                && shadowOf(web[0]).getLastLoadedUrl() != null);
        shadowOf(web[0]).getWebViewClient().onPageFinished(web[0], shadowOf(web[0]).getLastLoadedUrl());
        idle();
        return web[0];
    }

    /** Follows a link of the page as the web view does when it is tapped. */
    static void click(ActivityController<EgcfFragmentActivity> main, WebView web, String link) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        idle();
    }

    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = webView(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------------------
    // what is stored

    /** The first column of the rows, comma-separated. */
    static String rows(String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = Database.getInstance().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                out.append(out.length() > 0 ? "," : "").append(cursor.getString(0));
            }
        }
        return out.toString();
    }

    /** A request to the server stand-in, as another device or a browser makes it; the answer's body. */
    static String http(String method, String url, String body) throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.Contact;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * What the matchmaking tests share: the other participants, who use the server stand-in's matchmaking API as their own
 * app would; the visitor's profile kept from an earlier registration; and the taps of a user on the screens.
 */
final class MatchmakingSupport {
    static final String MM = "/mm/eyeguidecf/";

    private MatchmakingSupport() {
    }

    /**
     * The server stand-in forgets the matchmaking data of earlier tests (TestSupport's start drops the app's matchmaking
     * singletons and the signed-in visitor, as a new process would).
     */
    static void freshProcess() {
        TestSupport.server(false);
        get("/_reset");
    }

    // --- the server stand-in, as the other participants' apps and their e-mail links use it

    static String http(String method, String path, RequestBody body) {
        // Every request here carries the other participants' header, not the visitor's.
        Request.Builder request = new Request.Builder().url(TestSupport.SERVER + path).header("Authorization", "Device other");
        // Without a body the request stays a GET whatever method is passed.
        if (body != null) {
            request.method(method, body);
        }
        // The status is not checked: the body of an error answer is returned like any other.
        // Closing the response frees the connection.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        } catch (java.io.IOException e) {
            // Wrapping the exception fails the test with its cause and spares callers a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    static String get(String path) {
        return http("GET", path, null);
    }

    static String post(String path, String type, String body) {
        return http("POST", path, RequestBody.create(MediaType.parse(type), body));
    }

    static JSONObject state() {
        try {
            return new JSONObject(get("/_state"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers another participant (confirmed) with a vCard and themes; returns the id. */
    static String register(String first, String last, String org, String themes) {
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + last + ";" + first + ";;;\r\nFN:" + first + " " + last
                + "\r\nORG:" + org + "\r\nEMAIL:" + first.toLowerCase() + "@example.org\r\nEND:VCARD\r\n";
        // autoConfirm makes the participant confirmed with no e-mail step.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("lang", "en").addFormDataPart("device", "device-" + first)
                .addFormDataPart("platform", "android").addFormDataPart("themes", themes)
                .addFormDataPart("video_chat_allowed", "1").addFormDataPart("autoConfirm", "1")
                .addFormDataPart("vcf", "me.vcf", RequestBody.create(MediaType.parse("text/vcard"), vcf)).build();
        try {
            return new JSONObject(http("POST", MM + "register", body)).getString("id");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The participant's app sends the profile again, now with a photo (the vCard's PHOTO). */
    static void addPhoto(String id) {
        // This vCard holds only PHOTO, and "me" names the existing participant, so the profile is
        // updated rather than a new one registered.
        String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nPHOTO;ENCODING=b;TYPE=JPEG:/9j/2wBDAA==\r\nEND:VCARD\r\n";
        http("POST", MM + "register", new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("me", id)
                .addFormDataPart("vcf", "me.vcf", RequestBody.create(MediaType.parse("text/vcard"), vcf)).build());
    }

    /** A contact request from one participant to another, with its message. */
    static void requestContact(String from, String to, String message) {
        // Only spaces are encoded, as '+': a message must not hold '&', '=', '%' or '+'.
        post(MM + "contact?me=" + from + "&contact=" + to, "application/x-www-form-urlencoded", "message=" + message.replace(' ', '+'));
    }

    static void sendMessage(String from, String to, String text) {
        // A new uuid for each message, so two sends are never taken for one.
        post(MM + "messages/send?me=" + from + "&uuid=" + java.util.UUID.randomUUID() + "&peer=" + to, "text/html", text);
    }

    /** An appointment one participant asks another for, through the server; returns its id. */
    static String suggest(String from, String to, String subject, String at) {
        try {
            // The duration is in milliseconds: 1800000 is 30 minutes.
            String body = new JSONObject().put("name", subject).put("room", "Lounge").put("description", "")
                    .put("date", at).put("duration", 1800000).toString();
            return new JSONObject(post(MM + "appointment/suggestAppointment?me=" + from + "&other=" + to,
                    "application/json", body)).getString("id");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The appointment as the server keeps it. */
    static JSONObject appointment(String id) {
        org.json.JSONArray all = state().optJSONArray("appointments");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.optJSONObject(i).optString("id"))) {
                return all.optJSONObject(i);
            }
        }
        // An empty object when the id is not found, so optString on the result gives "".
        return new JSONObject();
    }

    /**
     * The visitor registered and confirmed on an earlier day: the server knows the profile, and the app keeps it where
     * UserApi.saveProfile puts it (the default preferences, key "MMD" + matchMakingVersion).
     */
    static String signedIn(String first, String last, String themes) {
        String id = register(first, last, "Acme", themes);
        try {
            // themes must be a JSON object string; anything else fails the test here.
            JSONObject profile = new JSONObject().put("id", id).put("fullName", first + " " + last).put("title", "")
                    .put("firstName", first).put("lastName", last).put("email", first.toLowerCase() + "@example.org")
                    .put("organization", "Acme").put("tel", "").put("web", "").put("position", "")
                    .put("lastChanged", 1).put("confirmed", true).put("themes", new JSONObject(themes));
            // commit() writes at once, so the app finds the profile when it starts afterwards.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("MMD1", profile.toString()).commit();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return id;
    }

    // --- the screens

    /** Runs the main looper until the condition holds (background requests answer on it). */
    static void waitFor(String what, BooleanSupplier condition) {
        TestSupport.waitFor(what, condition);
    }

    static String screen(ActivityController<EgcfFragmentActivity> main) {
        return TestSupport.describe(main.get());
    }

    static void waitForScreen(ActivityController<EgcfFragmentActivity> main, String text) {
        waitFor("the screen to show " + text, () -> screen(main).contains(text));
    }

    static void tab(ActivityController<EgcfFragmentActivity> main, String type) {
        TabWidget tabs = main.get().findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getChildTabViewAt(i);
            // Tabs are matched by their tag, not by their label.
            if (type.equals(String.valueOf(tab.getTag()))) {
                tab.performClick();
                // Idling lets the tab switch and its page setup run.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no tab " + type);
    }

    static WebView webView(ActivityController<EgcfFragmentActivity> main) {
        WebView web = findWebView(main.get().getWindow().getDecorView());
        assertNotNull("a web page on the screen", web);
        return web;
    }

    private static WebView findWebView(View view) {
        // A hidden view and all it holds are skipped, so a web view behind another tab is never
        // picked.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = findWebView(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    /** A tap on a link of the web page on the screen: its web view client decides, as on a device. */
    static void tapLink(ActivityController<EgcfFragmentActivity> main, String url) {
        WebView web = webView(main);
        // The page is loaded only when the client does not handle the link itself, as on a device.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's web view loads no page: this tells the page's client that it has finished, as a device would. */
    static void pageFinished(ActivityController<EgcfFragmentActivity> main) {
        WebView web = webView(main);
        // The first loaded URL is the page's address; the ones after it are javascript: calls.
        shadowOf(web).getWebViewClient().onPageFinished(web, pageUrls(main).get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The web page on the screen loads its web address: Robolectric's web view fetches nothing, so the test asks the
     * server for it, as the device's web view would, and then tells the page's client that it has finished.
     */
    static void loadPage(ActivityController<EgcfFragmentActivity> main) {
        List<String> urls = pageUrls(main);
        String url = urls.get(urls.size() - 1);
        get(url.replace(TestSupport.SERVER, ""));
        WebView web = webView(main);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the web page on the screen was given to show: its URL and the javascript: calls after it. */
    static List<String> pageUrls(ActivityController<EgcfFragmentActivity> main) {
        return ((MatchmakingWebPages) Shadow.extract(webView(main))).getLoadedUrls();
    }

    /** The back key. */
    static void back(ActivityController<EgcfFragmentActivity> main) {
        // Sent straight to the activity's onKeyDown, as the key press would be.
        main.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(ActivityController<EgcfFragmentActivity> main, int id, String text) {
        ((EditText) main.get().findViewById(id)).setText(text);
    }

    static void click(ActivityController<EgcfFragmentActivity> main, int id) {
        View view = main.get().findViewById(id);
        assertNotNull("a view " + main.get().getResources().getResourceEntryName(id), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on top, once one shows. */
    static String dialogMessage() {
        // A dismissed dialog can still be the latest one, so the wait also needs it to be showing.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog without a message, such as a list of choices, gives "".
        return message != null ? message.getText().toString() : "";
    }

    /** Taps the button of the dialog on top that has this label. */
    static void dialogButton(String label) {
        // Called first only for its wait until a dialog shows.
        dialogMessage();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A hidden button keeps its old label, so only visible buttons count.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no button " + label + " in the dialog " + dialogMessage());
    }

    /** Taps the participant with this name in the list on the screen. */
    static void tapPerson(ActivityController<EgcfFragmentActivity> main, String name) {
        ListView list = main.get().findViewById(R.id.personlist);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not a Contact are passed over.
            if (item instanceof Contact && name.equals(((Contact) item).getDisplayName())) {
                // performItemClick needs a row view; getView builds one when given no view to
                // reuse.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no " + name + " in the list: " + screen(main));
    }

    /** A push from the matchmaking server, as Firebase hands it to the app's service. */
    static void push(String... keysAndValues) {
        com.google.firebase.messaging.RemoteMessage.Builder message = new com.google.firebase.messaging.RemoteMessage.Builder("server");
        // Keys and values come in pairs; an odd count runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each push creates the service anew and hands it the message directly.
        org.robolectric.Robolectric.setupService(de.teldatix.android.eyeguidecf.gcm.ReceiverService.class).onMessageReceived(message.build());
    }
}

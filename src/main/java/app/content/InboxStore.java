/*
 * Keeps a local inbox of notification items as one JSON array in a keyed string preference, which
 * is read in full and rewritten in full on every change. Each item is a map with optional title,
 * sender, content and url, plus text, a composite id and an ISO date. addItem and removeItem each
 * load the list, edit it, save it and then broadcast a change. getItemsBefore turns the stored
 * items into feed items so they can be merged into a local feed.
 */
package app.content;

import app.util.FeedParser;
import app.util.StringEntry;
import app.util.AppUtils;
import app.featureconfig.AppLog;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Used only through static members; the shared state is the stored preference, not a field.
 */
public abstract class InboxStore {

    /**
     * These keys name the item fields both in the in-memory maps and in the stored JSON.
     */
    private static String titleKey = "title";
    private static String senderKey = "sender";
    private static String textKey = "txt";
    private static String contentKey = "content";
    private static String urlKey = "url";
    private static String idKey = "id";
    private static String dateKey = "date";

    /**
     * Items with id "chat" or "video" are dropped. The stored id is the given id, a colon and an
     * event id, so type "beacon" with a beaconActionId parameter of "42" gives "beacon:42";
     * hasItem and removeItem must be given this full form.
     */
    public static void addItem(String title, String sender, String text, Uri uri, StringEntry[] parameters, String id, int delay) {
        if ("chat".equals(id) || "video".equals(id))
            return;

        // An empty sender falls back to the type id, except for "push_remote"; for example, sender
        // null with id "geofence" gives sender "geofence".
        if (TextUtils.isEmpty(sender) && !TextUtils.isEmpty(id) && !"push_remote".equals(id))
            sender = id;

        String eventId = null;
        String content = null;
        // Several action-id keys set the same event id; if more than one is present, the last one
        // in the array wins.
        if (parameters != null) {
            for (StringEntry p : parameters) {
                switch (p.getKey()) {
                    case "beaconActionId":
                    case "geofenceActionId":
                    case "EXTRA_TIMED_NOTIFICATION_ID":
                    case "PUSH_RECEIVER_EXTRA__ACTION_ID":
                        eventId = p.getValue();
                        break;
                    case "PUSH_RECEIVER_EXTRA__CONTENT":
                        content = p.getValue();
                        break;
                }
            }
        }
        // Without an event id, a random UUID keeps each stored id distinct.
        if (eventId == null)
            eventId = UUID.randomUUID().toString();
        // A null type is only logged and not rejected, so the item is still stored with an id that
        // starts with "null:".
        if (id == null) {
            try {
                Exception e = new Exception("type is null");
                e.fillInStackTrace();
                AppLog.logUnknownThrowable(e);
            } catch (Exception ex) {
            }
        }
        id = id + ":" + eventId;
        // If nothing is stored or the stored array cannot be parsed, a new list is started, and
        // the save below replaces whatever was stored.
        List items = loadItems();
        if (items == null)
            items = new ArrayList();
        Date now = new Date();
        // The date is shifted forward by delay seconds; for example, delay 300 dates the item five
        // minutes ahead, and getItemsBefore leaves it out until that time has passed.
        now.setTime(now.getTime() + TimeUnit.SECONDS.toMillis(delay));
        items.add(createItem(title, sender, text, content, uri!=null ? uri.toString() : null, id, AppUtils.formatUtcIso(now)));
        saveItems(items);
        // After saving, the change is broadcast and the feed counts are recomputed through
        // RssFeedManager.
        notifyChanged();
        RssFeedManager.getInstance().refreshFeeds();
    }

    /**
     * Removes only the first item whose stored id equals guid, and saves and broadcasts only when
     * such an item was found; guid must not be null.
     */
    public static void removeItem(String guid) {
        List list = loadItems();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (guid.equals(((Map)item).get(idKey))) {
                    list.remove(i);
                    saveItems(list);
                    notifyChanged();
                    return;
                }
            }
        }
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed. Text, id and date are
     * required, so one entry that lacks any of them fails the whole load. Missing optional fields
     * come back as empty strings rather than absent keys.
     */
    private static List loadItems() {
        String content = EyeGuideCFApp.getInstance().getKeyedStringPref("inbox");
        if (content != null) {
            try {
                List list = new ArrayList();
                JSONArray array = (JSONArray)new JSONTokener(content).nextValue();

                for(int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);
                    list.add(createItem(obj.optString(titleKey), obj.optString(senderKey), obj.getString(textKey), obj.optString(contentKey),
                            obj.optString(urlKey), obj.getString(idKey), obj.getString(dateKey)));
                }

                return list;
            } catch (JSONException e) {
                AppLog.logUnknownThrowable(e);
            }
        }
        return null;
    }

    /**
     * Null optional fields are left out of the map, while text, id and date are always put, even
     * when null.
     */
    private static Map createItem(String title, String sender, String text, String content, String url, String id, String time) {
        Map item = new HashMap();
        if (title != null)
            item.put(titleKey, title);
        if (sender != null)
            item.put(senderKey, sender);
        if (content != null)
            item.put(InboxStore.contentKey, content);
        item.put(textKey, text);
        if (url != null)
            item.put(InboxStore.urlKey, url);
        item.put(idKey, id);
        item.put(dateKey, time);
        return item;
    }

    /**
     * Builds feed items, in stored order, for every stored item dated at or before maxDate. A
     * failure on one item is logged and that item is skipped, so the others still load.
     */
    public static List getItemsBefore(long maxDate) {
        List result = new ArrayList();
        List items = loadItems();
        if (items != null) {
            for (Map item : (List<Map>) items) {
                try {
                    // the saved date is parsed by its format: 16 characters as date and time, otherwise as UTC ISO
                    String title = (String)item.get(titleKey);
                    String sender = (String)item.get(senderKey);
                    String text = (String)item.get(textKey);
                    String content = (String)item.get(InboxStore.contentKey);
                    String dstr = (String)item.get(dateKey);
                    Date d = dstr.length() == 16 ? AppUtils.parseDateTime(dstr) : AppUtils.parseUtcIso(dstr);
                    // create item with time stamp converted to RFC822 for easier interpretation by FeedParser.FeedItem
                    if (TextUtils.isEmpty(title)) {
                        // When the title is empty, the text becomes the title and the body is
                        // cleared.
                        title = text;
                        text = null;
                    }
                    FeedParser.FeedItem i = new FeedParser.FeedItem(
                            title, sender,
                            text, (String)item.get(InboxStore.urlKey),
                            content,
                            AppUtils.formatRfc822(d),
                            (String)item.get(idKey), null);
                    // The publication date comes from parsing the RFC 822 string; items for which
                    // that yields null are logged and left out.
                    if (i.getPubDate() == null) {
                        AppLog.logError("inbox item without date: " + title + " guid: " + i.getId());
                        continue;
                    }
                    // maxDate is in epoch milliseconds and is inclusive.
                    if (i.getPubDate().getTime() <= maxDate)
                        result.add(i);
                } catch (Exception ex) {
                    AppLog.logUnknownThrowable(ex);
                }
            }
        }
        return result;
    }

    /**
     * Compares against the full stored id, such as "beacon:42", not the type alone; id must not be
     * null.
     */
    public static boolean hasItem(String id) {
        List items = loadItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (id.equals(((Map) item).get(idKey)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Sends an app-wide broadcast with a fixed action and no extras, so receivers must reload the
     * inbox to see what changed.
     */
    static void notifyChanged() {
        Intent intent = new Intent();
        intent.setAction("de.teldatix.android.eyeguidecf.content.inboxmanager.CHANGE");
        EyeGuideCFApp.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Serializes every item map and replaces the whole stored value.
     */
    private static void saveItems(List items) {
        JSONArray array = new JSONArray();
        for (Map item : (List<Map>) items) {
            array.put(new JSONObject(item));
        }
        EyeGuideCFApp.getInstance().setStringPrefKeyed("inbox", array.toString());
    }

}

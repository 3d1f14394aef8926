/*
 * Builds contact records from server JSON and exposes them as list items, extending the person
 * data of the base class with social links, match-making state, unread counts and per-theme filter
 * lists. fromJson is the only place here that reads JSON: it fills each field, parses the themes
 * object into ContactFilters entries and finally stores the whole input as text, which
 * getDisplayTitle returns and isSameContact compares. The match helpers derive their state from
 * the two match flags together with the contact URL. The copy constructor carries every field over
 * to a new instance.
 */
package app.contacts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Item;
import app.util.AppUtils;
import contacts.Person;

public class Contact extends Person implements Item {

    public boolean matchRequested;
    public boolean matchConfirmed;
    /**
     * Boxed so it has three states: null when the JSON has no video_chat_enabled key, otherwise
     * true or false.
     */
    public Boolean videoChatEnabled;
    public int unreadMessages;
    private String lang;

    /**
     * Set to -1 when the pc key is missing or not a number, which isProfileComplete reads as
     * incomplete; see fromJson for the other cases.
     */
    private int profileCompleteness;
    private String linkedin;
    private String twitter;
    private String instagram;
    private String facebook;
    private String contactUrl;
    private String headline;
    private String thumbnail;

    /**
     * The full source JSON text, kept for display and for equality checks between contacts; null
     * for instances built with the no-argument constructor.
     */
    private String rawJson;
    /**
     * Maps each theme key from the JSON to a ContactFilters holding its offer, search or default
     * lists.
     */
    public HashMap themes = new HashMap();
    private String roleName;
    private boolean hidden;
    protected boolean emailNotificationsDisabled;

    static public Contact fromJson(JSONObject jsonObject) throws JSONException {
        Contact contact = new Contact();
        // getString throws JSONException when id is absent; unlike the opt reads below, this key,
        // like themes, is required.
        contact.setId(jsonObject.getString("id"));
        contact.setFullName(AppUtils.optJsonString(jsonObject, "fullName"));
        contact.setSalutation(AppUtils.optJsonString(jsonObject, "title"));
        contact.setFirstName(AppUtils.optJsonString(jsonObject, "firstName"));
        contact.setLastName(AppUtils.optJsonString(jsonObject, "lastName"));
        contact.setPosition(AppUtils.optJsonString(jsonObject, "position"));
        contact.setOrganization(AppUtils.optJsonString(jsonObject, "organization"));
        contact.setEmail(AppUtils.optJsonString(jsonObject, "email"));
        contact.setPhone(AppUtils.optJsonString(jsonObject, "tel"));
        contact.setWeb(AppUtils.optJsonString(jsonObject, "web"));
        contact.setLinkedin(AppUtils.optJsonString(jsonObject, "linkedin"));
        contact.setTwitter(AppUtils.optJsonString(jsonObject, "twitter"));
        contact.setInstagram(AppUtils.optJsonString(jsonObject, "instagram"));
        contact.setFacebook(AppUtils.optJsonString(jsonObject, "facebook"));
        contact.setImage(AppUtils.optJsonString(jsonObject, "photo"));
        contact.thumbnail = AppUtils.optJsonString(jsonObject, "thumbnail");
        contact.matchRequested = jsonObject.optBoolean("match_requested");
        contact.matchConfirmed = jsonObject.optBoolean("match_confirmed");
        // Assigned only when the key exists, so a missing key keeps the null state instead of
        // becoming false.
        if (jsonObject.has("video_chat_enabled")) {
            contact.videoChatEnabled = jsonObject.optBoolean("video_chat_enabled");
        }
        contact.unreadMessages = jsonObject.optInt("unread_messages");
        contact.setLang(AppUtils.optJsonString(jsonObject, "lang"));
        contact.setContactUrl(AppUtils.optJsonString(jsonObject, "contactUrl"));
        contact.setHeadline(AppUtils.optJsonString(jsonObject, "headline"));
        // Three cases: an explicit null gives 0, so the profile counts as complete; a missing or
        // non-numeric value gives -1, which counts as incomplete; a number is taken as is. For
        // example {"pc":null} yields 0, {} yields -1 and {"pc":80} yields 80.
        if (jsonObject.has("pc") && jsonObject.isNull("pc"))
            contact.profileCompleteness = 0;
        else
            contact.profileCompleteness = jsonObject.optInt("pc", -1);
        contact.roleName = AppUtils.optJsonStringOrDefault(jsonObject, "roleName", "");
        contact.hidden = jsonObject.optBoolean("hidden");
        contact.emailNotificationsDisabled = jsonObject.optBoolean("email_notifications_disabled", false);
        // getJSONObject throws when themes is missing or not an object, so the whole parse fails
        // for such input.
        JSONObject jObjThemes = jsonObject.getJSONObject("themes");
        if (jObjThemes != null) {
            Iterator keys = jObjThemes.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value = jObjThemes.get(key);
                ContactFilters contactFilters = new ContactFilters();
                // A theme value that is an object may carry offer and search arrays, each stored
                // under its own key; both can be present at once.
                if (value instanceof JSONObject && ((JSONObject) value).has("offer")) {
                    JSONArray array = ((JSONObject) value).getJSONArray("offer");
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                    contactFilters.putList("offer", list);
                }
                if (value instanceof JSONObject && ((JSONObject) value).has("search")) {
                    JSONArray array = ((JSONObject) value).getJSONArray("search");
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                    contactFilters.putList("search", list);
                }
                // A theme value that is a bare array becomes the default list under the empty key;
                // a value of any other type still gets an empty ContactFilters entry.
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.getString(i));
                    }
                    contactFilters.setDefault(list);
                }
                contact.themes.put(key, contactFilters);
            }
        }
        // Serialized from the input object rather than from the parsed fields, so rawJson reflects
        // the JSON as received.
        contact.rawJson = jsonObject.toString();
        return contact;
    }

    public Contact() {
    }

    public String getTwitter() {
        return twitter;
    }

    /**
     * Any value of zero or more counts as complete, including the 0 produced by an explicit null
     * pc.
     */
    public boolean isProfileComplete() {
        return profileCompleteness >= 0;
    }

    /**
     * Pending means requested but neither confirmed nor carrying a contact URL. For example,
     * requested=true, confirmed=false and an empty URL gives true; the same flags with a URL give
     * false here and true from isMatchedWithLink.
     */
    public boolean isMatchRequestPending() {
        return !matchConfirmed && matchRequested && TextUtils.isEmpty(getContactUrl());
    }

    public boolean isMatchedWithLink() {
        return !matchConfirmed && !TextUtils.isEmpty(getContactUrl());
    }

    public boolean isEmailNotificationsDisabled() {
        return emailNotificationsDisabled;
    }

    public void setEmailNotificationsDisabled(boolean disabled) {
        this.emailNotificationsDisabled = disabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setContactUrl(String url) {
        contactUrl = url;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setId(String id) {
        this.itemId = id;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    @Override
    public boolean hasContactData() {
        // Widens the base check so a contact whose only contact value is LinkedIn still counts as
        // having contact data.
        return super.hasContactData() || !TextUtils.isEmpty(linkedin);
    }

    @Override
    public Class getType() {
        return Contact.class;
    }

    @Override
    public String getDisplayTitle() {
        // Returns the stored JSON text, not a formatted name.
        return rawJson;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getHeadline() {
        return headline;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getLang() {
        return lang;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public int getProfileCompleteness() {
        return profileCompleteness;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getAvatar() {
        // Prefers the thumbnail and falls back to the full image when the thumbnail is null or
        // empty.
        return !TextUtils.isEmpty(getThumbnail()) ? getThumbnail() : getImage();
    }

    public boolean isSameContact(Contact contact) {
        // Compares the stored JSON text character for character, so two contacts whose inputs
        // differ only in serialization are treated as different.
        return rawJson.equals(contact.rawJson);
    }

    public Contact (Contact contact) {
        super(contact);
        matchRequested = contact.matchRequested;
        matchConfirmed = contact.matchConfirmed;
        videoChatEnabled = contact.videoChatEnabled;
        unreadMessages = contact.unreadMessages;
        lang = contact.lang;
        linkedin = contact.linkedin;
        twitter = contact.twitter;
        instagram = contact.instagram;
        facebook = contact.facebook;
        contactUrl = contact.contactUrl;
        headline = contact.headline;
        thumbnail = contact.thumbnail;
        rawJson = contact.rawJson;
        profileCompleteness = contact.profileCompleteness;
        // Assigns the same map reference, so the copy and the original share theme filters and a
        // change through one shows in the other.
        themes = contact.themes;
        roleName = contact.roleName;
        hidden = contact.hidden;
        emailNotificationsDisabled = contact.emailNotificationsDisabled;
    }
}

/*
 * Holds an address-book contact as a Person that also keeps a lookup id plus an in-memory photo
 * and photo URL. It is built from a stored JSON object. It serialises itself with the Person keys
 * plus lookupId, and saves that JSON through SyncManager.
 */
package contacts;

import android.graphics.Bitmap;

import app.featureconfig.AppLog;
import app.oauth.SyncManager;
import app.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private contact from the address book.
 */
public class LookupPerson extends Person {
    private static String LOOKUP_ID_KEY = "lookupId";
    private String lookupId, photoUrl;
    private Bitmap photo;

    public LookupPerson(String id) {
        itemId = id;
    }

    public LookupPerson(String id, JSONObject json) {
        this(id);
        lookupId = JsonUtils.getStringOrEmpty(json, "lookupId");
        loadFromJson(json);
    }

    @Override
    public boolean isTemporary() {
        return false;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String getLookupId() {
        return lookupId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void saveToDatabase() {
        String json = null;
        // If serialising fails, the error is logged and storeState is still called, with null
        // JSON.
        try {
            json = toJson().toString();
        } catch (JSONException e) {
            AppLog.logUnknownThrowable(e);
        }

        SyncManager.getInstance().storeState(getId(), LookupPerson.class, json, 4);
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }



    public void setLookupId(String lookupId) {
        this.lookupId = lookupId;
    }


    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Written under the same key the JSON constructor reads, so a saved contact keeps its
        // lookup id when it is reloaded.
        if (lookupId != null) {
            json.put(LOOKUP_ID_KEY, lookupId);
        }

        return json;
    }
}

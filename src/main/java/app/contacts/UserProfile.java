/*
 * Represents the signed-in user as a Contact extended with their contacts, appointment entries,
 * social profile links and registration flags. loadPhotoAndApply fills the profile from server
 * JSON, may first download the photo with Glide, and then runs the caller's callback. applyVCard
 * fills it from a vCard, and toVCard builds a vCard from it for sharing. Every method that changes
 * or searches the contacts and appointments lists holds synchronized(this), but the getters return
 * the live lists without locking. The photo is kept as a Base64 string in the inherited image
 * field.
 */
package app.contacts;

import app.util.JsonUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.bumptech.glide.Glide;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;

import api.ApiBase;
import app.featureconfig.AppLog;
import app.browse.PageCache;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends Contact {

    /**
     * Elements are cast to Contact when searched; setContacts replaces the whole list.
     */
    public List contacts = new ArrayList();
    public boolean active;
    public boolean hidden2;
    public boolean registrationCompleted;
    /**
     * Entries are read as Contact objects and matched by id.
     */
    public List appointments = new ArrayList();
    public long lastChanged;

    public UserProfile() {
    }

    /**
     * Order matters: the id and base fields are read first, then the photo replaces the image,
     * themes change only when present, and lastChanged falls back to 0 through optLong.
     */
    private void applyProfile(JSONObject object, byte[] photoBytes) {
        readId(object);
        loadFromJson(object);
        this.setPhotoBase64(photoBytes);
        final JSONObject themesJson = object.optJSONObject("themes");
        if (themesJson != null) {
            this.themes = ApiBase.parseThemes(themesJson);
        }
        this.lastChanged = object.optLong("lastChanged");
    }

    private void setPhotoBase64(byte[] bytes) {
        if(bytes != null) {
            // Flag 0 is Base64.DEFAULT, which wraps lines every 76 characters; toVCard decodes
            // with the same flag.
            String photoBase64 = Base64.encodeToString(bytes, 0);
            this.setImage(photoBase64);
        } else {
            // A missing photo clears any previous image rather than keeping it.
            this.setImage(null);
        }
    }

    public void addContacts(List list) {
        synchronized (this) {
            this.contacts.addAll(list);
        }
    }

    public void clearLists() {
        synchronized (this) {
            this.contacts.clear();
            this.appointments.clear();
        }
    }

    /**
     * Matching ignores case and checks contacts before appointments, returning the first hit; a
     * null id matches nothing.
     */
    public Contact findContactById(String id) {

        synchronized (this) {

            for (Contact contact : (List<Contact>) this.contacts) {
                if (contact.getId().equalsIgnoreCase(id)) {
                    return contact;
                }
            }

            for (Contact contact : (List<Contact>) this.appointments) {
                if (contact.getId().equalsIgnoreCase(id)) {
                    return contact;
                }
            }

            return null;
        }
    }

    /**
     * Email, title, URL and phone are always added, while salutation, social links, photo and
     * headline are added only when non-empty. Each social link becomes an X-SOCIALPROFILE property
     * whose TYPE parameter names the network.
     */
    public VCard toVCard() {
        VCard vCard = new VCard();
        StructuredName n = new StructuredName();

        if (!TextUtils.isEmpty(this.getSalutation())) {
            n.getPrefixes().add(this.getSalutation());
        }

        n.setGiven(this.getFirstName());
        n.setFamily(this.getLastName());
        // The structured name, formatted name and headline note each carry an explicit UTF-8
        // charset parameter.
        n.getParameters().setCharset("UTF-8");

        vCard.setStructuredName(n);

        FormattedName formattedName = new FormattedName(this.getFirstName() + " " + this.getLastName());
        formattedName.getParameters().setCharset("UTF-8");

        vCard.setFormattedName(formattedName);
        vCard.setOrganization(this.getOrganization());
        vCard.addEmail(this.getEmail());
        vCard.addTitle(this.getJobTitle());
        vCard.addUrl(this.getWeb());

        if (!TextUtils.isEmpty(this.getLinkedin())) {
            RawProperty linkedinProfile = vCard.addExtendedProperty("X-SOCIALPROFILE", this.getLinkedin());
            linkedinProfile.setParameter("TYPE", "linkedin");
        }

        if (!TextUtils.isEmpty(this.getTwitter())) {
            RawProperty twitterProfile = vCard.addExtendedProperty("X-SOCIALPROFILE", this.getTwitter());
            twitterProfile.setParameter("TYPE", "twitter");
        }

        if (!TextUtils.isEmpty(this.getInstagram())) {
            RawProperty instagramProfile = vCard.addExtendedProperty("X-SOCIALPROFILE", this.getInstagram());
            instagramProfile.setParameter("TYPE", "instagram");
        }

        if (!TextUtils.isEmpty(this.getFacebook())) {
            RawProperty facebookProfile = vCard.addExtendedProperty("X-SOCIALPROFILE", this.getFacebook());
            facebookProfile.setParameter("TYPE", "facebook");
        }

        vCard.addTelephoneNumber(this.getPhone());

        if (this.getImage() != null && !this.getImage().isEmpty()) {
            // The stored Base64 image is decoded and tagged as JPEG.
            vCard.addPhoto(new Photo(Base64.decode(this.getImage(), 0), ImageType.JPEG));
        }

        if (!TextUtils.isEmpty(this.getHeadline())) {
            Note headline = vCard.addNote(this.getHeadline());
            headline.getParameters().setCharset("UTF-8");
        }

        return vCard;
    }

    public List getContacts() {
        return this.contacts;
    }
    public List getAppointments() {
        return this.appointments;
    }

    /**
     * Exact, case-sensitive id match, unlike findContactById; contactId must be non-null.
     */
    public boolean hasAppointment(String contactId) {
        synchronized (this) {
            if (this.appointments == null) {
                return false;
            }

            for (int i = 0; i < this.appointments.size(); ++i) {
                Contact contact = (Contact) this.appointments.get(i);
                if (contactId.equals(contact.getId())) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public void loadFromJson(JSONObject jsonObject) {
        super.loadFromJson(jsonObject);
        String linkedin = JsonUtils.getStringOrEmpty(jsonObject, "linkedin");
        String twitter = JsonUtils.getStringOrEmpty(jsonObject, "twitter");
        String instagram = JsonUtils.getStringOrEmpty(jsonObject, "instagram");
        String facebook = JsonUtils.getStringOrEmpty(jsonObject, "facebook");
        String headline = JsonUtils.getStringOrEmpty(jsonObject, "headline");
        this.setLinkedin(linkedin);
        this.setTwitter(twitter);
        this.setInstagram(instagram);
        this.setFacebook(facebook);
        this.setHeadline(headline);
        this.registrationCompleted = jsonObject.optBoolean("registration_completed", false);
        if(jsonObject.has("video_chat_enabled")){
            this.videoChatEnabled = jsonObject.optBoolean("video_chat_enabled");
        }
        this.emailNotificationsDisabled = jsonObject.optBoolean("email_notifications_disabled", false);
    }

    /**
     * Removes only the first entry with the given id. On a hit, an emptied list is swapped for a
     * new ArrayList and the whole PageCache is cleared. When no id matches, nothing changes.
     */
    public void removeAppointment(String appointmentId) {
        synchronized (this) {
            if (this.appointments != null) {
                for (int i = 0; i < this.appointments.size(); ++i) {
                    Contact contact = (Contact)this.appointments.get(i);
                    if (appointmentId.equals(contact.getId())) {
                        this.appointments.remove(i);
                        if (this.appointments.size() == 0) {
                            this.appointments = new ArrayList();
                        }
                        PageCache.getInstance().clear();
                        return;
                    }
                }
            }
        }
    }

    /**
     * With a photo URL, the profile is applied when Glide's download finishes or fails, and
     * callback runs in a finally block either way; onLoadCleared does neither. Without a URL, the
     * profile is applied on the calling thread before callback.
     */
    public void loadPhotoAndApply(final Context context, final JSONObject userInformation, final Runnable callback){
        String photoUrl = userInformation.optString("photo");

        if (!TextUtils.isEmpty(photoUrl)){
            Glide.with(context).downloadOnly().load(photoUrl).into(new CustomTarget<File>() {

                @Override
                public void onResourceReady(final File photo,
                    Transition transition) {

                    try {
                        // Any failure while reading the file or parsing the profile is logged, and
                        // the profile may then be only partly applied.
                        byte[] photoBytes = FileStorage.INSTANCE.readBytes(photo);
                        UserProfile.this.applyProfile(userInformation, photoBytes);
                    } catch (Exception e) {
                        AppLog.logUnknownThrowable(e);

                    } finally {
                        callback.run();
                    }
                }

                @Override
                public void onLoadFailed(Drawable placeholder) {
                    try {
                        // A failed download still applies the profile, just without a photo.
                        UserProfile.this.applyProfile(userInformation, null);
                    } catch (Exception e) {
                        // readId rethrows a JSONException without declaring it
                        if (!(e instanceof JSONException)) {
                            throw e;
                        }
                        AppLog.logUnknownThrowable(e);
                    } finally {
                        callback.run();
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        } else {
            // On this path an exception from applyProfile, such as a missing id, reaches the
            // caller and callback does not run.
            this.applyProfile(userInformation, null);
            callback.run();
        }
    }

    /**
     * Reads only the first value of each vCard list, and fields absent from the card keep their
     * current values. First, last and full name are always overwritten and may become null. The
     * card must have both a structured name and a formatted name.
     */
    public void applyVCard(VCard vCard) {

        if (!vCard.getStructuredName().getPrefixes().isEmpty()
                && !TextUtils.isEmpty(vCard.getStructuredName().getPrefixes().get(0))) {
            this.setSalutation(vCard.getStructuredName().getPrefixes().get(0));
        }

        this.setFirstName(vCard.getStructuredName().getGiven());
        this.setLastName(vCard.getStructuredName().getFamily());
        this.setFullName(vCard.getFormattedName().getValue());

        if (vCard.getOrganizations() != null && !vCard.getOrganizations().isEmpty()) {
            this.setOrganization(vCard.getOrganizations().get(0).getValues().get(0));
        }
        if (vCard.getTitles() != null && !vCard.getTitles().isEmpty()) {
            // The first title becomes the position.
            this.setPosition(vCard.getTitles().get(0).getValue());
        }
        if (vCard.getTelephoneNumbers() != null && vCard.getTelephoneNumbers().size() > 0) {
            this.setPhone(vCard.getTelephoneNumbers().get(0).getText());
        }
        if (vCard.getEmails() != null && vCard.getEmails().size() > 0) {
            this.setEmail(vCard.getEmails().get(0).getValue());
        }
        if (vCard.getUrls() != null && vCard.getUrls().size() > 0) {
            this.setWeb(vCard.getUrls().get(0).getValue());
        }

        List<RawProperty> socialMedias = vCard.getExtendedProperties("X-SOCIALPROFILE");
        if (socialMedias != null) {
            // Only LinkedIn is read back and other X-SOCIALPROFILE types are ignored; when there
            // are several LinkedIn entries, the last one wins.
            for (RawProperty property : socialMedias) {
                if ("linkedin".equalsIgnoreCase(property.getParameter("TYPE"))) {
                    this.setLinkedin(property.getValue());
                }
            }
        }

        if (vCard.getPhotos() != null && vCard.getPhotos().size() > 0) {
            this.setPhotoBase64(vCard.getPhotos().get(0).getData());
        }

        if (vCard.getNotes() != null && vCard.getNotes().size() > 0) {
            this.setHeadline(vCard.getNotes().get(0).getValue());
        }

    }

    @SneakyThrows
    public void readId(JSONObject jsonObject) {
        String id = jsonObject.getString("id");
        this.itemId = id;
    }

    /**
     * The given list is stored by reference under the lock, so later changes the caller makes to
     * it show up here.
     */
    public void setContacts(List list) {
        synchronized (this) {
            this.contacts = list;
        }
    }

    public void setAppointments(List list) {
        synchronized (this) {
            this.appointments = list;
        }
    }

}

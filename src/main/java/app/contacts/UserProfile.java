package app.contacts;

import app.util.JsonUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import com.bumptech.glide.Glide;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

import api.ApiBase;
import app.featureconfig.AppLog;
import app.browse.PageCache;
import app.loader.LoadTarget;
import app.provider.Filter;
import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends Contact {

    public List contacts = new ArrayList();
    public boolean active;
    public boolean hidden2;
    public boolean registrationCompleted;
    public List appointments = new ArrayList();
    public long lastChanged;

    public UserProfile() {
    }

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
            String photoBase64 = Base64.encodeToString(bytes, 0);
            this.setImage(photoBase64);
        } else {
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

    public VCard toVCard() {
        VCard vCard = new VCard();
        StructuredName n = new StructuredName();

        if (!TextUtils.isEmpty(this.getSalutation())) {
            n.getPrefixes().add(this.getSalutation());
        }

        n.setGiven(this.getFirstName());
        n.setFamily(this.getLastName());
        n.getParameters().F("UTF-8");

        vCard.J(n);

        FormattedName formattedName = new FormattedName(this.getFirstName() + " " + this.getLastName());
        formattedName.getParameters().F("UTF-8");

        vCard.F(formattedName);
        vCard.G(this.getOrganization());
        vCard.b(this.getEmail());
        vCard.k(this.getPosition2());
        vCard.m(this.getWeb());

        if (!TextUtils.isEmpty(this.getLinkedin())) {
            RawProperty linkedinProfile = vCard.d("X-SOCIALPROFILE", this.getLinkedin());
            linkedinProfile.setParameter("TYPE", "linkedin");
        }

        if (!TextUtils.isEmpty(this.getTwitter())) {
            RawProperty twitterProfile = vCard.d("X-SOCIALPROFILE", this.getTwitter());
            twitterProfile.setParameter("TYPE", "twitter");
        }

        if (!TextUtils.isEmpty(this.getInstagram())) {
            RawProperty instagramProfile = vCard.d("X-SOCIALPROFILE", this.getInstagram());
            instagramProfile.setParameter("TYPE", "instagram");
        }

        if (!TextUtils.isEmpty(this.getFacebook())) {
            RawProperty facebookProfile = vCard.d("X-SOCIALPROFILE", this.getFacebook());
            facebookProfile.setParameter("TYPE", "facebook");
        }

        vCard.i(this.getPhone());

        if (this.getImage() != null && !this.getImage().isEmpty()) {
            vCard.g(new Photo(Base64.decode(this.getImage(), 0), ImageType.f));
        }

        if (!TextUtils.isEmpty(this.getHeadline())) {
            Note headline = vCard.e(this.getHeadline());
            headline.getParameters().F("UTF-8");
        }

        return vCard;
    }

    public List getContacts() {
        return this.contacts;
    }
    public List getAppointments() {
        return this.appointments;
    }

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

    public void removeAppointment(String appointmentId) {
        synchronized (this) {
            if (this.appointments != null) {
                for (int i = 0; i < this.appointments.size(); ++i) {
                    Contact contact = (Contact)this.appointments.get(i);
                    if (appointmentId.equals(contact.getId())) {
                        this.appointments.remove(i);
                        if (this.appointments.size() == 0) {
                            this.appointments = null;
                        }
                        PageCache.getInstance().clear();
                        return;
                    }
                }
            }
        }
    }

    public void loadPhotoAndApply(final Context context, final JSONObject userInformation, final Runnable callback){
        String photoUrl = userInformation.optString("photo");

        if (!TextUtils.isEmpty(photoUrl)){
            Glide.with(context).o().load(photoUrl).into(new LoadTarget<File>() {

                @Override
                public void onResourceReady(final File photo,
                    Filter transition) {

                    try {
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
            });
        } else {
            this.applyProfile(userInformation, null);
            callback.run();
        }
    }

    public void applyVCard(VCard vCard) {

        if (!vCard.A().getPrefixes().isEmpty()
                && !TextUtils.isEmpty((CharSequence) vCard.A().getPrefixes().get(0))) {
            this.setSalutation((String) vCard.A().getPrefixes().get(0));
        }

        this.setFirstName(vCard.A().getGiven());
        this.setLastName(vCard.A().getFamily());
        this.setFullName(vCard.s().getValue());

        if (vCard.v() != null && !vCard.v().isEmpty()) {
            this.setOrganization((String) ((Organization) vCard.v().get(0)).getValues().get(0));
        }
        if (vCard.C() != null && !vCard.C().isEmpty()) {
            this.setPosition(((Title) vCard.C().get(0)).getValue());
        }
        if (vCard.B() != null && vCard.B().size() > 0) {
            this.setPhone(((Telephone) vCard.B().get(0)).getText());
        }
        if (vCard.p() != null && vCard.p().size() > 0) {
            this.setEmail(((Email) vCard.p().get(0)).getValue());
        }
        if (vCard.D() != null && vCard.D().size() > 0) {
            this.setWeb(((Url) vCard.D().get(0)).getValue());
        }

        List<RawProperty> socialMedias = vCard.r("X-SOCIALPROFILE");
        if (socialMedias != null) {
            for (RawProperty property : socialMedias) {
                if ("linkedin".equalsIgnoreCase(property.getParameter("TYPE"))) {
                    this.setLinkedin(property.getValue());
                }
            }
        }

        if (vCard.w() != null && vCard.w().size() > 0) {
            this.setPhotoBase64(((Photo) vCard.w().get(0)).getData());
        }

        if (vCard.u() != null && vCard.u().size() > 0) {
            this.setHeadline(((Note) vCard.u().get(0)).getValue());
        }

    }

    @SneakyThrows
    public void readId(JSONObject jsonObject) {
        String id = jsonObject.getString("id");
        this.itemId = id;
    }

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

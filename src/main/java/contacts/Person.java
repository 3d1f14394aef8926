/*
 * Holds a contact person's names, job, organisation, phone numbers, address and display texts.
 * Fields are filled from database rows, either the basic list columns or the detailed set built on
 * top of them. They can also come from a JSON object that uses the same keys toJson writes.
 * Display name, caption, summary and a multi-line address are derived from the fields on demand.
 * The summary is cached in displayName, and social links are read from the database only when
 * first requested.
 */
package contacts;

import android.database.Cursor;
import android.text.TextUtils;

import app.db.CursorHelper;
import app.exhibit.HasSocialLinks;
import app.exhibit.SocialLink;
import app.featureconfig.AppLog;
import app.model.Captioned;
import app.model.FlaggedEntity;
import app.model.Summarizable;
import app.util.AppUtils;
import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.DatabaseHolder;

public class Person extends FlaggedEntity implements Captioned, Summarizable, HasSocialLinks {

    private String organization, fullName, email, image, fax, firstName, info, lastName, phone, position,
                salutation, web, street, city, postalCode, country, displayTextSingular, displayTextPlural;

    private String mobilePhone;
    private String countryCode;
    /**
     * Social links for this person; null means they are not loaded yet, and getSocialLinks fills
     * the list on first use.
     */
    private List linkList;

    /**
     * Every profile string starts empty, so getters and TextUtils checks see empty text rather
     * than null; countryCode and the cached displayName stay null.
     */
    public Person() {
        itemId = "";
        fullName = organization = email = fax = firstName = info = lastName = phone = mobilePhone = image = "";
        position = salutation = web =  street = city = postalCode = country = "";
        displayTextSingular = displayTextPlural = "";
        linkList = null;
    }

    /**
     * Copies the profile fields from source; the link list object itself is shared between both
     * persons.
     */
    protected Person (Person source){
        itemId = source.itemId;
        fullName = source.fullName;
        organization = source.organization;
        email = source.email;
        fax = source.fax;
        firstName = source.firstName;
        info = source.info;
        lastName = source.lastName;
        phone = source.phone;
        mobilePhone = source.mobilePhone;
        image = source.image;
        position = source.position;
        salutation = source.salutation;
        web = source.web;
        street = source.street;
        city = source.city;
        postalCode = source.postalCode;
        country = source.country;
        displayTextSingular = source.displayTextSingular;
        displayTextPlural = source.displayTextPlural;
        linkList = source.linkList;
    }

    /**
     * Reads this person's social link rows with owner type code "P" and turns each S_TYP code and
     * S_URL into a SocialLink. A person with no rows gets an empty, non-null list.
     */
    private void loadLinks() {
        linkList = new ArrayList();
        Cursor cursor = DatabaseHolder.INSTANCE.querySocialLinks(itemId, "P");
        while (cursor.moveToNext()) {
            SocialLink.SocialType type = SocialLink.SocialType.fromCode(AppUtils.getStringColumn(cursor, "S_TYP"));
            String url = AppUtils.getStringColumn(cursor, "S_URL");
            SocialLink link = new SocialLink(type, url);
            linkList.add(link);
        }

        cursor.close();
    }


    public String getOrganization() {
        return organization;
    }


    public String getCountry() {
        return country;
    }


    /**
     * Uses fullName when present. Otherwise it joins first and last name with spaces and trims, so
     * first "Ann" with no last name gives "Ann", and two empty names give an empty string.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(fullName)) {
            String name = "";
            if (!TextUtils.isEmpty(firstName)) {
                name += " " + firstName;
            }

            if (!TextUtils.isEmpty(lastName)) {
                name += " " + lastName;
            }

            return name.trim();
        }

        return fullName;
    }


    public String getEmail() {
        return email;
    }


    public String getFax() {
        return fax;
    }


    public String getFirstName() {
        return firstName;
    }


    public String getInfo() {
        return info;
    }


    public String getLastName() {
        return lastName;
    }


    public String getMobilePhone() {
        return mobilePhone;
    }


    public String getPhone() {
        return phone;
    }


    public String getImage() {
        return image;
    }


    public String getJobTitle() {
        return position;
    }


    public String getDisplayTextPlural() {
        return displayTextPlural;
    }


    public String getDisplayTextSingular() {
        return displayTextSingular;
    }

    public String getStreet() {
        return street;
    }


    public String getSalutation() {
        return salutation;
    }


    public String getWeb() {
        return web;
    }


    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Requires a first name, last name or organisation, plus at least one of an address from
     * getShareText, phone, mobile, fax, email or web. A person with only a name returns false.
     */
    public boolean hasContactData() {
        // there must be at least a name or a company name...
        boolean noName = TextUtils.isEmpty(firstName)
                && TextUtils.isEmpty(lastName)
                && TextUtils.isEmpty(organization);

        if (noName) {
            return false;
        }

        // and there must be some other data
        return !TextUtils.isEmpty(getShareText()) ||
                !TextUtils.isEmpty(phone) || !TextUtils.isEmpty(mobilePhone) ||
                !TextUtils.isEmpty(fax) || !TextUtils.isEmpty(email) || !TextUtils.isEmpty(web);
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setImage(String imageAddress) {
        this.image = imageAddress;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Stores the country name for the code in the default display locale, e.g. "DE" becomes
     * "Germany" in English, and an empty code yields an empty name. If creating the locale throws,
     * the error is logged and both fields keep their old values.
     */
    public void setCountryCode(String code) {
        try {
            Locale locale = new Locale("", code);
            country = locale.getDisplayCountry();
            countryCode = code;
        } catch (Exception e) {
            AppLog.logUnknownThrowable(e);
        }
    }

    /**
     * countryCode is applied last through setCountryCode, which also overwrites country with the
     * name derived from that code.
     */
    protected void loadFromJson(JSONObject json) {
        final String salutation = JsonUtils.getStringOrEmpty(json, "title");
        final String firstName = JsonUtils.getStringOrEmpty(json, "firstName");
        final String lastName = JsonUtils.getStringOrEmpty(json, "lastName");
        final String fullName = JsonUtils.getStringOrEmpty(json, "fullName");
        final String position = JsonUtils.getStringOrEmpty(json, "position");
        final String organization = JsonUtils.getStringOrEmpty(json, "organization");
        final String phone = JsonUtils.getStringOrEmpty(json, "tel");
        final String email = JsonUtils.getStringOrEmpty(json, "email");
        final String web = JsonUtils.getStringOrEmpty(json, "web");
        final String street = JsonUtils.getStringOrEmpty(json, "street");
        final String postalCode = JsonUtils.getStringOrEmpty(json, "postalCode");
        final String city = JsonUtils.getStringOrEmpty(json, "city");
        final String countryCode = JsonUtils.getStringOrEmpty(json, "countryCode");

        setSalutation(salutation);
        setFirstName(firstName);
        setLastName(lastName);
        setFullName(fullName);
        setPosition(position);
        setOrganization(organization);
        setPhone(phone);
        setEmail(email);
        setWeb(web);
        setStreet(street);
        setPostalCode(postalCode);
        setCity(city);
        setCountryCode(countryCode);
    }

    /**
     * Loads the basic columns first, then the contact and address columns, and returns this so the
     * call can be chained right after construction, as mapRow does.
     */
    public Person loadDetailedFromCursor(Cursor cursor) {
        loadBasicFromCursor(cursor);
        web = CursorHelper.getString(cursor, "WEB", "");
        email = CursorHelper.getString(cursor, "EMAIL", "");
        salutation = CursorHelper.getString(cursor, "TITEL", "");
        phone = CursorHelper.getString(cursor, "TELEFON", "");
        mobilePhone = CursorHelper.getString(cursor, "MOBILTELEFON", "");
        fax = CursorHelper.getString(cursor, "FAX", "");
        info = CursorHelper.getString(cursor, "INFO", "");
        street = CursorHelper.getString(cursor, "ADRESSE", "");
        city = CursorHelper.getString(cursor, "STADT", "");
        postalCode = CursorHelper.getString(cursor, "PLZ", "");
        country = CursorHelper.getString(cursor, "LAND", "");

        return this;
    }


    public void setEmail(String email) {
        this.email = email;
    }


    @Override
    public String getSummary() {
        // Builds the summary from display name, job title and organisation and caches it in
        // displayName. While the cache is empty the summary is rebuilt on each call; once filled,
        // it is returned unchanged even if those fields are set later.
        if (TextUtils.isEmpty(displayName)) {
            String summary = joinLines(getDisplayName(), getJobTitle());
            summary = joinLines(summary, getOrganization());
            displayName = summary;
        }

        return displayName;
    }

    protected String displayName;

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    @Override
    public List getSocialLinks() {
        // Queries the database only on the first call; later calls return the same list.
        if (linkList == null) {
            loadLinks();
        }

        return linkList;
    }

    /**
     * Fills id, names, job, organisation, image and flags from the row, passing empty strings and
     * 0 as the CursorHelper defaults.
     */
    public Person loadBasicFromCursor(Cursor cursor) {
        itemId = CursorHelper.getString(cursor, "ID", "");
        fullName = CursorHelper.getString(cursor, "ANZEIGENAME", "");
        firstName = CursorHelper.getString(cursor, "VORNAME", "");
        lastName = CursorHelper.getString(cursor, "NACHNAME", "");
        position = CursorHelper.getString(cursor, "POSITION", "");
        organization = CursorHelper.getString(cursor, "FIRMA", "");
        image = CursorHelper.getString(cursor, "BILD", "");

        flags = CursorHelper.getInteger(cursor, "FLAGS", 0);

        // The display text columns are read only when the cursor contains them, since
        // getColumnIndex returns -1 otherwise; absent columns leave the previous values.
        if (cursor.getColumnIndex("ANZEIGETEXT_SG") >= 0) {
            displayTextSingular = CursorHelper.getString(cursor, "ANZEIGETEXT_SG", "");
        }

        if (cursor.getColumnIndex("ANZEIGETEXT_PL") >= 0) {
            displayTextPlural = CursorHelper.getString(cursor, "ANZEIGETEXT_PL", "");
        }

        return this;
    }

    @Override
    public boolean isTemporary() {
        // Plain persons report themselves as temporary; LookupPerson overrides this.
        return true;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    @Override
    public String getCaption() {
        // Prefers the last name and falls back to the display name. When hasFlag(1) is true, a
        // leading space is prepended, so "Smith" becomes " Smith".
        String caption = !TextUtils.isEmpty(getLastName()) ? getLastName() : getDisplayName();
        if (hasFlag(1)) {
            caption = " " + caption;
        }

        return caption;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @Override
    public String getTitle() {
        return getDisplayName();
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setDisplayTextPlural(String textPlural) {
        this.displayTextPlural = textPlural;
    }


    public void setDisplayTextSingular(String textSingular) {
        this.displayTextSingular = textSingular;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public Class getType() {
        return Person.class;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    /**
     * Builds a multi-line postal address: street, then postal code and city on one line, then
     * country. Example: no street, postal code "10115", city "Berlin" and country "Germany" give
     * "10115 Berlin", a line break, then "Germany"; all fields empty give an empty string.
     */
    public String getShareText() {
        StringBuilder addr = new StringBuilder();
        addr.append(getStreet());
        // A line break is added only if the street produced text, so an empty street leaves no
        // blank first line.
        if (addr.length() != 0) {
            addr.append("\n");
        }

        String cityCode = getPostalCode();
        if (!TextUtils.isEmpty(cityCode)) {
            addr.append(cityCode);
            addr.append(" ");
        }

        addr.append(getCity());
        if (addr.length() != 0) {
            addr.append("\n");
        }

        addr.append(getCountry());

        // Trimming removes trailing line breaks left behind when later parts are empty.
        return addr.toString().trim();
    }

    /**
     * Writes each field under its JSON key and omits null ones. The constructor sets the profile
     * strings to empty text, so in practice countryCode is the field usually left out, until
     * setCountryCode has succeeded.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (salutation != null) {
            json.put("title", salutation);
        }

        if (firstName != null) {
            json.put("firstName", firstName);
        }

        if (lastName != null) {
            json.put("lastName", lastName);
        }

        if (fullName != null) {
            json.put("fullName", fullName);
        }

        if (position != null) {
            json.put("position", position);
        }

        if (organization != null) {
            json.put("organization", organization);
        }

        if (phone != null) {
            json.put("tel", phone);
        }

        if (email != null) {
            json.put("email", email);
        }

        if (web != null) {
            json.put("web", web);
        }

        if (street != null) {
            json.put("street", street);
        }

        if (postalCode != null) {
            json.put("postalCode", postalCode);
        }

        if (city != null) {
            json.put("city", city);
        }

        if (countryCode != null) {
            json.put("countryCode", countryCode);
        }

        return json;
    }


    public String getCity() {
        return city;
    }
}

/*
 * Builds a brand from one MARKEN row and exposes its contact fields for display. The constructor
 * reads every column once, and nothing changes afterwards. getFormattedAddress joins street,
 * postcode, city and country into up to three lines. The brand always reports itself as visible,
 * with the BRAND entity type.
 */
package app.exhibit;

import android.database.Cursor;
import android.text.TextUtils;

import app.favourites.EntityType;
import app.util.AppUtils;

/**
 * A brand (MARKEN row) as shown on the exhibitor screens.
 */
public class Brand extends BaseEntry implements Exhibit {

    private final String name;
    private final String street;
    private final String postcode;
    private final String city;
    private final String country;
    private final String phone;
    private final String mobilePhone;
    private final String fax;
    private final String email;
    private final String web;
    private final String imageName;

    private Brand( Cursor cursor ) {

        id = AppUtils.getStringColumn( cursor, "ID" );
        // The persistent id is the row id itself, so the key and the id of a brand are always
        // equal.
        persistentId = id;
        name = AppUtils.getStringColumn( cursor, "NAME" );
        street = AppUtils.getStringColumn( cursor, "ADRESSE" );
        postcode = AppUtils.getStringColumn( cursor, "PLZ" );
        city = AppUtils.getStringColumn( cursor, "STADT" );
        country = AppUtils.getStringColumn( cursor, "LAND" );
        phone = AppUtils.getStringColumn( cursor, "TELEFON" );
        mobilePhone = AppUtils.getStringColumn( cursor, "MOBILTELEFON" );
        fax = AppUtils.getStringColumn( cursor, "FAX" );
        email = AppUtils.getStringColumn( cursor, "EMAIL" );
        web = AppUtils.getStringColumn( cursor, "WEB" );
        imageName = AppUtils.getStringColumn( cursor, "LOGO" );
        // description and sortPosition are inherited fields, filled here from INFO and S_ORDER.
        description = AppUtils.getStringColumn( cursor, "INFO" );
        sortPosition = AppUtils.getStringColumn( cursor, "S_ORDER" );
    }

    public static Brand fromCursor( Cursor cursor ) {

        return new Brand( cursor );
    }

    public String getTitle() {

        return name;
    }

    public String getStreet() {

        return street;
    }

    public String getPostcode() {

        return postcode;
    }

    public String getCity() {

        return city;
    }

    public String getCountry() {

        return country;
    }

    public String getPhone() {

        return phone;
    }

    public String getMobilePhone() {

        return mobilePhone;
    }

    public String getFax() {

        return fax;
    }

    public String getEmail() {

        return email;
    }

    public String getWeb() {

        return web;
    }

    public String getImageName() {

        return imageName;
    }

    public String getFormattedAddress() {

        StringBuilder sb = new StringBuilder();
        sb.append( street );
        // A line break follows the street only if something was appended, so an empty street
        // leaves no blank first line.
        if ( sb.length() != 0 )
            sb.append( "\n" );
        // The postcode and its trailing space appear only when a postcode is present.
        if ( !TextUtils.isEmpty( postcode ) )
            sb.append( postcode ).append( " " );
        sb.append( city );
        if ( sb.length() != 0 )
            sb.append( "\n" );
        sb.append( country );
        // Trimming drops the break left over when the country is empty: street Main 1, postcode
        // 12345, city Town and no country give Main 1, a break, then 12345 Town.
        return sb.toString().trim();
    }

    public boolean isVisible() {

        return true;
    }

    public EntityType getType() {

        return EntityType.BRAND;
    }
}

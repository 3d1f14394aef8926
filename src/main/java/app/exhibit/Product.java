/*
 * Represents one product row: fromCursor passes the columns by position to the protected
 * constructor, which splits hall and stand on '|' into parallel arrays. Related items are products
 * that the database finds by this product's id, and equality and hashing use persistentId alone.
 * Visibility and flag tests read a boxed Integer bit set.
 */
package app.exhibit;

import android.database.Cursor;
import android.text.TextUtils;

import app.db.DatabaseHolder;
import app.favourites.EntityType;
import app.util.StringUtils;
import app.util.AppUtils;

import java.util.List;

public class Product extends BaseEntry implements Exhibit, HasRelatedItems {

    protected final String        title;
    protected String              hall;
    /**
     * Hall names split on '|', or null when hall is empty; standParts follows the same rule for
     * stand.
     */
    protected String[]            hallParts;
    protected final String              stand;
    protected String[]            standParts;
    protected final String              info;
    protected final String              firmaId;
    protected final String              logo;
    protected final String              web;
    protected final String              images;
    protected final String              imageTexts;
    protected final String              imageVersions;
    /**
     * Boxed bit set read by hasFlag and isVisible; hasFlag unboxes it, so it must not be null when
     * either is called.
     */
    protected final Integer             flags;

    /**
     * Arguments are positional, so fromCursor must list the columns in exactly this order; for
     * example, S_ORDER lands in sortPosition and FLAGS in flags.
     */
    protected Product( String id, String title, String hall, String stand, String info, String firmaId, String persistentId, String logo,
                      String web, String images, String imageTexts, String imageVersions, String sortPosition, Integer flags ) {

        this.imageVersions = imageVersions;
        this.id = id;
        this.title = title;
        this.hall = hall;
        // '|' is escaped because split takes a regex, so "H1|H2" gives {"H1","H2"}.
        if (! StringUtils.isEmpty( hall ))
            hallParts = hall.split( "\\|" );
        this.stand = stand;
        if (!TextUtils.isEmpty( stand ))
            standParts = stand.split( "\\|" );
        this.info = info;
        this.firmaId = firmaId;
        this.persistentId = persistentId;
        this.logo = logo;
        this.web = web;
        this.images = images;
        this.imageTexts = imageTexts;
        this.sortPosition = sortPosition;
        this.flags = flags;
    }

    public static Product fromCursor( Cursor cursor ) {

        AppUtils.getStringColumn( cursor, "PERSISTENTE_ID" );

        return new Product( AppUtils.getStringColumn( cursor, "ID" ),
                AppUtils.getStringColumn( cursor, "TITEL" ),
                AppUtils.getStringColumn( cursor, "HALLE" ),
                AppUtils.getStringColumn( cursor, "STAND" ),
                AppUtils.getStringColumn( cursor, "INFO" ),
                AppUtils.getStringColumn( cursor, "FIRMA_ID" ),
                AppUtils.getStringColumn( cursor, "PERSISTENTE_ID" ),
                AppUtils.getStringColumn( cursor, "LOGO" ),
                AppUtils.getStringColumn( cursor, "WEB" ),
                AppUtils.getStringColumn( cursor, "BILDER" ),
                AppUtils.getStringColumn( cursor, "BILDER_TEXTE" ),
                AppUtils.getStringColumn( cursor, "BILDER_VERSIONEN" ),
                AppUtils.getStringColumn( cursor, "S_ORDER" ),
                AppUtils.getIntegerColumn( cursor, "FLAGS" ) );
    }

    public boolean isVisible() {

        return !hasFlag( 256 );
    }

    /**
     * Queries the database on every call, using id rather than persistentId.
     */
    public List getRelatedItems() {

        final DatabaseHolder database = DatabaseHolder.INSTANCE;
        return database.findProducts( id );
    }

    /**
     * Same rule as Company: the persistentIds are equal or both null, and the class is exactly the
     * same.
     */
    public boolean equals( Object obj ) {

        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        final Product other = (Product)obj;
        if ( persistentId == null ? other.persistentId != null : !persistentId.equals( other.persistentId ) )
            return false;
        return true;
    }

    public EntityType getType() {

        return EntityType.PRODUCT;
    }

    public String getTitle() {

        return title;
    }

    /**
     * Uses only persistentId, so it agrees with equals; a null id gives 7 * 43 = 301.
     */
    public int hashCode() {

        int hash = 7;
        hash = 43 * hash + ( this.persistentId != null ? this.persistentId.hashCode() : 0 );
        return hash;
    }

    public String getImageTexts() {

        return this.imageTexts;
    }

    public String getFirmaId() {

        return this.firmaId;
    }

    public String getImages() {

        return this.images;
    }

    public String getInfo() {

        return this.info;
    }

    public String getLogo() {

        return this.logo;
    }

    public String getImageVersions() {

        return this.imageVersions;
    }

    public String getWeb() {

        return this.web;
    }

    /**
     * True when any bit of key is set in flags; isVisible calls it with key 256.
     */
    public boolean hasFlag( int key ) {

        return ( flags & key ) != 0;
    }
}

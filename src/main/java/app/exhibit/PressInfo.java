/*
 * Holds one press entry read from a database row: fromCursor copies the columns into a
 * PressInfoBuilder, and build() passes it to the private constructor. The persistent id is the
 * plain id, so the BaseEntry cache and favourite calls key press entries by that id. Visibility
 * and flag tests read a boxed Integer bit set, and the entry reports itself as
 * EntityType.PRESSINFO.
 */
package app.exhibit;

import android.database.Cursor;

import app.favourites.EntityType;
import app.util.AppUtils;

public class PressInfo extends BaseEntry implements Exhibit {

    private final String              title;
    /**
     * Comes from the UNTERTITEL column and is returned by getSubtitle; it is kept apart from the
     * inherited subtitle field, which the constructor fills from extraText.
     */
    private final String              pressSubtitle;
    private final String              dateTime;
    private final String              info;
    private final String              personId;
    private final String              role;
    private final String              companyId;
    private final String              logo;
    private final String              logoVersion;
    protected final String            images;
    protected final String            imageTexts;
    protected final String            imageVersions;
    /**
     * Boxed from the builder's int, which defaults to 0 when withFlags is not called, so the
     * unboxing in hasFlag always has a value.
     */
    protected final Integer           flags;

    /**
     * Copies the builder values; persistentId is set to id, so two entries with the same id share
     * cache keys through getDisplayName.
     */
    private PressInfo( PressInfoBuilder builder ) {

        id = builder.id;
        persistentId = id;
        title = builder.title;
        pressSubtitle = builder.subtitle;
        dateTime = builder.dateTime;
        info = builder.info;
        personId = builder.personId;
        role = builder.role;
        companyId = builder.companyId;
        sortOrder =  builder.sortOrder;
        logo = builder.logo;
        logoVersion = builder.logoVersion;
        // The inherited subtitle and description take extraText and extraTextAlt, not the value
        // passed to withSubtitle.
        subtitle = builder.extraText;
        description = builder.extraTextAlt;
        images = builder.images;
        imageTexts = builder.imageTexts;
        imageVersions = builder.imageVersions;
        flags = builder.flags;
    }

    /**
     * Visible unless bit 256 is set, the same test that Company and Product use.
     */
    public boolean isVisible() {

        return !hasFlag( 256 );
    }

    public EntityType getType() {

        return EntityType.PRESSINFO;
    }

    public String getTitle() {

        return this.title;
    }

    public String getCompanyId() {

        return companyId;
    }

    public String getImageTexts() {

        return imageTexts;
    }

    public String getImageVersions() {

        return imageVersions;
    }

    public String getImages() {

        return images;
    }

    public String getInfo() {

        return info;
    }

    public String getLogo() {

        return logo;
    }

    public String getPersonId() {

        return personId;
    }

    public String getRole() {

        return role;
    }

    public String getSubtitle() {

        return pressSubtitle;
    }

    /**
     * True when any bit of key is set; for example, flags 257 with key 256 returns true, so
     * isVisible returns false.
     */
    public boolean hasFlag( int key ) {

        return ( flags & key ) != 0;
    }

    /**
     * Builds an entry from the cursor's current row: TITEL becomes the title, and FIRMA_ID reaches
     * companyId through withFirmaId.
     */
    public static PressInfo fromCursor( Cursor cursor ) {

        return new PressInfoBuilder( AppUtils.getStringColumn( cursor, "ID" ), AppUtils.getStringColumn( cursor, "TITEL" ) )
                .withSubtitle( AppUtils.getStringColumn( cursor, "UNTERTITEL" ) )
                .withDateTime( AppUtils.getStringColumn( cursor, "DATUMZEIT" ) )
                .withInfo( AppUtils.getStringColumn( cursor, "INFO" ) )
                .withPersonId( AppUtils.getStringColumn( cursor, "PERSON_ID" ) )
                .withRole( AppUtils.getStringColumn( cursor, "ROLLE" ) )
                .withFirmaId( AppUtils.getStringColumn( cursor, "FIRMA_ID" ) )
                .withLogo( AppUtils.getStringColumn( cursor, "LOGO" ) )
                .withLogoVersion( AppUtils.getStringColumn( cursor, "LOGO_VERSION" ) )
                .withImages( AppUtils.getStringColumn( cursor, "BILDER" ) )
                .withImageTexts( AppUtils.getStringColumn( cursor, "BILDER_TEXTE" ) )
                .withImageVersions( AppUtils.getStringColumn( cursor, "BILDER_VERSIONEN" ) )
                .withFlags( AppUtils.getIntegerColumn( cursor, "FLAGS" ) )
                .build();
    }

    /**
     * Collects column values for the private constructor: id and title come from the builder's
     * constructor, flags and sortOrder default to 0, and the other strings to null.
     */
    private static class PressInfoBuilder {

        private String       id;
        private String       title;
        private String       dateTime;
        private String       info;
        private String       subtitle;
        private String       personId;
        private String       role;
        private String       companyId;
        private String       logo;
        private String       logoVersion;
        private String         images;
        private String         imageTexts;
        private String         imageVersions;
        private String         extraText;
        private String         extraTextAlt;
        private int          flags               = 0;
        private int          sortOrder;


        public PressInfoBuilder( String id, String title ) {

            this.id = id;
            this.title = title;
        }

        public PressInfoBuilder withPersonId( String personId ) {

            this.personId = personId;
            return this;
        }

        public PressInfoBuilder withRole( String role ) {

            this.role = role;
            return this;
        }

        public PressInfoBuilder withSubtitle( String subtitle ) {

            this.subtitle = subtitle;
            return this;
        }

        public PressInfoBuilder withDateTime( String dateTime ) {

            this.dateTime = dateTime;
            return this;
        }

        /**
         * Each call creates a new PressInfo from the builder's current values.
         */
        public PressInfo build() {

            return new PressInfo( this );
        }

        public PressInfoBuilder withImageVersions( String imageVersions ) {

            this.imageVersions = imageVersions;
            return this;
        }

        /**
         * Stores its argument as companyId, which getCompanyId returns.
         */
        public PressInfoBuilder withFirmaId( String firmaId ) {

            this.companyId = firmaId;
            return this;
        }

        /**
         * fromCursor passes the FLAGS column here, and this int becomes the boxed flags field.
         */
        public PressInfoBuilder withFlags( int flags ) {

            this.flags = flags;
            return this;
        }

        public PressInfoBuilder withImageTexts( String imageTexts ) {

            this.imageTexts = imageTexts;
            return this;
        }

        public PressInfoBuilder withImages( String images ) {

            this.images = images;
            return this;
        }

        public PressInfoBuilder withInfo( String info ) {

            this.info = info;
            return this;
        }

        public PressInfoBuilder withLogo( String logo ) {

            this.logo = logo;
            return this;
        }

        public PressInfoBuilder withLogoVersion( String logoVersion ) {

            this.logoVersion = logoVersion;
            return this;
        }

    }
}

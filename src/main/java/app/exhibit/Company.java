/*
 * Models one exhibitor read from a database row. fromCursor copies each column into a
 * CompanyBuilder, and build() hands it to the private constructor, which also splits hall and
 * stand into parallel '|'-separated arrays and derives the hidden flag. Parent links drive several
 * lookups: getParent and getRelatedItems query DatabaseHolder.INSTANCE, and getDisplayName
 * switches to the parent's persistent id, so the BaseEntry cache calls key a child company under
 * its parent. Social links load from the database on first request and are then kept. Equality and
 * hashing rest on persistentId alone.
 */
package app.exhibit;

import android.database.Cursor;
import android.text.TextUtils;

import app.db.DatabaseHolder;
import app.favourites.EntityType;
import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Company extends BaseEntry implements Exhibit, HasRelatedItems, HasSocialLinks {

    private final String              phone;
    private final String              mobile;
    private final String              zip;
    private final String              address;
    private final String              city;
    private final String              country;
    private final String              fax;
    private final String              email;
    private final String              web;
    private final String              info;
    private final String              profile;
    private final String              profileUrl;
    private final String              hall;
    /**
     * Hall names split on '|', or null when hall is null or empty; index i pairs with
     * standParts[i] in getUnassignedStands.
     */
    private       String[]            hallParts;
    private final String              stand;
    /**
     * Stand names split on '|', parallel to hallParts; null when stand is null or empty, and it
     * may be shorter than hallParts.
     */
    private       String[]            standParts;
    private final String              parentId;
    private final String              logo;
    private final String              logoVersion;
    private final String              images;
    private final String              imageTexts;
    private final String              splashId;
    private final String              listenIcon;
    private final String              mainExhibitorId;
    private final String              keyVisual;
    private final String              keyVisualVersion;
    private final String              keywords;
    private final String              tagNames;
    private final String              linkedId;
    private final String              promotionId;
    private final String              productsLink;
    private final String              brochureUrl;
    private final String              mapUrl;
    private final String              detailType;
    /**
     * Bit set read through hasFlag: bit 2 feeds hidden, 256 feeds isVisible, and 16, 32, 64 and
     * 128 feed the link, brand and export tests.
     */
    private final int                 flags;
    private final Integer             segments;
    private final String              name;
    /**
     * Social link cache: null until getSocialLinks first loads it, then reused for the life of the
     * object.
     */
    private       ArrayList           mSoZillaLinks;
    /**
     * Fixed at construction from bit 2 of flags, and independent of the 256 bit that isVisible
     * checks.
     */
    private       boolean             hidden;

    /**
     * Copies every builder value; id, sortPosition and persistentId are inherited fields, assigned
     * here like the rest.
     */
    private Company( CompanyBuilder builder ) {

        id = builder.id;
        name = builder.name;
        sortPosition = builder.sortPosition;
        address = builder.address;
        city = builder.city;
        zip = builder.zip;
        country = builder.country;
        phone = builder.phone;
        mobile = builder.mobile;
        fax = builder.fax;
        email = builder.email;
        web = builder.web;
        info = builder.info;
        profile = builder.profile;
        profileUrl = builder.profileUrl;
        hall = builder.hall;
        // The pattern escapes '|' because split takes a regex, so "A|B" gives {"A","B"}; an empty
        // hall leaves hallParts null instead of holding {""}.
        if (!TextUtils.isEmpty( hall ))
            hallParts = hall.split( "\\|" );
        stand = builder.stand;
        if (!TextUtils.isEmpty( stand ))
            standParts = stand.split( "\\|" );
        parentId = builder.parentId;
        persistentId = builder.persistentId;
        logo = builder.logo;
        logoVersion = builder.logoVersion;
        images = builder.images;
        imageTexts = builder.imageTexts;
        subtitle = builder.subtitle;
        description = builder.description;
        splashId = builder.splashId;
        sortOrder =  builder.sortOrder;
        listenIcon = builder.listenIcon;
        flags = builder.flags;
        segments = builder.segments;
        // Left null so that getSocialLinks loads the links on first use.
        mSoZillaLinks = null;
        mainExhibitorId = builder.mainExhibitorId;
        keyVisual = builder.keyVisual;
        keyVisualVersion = builder.keyVisualVersion;
        keywords = builder.keywords;
        tagNames = builder.tagNames;
        linkedId = builder.linkedId;
        promotionId = builder.promotionId;
        productsLink = builder.productsLink;
        brochureUrl = builder.brochureUrl;
        mapUrl = builder.mapUrl;
        detailType = builder.detailType;

        // Example: flags 6 (bits 2 and 4) gives hidden true; flags 256 gives hidden false even
        // though isVisible then returns false.
        hidden = ( flags & 2 ) == 2;
    }

    public String getImageTexts() {

        return this.imageTexts;
    }

    public Integer getSegments() {

        return this.segments;
    }

    public String getStand() {

        return this.stand;
    }

    public String getSplashId() {

        return this.splashId;
    }

    /**
     * Looks the parent up in the database on each call, with no caching; a null or empty parentId
     * returns null without a query, while hasParent also rejects "-1".
     */
    public Company getParent() {

        if (!TextUtils.isEmpty( this.parentId )) {
            return DatabaseHolder.INSTANCE.findCompany( parentId );
        }
        else {
            return null;
        }
    }

    public String getLogo() {

        return this.logo;
    }

    public String getLogoVersion() {

        return this.logoVersion;
    }

    public String getImages() {

        return this.images;
    }

    public String getInfo() {

        return this.info;
    }

    /**
     * Null and the literal text "null" both come back as "", so getFullAddress only has to test
     * for emptiness.
     */
    public String getZip() {

        return  ( this.zip == null || this.zip.equals( "null" ) ? "" : this.zip );
    }

    public String getCity() {

        return ( this.city == null || this.city.equals( "null" ) ? "" : this.city );
    }

    public String getCountry() {

        return ( this.country == null || this.country.equals( "null" ) ? "" : this.country );
    }

    public String getMobile() {

        return this.mobile;
    }

    public String getPhone() {

        return this.phone;
    }

    public String getFax() {

        return this.fax;
    }

    public String getEmail() {

        return this.email;
    }

    public String getWeb() {

        return this.web;
    }

    public String getProfile() {

        return this.profile;
    }

    public String getProfileUrl() {

        return this.profileUrl;
    }

    /**
     * Same rule as getZip, getCity and getCountry: null or "null" reads as empty.
     */
    public String getAddress() {

        return ( this.address == null || this.address.equals( "null" ) ? "" : this.address );
    }

    public String getHall() {

        return this.hall;
    }

    public String getKeyVisual() {

        return this.keyVisual;
    }

    public String getParentId() {

        return this.parentId;
    }

    public String getMainExhibitorId(){

        return mainExhibitorId;
    }

    /**
     * True when any one of the composed address, phone, mobile, fax, email or web is non-empty;
     * TextUtils.isEmpty treats null as empty, so unset fields count as absent.
     */
    public boolean hasContactInfo() {

        return !TextUtils.isEmpty( getFullAddress() ) ||
               !TextUtils.isEmpty( phone ) ||
               !TextUtils.isEmpty( mobile ) ||
               !TextUtils.isEmpty( fax ) ||
               !TextUtils.isEmpty( email ) ||
               !TextUtils.isEmpty( web );
    }

    /**
     * True when any bit of key is set, so a multi-bit key such as 48 passes if either 16 or 32 is
     * present.
     */
    public boolean hasFlag( int key ) {

        return ( flags & key ) != 0;
    }

    /**
     * A parent exists only for a non-null id other than "" and "-1"; getRelatedItems uses this to
     * decide whether to fall back.
     */
    public boolean hasParent() {

        return parentId != null && !parentId.equals( "" ) && !parentId.equals( "-1" );
    }

    /**
     * Only the id "-1", compared ignoring case, counts as no main exhibitor; any other value,
     * empty included, returns true.
     */
    public boolean hasMainExhibitor(){
        return !"-1".equalsIgnoreCase( this.getMainExhibitorId() );
    }

    public boolean isHidden() {

        return this.hidden;
    }

    /**
     * True when getKey() matches the main exhibitor id ignoring case; getKey() must return a
     * non-null value here.
     */
    public boolean isMainExhibitor(){

        return hasMainExhibitor() && this.getKey().equalsIgnoreCase( getMainExhibitorId() );
    }

    /**
     * Returns info rather than the inherited description field, just as getSubtitle returns
     * profile rather than the inherited subtitle.
     */
    public String getDescription() {

        return this.info;
    }

    public String getSubtitle() {

        return this.profile;
    }

    /** The halls of the company's stands ('|'-separated). */
    public String getLocation() {

        return this.hall;
    }

    /** The stands in those halls ('|'-separated). */
    public String getLocationDetail() {

        return this.stand;
    }

    public String getContactUrl() {

        return this.profileUrl;
    }

    public String getWebsite() {

        return this.web;
    }

    public String getLogoName() {

        return this.logo;
    }

    /**
     * The logo link is the company web address, the same value getWebsite returns.
     */
    public String getLogoLink() {

        return this.web;
    }

    public String getKeyVisualName() {

        return this.keyVisual;
    }

    public String getMainId() {

        return this.mainExhibitorId;
    }

    /**
     * Same value as getSegments: taken from the SEGMENTE column in fromCursor, with 0 as the
     * builder default.
     */
    public Integer getSegmentFlags() {

        return this.segments;
    }

    public String getKeywords() {

        return this.keywords;
    }

    public String getTagNames() {

        return this.tagNames;
    }

    /** The company this one is linked to (LINK_ID), or "" / "-1". */
    public String getLinkedId() {

        return this.linkedId;
    }

    /** Flag 16: the link leads from this company to the linked one. */
    public boolean isLinkSource() {

        return hasFlag( 16 );
    }

    /** Flag 32: this company is the target of the link. */
    public boolean isLinkTarget() {

        return hasFlag( 32 );
    }

    /** A brand ("MARKEN." ids) or supplier entry (flag 64) listed under its company. */
    public boolean isBrandOrSupplier() {

        return ( id != null && id.startsWith( "MARKEN." ) ) || hasFlag( 64 );
    }

    /** Flag 128: the company's contact may be exported. */
    public boolean isContactExportEnabled() {

        return hasFlag( 128 );
    }

    public String getPromotionId() {

        return this.promotionId;
    }

    public String getProductsLink() {

        return this.productsLink;
    }

    public String getBrochureUrl() {

        return this.brochureUrl;
    }

    public String getMapUrl() {

        return this.mapUrl;
    }

    public String getDetailType() {

        return this.detailType;
    }

    /**
     * Builds up to three lines: the address, then zip and city joined by a space, then the
     * country. Example: "Main St 1", "12345", "Town", "X" gives "Main St 1\n12345 Town\nX"; with
     * only city "Town" set, the trailing newline is trimmed and "Town" remains; when everything is
     * empty the result is "".
     */
    public String getFullAddress() {

        StringBuilder sb = new StringBuilder();
        sb.append( getAddress() );

        // The newline is added only once something has been written, so an empty address leaves no
        // leading blank line.
        if (sb.length() != 0)
            sb.append( "\n" );
        String zipCode = getZip();
        if (!TextUtils.isEmpty( zipCode )) {
            sb.append( zipCode );
            sb.append( " " );
        }

        sb.append( getCity() );

        // This check covers address, zip and city together; when the country is empty the text
        // ends in a newline, which trim() removes.
        if (sb.length() != 0)
            sb.append( "\n" );
        sb.append( getCountry() );

        return sb.toString().trim();
    }

    /**
     * Visible unless bit 256 is set; this is unrelated to isHidden, which reads bit 2.
     */
    public boolean isVisible() {

        return !hasFlag( 256 );
    }

    /**
     * Overrides BaseEntry, so getCachedCount and getCachedValue use the parent's persistent id for
     * a child company; each call queries the parent again through getParent.
     */
    public String getDisplayName() {

        // If this company has a parent, use the parent's persistent id
        Company parent = getParent();
        if(parent != null) {
            return parent.persistentId;
        }
        else {
            return persistentId;
        }
    }

    public EntityType getType() {

        return EntityType.COMPANY;
    }

    public String getTitle() {

        return this.name;
    }

    /**
     * The first call runs one database query; later calls return the same list, so changes to the
     * stored links after that point are not picked up.
     */
    public List getSocialLinks() {

        if (mSoZillaLinks == null)
            loadSocialLinks();

        return mSoZillaLinks;
    }

    /**
     * Reads the rows for this persistent id with the "F" argument and wraps each S_TYP code and
     * S_URL in a SocialLink; an unknown or empty code becomes SocialType.INVALID instead of
     * failing.
     */
    private void loadSocialLinks() {

        mSoZillaLinks = new ArrayList();
        Cursor cursor = DatabaseHolder.INSTANCE.queryRows( this.persistentId, "F" );
        while ( cursor.moveToNext() ) {
            SocialLink.SocialType type = SocialLink.SocialType.fromCode( AppUtils.getStringColumn( cursor, "S_TYP" ) );
            String url = AppUtils.getStringColumn( cursor, "S_URL" );
            SocialLink curLink = new SocialLink( type, url );
            mSoZillaLinks.add( curLink );
        }

        // Closing the cursor here releases it after the loop; the filled list stays cached in
        // mSoZillaLinks.
        cursor.close();
    }

    /**
     * Own stands are looked up by id, while the fallback uses parentId. Example: a company with no
     * own stands and parentId "P" gets findRelated("P"), but with parentId "-1" it gets its own
     * empty or null result back.
     */
    public List getRelatedItems() {

        final DatabaseHolder database = DatabaseHolder.INSTANCE;

        // Find related stands for this exhibitor
        List stands = database.findRelated( id );

        // Return own stands if there are any, or if there is no parent to fall back to
        if ( stands != null && !stands.isEmpty() )
            return stands;
        else if ( !this.hasParent() )
            return stands;

        // Otherwise fall back to the parent's stands
        return database.findRelated( parentId );
    }

    /** Returns the stands of this company that are not among its related items. */
    public ArrayList getUnassignedStands() {

        // Get list of assigned stands
        List standList = getRelatedItems();
        ArrayList result = new ArrayList();
        // Returns an empty list at once when there are no halls, or when there are no more listed
        // stands than related items, for example stand "1|2" with two related items; with
        // standParts null the count test is skipped and the loop runs.
        if ( hallParts == null || ( standParts != null && standParts.length <= standList.size() ) )
            return result;

        // Keys are lowercase "hall_stand" pairs, so the matching below ignores case, while the
        // values keep the original spelling for display; duplicate pairs collapse into one entry.
        Map<String, String> stands = new HashMap<String, String> ();
        for ( int i = 0; i < hallParts.length; i++ ) {
            // A hall with no stand at the same index is keyed by the lowercase hall alone; removal
            // keys have the form "hall_name", so such an entry stays unless the two strings happen
            // to be equal.
            if (standParts == null || i >= standParts.length)
                stands.put(hallParts[i].toLowerCase(), hallParts[i]);
            else {
                String hallStandPair = hallParts[i].toLowerCase() + "_" + standParts[i].toLowerCase();
                // The display text joins hall and stand with the app-wide separator, the same form
                // ExhibitorSummary.toString produces.
                String hallStandName = hallParts[i] + EyeGuideCFApp.getInstance().hallStandSeparator + standParts[i];
                stands.put( hallStandPair, hallStandName );
            }
        }

        // Removes each listed stand that already appears among the related items; the cast
        // requires those items to be ExhibitorSummary objects.
        for ( Iterator it = standList.iterator(); it.hasNext();  ) {
            ExhibitorSummary e = (ExhibitorSummary)it.next();
            String key = e.getHall().toLowerCase() + "_" + e.getName().toLowerCase();
            stands.remove( key );
        }

        // Example: hall "A|B|C", stand "1|2|3" and one related item in hall "a" named "1" leave
        // the B and C entries with stands 2 and 3; their order follows HashMap iteration and is
        // not defined.
        result.addAll( stands.values() );

        return result;
    }

    /**
     * Uses only persistentId, which keeps it consistent with equals; a null id hashes to 5 * 71 =
     * 355.
     */
    @Override
    public int hashCode() {

        int hash = 5;
        hash = 71 * hash + ( this.persistentId != null ? this.persistentId.hashCode() : 0 );
        return hash;
    }

    /**
     * Two companies are equal when their persistentIds are equal or both null; the getClass()
     * comparison means a subclass instance never equals a plain Company.
     */
    @Override
    public boolean equals( Object obj ) {

        if ( obj == null ) {
            return false;
        }
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        final Company other = (Company)obj;
        if ( this.persistentId == null ? other.persistentId != null : !this.persistentId.equals( other.persistentId ) ) {
            return false;
        }
        return true;
    }

    /**
     * Builds a Company from the cursor's current row, with one builder call per column, so every
     * builder default is replaced by the cursor's value; S_ORDER goes to sortPosition through
     * withSortOrder.
     */
    private static Company fromCursor( Cursor cursor ) {

        return new CompanyBuilder( AppUtils.getStringColumn( cursor, "ID" ), AppUtils.getStringColumn( cursor, "NAME" ) )
                .withInfo( AppUtils.getStringColumn( cursor, "INFO" ) )
                .withProfile( AppUtils.getStringColumn( cursor, "PROFIL" ) )
                .withProfileUrl( AppUtils.getStringColumn( cursor, "PROFILURL" ) )
                .withCountry( AppUtils.getStringColumn( cursor, "LAND" ) )
                .withCity( AppUtils.getStringColumn( cursor, "STADT" ) )
                .withPhone( AppUtils.getStringColumn( cursor, "TELEFON" ) )
                .withMobile( AppUtils.getStringColumn( cursor, "MOBILTELEFON" ) )
                .withWeb( AppUtils.getStringColumn( cursor, "WEB" ) )
                .withEmail( AppUtils.getStringColumn( cursor, "EMAIL" ) )
                .withFax( AppUtils.getStringColumn( cursor, "FAX" ) )
                .withZip( AppUtils.getStringColumn( cursor, "PLZ" ) )
                .withAddress( AppUtils.getStringColumn( cursor, "ADRESSE" ) )
                .withHall( AppUtils.getStringColumn( cursor, "HALLE" ) )
                .withStand( AppUtils.getStringColumn( cursor, "STAND" ) )
                .withParentId( AppUtils.getStringColumn( cursor, "PARENT_ID" ) )
                .withPersistentId( AppUtils.getStringColumn( cursor, "PERSISTENTE_ID" ) )
                .withLogo( AppUtils.getStringColumn( cursor, "LOGO" ) )
                .withLogoVersion( AppUtils.getStringColumn( cursor, "LOGO_VERSION" ) )
                .withImages( AppUtils.getStringColumn( cursor, "BILDER" ) )
                .withImageTexts( AppUtils.getStringColumn( cursor, "BILDER_TEXTE" ) )
                .withSortOrder( AppUtils.getStringColumn( cursor, "S_ORDER" ) )
                .withSplashId( AppUtils.getStringColumn( cursor, "SPLASH_ID" ) )
                .withListenIcon( AppUtils.getStringColumn( cursor, "LISTENICON" ) )
                .withMainExhibitorId( AppUtils.getStringColumn(cursor, "HAUPTAUSSTELLER_ID") )
                .withFlags( AppUtils.getIntegerColumn( cursor, "FLAGS" ) )
                .withSegments( AppUtils.getIntegerColumn( cursor, "SEGMENTE" ) )
                .withKeyVisual( AppUtils.getStringColumn( cursor, "KEYVISUAL" ) )
                .withKeyVisualVersion( AppUtils.getStringColumn( cursor, "KEYVISUAL_VERSION" ) )
                .withKeywords( AppUtils.getStringColumn( cursor, "SUCHWORTLISTE" ) )
                .withTagNames( AppUtils.getStringColumn( cursor, "ADWORDLISTE" ) )
                .withLinkedId( AppUtils.getStringColumn( cursor, "LINK_ID" ) )
                .withPromotionId( AppUtils.getStringColumn( cursor, "PROMOTION_ID" ) )
                .withProductsLink( AppUtils.getStringColumn( cursor, "PRODUKTLINK" ) )
                .withBrochureUrl( AppUtils.getStringColumn( cursor, "BROSCHUERE" ) )
                .withMapUrl( AppUtils.getStringColumn( cursor, "KARTENLINK" ) )
                .withDetailType( AppUtils.getStringColumn( cursor, "DETAILTYP" ) )
                .build();
    }

    /**
     * Only a Cursor is accepted; any other type raises IllegalArgumentException naming its class.
     */
    public static Company of( Object obj ) {

        if ( obj instanceof Cursor ) {
            return fromCursor( (Cursor)obj );
        }

        throw new IllegalArgumentException( "Not supported: " + obj.getClass().getName() );
    }

    /**
     * Holds values until construction: id and name are fixed by the constructor, the other strings
     * default to "", flags and segments to 0, and sortPosition to null.
     */
    private static class CompanyBuilder {

        private final String id;
        private final String name;
        private String       sortPosition;
        private String       address        = "";
        private String       city           = "";
        private String       zip            = "";
        private String       phone          = "";
        private String       mobile         = "";
        private String       fax            = "";
        private String       country        = "";
        private String       email          = "";
        private String       web            = "";
        private String       info           = "";
        private String       profile        = "";
        private String       profileUrl     = "";
        private String       hall           = "";
        private String       stand          = "";
        private String       parentId       = "";
        private String       persistentId   = "";
        private String       logo           = "";
        private String       images         = "";
        private String       imageTexts     = "";
        private String       subtitle       = "";
        private String       description    = "";
        private String       splashId       = "";
        private String       listenIcon     = "";
        private String       mainExhibitorId= "";
        private String       keyVisual      = "";
        private String       logoVersion    = "";
        private String       keyVisualVersion = "";
        private String       keywords       = "";
        private String       tagNames       = "";
        private String       linkedId       = "";
        private String       promotionId    = "";
        private String       productsLink   = "";
        private String       brochureUrl    = "";
        private String       mapUrl         = "";
        private String       detailType     = "";
        private int          flags          = 0;
        private Integer      segments       = 0;
        private int          sortOrder;

        public CompanyBuilder( String id, String name ) {

            this.id = id;
            this.name = name;
        }

        /**
         * Stores the S_ORDER text in sortPosition, which the Company constructor copies into its
         * inherited field.
         */
        public CompanyBuilder withSortOrder( String sortOrder ) {

            this.sortPosition = sortOrder;
            return this;
        }

        public CompanyBuilder withAddress( String address ) {

            this.address = address;
            return this;
        }

        /**
         * Each call creates a new Company from the builder's current values.
         */
        public Company build() {

            return new Company( this );
        }

        public CompanyBuilder withImageTexts( String imageTexts ) {

            this.imageTexts = imageTexts;
            return this;
        }

        public CompanyBuilder withCity( String city ) {

            this.city = city;
            return this;
        }

        public CompanyBuilder withCountry( String country ) {

            this.country = country;
            return this;
        }

        public CompanyBuilder withEmail( String email ) {

            this.email = email;
            return this;
        }

        public CompanyBuilder withFax( String fax ) {

            this.fax = fax;
            return this;
        }

        /**
         * This value feeds hasFlag and the hidden bit that the Company constructor derives.
         */
        public CompanyBuilder withFlags( int flags ) {

            this.flags = flags;
            return this;
        }

        public CompanyBuilder withHall( String hall ) {

            this.hall = hall;
            return this;
        }

        public CompanyBuilder withImages( String images ) {

            this.images = images;
            return this;
        }

        public CompanyBuilder withInfo( String info ) {

            this.info = info;
            return this;
        }

        public CompanyBuilder withLogo( String logo ) {

            this.logo = logo;
            return this;
        }

        public CompanyBuilder withMobile( String mobile ) {

            this.mobile = mobile;
            return this;
        }

        public CompanyBuilder withParentId( String parentId ) {

            this.parentId = parentId;
            return this;
        }

        public CompanyBuilder withPersistentId( String persistentId ) {

            this.persistentId = persistentId;
            return this;
        }

        public CompanyBuilder withPhone( String phone ) {

            this.phone = phone;
            return this;
        }

        public CompanyBuilder withProfile( String profile ) {

            this.profile = profile;
            return this;
        }

        public CompanyBuilder withProfileUrl( String profileUrl ) {

            this.profileUrl = profileUrl;
            return this;
        }

        public CompanyBuilder withKeyVisual( String keyVisual ) {

            this.keyVisual = keyVisual;
            return this;
        }

        public CompanyBuilder withLogoVersion( String logoVersion ) {

            this.logoVersion = logoVersion;
            return this;
        }

        /**
         * The int is boxed into the Integer field, so a company built through this builder never
         * has null segments.
         */
        public CompanyBuilder withSegments( int segments ) {

            this.segments = segments;
            return this;
        }

        public CompanyBuilder withStand( String stand ) {

            this.stand = stand;
            return this;
        }

        public CompanyBuilder withWeb( String web ) {

            this.web = web;
            return this;
        }

        public CompanyBuilder withZip( String zip ) {

            this.zip = zip;
            return this;
        }

        public CompanyBuilder withSplashId( String splashId ) {

            this.splashId = splashId;
            return this;
        }

        public CompanyBuilder withListenIcon( String listenIcon ) {

            this.listenIcon = listenIcon;
            return this;
        }

        public CompanyBuilder withMainExhibitorId( String mainExhibitorId ){

            this.mainExhibitorId = mainExhibitorId;
            return this;
        }

        public CompanyBuilder withKeyVisualVersion( String keyVisualVersion ) {

            this.keyVisualVersion = keyVisualVersion;
            return this;
        }

        public CompanyBuilder withKeywords( String keywords ) {

            this.keywords = keywords;
            return this;
        }

        public CompanyBuilder withTagNames( String tagNames ) {

            this.tagNames = tagNames;
            return this;
        }

        public CompanyBuilder withLinkedId( String linkedId ) {

            this.linkedId = linkedId;
            return this;
        }

        public CompanyBuilder withPromotionId( String promotionId ) {

            this.promotionId = promotionId;
            return this;
        }

        public CompanyBuilder withProductsLink( String productsLink ) {

            this.productsLink = productsLink;
            return this;
        }

        public CompanyBuilder withBrochureUrl( String brochureUrl ) {

            this.brochureUrl = brochureUrl;
            return this;
        }

        public CompanyBuilder withMapUrl( String mapUrl ) {

            this.mapUrl = mapUrl;
            return this;
        }

        public CompanyBuilder withDetailType( String detailType ) {

            this.detailType = detailType;
            return this;
        }

    }
}

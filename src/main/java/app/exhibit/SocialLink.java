/*
 * Pairs a social network type with a URL; SocialType maps the one-letter codes read from the
 * database to enum constants.
 */
package app.exhibit;

import app.util.AppUris;

public final class SocialLink {

    private SocialType mType;
    private String     mUrl;

    public enum SocialType {

        INVALID( "" ), TRIPADVISOR( "A" ), BLOG( "B" ), FACEBOOK( "F" ), FLICKR( "R" ), TWITTER( "T" ), GOOGLEPLUS( "G" ), YOUTUBE( "Y" ), XING( "X" ),
        LINKEDIN( "L" ), TIKTOK( "O" ), PINTEREST( "P" ), INSTAGRAM( "I" ), KUNUNU( "K" ), SPOTIFY( "S" ), TUBMLR( "U" ), VIMEO( "V" );

        private final String code;

        private SocialType( String s ) {

            code = s;
        }

        /**
         * Compares against toString(), which returns the code rather than the constant name: "F"
         * gives FACEBOOK, while "FACEBOOK" or null give INVALID.
         */
        public static SocialType fromCode( String code ) {

            if ( (code == null) || code.isEmpty() )
                return INVALID;
            SocialType[] types = values();
            for ( SocialType type : types ) {
                if ( code.equals( type.toString() ) )
                    return type;
            }

            return INVALID;
        }

        @Override
        public String toString() {

            return code;
        }
    }

    public SocialLink( SocialType type, String url ) {

        mType = type;
        mUrl = url;
    }

    /**
     * Depends only on the type, through AppUris.isSocialAppInstalled; the URL is not checked.
     */
    public boolean isValid() {

        return AppUris.isSocialAppInstalled( getType() );
    }

    public SocialType getType() {

        return mType;
    }

    public String getUrl() {

        return mUrl;
    }
}

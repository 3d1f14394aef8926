package de.teldatix.android.eyeguidecf;

/**
 * Process-wide settings that are not kept in the preferences.
 */
public final class Config {

    /** Intent extras that choose the activity's enter transition (BaseDialogActivity.onCreate). */
    public static final String EXTRA_FLAG_B = "EyeGuideCFActivity.EXTRA_FLAG_B";
    public static final String EXTRA_FLAG_C = "EyeGuideCFActivity.EXTRA_FLAG_C";

    /** The favourites sync URL: urlconfig.plist kwebtours_url with its placeholders filled (EyeGuideCFApp.applyWebToursUrl). */
    public static String baseUrl;

    /** How exhibitors are located on the hall map (config.plist mapLocalization). */
    public enum ExhibitMode {
        /** no map */
        NONE,
        /** only the booth name, no map button */
        BOOTH,
        /** the booth is shown on the map */
        MAP
    }

    private Config() {
    }

    public static ExhibitMode parseMapLocalization(String value) {
        if ("none".equalsIgnoreCase(value)) {
            return ExhibitMode.NONE;
        }
        if ("booth".equalsIgnoreCase(value)) {
            return ExhibitMode.BOOTH;
        }
        return ExhibitMode.MAP;
    }
}

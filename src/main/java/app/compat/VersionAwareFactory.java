/*
 * Picks the random source by the Android SDK level: a ThreadLocalRandomProvider when the runtime
 * reports SDK 34 or higher, or when the level cannot be read, and the superclass's choice
 * otherwise. The level is read once, by reflection, in the static initializer of a nested holder
 * class.
 */
package app.compat;

import app.random.RandomSource;

import app.random2.ThreadLocalRandomProvider;

import zenvador.SdkAwareSuppression;

public class VersionAwareFactory extends SdkAwareSuppression {

    @Override
    public RandomSource createRandomSource() {
        return isAtLeastSdk(34) ? new ThreadLocalRandomProvider() : super.createRandomSource();
    }

    private final boolean isAtLeastSdk(int requiredSdkInt) {
        Integer sdkInt = SdkVersion.sdkInt;
        // An unknown level counts as new enough, so off Android, or when the field cannot be read,
        // the newer provider is chosen.
        return sdkInt == null || sdkInt.intValue() >= requiredSdkInt;
    }

    /** Reads {@code android.os.Build.VERSION.SDK_INT} via reflection; null when it is not available. */
    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer sdkInt;
        static {
            Integer value = null;
            try {
                Class<?> build = Class.forName("android.os.Build$VERSION");
                Object raw = build.getField("SDK_INT").get(null);
                if (raw instanceof Integer) {
                    value = (Integer) raw;
                }
            } catch (Throwable ignored) {
                // not on Android or field missing
            }
            // A missing, non-Integer or non-positive value is stored as null, so callers only ever
            // see a positive level or null.
            sdkInt = (value != null && value.intValue() > 0) ? value : null;
        }
    }
}

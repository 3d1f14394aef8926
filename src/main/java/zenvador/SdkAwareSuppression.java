/*
 * Suppresses exceptions by calling Throwable.addSuppressed directly when the Android API level is
 * 19 or higher, or when the level cannot be read. Otherwise it falls back to the reflective path
 * in the base class.
 */
package zenvador;

import suppression.SuppressionBase;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;

public abstract class SdkAwareSuppression extends SuppressionBase {

    private static final class SdkVersion {
        public static final SdkVersion instance = new SdkVersion();
        /**
         * Read once through reflection. Null when the Build class or field is missing, when the
         * value is not an Integer, or when it is zero or negative.
         */
        public static final Integer sdkInt;

        static {
            Integer sdk;
            try {
                Field declaredField = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
                Object value = declaredField.get(null);
                if (!(value instanceof Integer)) {
                    value = null;
                }
                sdk = (Integer) value;
            } catch (Throwable ignored) {
                sdk = null;
            }
            if (sdk == null || sdk.intValue() <= 0) {
                sdk = null;
            }
            sdkInt = sdk;
        }
    }

    private final boolean isAtLeastSdk(int i) {
        Integer sdk = SdkVersion.sdkInt;
        // An unknown level counts as new enough, so without a readable Build class the direct call
        // is used.
        return sdk == null || sdk.intValue() >= i;
    }

    @Override
    public void suppress(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (isAtLeastSdk(19)) {
            cause.addSuppressed(exception);
        } else {
            super.suppress(cause, exception);
        }
    }
}

/*
 * Static helpers that answer every video capability lookup with nothing. Both profile lookups
 * return null, and the size-to-quality lookup returns Quality.NONE, whatever capabilities, size or
 * dynamic range are passed.
 */
package androidx.camera.video;

import android.util.Size;

import androidx.camera.core.DynamicRange;
import androidx.camera.video.internal.VideoValidatedEncoderProfilesProxy;

public abstract class VideoCapabilitiesDefaults {
    public static VideoValidatedEncoderProfilesProxy getValidatedProfiles(VideoCapabilities capabilities, Size size, DynamicRange range) {
        return null;
    }

    public static Quality getQualityForSize(VideoCapabilities capabilities, Size size, DynamicRange range) {
        return Quality.NONE;
    }

    public static VideoValidatedEncoderProfilesProxy getValidatedProfilesForQuality(VideoCapabilities capabilities, Quality quality, DynamicRange range) {
        return null;
    }
}

// Stand-in for CameraX's androidx.camera.core.ViewPort (CameraX is not served): the visible area a use case group shares.
package androidx.camera.core;

import android.util.Rational;

/**
 * Unlike CameraX's ViewPort, this offers no getters.
 */
public final class ViewPort {
    private final Rational aspectRatio;
    private final int rotation;

    ViewPort(Rational aspectRatio, int rotation) {
        this.aspectRatio = aspectRatio;
        this.rotation = rotation;
    }

    public static final class Builder {
        private final Rational aspectRatio;
        private final int rotation;

        public Builder(Rational aspectRatio, int rotation) {
            this.aspectRatio = aspectRatio;
            this.rotation = rotation;
        }

        public ViewPort build() {
            return new ViewPort(aspectRatio, rotation);
        }
    }
}

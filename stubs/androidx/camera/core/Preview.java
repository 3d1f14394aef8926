// Stand-in for CameraX's androidx.camera.core.Preview (CameraX is not served): the preview use case; when bound and
// given a surface provider it hands the provider a SurfaceRequest (no frames are drawn here).
package androidx.camera.core;

public final class Preview extends UseCase {
    private int targetRotation;
    private SurfaceProvider surfaceProvider;

    Preview(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        requestSurface();
    }

    @Override
    void onBound() {
        requestSurface();
    }

    private void requestSurface() {
        if (surfaceProvider != null && getCamera() != null) {
            surfaceProvider.onSurfaceRequested(new SurfaceRequest());
        }
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
        private int targetRotation;

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(targetRotation);
        }
    }
}

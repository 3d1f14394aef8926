// Stand-in for CameraX's androidx.camera.core.UseCase (CameraX is not served): a use of a camera, bound to one camera at a time.
package androidx.camera.core;

public abstract class UseCase {
    private CameraSelector camera;

    UseCase() {
    }

    /** The camera this use case is bound to, or null. */
    public CameraSelector getCamera() {
        return camera;
    }

    public void bindToCamera(CameraSelector camera) {
        this.camera = camera;
        onBound();
    }

    public void unbindFromCamera() {
        camera = null;
    }

    void onBound() {
    }
}

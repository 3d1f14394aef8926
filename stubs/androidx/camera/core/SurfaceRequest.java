// Stand-in for CameraX's androidx.camera.core.SurfaceRequest (CameraX is not served): a camera's request for a surface to
// draw its frames on; no frames are drawn here.
package androidx.camera.core;

public final class SurfaceRequest {
    private boolean willNotProvide;

    SurfaceRequest() {
    }

    /** Tells the camera that no surface will come; true if this call changed the request's state. */
    public boolean willNotProvideSurface() {
        if (willNotProvide) {
            return false;
        }
        willNotProvide = true;
        return true;
    }
}

// Stand-in for CameraX's androidx.camera.view.PreviewView (CameraX is not served): the view a Preview shows on. It takes the
// preview's surface request; the plain cameras here draw no frames, so it shows only its background.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Rational;
import android.view.Surface;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.ViewPort;

public class PreviewView extends FrameLayout {
    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private SurfaceRequest surfaceRequest;
    private final Preview.SurfaceProvider surfaceProvider = request -> surfaceRequest = request;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** The view port of this view's size, or null while it has no size. */
    public ViewPort getViewPort() {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        int rotation = getDisplay() != null ? getDisplay().getRotation() : Surface.ROTATION_0;
        return new ViewPort.Builder(new Rational(getWidth(), getHeight()), rotation).build();
    }

    public enum ScaleType {
        FILL_CENTER,
        FIT_CENTER
    }
}

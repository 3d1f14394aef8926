// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (CameraX is not served). The process has two
// plain cameras (back and front); use cases are bound to one of them for a lifecycle owner and unbound when it is destroyed.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Map<UseCase, LifecycleOwner> bound = new LinkedHashMap<>();
    private final Map<LifecycleOwner, LifecycleEventObserver> observers = new HashMap<>();

    private ProcessCameraProvider() {
    }

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        return new ImmediateFuture<>(instance);
    }

    /**
     * Any selector that asks for the back or front lens counts as a camera that is present here,
     * whereas CameraX checks the cameras the device actually has.
     */
    public boolean hasCamera(CameraSelector cameraSelector) throws CameraInfoUnavailableException {
        Integer lensFacing = cameraSelector.getLensFacing();
        return lensFacing != null
                && (lensFacing == CameraSelector.LENS_FACING_BACK || lensFacing == CameraSelector.LENS_FACING_FRONT);
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCaseGroup useCaseGroup) {
        bind(lifecycleOwner, cameraSelector, useCaseGroup.getUseCases());
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        bind(lifecycleOwner, cameraSelector, Arrays.asList(useCases));
    }

    /**
     * Use cases are bound at once and stay bound until the owner is destroyed, with no check for
     * the main thread; in CameraX they run only while the lifecycle is started, and binding must
     * happen on the main thread.
     */
    private void bind(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, List<UseCase> useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case group with destroyed lifecycle.");
        }
        if (!observers.containsKey(lifecycleOwner)) {
            LifecycleEventObserver observer = (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.getLifecycle().removeObserver(observers.remove(source));
                    unbindOwner(source);
                }
            };
            observers.put(lifecycleOwner, observer);
            lifecycleOwner.getLifecycle().addObserver(observer);
        }
        for (UseCase useCase : useCases) {
            LifecycleOwner owner = bound.get(useCase);
            if (owner != null && owner != lifecycleOwner) {
                throw new IllegalStateException("Use case " + useCase + " already bound to a different lifecycle.");
            }
            bound.put(useCase, lifecycleOwner);
            useCase.bindToCamera(cameraSelector);
        }
    }

    private void unbindOwner(LifecycleOwner owner) {
        for (UseCase useCase : new ArrayList<>(bound.keySet())) {
            if (bound.get(useCase) == owner) {
                unbind(useCase);
            }
        }
    }

    public boolean isBound(UseCase useCase) {
        return bound.containsKey(useCase);
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase) != null) {
                useCase.unbindFromCamera();
            }
        }
    }

    public void unbindAll() {
        unbind(bound.keySet().toArray(new UseCase[0]));
    }
}

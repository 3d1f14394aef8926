package app.browse;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

/**
 * The activity that currently shows the app's screens; the list pages use it for their dialogs. The activity
 * registers itself when it comes to the front.
 */
public final class DisplayHost {

    private static final DisplayHost INSTANCE = new DisplayHost();

    private WeakReference<FragmentActivity> activity = new WeakReference<>(null);

    private DisplayHost() {
    }

    public static DisplayHost getInstance() {
        return INSTANCE;
    }

    public FragmentActivity getActivity() {
        return activity.get();
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = new WeakReference<>(activity);
    }
}

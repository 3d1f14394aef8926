package app.ui;

import android.view.View;

/**
 * How a page leaves for the next one (SettingsStore.getPreferences): the custom animations
 * (enter, exit[, pop enter, pop exit]), or else transitions, and the view shared with the next page.
 */
public class ThemeAttributes {

    private int[] animations;
    private Object[] transitions;
    private View sharedView;

    public int[] getAnimations() {
        return animations;
    }

    public void setStates(int[] animations) {
        this.animations = animations;
    }

    public Object[] getTransitions() {
        return transitions;
    }

    public View getSharedView() {
        return sharedView;
    }
}

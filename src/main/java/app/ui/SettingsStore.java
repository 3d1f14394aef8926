/*
 * Declares an enabled flag, a loading setter, a shared-element-name setter and access to
 * ThemeAttributes.
 */
package app.ui;

import app.ui.ThemeAttributes;

public interface SettingsStore {
    boolean isEnabled();
    void setLoading(boolean loading);
    void setSharedElementName(String sharedElementName);
    ThemeAttributes getPreferences();
}

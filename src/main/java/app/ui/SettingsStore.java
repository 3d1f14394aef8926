package app.ui;

import app.ui.ThemeAttributes;

public interface SettingsStore {
    boolean isEnabled();
    void setVisible2(boolean visible2);
    void setTitle3(String title3);
    ThemeAttributes getPreferences();
}

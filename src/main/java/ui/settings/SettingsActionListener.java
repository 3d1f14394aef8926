/*
 * Lets a settings page receive the handler that its actions go to.
 */
package ui.settings;

interface SettingsActionListener {
  public void setActionHandler(SettingsActionHandler listener);
}

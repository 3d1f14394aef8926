/*
 * Callback through which settings pages pass numbered actions to their host.
 */
package ui.settings;

import android.view.View;

interface SettingsActionHandler {
  public void onSettingsAction(View view, int action);

}

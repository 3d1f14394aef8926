/*
 * Builds the notification and privacy settings page from a layout, binds each switch to a stored
 * setting, and hides rows whose feature is unavailable. Most switches write their value straight
 * to FeatureConfig or the app's preferences. On Android 13 and later, the push switch only reports
 * action 2 to the SettingsActionHandler, which must be set through setActionHandler before the
 * user can toggle it. While attached to a window, the view is a FeatureConfig state listener, so
 * onEvent can bring the push switch back in line with the stored flag.
 */
package ui.settings;

import app.util.AnalyticsTracker;
import app.util.PermissionHelper;
import app.util.ReceiverBridge;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;
import app.featureconfig.LogListener;

import app.prefs.TrackingManager;
import app.prefs.UpdateInterval;

import app.ui2.BaseDialogActivity;

import app.beacon.BeaconScanner;

final class NotificationSettingsView extends TableLayout implements SettingsActionListener, LogListener {
  private CompoundButton pushSwitch;
  /**
   * Stays null after construction, so the host must set it before any user input; SettingsFragment
   * does this right after creating the page.
   */
  SettingsActionHandler actionHandler;

  public NotificationSettingsView(Context context) {
    super(context);
    this.setupViews();
  }

  private void setupViews() {
    View.inflate(getContext(), R.layout.settings_notification, this);
    TableRow row = findViewById(R.id.pushNotificationRow);
    pushSwitch = row.findViewById(R.id.pushNotificationButton);
    pushSwitch.setChecked(FeatureConfig.isPushNotificationsEnabled());
    pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        AppLog.logDebug("pushButton onCheckedChanged " + isChecked);
        // On Android 13 and later, switching on does not save the flag here; the host's permission
        // result saves it, and until then the switch can show on while the stored flag is still
        // off. Switching off, or any change on older releases, is saved directly, and services
        // start only when enabling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isChecked) {
          // action 2: ask the host to request the notification permission
          actionHandler.onSettingsAction(NotificationSettingsView.this, 2);
        } else {
          FeatureConfig.setPushNotificationsEnabled(isChecked);
          if (isChecked) {
            ReceiverBridge.startServices();
          }
        }
      }
    });
    // The row is visible only when isAlwaysAvailable() holds, the same condition the host needs
    // before it registers its permission launcher.
    row.setVisibility(FeatureConfig.isAlwaysAvailable()? View.VISIBLE : View.GONE);

    row = findViewById(R.id.tracking_row);
    // The tracking value is kept as an app preference that defaults to false, and it is also
    // passed on to TrackingManager.
    if (AnalyticsTracker.getInstance().isConfigured()) {
      CompoundButton button = row.findViewById(R.id.tracking_button);
      button.setChecked(EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("googleAnalyticsEnabled", Boolean.FALSE));
      button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          EyeGuideCFApp.getInstance().setBooleanPref("googleAnalyticsEnabled", isChecked);
          TrackingManager.setTrackingEnabled(isChecked);
        }
      });
    } else {
      row.setVisibility(View.GONE);
    }

    CompoundButton button = (CompoundButton) findViewById(R.id.externalContentButton);
    button.setChecked(FeatureConfig.isExternalContentEnabled());
    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        FeatureConfig.setExternalContentEnabled(isChecked);
      }
    });

    row = findViewById(R.id.ble_row);
    if (!EyeGuideCFApp.getInstance().hasBluetoothLe() || EyeGuideCFApp.getInstance().getBeaconConfig() == null) {
      row.setVisibility(View.GONE);
    } else {
      button = row.findViewById(R.id.ble_button);
      button.setChecked(FeatureConfig.isBleServiceEnabled());
      button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
          FeatureConfig.setBleServiceEnabled(isChecked);
          // Enabling casts the context to BaseDialogActivity, so this view must be created with
          // such an activity.
          if (isChecked) {
            ((BaseDialogActivity) getContext()).startPermissionFlowForced(BeaconScanner.isWithinPreEventWindow());
          } else {
            EyeGuideCFApp.getInstance().stopBeaconService();
          }
        }
      });
    }

    row = findViewById(R.id.mapGpsRow);
    // The row is hidden when maps are off or location permission is missing, so the switch can
    // only change once permission exists.
    if (!EyeGuideCFApp.getInstance().isMapsEnabled() || !PermissionHelper.hasLocationPermission(EyeGuideCFApp.getInstance().getApplicationContext())
      ) {
      row.setVisibility(View.GONE);
    } else {
      button = row.findViewById(R.id.mapGpsButton);
      button.setChecked(FeatureConfig.isMapGpsActivated());
      button.setOnCheckedChangeListener((buttonView, isChecked) -> {
        FeatureConfig.setMapGpsActivated(isChecked);
      });
    }

    Spinner spinner = (Spinner) findViewById(R.id.periodSpinner);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
      R.array.settings_update_intervals, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // A stored name that is not an UpdateInterval constant makes valueOf below throw
    // IllegalArgumentException.
    String currentKey = EyeGuideCFApp.getInstance()
      .getStringPrefOrDefault("listUpdateInterval", UpdateInterval.ON_START.name());
    // The labels must be set before getLabel is used, because the saved constant's label is what
    // the adapter searches to find the spinner position.
    UpdateInterval.setLabels(getResources().getStringArray(R.array.settings_update_intervals));
    spinner.setSelection(adapter.getPosition(UpdateInterval.valueOf(currentKey).getLabel()));
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // The position is an index into UpdateInterval.values(), so settings_update_intervals must
        // list its labels in enum order; position 0 stores the first constant's name.
        UpdateInterval interval = UpdateInterval.values()[pos];
        EyeGuideCFApp.getInstance().setStringPref("listUpdateInterval", interval.name());
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }
  @Override
  public void setActionHandler(SettingsActionHandler handler) {
    this.actionHandler = handler;
  }

  @Override
  public void onEvent() {
    // Rereads the stored push flag whenever FeatureConfig notifies its state listeners, so the
    // switch shows the saved value.
    pushSwitch.setChecked(FeatureConfig.isPushNotificationsEnabled());
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Removal on detach is paired with this registration, so the listener is only held while the
    // view is in a window.
    FeatureConfig.addStateListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    FeatureConfig.removeStateListener(this);
  }
}

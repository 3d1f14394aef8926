/*
 * Base activity that sets up each screen and manages its dialogs, a staged permission flow and
 * startActivity fallbacks. onCreate fixes orientation and transition, registers a media-removal
 * receiver and hands off to the subclass's initUi, and errors there go through
 * handlePreloadFailure. Dialogs are built by int id in onCreateDialog, which records the one live
 * dialog and its id, and dismissDialog clears both. The permission flow walks PermissionStep
 * stages in order and stops at the first stage that issues a system request. The result comes back
 * through onRequestPermissionsResult or onActivityResult into resumePermissionFlow, which
 * continues from the following stage.
 */
package app.ui2;

import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.util.DisplayUtils;
import app.util.FontUtils;
import app.util.PermissionHelper;

import app.featureconfig.AppLog;
import app.featureconfig.FeatureConfig;

import app.beacon.BeaconScanner;

import app.content.AdManager;

import app.dialog.AlertDialogs;

import de.teldatix.android.eyeguidecf.Config;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.AnimatedFileImageView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public abstract class BaseDialogActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * True while the permission flow waits on a request it issued; advancePermissionFlow sets it
     * false only when it runs to the end without issuing one.
     */
    protected boolean permissionRequestPending;

    private final boolean fixedFlag;
    /**
     * Set in onCreate by registerMediaReceiver; stays null if onCreate returns early, which
     * unregisterMediaReceiver checks.
     */
    MediaRemovedReceiver mediaReceiver;

    /**
     * The dialog last built by onCreateDialog, with its id in dialogId; dialogId is -1 when no
     * dialog is tracked.
     */
    private Dialog currentDialog;
    private int dialogId;
    private final IntentFilter mediaFilter;
    protected ConnectivityManager connectivityManager;

    public BaseDialogActivity() {
        permissionRequestPending = false;
        mediaFilter = new IntentFilter();
        fixedFlag = false;
    }

    /**
     * Ends the whole process; onCreate posts it when the application instance is missing.
     */
    private static void exitProcess() {
        System.exit(0);
    }

    public static synchronized void warmUp() {
    }

    /**
     * The receiver goes on the LocalBroadcastManager of the application context, so unregistering
     * must use that same manager, as unregisterMediaReceiver does.
     */
    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        filter.addAction("android.intent.action.MEDIA_REMOVED");
        filter.addAction("android.intent.action.MEDIA_SHARED");
        filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        this.mediaReceiver = new MediaRemovedReceiver();
        LocalBroadcastManager.getInstance(EyeGuideCFApp.getInstance().getApplicationContext()).registerReceiver(this.mediaReceiver, filter);
    }

    /**
     * Runs from onDestroy even when onCreate finished early without registering, hence the null
     * check.
     */
    private void unregisterMediaReceiver() {
        if (this.mediaReceiver != null) {
            LocalBroadcastManager.getInstance(EyeGuideCFApp.getInstance().getApplicationContext()).unregisterReceiver(this.mediaReceiver);
        }
    }

    /**
     * Never returns normally: after closing any dialog, logging and calling the subclass hook, it
     * rethrows the failure wrapped in a RuntimeException, or wraps the hook's own exception if
     * onPreloadFailed throws.
     */
    private void handlePreloadFailure(Exception e)
    {
        dismissDialog();
        AppLog.logInfo(this.getClass().toString() + " Preload task failed");
        AppLog.logThrowable(this.getClass(), e);
        try {
            onPreloadFailed(e);
        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }
        throw new RuntimeException(e);
    }

    /**
     * Subclass hook, called before the failure is rethrown; does nothing by default.
     */
    protected void onPreloadFailed(Exception ex) {

    }

    /**
     * Called from onCreate after the receiver is registered and dialogId reset; any exception it
     * throws goes to handlePreloadFailure.
     */
    protected abstract void initUi(Bundle bundle);

    /**
     * Unforced: the location stages run only while BeaconScanner is enabled, and each request is
     * throttled by its stored request time.
     */
    public void startPermissionFlow() {
        startPermissionFlowForced(false);
    }

    /**
     * Storing bleBluetoothRequestAll lets resumePermissionFlow keep later stages forced after a
     * grant; a denial removes the key.
     */
    public void startPermissionFlowForced(boolean requestAll) {
        if (requestAll) {
            EyeGuideCFApp.getInstance().setBooleanPrefKeyed("bleBluetoothRequestAll", true);
        }
        advancePermissionFlow(requestAll, PermissionStep.NeedLocation);
    }

    /**
     * Each stage either issues one request and returns, leaving permissionRequestPending true, or
     * advances step to the next stage. Example, unforced on SDK 33 with the scanner enabled, fine
     * location granted, background location missing and its timestamp expired: the first stage
     * passes and the second requests background location and returns.
     */
    private void advancePermissionFlow(boolean forceRequest, PermissionStep resumeFrom) {
        permissionRequestPending = true;
        PermissionStep step = resumeFrom;
        if (step == PermissionStep.NeedLocation) {
            if (forceRequest || BeaconScanner.isEnabled()) {
                String permission = PermissionHelper.getLocationPermission();
                // Requests only a missing permission, and only when forced or when the last
                // request stored under the key is older than REFRESH_INTERVAL_MILLIS; request code
                // 5 is matched in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                        && (forceRequest || PermissionHelper.isTimestampExpired("locationPermissionRequestTime", PermissionHelper.REFRESH_INTERVAL_MILLIS))) {
                    PermissionHelper.requestActivityPermission(this, permission, 5);
                    return;
                }
            }
            step = PermissionStep.NeedBackgroundLocation;
        }
        if (step == PermissionStep.NeedBackgroundLocation) {
            // Background location is asked for only from SDK 30, only after fine location is
            // granted, and is throttled by SYNC_INTERVAL_MILLIS.
            if (Build.VERSION.SDK_INT >= 30 && (forceRequest || BeaconScanner.isEnabled())
                    && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && (forceRequest || PermissionHelper.isTimestampExpired("locationBackgroundPermissionRequestTime", PermissionHelper.SYNC_INTERVAL_MILLIS))) {
                PermissionHelper.requestBackgroundLocation(this);
                return;
            }
            step = PermissionStep.NeedBluetoothPermission;
        }
        if (step == PermissionStep.NeedBluetoothPermission) {
            // BLUETOOTH_CONNECT is checked only from SDK 31; unlike the location stages, this
            // check does not depend on BeaconScanner being enabled.
            if (Build.VERSION.SDK_INT >= 31
                    && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED
                    && (forceRequest || PermissionHelper.isTimestampExpired("bluetoothPermissionRequestTime", PermissionHelper.DAY_INTERVAL_MILLIS))) {
                PermissionHelper.requestBluetoothPermissions(this);
                return;
            }
            step = PermissionStep.NeedBluetoothEnabled;
        }
        // Whenever Bluetooth is already on at this point, the beacon service is started whatever
        // stage the flow resumed at.
        if (EyeGuideCFApp.getInstance().isBluetoothEnabled()) {
            EyeGuideCFApp.getInstance().startBeaconService();
        } else if (step == PermissionStep.NeedBluetoothEnabled) {
            if (forceRequest) {
                // Forced: Bluetooth enabling is requested below SDK 31, or once BLUETOOTH_CONNECT
                // is granted; otherwise the flow ends.
                if (Build.VERSION.SDK_INT < 31
                        || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                    requestBluetoothEnable();
                    return;
                }
            } else if (BeaconScanner.isEnabled()
                    && PermissionHelper.isTimestampExpired("bleBluetoothRequestTime", PermissionHelper.DAY_INTERVAL_MILLIS)
                    && (Build.VERSION.SDK_INT < 31
                    || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED)) {
                requestBluetoothEnable();
                return;
            }
        }
        // Reached only when no stage issued a request.
        permissionRequestPending = false;
    }

    /**
     * A grant continues from the given step, forced or not according to the stored
     * bleBluetoothRequestAll flag; any other result ends the flow and removes the flag.
     */
    protected void resumePermissionFlow(int grantResult, PermissionStep step) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            advancePermissionFlow(EyeGuideCFApp.getInstance().getBooleanPref("bleBluetoothRequestAll", false), step);
        } else {
            EyeGuideCFApp.getInstance().removeKeyedPref("bleBluetoothRequestAll");
        }
    }

    public void requestBluetoothEnable() {
        // The time is recorded before launching, so the throttle applies even if no activity
        // handles the intent; request code 1 is handled in onActivityResult.
        PermissionHelper.recordPermissionRequestTime("bleBluetoothRequestTime");
        Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        try {
            startActivityForResult(enableIntent, 1);
        } catch (ActivityNotFoundException e) {

        }
    }

    protected void openUrl(String url) {
        String full = url;
        if (!url.startsWith("http://")
                && !url.startsWith("https://")) {
            full = "http://" + url;
        }
        Intent intent = null;
        try {
            AnalyticsTracker.getInstance().trackUrlView(url, "");
            intent = new Intent("android.intent.action.VIEW", Uri.parse(full));
        } catch (Exception ex) {
            AppLog.logUnknownThrowable(ex);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Tries the market URI first and falls back to the Google Play URI; both use
     * super.startActivity, bypassing this class's fallback handling, so a second failure
     * propagates.
     */
    public void openAppOrMarket(String packageName) {
        try {
            super.startActivity(new Intent("android.intent.action.VIEW", AppUris.marketUri(packageName)));
        } catch (ActivityNotFoundException e) {
            super.startActivity(new Intent("android.intent.action.VIEW", AppUris.googlePlayUri(packageName)));
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied to the base context before the activity uses it.
        super.attachBaseContext(FeatureConfig.applyLocale(base));
    }

    /**
     * Hook called by dialog 25's show button with the callUri it carries; does nothing by default.
     */
    public void onCallRequested(Uri uri) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the Bluetooth enable request. A cancel shows an explanation and passes a
        // denial, ending the flow; any other result continues at StartService.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Dialog dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.ble_permission_denied)
                        .setTitle(R.string.ble_permission_title)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(true)
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
            resumePermissionFlow(resultCode != Activity.RESULT_CANCELED ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED, PermissionStep.StartService);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate; tablets and phones get different values.
        if (EyeGuideCFApp.getInstance() != null) {
            if (DisplayUtils.isTablet()) {
                setRequestedOrientation(13);
            } else {
                setRequestedOrientation(1);
            }
        }
        super.onCreate(savedInstanceState);
        // The exit is posted, so finish() and this return happen first; the receiver and initUi
        // are then skipped.
        if (EyeGuideCFApp.getInstance() == null) {
            new Handler().post(BaseDialogActivity::exitProcess);
            finish();
            return;
        }
        // The entry animation depends on the intent extras: EXTRA_FLAG_B slides in from the
        // bottom, EXTRA_FLAG_C slides out to the bottom, otherwise the screen slides in from the
        // right.
        if (getIntent().hasExtra(Config.EXTRA_FLAG_B)) {
            overridePendingTransition(R.anim.activity_in_bottom, R.anim.activity_hold);
        } else if (getIntent().hasExtra(Config.EXTRA_FLAG_C)) {
            overridePendingTransition(R.anim.activity_hold, R.anim.activity_out_bottom);
        } else {
            overridePendingTransition(R.anim.activity_in_right, R.anim.activity_hold);
        }
        this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        registerMediaReceiver();
        this.dialogId = -1;
        try {
            initUi(savedInstanceState);
        } catch (Exception ex) {
            AppLog.logWarningWithCause("initializeUI failed", ex);
            handlePreloadFailure(ex);
        }
    }

    /**
     * Records the id first; ids not handled here go to createDialog, and when the result is null
     * dialogId is set back to -1.
     */
    @Override
    protected  Dialog onCreateDialog(final int id, final Bundle args) {
        this.dialogId = id;
        View dialogView;
        String message;

        switch (id) {
            case 1: {
                // Uses load_dialog_message when args carry a non-empty one, and the generic
                // loading text otherwise, including when args is null.
                message = args != null ? args.getString("load_dialog_message") : "";
                if (!TextUtils.isEmpty(message)) {
                    this.currentDialog = ProgressDialog.show(this, "", message, true);
                    break;
                }
                this.currentDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
                break;
            }
            // Not cancelable, so the only way out is OK, which kills the process.
            case 3: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final KillProcessListener listener = new KillProcessListener(this);
                builder
                    .setMessage(getString(R.string.restart_required))
                    .setPositiveButton(getString(R.string.ok_button), listener)
                    .setCancelable(false);
                this.currentDialog = builder.create();
                break;
            }
            case 10: {
                this.currentDialog = ProgressDialog.show(this, "", getString(R.string.dialog_connecting_wifi), true);
                break;
            }
            case 13: {
                // Reads from args directly, so this id must be shown with a bundle.
                final String uri = args.getString("uri");
                if (uri != null && !uri.equals("")) {
                    final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    builder2
                        .setMessage(getString(R.string.open_link_question) + " " + uri)
                        .setPositiveButton(getString(R.string.dialog_button_yes_num), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int n) {
                                Intent intent = null;
                                try {
                                    AnalyticsTracker.getInstance().trackUrlView(uri, "");
                                    // This start goes through the class's startActivity override,
                                    // so its scheme fallbacks run before the toast is shown.
                                    intent = new Intent("android.intent.action.VIEW", Uri.parse(AppUris.withHttpScheme(uri)));
                                } catch (Exception ex) {
                                    AppLog.logUnknownThrowable(ex);
                                }
                                if (intent != null) {
                                    try {
                                        startActivity(intent);
                                    } catch (Exception ex2) {
                                        Toast.makeText(getApplicationContext(), R.string.open_link_failed, Toast.LENGTH_SHORT).show();
                                        AppLog.logUnknownThrowable(ex2);
                                    }
                                }
                                // Cancelling fires the cancel listener below, which calls
                                // dismissDialog and clears the tracked dialog.
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int n) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                dismissDialog();
                            }
                        });
                    this.currentDialog = builder2.create();
                    break;
                }
                break;
            }
            // Id 14 shows the placeholder file and id 23 the popup file, both from AdManager; with
            // no file no dialog is built.
            case 14:
            case 23: {
                dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_media, null);
                File popupFile;
                if (id == 14) {
                    popupFile = AdManager.getInstance().getPlaceholderFile();
                } else if (id == 23) {
                    popupFile = AdManager.getInstance().getPopupFile();
                } else {
                    popupFile = null;
                }
                if (popupFile == null) {
                    return null;
                }
                AnimatedFileImageView animatedFileImageView = (AnimatedFileImageView) dialogView.findViewById(R.id.media);
                animatedFileImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // A tap closes the dialog; for the placeholder it also moves AdManager on
                        // to the next nag.
                        dismissDialog();
                        if (id == 14) {
                            AdManager.getInstance().nextNag();
                        }
                    }
                });
                try {
                    animatedFileImageView.setImageFile(popupFile);
                } catch (OutOfMemoryError error) {
                    AppLog.logInfo("out of memory while showing nag screen");
                    return null;
                }
                animatedFileImageView.setStripeScale(false);
                final DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics();
                // The image gets 80% of each display dimension; with a 1080x1920 display that is
                // 1080*8/10 = 864 by 1920*8/10 = 1536.
                animatedFileImageView.setLayoutParams(new LinearLayout.LayoutParams(displayMetrics.widthPixels * 8 / 10, displayMetrics.heightPixels * 8 / 10));
                animatedFileImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                dialogView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                Dialog dialog = new Dialog(this, R.style.NagDialogTheme);
                dialog.requestWindowFeature(1);
                dialog.setContentView(dialogView);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // Only the placeholder dialog reports analytics, advances the nag on cancel and
                // calls the show and dismiss hooks.
                if (id == 14) {
                    AnalyticsTracker.getInstance().trackOverlayView(AdManager.getInstance().getPlaceholderName());
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            AdManager.getInstance().nextNag();
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialogInterface) {
                            onDialogDismissed();
                            dismissDialog();
                        }
                    });
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialogInterface) {
                            onDialogShown();
                        }
                    });
                }
                this.currentDialog = dialog;
                break;
            }
            case 22: {
                // Yes turns the BLE service on, records consent and starts the permission flow,
                // forced only inside the pre-event window; No records refusal and turns the
                // service off.
                this.currentDialog = AlertDialogs.createAlertFromIds(this, R.string.ble_permission_message, R.string.ble_permission_title, R.string.dialog_button_yes_num, R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        FeatureConfig.setBleServiceEnabled(true);
                        AnalyticsTracker.getInstance().trackBeaconPermission(true);
                        startPermissionFlowForced(BeaconScanner.isWithinPreEventWindow());
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        AnalyticsTracker.getInstance().trackBeaconPermission(false);
                        FeatureConfig.setBleServiceEnabled(false);
                    }
                });
                break;
            }
            case 24:
            {
                final AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3
                    .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int n) {
                            dialog.cancel();
                        }
                    })
                    .setCancelable(true)
                    .setMessage(getString(R.string.dialog_no_app_for_file))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            dismissDialog();
                        }
                    });
                this.currentDialog = builder3.create();
                break;
            }
            case 25:
            {
                final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2
                    .setCancelable(true)
                    .setMessage(R.string.lectures_changed_message)
                    .setTitle(R.string.lectures_changed_title)
                    .setPositiveButton(R.string.lectures_changed_show, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Expects args to carry a callUri parcelable, which is passed on to
                            // onCallRequested.
                            final Uri uri = (Uri)args.getParcelable("callUri");
                            onCallRequested(uri);
                            dismissDialog();
                        }
                    })
                    .setNeutralButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            BaseDialogActivity.this.dismissDialog();
                        }
                    });
                this.currentDialog = builder2.create();
                break;
            }
            case 17: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                    .setMessage(R.string.notice_not_available)
                    .setCancelable(true);
                this.currentDialog = builder.create();
                // Touching outside cancels, and cancelling clears the tracked dialog through
                // dismissDialog.
                this.currentDialog.setCanceledOnTouchOutside(true);
                this.currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        dismissDialog();
                    }
                });
                break;
            }
            default: {
                this.currentDialog = createDialog(id, args);
                break;
            }
        }
        if (this.currentDialog == null) {
            this.dialogId = -1;
        }
        return this.currentDialog;
    }

    /**
     * Builds dialogs for ids onCreateDialog does not handle; null means no dialog for that id.
     */
    protected Dialog createDialog(final int n, final Bundle bundle) {
        return null;
    }

    /**
     * Called only when the placeholder dialog (id 14) is dismissed; does nothing by default.
     */
    protected void onDialogDismissed() {

    }

    /**
     * Called only when the placeholder dialog (id 14) is shown; does nothing by default.
     */
    protected void onDialogShown() {

    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass tears the activity down.
        unregisterMediaReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        // For key code 4 the activity goes back with a slide-out-right exit animation and consumes
        // the event; other keys go to the default handler.
        if (n == 4) {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.activity_out_right);
            return true;
        }
        return super.onKeyDown(n, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        // Runs before each show of a managed dialog: when the app font is loaded it is applied to
        // an alert's message and its three buttons.
        if (FontUtils.isFontLoaded() && dialog instanceof AlertDialog) {
            final AlertDialog alertDialog = (AlertDialog)dialog;
            final TextView textView = (TextView)alertDialog.findViewById(android.R.id.message);
            final Button button = (Button)alertDialog.findViewById(android.R.id.button1);
            final Button button2 = (Button)alertDialog.findViewById(android.R.id.button2);
            final Button button3 = (Button)alertDialog.findViewById(android.R.id.button3);
            FontUtils.applyFont(textView);
            FontUtils.applyFont(button);
            FontUtils.applyFont(button2);
            FontUtils.applyFont(button3);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        // Code 5 is the location request; its outcome is taken from the current permission state,
        // not from the result arrays.
        if (n == 5) {
            resumePermissionFlow(ContextCompat.checkSelfPermission(this, PermissionHelper.getLocationPermission()), PermissionStep.NeedBackgroundLocation);
            return;
        }
        if (n == 6) {
            // Code 6 continues the flow as granted, whatever the user chose.
            resumePermissionFlow(PackageManager.PERMISSION_GRANTED, PermissionStep.NeedBluetoothPermission);
            return;
        }
        if (n == 10) {
            // Code 10 continues only if BLUETOOTH_CONNECT is now granted.
            resumePermissionFlow(ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT"), PermissionStep.NeedBluetoothEnabled);
            return;
        }
        super.onRequestPermissionsResult(n, array, array2);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void setRequestedOrientation(final int n) {
        try {
            super.setRequestedOrientation(n);
        } catch (IllegalStateException ex) {
            // On SDK 26 the IllegalStateException is logged and ignored; on any other level it is
            // rethrown.
            if (Build.VERSION.SDK_INT == 26) {
                AppLog.logInfo("setRequestedOrientation(" + n + ") failed");
                return;
            }
            throw ex;
        }
    }

    @Override
    public void startActivity(final Intent intent) {
        try {
            super.startActivity(intent);
        } catch (Exception ex) {
            String modifiedScheme = null;
            if ("android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null) {
                final String scheme = intent.getData().getScheme();
                if (scheme != null) {
                    boolean consumed = true;
                    switch (scheme) {
                        case "twitch":
                        case "twitter":
                        case "enalibaba":
                        case "vimeo":
                        case "fb":
                        case "snssdk1233":
                        case "snssdk1340": {
                            break;
                        }
                        case "whatsapp": {
                            modifiedScheme = "com.whatsapp";
                            break;
                        }
                        case "msteams": {
                            modifiedScheme = "com.microsoft.teams";
                            break;
                        }
                        case "zoomus": {
                            modifiedScheme = "us.zoom.videomeetings";
                            break;
                        }
                        default: {
                            consumed = false;
                        }
                    }
                    final String finalScheme = modifiedScheme;
                    if (finalScheme != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder
                            .setMessage(getString(R.string.dialog_app_not_installed))
                            .setPositiveButton(R.string.dialog_button_open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    openAppOrMarket(finalScheme);
                                }
                            })
                            .setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int n) {
                                    dialog.cancel();
                                }
                            })
                            .setCancelable(true)
                            .show();
                        return;
                    }
                    if (consumed) {
                        return;
                    }
                }
            }
            // Any other intent or scheme rethrows the original exception.
            throw ex;
        }
    }

    /**
     * Removing the dialog by its id makes onCreateDialog build it anew next time; does nothing
     * when no dialog is tracked.
     */
    public final synchronized void dismissDialog() {
        if (this.currentDialog != null) {
            this.currentDialog.dismiss();
            removeDialog(this.dialogId);
            this.currentDialog = null;
            this.dialogId = -1;
        }
    }

    public Dialog getCurrentDialog() {
        return this.currentDialog;
    }

    public int getDialogId() {
        return this.dialogId;
    }

    /**
     * Finishes the activity on any of the four media actions it was registered for and ignores
     * other actions.
     */
    public final class MediaRemovedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"android.intent.action.MEDIA_BAD_REMOVAL".equals(action) && !"android.intent.action.MEDIA_REMOVED".equals(action) && !"android.intent.action.MEDIA_SHARED".equals(action) && !"android.intent.action.MEDIA_UNMOUNTED".equals(action)) {
                return;
            }
            AppLog.logInfoSource(BaseDialogActivity.this.getClass(), "closing due to " + action);
            finish();
        }
    }

    /**
     * Kills the app's own process when its button is pressed; used by dialog 3.
     */
    private final class KillProcessListener implements DialogInterface.OnClickListener {
        final BaseDialogActivity activity;

        public KillProcessListener(final BaseDialogActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int n) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Declared in flow order; StartService is used only as the resume point after the Bluetooth
     * enable screen returns.
     */
    enum PermissionStep {
        NeedLocation,
        NeedBackgroundLocation,
        NeedBluetoothPermission,
        NeedBluetoothEnabled,
        StartService
    }
}

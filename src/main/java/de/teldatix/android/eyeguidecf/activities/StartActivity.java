/*
 * Launcher screen that shows a spinner and a status line while the content store gets ready, then
 * decides whether to look for newer content. Its callbacks form one chain: initialize reports to
 * onSuccess or onCompletionError, the check reports to checkListener, which passes its results to
 * onUpdatesLoaded, and an install reports to updateListener. Every path that succeeds or gives up
 * ends in openMain, whose done flag lets the main screen start only once even if several callbacks
 * arrive.
 */
package de.teldatix.android.eyeguidecf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.content.PackInfo;
import app.featureconfig.AppLog;
import app.prefs.UpdateInterval;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.ContentListener;
import de.teldatix.android.eyeguidecf.content.ContentManager;

import java.util.List;

/**
 * The launcher: installs the shipped content and loads it (ContentManager.initialize), checks the content server for
 * newer packs and installs them, then opens EgcfFragmentActivity with this intent's action and data and finishes.
 */
public class StartActivity extends AppCompatActivity implements ContentListener.CompletionListener {

    /** Set (to "1") where the start must check for and install new content whatever the network state says. */
    public static final String EXTRA_AUTO_UPDATE = "EyeGuideCFActivity.EXTRA_AUTO_UPDATE";

    /** The time of the last answered update check (preference), for the DAILY update interval. */
    private static final String LAST_UPDATE_CHECK = "lastUpdateCheck";

    private TextView statusText;
    /**
     * Set by openMain; callbacks that arrive later see it and return.
     */
    private boolean done;

    /**
     * A failed check is logged and does not block the start; the main screen opens with the
     * content already loaded.
     */
    private final ContentListener.DataLoadListener checkListener = new ContentListener.DataLoadListener() {
        @Override
        public void onLoaded(String text, List content) {
            onUpdatesLoaded(text, content);
        }

        @Override
        public void onLoadFailed(Exception e) {
            AppLog.logUnknownThrowable(e);
            openMain();
        }

        @Override
        public void onProgress(PackInfo packInfo, SyncStage stage, int total, int completed) {
        }

        @Override
        public boolean isSilent() {
            return false;
        }
    };

    /**
     * Both the end of an install and an install error lead to the main screen.
     */
    private final ContentListener.TaskListener updateListener = new ContentListener.TaskListener() {
        // called when the update has been installed
        @Override
        public void onStart() {
            openMain();
        }

        @Override
        public void onError(Exception e) {
            AppLog.logUnknownThrowable(e);
            openMain();
        }

        @Override
        public void onProgress(PackInfo packInfo, SyncStage stage, int total, int completed) {
        }

        @Override
        public boolean isSilent() {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(this));
        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setText(R.string.loading);
        layout.addView(statusText);
        setContentView(layout);
        // This activity is the CompletionListener, so the result of loading arrives in onSuccess
        // or onCompletionError.
        getContentStore().initialize(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters all three listeners, so results that come after the screen is gone are not
        // handed to it.
        getContentStore().removeListener(this);
        getContentStore().removeListener(checkListener);
        getContentStore().removeListener(updateListener);
        super.onDestroy();
    }

    private ContentManager getContentStore() {
        return EyeGuideCFApp.getInstance().getContentStore();
    }

    @Override
    public void onSuccess() {
        if (isFinishing() || done) {
            return;
        }
        // If an update is already running, its listener is attached instead of starting a check,
        // and its callbacks then open the main screen.
        if (getContentStore().addUpdateListenerIfRunning(updateListener)) {
            return;
        }
        // The extra forces a check whatever the network or the interval says. Otherwise both a
        // network and a due check are needed, since && binds tighter than ||.
        if (getIntent().getStringExtra(EXTRA_AUTO_UPDATE) != null || EyeGuideCFApp.getInstance().isNetworkAvailable() && isCheckDue()) {
            getContentStore().addListListener(checkListener);
        } else {
            openMain();
        }
    }

    /** Whether the update interval chosen in the settings (listUpdateInterval) asks for a check at an ordinary start. */
    private static boolean isCheckDue() {
        EyeGuideCFApp app = EyeGuideCFApp.getInstance();
        // The preference holds an enum name, with ON_START when it is unset. DAILY checks once
        // more than a day has passed since the last answered check, so a start with no stored time
        // (0) checks. MANUAL never checks at start, and every other value does.
        switch (UpdateInterval.valueOf(app.getStringPrefOrDefault("listUpdateInterval", UpdateInterval.ON_START.name()))) {
            case DAILY:
                return System.currentTimeMillis() - app.getLongPrefOrDefault(LAST_UPDATE_CHECK, 0) > DateUtils.DAY_IN_MILLIS;
            case MANUAL:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void onCompletionError(Throwable e) {
        AppLog.logUnknownThrowable(e);
        if (isFinishing()) {
            return;
        }
        String message = getString(R.string.app_error_default);
        if (!TextUtils.isEmpty(e.getMessage())) {
            message += "\n\n" + e.getMessage();
        }
        // Back and outside taps cannot dismiss the dialog. Only its button closes it, which
        // finishes the activity without opening the main screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_error_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> finish())
                .show();
    }

    @Override
    public void onProgress(PackInfo packInfo, SyncStage stage, int total, int completed) {
    }

    @Override
    public boolean isSilent() {
        return false;
    }

    /** The answer of the update check: the newer packs, installed before the main screen opens. */
    private void onUpdatesLoaded(String text, List content) {
        if (isFinishing() || done) {
            return;
        }
        // The time is saved as soon as the check answers, even when there is nothing to install,
        // so DAILY waits a full day from this point.
        EyeGuideCFApp.getInstance().setLongPref(LAST_UPDATE_CHECK, System.currentTimeMillis());
        if (content == null || content.isEmpty()) {
            openMain();
            return;
        }
        // An empty text leaves the loading message in place.
        if (!TextUtils.isEmpty(text)) {
            statusText.setText(text);
        }
        getContentStore().startUpdate(updateListener, content);
    }

    private void openMain() {
        if (done || isFinishing()) {
            return;
        }
        done = true;
        // The main screen gets this intent's action and data, so a URI that launched the app
        // reaches it. finish takes the launcher off the back stack.
        Intent intent = new Intent(this, EgcfFragmentActivity.class);
        intent.setAction(getIntent().getAction());
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }
}

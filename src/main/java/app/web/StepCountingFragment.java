/*
 * Drives the step-counting competition page shown in a web view. refreshState first checks the
 * prerequisites in a fixed order (push, Bluetooth, BLE service, location) and reports the first
 * missing one to the page's JavaScript. When a tournament is running, it fetches the standings in
 * the background, and applyStepData builds HTML from them and injects it through setSCData. After
 * that, a once-per-second tick recomputes the live counts from the local step counter. Links in
 * the page start, reload or stop the tournament or ask for permissions. The handler's two
 * runnables are the shared state: onPause removes them and onResume restarts them.
 */
package app.web;

import app.util.NavigationHelper;
import app.prefs.CompetitionSchedule;
import app.prefs.StepCounting;

import app.util.AppUtils;
import app.util.HttpUtils;
import app.util.PermissionHelper;
import app.util.AppUris;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.featureconfig.AppLog;

import app.ui2.BaseDialogActivity;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.ContentManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepCountingFragment extends WebFragment {

    /**
     * Created in onCreate; refreshState and applyStepData assume it already exists.
     */
    CompetitionSchedule stepCalendar;
    private ActivityResultLauncher<String> permissionLauncher;
	/**
	 * Both values are read once when the fragment is built, and refreshState reads them again on
	 * every call.
	 */
	private boolean pushEnabled = EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("pushNotificationsEnabled", true);
    private boolean bleServiceEnabled = EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("bleServiceEnabled", false);
	/**
	 * userSteps and currentDayTotal hold the server totals; stepsAtStart holds the local step
	 * count at the moment those totals arrived, so that updateCounter adds only the steps taken
	 * since then.
	 */
	private int userSteps, currentDayTotal, stepsAtStart = 0;
	/**
	 * Becomes true after the first page load finishes; onResume only runs a full refresh once this
	 * is set.
	 */
	private boolean pageVisible = false;
	/**
	 * At most one of each is pending: reloadRunnable refreshes at a competition date boundary, and
	 * tickRunnable drives the one-second counter loop.
	 */
	Runnable reloadRunnable, tickRunnable;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds it, so the posted
	 * runnables run on that thread.
	 */
	Handler handler = new Handler();

	/**
	 * The delay is reloadTime minus today in milliseconds; for example, 10:00:00 against 09:59:30
	 * gives 30000. A time already past schedules nothing, and each new schedule replaces the
	 * pending one.
	 */
	private void scheduleReload(WebView webView, Date reloadTime, Date today) {
        long l = reloadTime.getTime() - today.getTime();
        if (l > 0) {
            if (reloadRunnable != null) {
                handler.removeCallbacks(reloadRunnable);
            }
            reloadRunnable = new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached by the time the delay ends, so the refresh is
                    // skipped without a context.
                    if (getContext() != null)
                        refreshState(webView);
                }
            };
            handler.postDelayed(reloadRunnable, l);
        }
	}

	/**
	 * Live counts equal the server value plus the steps since the fetch. For example, userSteps
	 * 5000, stepsAtStart 1200 and 1500 steps now gives 5300.
	 */
	private void updateCounter(WebView webView) {
	    int todaysStepCount = StepCounting.getTodaysStepCount();
        int userStepCount = userSteps + todaysStepCount - stepsAtStart;
        int currentDayTotalStepCount = currentDayTotal + todaysStepCount - stepsAtStart;
        webView.evaluateJavascript(
                String.format(
                        Locale.ENGLISH,
                        "setSCCount('%d', '%d', '%d', '%s');",
                        todaysStepCount, userStepCount, currentDayTotalStepCount, "-"
                ),
                null
        );
        // Posting itself again every second forms the tick loop, which runs until onPause removes
        // the runnable.
        if (tickRunnable != null) {
            handler.postDelayed(tickRunnable, TimeUnit.SECONDS.toMillis(1));
        }
    }

	/**
	 * A null result means the request failed, and a no-network message with a reload link is
	 * shown. A non-empty "html" field is shown as-is; otherwise the page content is built from the
	 * counts.
	 */
	private void applyStepData(WebView webView, String result, Date today) {
		if (result != null) {
			AppLog.logInfo("stepCounting updateTopsData " + result);
			try {
				JSONObject json = new JSONObject(result);
				String html = json.optString("html");
				if (!TextUtils.isEmpty(html)) {
					webView.evaluateJavascript(String.format("setSCData('%s')", escapeJs(html)), null);
				} else {
					// The baseline is captured the moment the server data arrives, so steps the
					// server already counted are not added twice.
					stepsAtStart = StepCounting.getTodaysStepCount();
					currentDayTotal = json.getInt("current_day_total");
					int userTotalCount = json.getInt("total");

					JSONObject userJson = json.optJSONObject("user_total");
					if (userJson != null) {
						userSteps = userJson.getInt("steps");
					}
					JSONArray topArray = json.optJSONArray("tops");
					StringBuilder body = new StringBuilder();
                    // The array is read as index 0 release, 1 start and 2 end; the competition
                    // counts as started when either start or end is present.
                    Date[] upcomingDates = stepCalendar.getSurroundingDates(today);
                    Date end = upcomingDates[2];
					Date start = upcomingDates[1];
					Date release = upcomingDates[0];
                    boolean competitionStarted = start != null || end != null;
					// The out-of-area note appears only when an end date exists and the device is
					// outside the area.
					if (end != null && !StepCounting.isInArea()) {
						body.append(String.format("<p>%s</p>", getString(R.string.sc_out_of_area)));
					}
					// The span ids here are the placeholders that setSCCount fills on every tick.
					if (start == null || release != null) {
						if (competitionStarted) {
							body.append(String.format("<p>%s <span id=\"egcfSCCount\"></span></p>", getString(R.string.sc_own)));
						}
						body.append(String.format("<p>%s <span id=\"egcfSCTotalCount\"></span></p>", getString(R.string.sc_total)));
                        if (competitionStarted) {
							body.append(String.format("<p>%s <span id=\"egcfSCTodayCount\"></span></p>", getString(R.string.sc_current)));
                        }
					}
					// Reloads are scheduled at start and then at end. Because scheduleReload
					// replaces the pending runnable, the end time wins when both are set.
					if (start != null) {
						body.append(String.format("<p>%s %s</p>",
								getString(R.string.sc_ends),
								AppUtils.formatDayAndDate(start, true)));
						scheduleReload(webView, start, today);
					}
					if (end != null) {
						scheduleReload(webView, end, today);
                    }
					if (start == null || release != null) {
						// Progress is total divided by goal, times 100 and capped at 100; for
						// example, 7500 of 10000 gives 75. A zero goal with a positive total gives
						// Infinity, which the cap turns into 100.
						double percentage = (double) userTotalCount / StepCounting.getStepGoal();
						percentage *= 100;
						if (percentage > 100) {
							percentage = 100;
						}
						body.append(String.format("<p>%s</p>", getString(R.string.sc_progress)));
						// Locale.ENGLISH keeps the digits ASCII inside the CSS, and %% produces a
						// literal percent sign.
						body.append(String.format(Locale.ENGLISH,
									"<div id=\"egcfSCProgressBar\"><img class=\"egcfSCProgressMS\" id=\"egcfSCProgressMS1\" src=\"../img/milestone.png\"><img class=\"egcfSCProgressMS\" id=\"egcfSCProgressMS2\" src=\"../img/milestone.png\"><img class=\"egcfSCProgressMS\" id=\"egcfSCProgressMS3\" src=\"../img/milestone.png\"><img class=\"egcfSCProgressMS\" id=\"egcfSCProgressMS4\" src=\"../img/milestone.png\"><img id=\"egcfSCProgressGoal\" src=\"../img/goal.png\"><img id=\"egcfSCProgressImg\" src=\"../img/bsc.png\" style=\"left:calc(%d%%);\"></div>",
									Math.round(percentage)
									)
                        );
						body.append("<div style=\"clear:both\"></div>");
						// The leaderboard appears only for a started competition with a non-empty
						// "tops" array. Ranks are index + 1, and nicknames are HTML-encoded before
						// insertion.
						if (competitionStarted && (topArray != null && topArray.length() > 0)) {
							body.append(String.format("<p>%s</p>", getString(R.string.sc_top)));
							body.append("<table>");
							for (int index = 0; index < topArray.length(); index++) {
								JSONObject top = topArray.getJSONObject(index);
								String nick = top.optString("nick");
								int steps = top.getInt("steps");
								body.append(String.format(Locale.getDefault(),
											"<tr><td>%d. %s</td><td>%d</td></tr>",
											index + 1, // ranks start at 1
											TextUtils.htmlEncode(nick),
											steps));
							}
							body.append("</table>");
							body.append("<div style=\"clear:both;\"></div><div class=\"egcfSCReloadButton\"><a href=\"egcf-link://stepcounter/reload\">Reload</a></div>");
						}
					}
					// The whole body is escaped because it sits inside a single-quoted JavaScript
					// string literal.
					webView.evaluateJavascript(String.format("setSCData('%s')", escapeJs(body.toString())), null);
					// The tick runnable is created once and reused, so it keeps the web view from
					// its first creation.
					if (tickRunnable == null) {
					    tickRunnable = new Runnable() {
                            @Override
                            public void run() {
                                updateCounter(webView);
                            }
                        };
                    }
					// Starts the tick loop right away, so the new spans are filled without waiting
					// a second.
					updateCounter(webView);
				}
			} catch (JSONException e) {
				// Malformed JSON or a missing required integer is only logged. Any fields assigned
				// before the failure keep their new values.
				AppLog.logUnknownThrowable(e);
			}
		} else {
			webView.evaluateJavascript(String.format("setSCData('%s')",
					escapeJs(
							"<p>" +
									getString(R.string.sc_no_network) +
									"</p><div style=\"clear:both;\"></div>" +
									"<div class=\"egcfSCReloadButton\"><a href=\"egcf-link://stepcounter/reload\">" +
									getString(R.string.sc_participate) +
									"</a></div>"
					)
			), null );
		}
	}

	/**
	 * Each check that fails reports one missing item and stops. Push being off reports only
	 * 'Push', and a null beacon config skips the Bluetooth and location checks.
	 */
	private void refreshState(WebView webView) {
        int sdk = Build.VERSION.SDK_INT;
        pushEnabled = EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("pushNotificationsEnabled", true);
        bleServiceEnabled = EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("bleServiceEnabled", false);
		if (!pushEnabled) {
			webView.evaluateJavascript("setSCMissingPermission('Push')", null);
		} else {
			if (EyeGuideCFApp.getInstance().getBeaconConfig() != null) {
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
				if (bt == null || !bt.isEnabled()) {
					webView.evaluateJavascript("setSCMissingPermission('Bluetooth')", null);
					return;
                }
                if (!bleServiceEnabled) {
					webView.evaluateJavascript("setSCMissingPermission('BluetoothService')", null);
					return;
				}
                boolean locationPermission;
                // Coarse location is checked from API 23 on, and fine location below that.
                if (sdk >= 23) {
                    locationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                } else {
                    locationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                }
				if (!locationPermission) {
					// the location permission is missing
					webView.evaluateJavascript("setSCMissingPermission('Location')", null);
					return;
				}
			}
			// With no tournament running, the page gets the saved nickname and the
			// out-of-competition flag so it can show the sign-up state; with one running, it gets
			// the current period index and a data fetch starts.
			if (!StepCounting.isTournamentRunning()) {
				String name = StepCounting.getTournamentNickname();
				if (!name.isEmpty()) {
					webView.evaluateJavascript(String.format("setSCName('%s')", escapeJs(name)), null);
				}
				webView.evaluateJavascript(String.format("setOutOfCompetition(%d)", StepCounting.isOutOfCompetition() ? 1 : 0), null);
				webView.evaluateJavascript("setSCState(false)", null);
			} else {
                Date now = new Date();
                int state = stepCalendar.findPeriodIndex(now);
				webView.evaluateJavascript(String.format(Locale.ENGLISH, "setSCState(true,%d)", state), null);
                // params are the URL, the Authentication header value and the Checksum header
                // value, in that order. Any non-200 status or exception gives null.
                AsyncTask stepLoader = new AsyncTask() {
					protected String fetchStepCounts(String... params) {
						try {
                            Map<String, String> extra = new HashMap<>();
                            extra.put("Authentication", params[1]);
                            extra.put("Checksum", params[2]);
							StringBuffer buffer = new StringBuffer();
							AppLog.logInfo("stepcounting: " + params[0]);
                            int statusCode = HttpUtils.fetchToBufferWithHeaders(params[0], buffer, false, extra).getStatusCode();
							if (statusCode == 200) {
								return buffer.toString();
							}
                            AppLog.logError("unexpected http response code from stepcounting server: " + statusCode);
						} catch (Exception e) {
                            AppLog.logThrowable(StepCountingFragment.class, e);
						}
						return null;
					}

					protected void onResult(String result) {
						// The same now used for the request is passed on, so dates in the built
						// page match the fetched data.
						if (getContext() != null) {
							applyStepData(webView, result, now);
							// Only a successful fetch clears the step-count warning; a failed one
							// leaves it as it was.
							if (result != null) {
								// a successful request clears the warning
								StepCounting.setStepCountWarning(false);
							}
						}
					}

					@Override
					protected Object doInBackground(Object[] objects) {
						return fetchStepCounts((String[])objects);
					}

					@Override
					protected void onPostExecute(Object o) {
						onResult((String)o);
					}
				};
                int stepCount = StepCounting.getTodaysStepCount();
                // Built from the same now and stepCount that the checksum token below is derived
                // from.
                String url = StepCounting.buildUpdateUrl(now, stepCount, true, StepCounting.isStepCountWarningShown(), StepCounting.isOutOfCompetition());
				String s = "StepCountingWebFragment url " + url;
				AppLog.logDebug(s);
				stepLoader.execute(new String[] {
						url,
						StepCounting.getDeviceHash(),
						StepCounting.getStepCountToken(now, stepCount)
				});
			}
		}
	}

	/**
	 * Asks only while a tournament runs, on API 31 and up, and when the package is not yet exempt.
	 * The dialog cannot be cancelled, and OK opens the system exemption request.
	 */
	private void checkBatteryOptimization() {
        if (StepCounting.isTournamentRunning()) {
            //ask if we don't already have the permission
			if (Build.VERSION.SDK_INT >= 31) {
                if (getContext() != null) {
                    PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                    String packageName = getContext().getPackageName();
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder
                                .setCancelable(false)
                                .setTitle(R.string.sc_title)
                                .setMessage(getString(R.string.sc_allow_battery_optimization_message))
                                .setPositiveButton(R.string.str_ok, (dialog, which) -> requestIgnoreBatteryOptimization(packageName, dialog, which));
                        Dialog d = builder.create();
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    }
                }
            }
        }
    }

    // escapes the text for use inside a single-quoted JavaScript string
    private String escapeJs(String text) {
	    // Backslashes are escaped first, so the backslashes added by the later replacements are
	    // not doubled; for example, a'b becomes a\'b.
	    return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stepCalendar = new CompetitionSchedule();
        // The launcher has to be registered here in onCreate, before the fragment is started; its
        // result continues in onPermissionResult.
        permissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult(isGranted));
    }

    @Override
	protected boolean canBookmark() {
		return false;
	}

	@Override
	protected boolean canShowHomeAction() {
		return false;
	}

	/**
	 * Removing both runnables stops ticks and scheduled reloads while the page is not visible.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (tickRunnable != null) {
		    handler.removeCallbacks(tickRunnable);
        }
        if (reloadRunnable != null) {
			handler.removeCallbacks(reloadRunnable);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the fine-location result is handled. A grant refreshes the page, starts the
		// location service if the geofence pref is off, and on API 30 and up asks for background
		// location if it is missing.
		for (int i = 0; i < permissions.length; i++) {
			switch (permissions[i]) {
				case Manifest.permission.ACCESS_FINE_LOCATION:
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						if (getContext() != null) {
							refreshState(webView);
						}
						if (!EyeGuideCFApp.getInstance().getBooleanPrefOrDefault("geofenceRunning", false)) {
							ContentManager.startLocationService();
						}
						if (Build.VERSION.SDK_INT >= 30) {
							int backPerm = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
							if (backPerm != PackageManager.PERMISSION_GRANTED) {
                                if (getActivity() != null) {
                                    PermissionHelper.requestBackgroundLocationWithRationale((BaseDialogActivity) getActivity(), 12);
                                }
							}
						}
					} else {
					    showPermissionError(R.string.sc_location_permission_required);
					}
					break;
			}
		}
	}

	/**
	 * Reads the nickname and then the out-of-competition flag from the page, chaining the calls so
	 * the second runs only after the first returns. evaluateJavascript returns JSON-encoded
	 * values, so "\"runner\"" becomes runner; escapes inside the string are not decoded.
	 */
	protected void syncStateFromWeb() {
		webView.evaluateJavascript("getSCName()", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				//Remove the enclosing '"'
				StepCounting.setTournamentNickname(value.startsWith("\"") && value.endsWith("\"")
						? value.substring(1, value.length() - 1) //inner value
						: value);
				webView.evaluateJavascript("getOutOfCompetition()", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						// A JavaScript boolean returns as true and a number as 1, so both are
						// accepted.
						StepCounting.setOutOfCompetition("true".equals(value) || "1".equals(value));
						// The tournament is started only if it is not already running, and then
						// the page reloads to show the new state.
						if (!StepCounting.isTournamentRunning()) {
							StepCounting.setTournamentRunning(true);
							EyeGuideCFApp.getInstance().startStepCountingTournament();
						}
						webView.reload();
					}
				});
			}
		});
	}

	@Override
	protected void onPageFinished(WebView webView) {
		super.onPageFinished(webView);
		pageVisible = true;
		refreshState(webView);
		checkBatteryOptimization();
	}

    @Override
    public void onResume() {
        super.onResume();
        // If a reload was ever scheduled and the page has loaded, a full refresh fetches new data;
        // otherwise only the tick loop restarts. reloadRunnable stays non-null after it runs.
        if (reloadRunnable != null && pageVisible) {
            refreshState(webView);
        } else if (tickRunnable != null) {
            handler.post(tickRunnable);
        }
    }

    @Override
	protected boolean shouldOverrideUrlLoading(WebView webView, Uri uri) {
        // For the "stepcounter" host, the leading slash is removed ("/start" becomes "start"), and
        // the URL is consumed even for an unknown path.
        if (AppUris.isAppScheme(uri.getScheme())) {
            EyeGuideCFApp app = EyeGuideCFApp.getInstance();
            if ("stepcounter".equalsIgnoreCase(uri.getHost())) {
                String path = uri.getPath();
                if (path != null && path.startsWith("/")) {
                    path = path.substring(1);
                }
                if ("start".equals(path)) {
                    // Starting requires ACTIVITY_RECOGNITION; if it is missing, the launcher asks
                    // for it and onPermissionResult carries on.
                    boolean permissionToRecognizeActivityGranted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
                    if (permissionToRecognizeActivityGranted) {
						syncStateFromWeb();
					} else {
						permissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION);
					}
                } else if ("reload".equals(path)) {
                    refreshState(webView);
                } else if ("requestLocationPermission".equals(path)) {
                    PermissionHelper.requestFragmentPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            4,
                            true);
                } else if ("stop".equals(path)) {
                    // Stopping ends the alarm service and clears the running flag, then reloads
                    // the page into its sign-up state.
                    app.stopAlarmService();
                    StepCounting.setTournamentRunning(false);
                    webView.reload();
                }
                return true;
            }
        }
        if (AppUris.isEgcfScheme(uri.getScheme())) {
            // Links to the hostMap host open through navigation with noSplash=true added.
            if (EyeGuideCFApp.getInstance().hostMap.equalsIgnoreCase(uri.getHost())) {
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("noSplash", "true");
                Uri build = builder.build();
                NavigationHelper.openUri(build);
                return true;
            }
        }
         return super.shouldOverrideUrlLoading(webView, uri);
    }

    private static void dismissDialog2(DialogInterface dialog, int which) {
	    dialog.dismiss();
    }

    /**
     * Opens the system request to exempt this package from battery optimization; the dialog
     * arguments are not used.
     */
    private void requestIgnoreBatteryOptimization(String packageName, DialogInterface dialog, int which) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + packageName));
        startActivity(i);
    }

    /**
     * Shows a non-cancellable dialog whose settings button opens this app's details page; nothing
     * is shown without a context.
     */
    private void showPermissionError(int errorMessage) {
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder
                    .setCancelable(false)
                    .setTitle(R.string.sc_title)
                    .setMessage(getString(errorMessage))
                    .setPositiveButton(R.string.app_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                            i.setData(uri);
                            startActivity(i);
                        }
                    })
                    .setNegativeButton(R.string.str_cancel, (dialog, which) -> dismissDialog2(dialog, which));
            Dialog d = builder.create();
            d.setCanceledOnTouchOutside(false);
            d.show();
        }
    }

    private void onPermissionResult(Boolean res) {
        // A null result counts as denied, the same as false.
        if (Boolean.TRUE.equals(res)) {
            syncStateFromWeb();
        } else {
            showPermissionError(R.string.sc_manifest_permission_required);
        }
    }

    @Override
    public void onPermissionDenied(int id) {

    }
}

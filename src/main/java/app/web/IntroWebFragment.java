/*
 * Runs an intro web page that talks back to the app through app-scheme links on the "intro" host
 * instead of normal navigation. The /close link records the analytics choice, checks a password
 * through page JavaScript, or finishes the intro and moves on. The /checkbox link adds or removes
 * an interest in the stored set. Interest edits only set pendingSave, and saveChanges applies them
 * later, either from the close path or when instance state is saved. After each page load the
 * stored interests are pushed back into the page's checkboxes.
 */
package app.web;

import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.util.HtmlUtils;
import app.util.ReceiverBridge;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.content.TimedNotificationManager;

import app.featureconfig.FeatureConfig;

import java.util.HashSet;
import java.util.Set;

public class IntroWebFragment extends WebFragment {

    /**
     * Set by checkbox links that actually altered the interest set, and cleared once saveChanges
     * has applied them.
     */
    private boolean pendingSave;

    @Override
    protected boolean shouldShowSplash() {
        return false;
    }

    @Override
    protected boolean canBookmark() {
        return false;
    }

    @Override
    protected boolean canShowHomeAction() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving state also flushes pending interest changes, so they are applied even if the
        // intro is left without a close link.
        saveChanges();
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, Uri uri) {
        final String scheme = uri.getScheme();
        if (AppUris.isAppScheme(scheme)) {
            if ("intro".equalsIgnoreCase(uri.getHost())) {
                if ("/close".equals(uri.getPath())) {
                    String action = uri.getQueryParameter("action");
                    if (action != null) {
                        // Accept and reject store the analytics choice; when a password is
                        // configured the link stops here and the intro stays open for login.
                        if ("accept".equalsIgnoreCase(action)) {
                            EyeGuideCFApp.getInstance().getPrefs().edit().putBoolean("googleAnalyticsEnabled", true).apply();
                            if (FeatureConfig.hasPassword()) {
                                return true;
                            }
                        } else if ("reject".equalsIgnoreCase(action)) {
                            EyeGuideCFApp.getInstance().getPrefs().edit().putBoolean("googleAnalyticsEnabled", false).apply();
                            if (FeatureConfig.hasPassword()) {
                                return true;
                            }
                        } else if ("login".equalsIgnoreCase(action)) {
                            // The password is read from the page asynchronously, so the link is
                            // consumed right away and the outcome is handled in the callback.
                            view.evaluateJavascript("getPassword();", new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object value) {
                                    // The callback may arrive after the fragment has left its
                                    // activity; then there is nothing to show.
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    // The JavaScript result arrives as a quoted string literal; a
                                    // null result after unquoting ends the login attempt silently.
                                    String password = HtmlUtils.unquoteJsString((String) value);
                                    if (password != null) {
                                        if (FeatureConfig.isPasswordValid(password)) {
                                            FeatureConfig.markIntroShown();
                                            listener.onCallRequested(listener.getStartUri());
                                        } else {
                                            final AlertDialog.Builder alert = new AlertDialog.Builder(IntroWebFragment.this.getActivity());
                                            // An empty field gets the no-password message, and any
                                            // other rejected input gets the wrong-password one.
                                            alert.setMessage(TextUtils.isEmpty(password) ? R.string.error_no_password : R.string.error_wrong_password);
                                            // The empty handler just lets the button dismiss the
                                            // dialog.
                                            alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            alert.create().show();
                                        }
                                    }
                                }
                            });
                            return true;
                        }
                    }
                    // Reached for a close link with no action, an unknown action, or accept or
                    // reject without a configured password.
                    final String hint = uri.getQueryParameter("hint");
                    if (!TextUtils.isEmpty(hint)) {
                        Toast.makeText(getActivity(), hint, Toast.LENGTH_LONG).show();
                    }
                    FeatureConfig.markIntroShown();
                    // saveChanges runs after markIntroShown, and its own guard checks
                    // isIntroShown.
                    saveChanges();
                    if (FeatureConfig.isIntroDone()) {
                        listener.refreshScreen();
                    } else {
                        listener.onCallRequested(listener.getStartUri());
                    }
                    return true;
                } else if ("/checkbox".equals(uri.getPath())) {
                    final String id = uri.getQueryParameter("id");
                    final String enabled = uri.getQueryParameter("checked");
                    if (id != null && enabled != null) {
                        Set<String> interests = FeatureConfig.getInterests();
                        // Works on a copy so the stored set is only replaced through setInterests.
                        // Example: stored {a} with a link of id=b and checked=true gives {a, b}
                        // and marks a pending save; repeating the same link changes nothing.
                        Set<String> newInterests = interests != null ? new HashSet<>(interests) : new HashSet<>();
                        boolean changed = false;
                        // Any value other than "true" counts as unchecked.
                        if ("true".equals(enabled)) {
                            if (!newInterests.contains(id)) {
                                newInterests.add(id);
                                changed = true;
                                pendingSave = true;
                            }
                        } else if (newInterests.contains(id)) {
                            newInterests.remove(id);
                            changed = true;
                            pendingSave = true;
                        }
                        if (changed) {
                            FeatureConfig.setInterests(newInterests);
                        }
                    }
                    // Checkbox links are always consumed, even when id or checked is missing.
                    return true;
                }
            }
        }

        // Other links, including app-scheme links for other hosts or paths, fall through to the
        // base handling.
        return super.shouldOverrideUrlLoading(view, uri);
    }

    @Override
    protected void onPageFinished(WebView view) {
        super.onPageFinished(view);
        Set<String> interests = FeatureConfig.getInterests();
        if (interests != null && interests.size() > 0) {
            for (String interest : interests) {
                // Each stored interest re-checks its box by calling the page's setCheckboxEnabled
                // function.
                view.loadUrl("javascript: setCheckboxEnabled('" + interest + "');");
            }
        }
    }

    protected void saveChanges() {
        // Runs only when something changed and the intro has been shown; otherwise it does nothing
        // and the flag stays set.
        if (pendingSave && FeatureConfig.isIntroShown()) {
            if (!FeatureConfig.isIntroDone()) {
                // Interests are reported only while the intro is not yet done.
                AnalyticsTracker.getInstance().trackInterests(FeatureConfig.getInterests());
            }
            // The notification manager is destroyed and re-initialized after every applied change.
            TimedNotificationManager.destroy();
            TimedNotificationManager.initialize();
            if (FeatureConfig.isPushNotificationsEnabled()) {
                ReceiverBridge.startServices();
            }
            pendingSave = false;
        }
    }
}

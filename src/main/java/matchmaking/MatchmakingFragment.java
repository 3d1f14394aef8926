/*
 * Intercepts web-page links that use the app scheme and the host matchmaking. It handles the paths
 * login, register and resend natively and hands every other link to WebFragment. Both ways of
 * registering, by OAuth token or by profile JSON, end in RegistrationCallback, which refreshes the
 * matchmaking data and opens the appointment list. Register first turns the JSON into a vCard and,
 * when there is a photo URL, waits for Glide to load the photo before saving. On each resume, a
 * profile that is not a guest and not yet active is checked with the server, and saved and
 * refreshed once it is confirmed.
 */
package matchmaking;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import android.widget.Toast;

import api.ApiBase;
import api.UserApi;
import app.contacts.UserProfile;
import app.net.ResponseCallback;
import app.util.AnalyticsTracker;
import app.util.ApiHelper;
import app.util.AppUris;
import app.web.WebFragment;
import de.teldatix.android.eyeguidecf.R;
import ezvcard.VCard;

/**
 * The matchmaking tab's page (matchmaking.html of the web pack), where the visitor signs up for matchmaking. Its links
 * matchmaking/login (type, token, email: an OAuth provider's token) and matchmaking/register (user: the profile as JSON,
 * loginType, force) register the visitor, the profile photo loaded first; then the list of participants opens. Until
 * the visitor has confirmed the profile (the link of the server's e-mail), the page asks the server whether that has
 * happened (UserApi.syncSince) and its link matchmaking/resend sends the e-mail again (UserApi.resendConfirmation).
 */
public class MatchmakingFragment extends WebFragment {

    private static final String LINK_HOST = "matchmaking";

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, Uri link) {
        // The host is compared case-insensitively and the action exactly; a link whose path is
        // /resend, for example, runs resendConfirmation.
        if (AppUris.isAppScheme(link.getScheme()) && LINK_HOST.equalsIgnoreCase(link.getHost())) {
            String action = AppUris.pathWithoutSlash(link);
            if ("login".equals(action)) {
                String type = link.getQueryParameter("type");
                // The same type is passed to the callback, so a successful login is tracked under
                // it.
                ApiHelper.sendRegisterOAuthRequest(this, type, link.getQueryParameter("token"), link.getQueryParameter("email"),
                        new RegistrationCallback(type));
                return true;
            } else if ("register".equals(action)) {
                register(link);
                return true;
            } else if ("resend".equals(action)) {
                resendConfirmation();
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, link);
    }

    @Override
    public void onResume() {
        super.onResume();
        final UserProfile profile = ApiBase.getCurrentUser(getContext());
        // Only signed-in, non-guest users with a profile that is not active yet are checked, once
        // per resume.
        if (profile != null && !ApiBase.isGuest() && !profile.active) {
            UserApi.syncSince(getContext(), new ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject user = new JSONObject(response);
                        // A missing confirmed field counts as false. If the answer has no
                        // lastChanged, the stored value is kept.
                        if (user.optBoolean("confirmed")) {
                            profile.active = true;
                            profile.lastChanged = user.optLong("lastChanged", profile.lastChanged);
                            UserApi.saveProfile(profile);
                            MatchmakingManager.getInstance().refreshAll();
                        }
                    } catch (JSONException e) {
                        // Parse errors go to onError, which ignores them like onHttpError does
                        // here, so the check simply runs again on the next resume.
                        onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onHttpError(int code, String message) {
                }
            }, profile.getId(), profile.lastChanged);
        }
    }

    private void resendConfirmation() {
        UserProfile profile = ApiBase.getCurrentUser(getContext());
        // With no profile or a guest login, the link does nothing and shows nothing.
        if (profile == null || ApiBase.isGuest()) {
            return;
        }
        UserApi.resendConfirmation(getContext(), new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                // The answer may arrive after the fragment has detached; the toast is then
                // skipped.
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.matchmaking_confirmation_sent, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Exception e) {
                ApiHelper.showDefaultError(getContext());
            }

            @Override
            public void onHttpError(int code, String message) {
                ApiHelper.showDefaultError(getContext());
            }
        }, profile.getId());
    }

    private void register(Uri link) {
        // force defaults to false when the parameter is missing; loginType may be null.
        boolean force = link.getBooleanQueryParameter("force", false);
        String loginType = link.getQueryParameter("loginType");
        VCard card;
        String photoUrl;
        try {
            JSONObject user = new JSONObject(link.getQueryParameter("user"));
            card = ApiHelper.toVCard(user);
            // The photo URL is read from an inner user object when there is one, under an optional
            // data wrapper. optString gives an empty string when it is absent, which skips the
            // image load.
            JSONObject data = user.optJSONObject("data") != null ? user.optJSONObject("data") : user;
            photoUrl = (data.optJSONObject("user") != null ? data.optJSONObject("user") : data).optString("photo");
        } catch (JSONException | NullPointerException e) {
            ApiHelper.showDefaultError(getContext());
            return;
        }
        if (!TextUtils.isEmpty(photoUrl)) {
            Glide.with(this).asBitmap().load(photoUrl).into(new ImageLoadTarget(this, card, force, loginType));
        } else {
            saveProfile(card, force, loginType);
        }
    }

    /** Registers the visitor with the profile (called again by ImageLoadTarget once the photo is in the card). */
    void saveProfile(VCard card, boolean force, String loginType) {
        // A detached fragment, for example when the photo loads after the user has left, sends no
        // registration.
        if (getContext() != null) {
            ApiHelper.sendRegistration(this, card, new RegistrationCallback(loginType), force);
        }
    }

    private final class RegistrationCallback implements ResponseCallback {
        private final String loginType;

        RegistrationCallback(String loginType) {
            this.loginType = loginType;
        }

        @Override
        public void onResponse(String response) {
            // A login type is tracked only when one was given; the register link may leave it out.
            if (!TextUtils.isEmpty(loginType)) {
                AnalyticsTracker.getInstance().trackMatchmakingLogin(loginType);
            }
            // The data refresh runs even when the fragment is detached; only opening the
            // appointment list needs a context.
            MatchmakingManager.getInstance().refreshAll();
            if (getContext() != null) {
                listener.onCallRequested(AppUris.appointmentListUri());
            }
        }

        @Override
        public void onError(Exception e) {
            ApiHelper.showDefaultError(getContext());
        }

        @Override
        public void onHttpError(int code, String message) {
            // A message from the server is preferred over the generic error text.
            if (!TextUtils.isEmpty(message)) {
                ApiHelper.showErrorMessage(getContext(), message);
            } else {
                ApiHelper.showDefaultError(getContext());
            }
        }
    }
}

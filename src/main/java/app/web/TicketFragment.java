/*
 * OAuth callback page that handles an event-registration link and, once an auth code arrives,
 * fetches the user's ticket store. A page link to the app scheme with host "event_registration"
 * makes registerEvent build a hosted uri from a fresh token request, the open id and the page uri,
 * then hand it to the listener. onAuthCodeReceived calls RemoteRequester.fetch, and every callback
 * posts its UI work to mainHandler. When the page uri carries an "id", the first ticket's JSON is
 * passed on in an event-registration uri; failures show an error resource or message.
 */
package app.web;

import app.featureconfig.AppLog;
import app.http.AuthorizationCodeTokenRequest;
import app.oauth.RemoteRequester;
import app.oauth.SalesforceOAuth;
import app.ticket.Ticket;
import app.ticket.TicketStore;
import app.util.AppUris;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;

public class TicketFragment extends OAuthCallbackFragment {

    /**
     * Taken from the "id" query parameter; while null, a successful fetch only logs that a ticket
     * was received.
     */
    private String eventId;

    /**
     * Uses the "title" parameter when non-empty, otherwise the page's own title.
     */
    private String getOpenId() {
        return title != null && !title.isEmpty() ? title : getPageTitle();
    }

    /**
     * Any exception from creating the token request or building the uri shows the ticket-service
     * failure message instead.
     */
    private void registerEvent() {
        try {
            AuthorizationCodeTokenRequest tokenRequest = SalesforceOAuth.getInstance().createTokenRequest(SalesforceOAuth.getDefaultConfig());
            final Uri targetUri = AppUris.hostedUri(tokenRequest.getRawTokenResponse(), "mm_openid", getOpenId(), uri.toString());
            listener.onCallRequested(targetUri);
        } catch (Exception e) {
            showErrorResource(R.string.ticketServiceFailure);
        }
    }

    @Override
    protected View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.createWebView(inflater, container, savedInstanceState);
        eventId = uri.getQueryParameter("id");
        return view;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, Uri targetUri) {
        // Returns true only for the app scheme with host "event_registration" (case-insensitive),
        // after starting registration; any other link returns false.
        if (AppUris.isAppScheme(targetUri.getScheme())) {
            if ("event_registration".equalsIgnoreCase(targetUri.getHost())) {
                registerEvent();
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getErrorPrefix() {
        return EyeGuideCFApp.getInstance().getString(R.string.ticketServiceFailure);
    }

    @Override
    protected void onAuthCodeReceived(String _code) {
        RemoteRequester.fetch(_code, new RemoteRequester.Callback() {

            @Override
            public void onModel(TicketStore model) {
                // A null store or one without tickets shows the generic ticket-service failure.
                if (model == null || !model.hasTickets()) {
                    mainHandler.post(() -> postGenericError());
                    return;
                }

                AppLog.logInfo("Ticket received");

                // Without an event id there is nothing to register, so the tickets are not used.
                if (eventId != null) {

                    // uses the first ticket of the store
                    final Ticket ticket = (Ticket) model.getTickets().get(0);
                    mainHandler.post(() -> postTicket(ticket));
                }
            }

            @Override
            public void onResponse(final String errorInfo) {
                mainHandler.post(() -> postErrorMessage(errorInfo));
            }

            @Override
            public void onHttpError(int resourceId) {
                mainHandler.post(() -> postErrorResource(resourceId));
            }

            // Builds the registration uri from the event id and the ticket's JSON text and passes
            // it to the listener.
            private void postTicket(Ticket ticket) {
                listener.onCallRequested(AppUris.eventRegistrationUri(eventId, ticket.getJson().toString()));
            }

            private void postErrorResource(int resourceId) {
                showErrorResource(resourceId);
            }

            private void postErrorMessage(final String message) {
                showErrorMessage(message);
            }

            private void postGenericError() {
                showErrorResource(R.string.ticketServiceFailure);
            }
        });
    }
}

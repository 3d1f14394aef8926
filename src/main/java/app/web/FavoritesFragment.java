/*
 * Shows stored tickets and favorite counts in a web page, and acts on app-scheme ticket links from
 * that page. Favorites come from the sync manager, either during preload or through
 * FavoritesLoadTask, and are injected as setFavCount calls once the page has finished loading. If
 * the list is not loaded yet, favoritesPending defers injection to onPreload. Ticket data is built
 * into setTicket calls on the shared thread pool and evaluated on the main handler. The
 * waitingForTicket flag, set by a scan link or a received auth code and kept across recreation,
 * makes the next ticket script also toggle the ticket view.
 */
package app.web;

import app.util.AnalyticsTracker;
import app.util.AppUris;
import app.util.StringUtils;

import app.oauth.ErrorCallback;
import app.oauth.RemoteRequester;
import app.oauth.RequestCallback;
import app.oauth.SalesforceOAuth;
import app.oauth.SyncManager;

import app.http.AuthorizationCodeTokenRequest;

import app.importer.ImportHandler;
import app.importer.ImportIntents;

import app.ticket.Ticket;
import app.ticket.TicketStore;

import app.favourites.DatedItem;

import app.featureconfig.AppLog;

import app.ui2.BaseDialogActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.os.HandlerCompat;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.activities.StartActivity;

import java.util.List;

public class FavoritesFragment extends OAuthCallbackFragment implements ErrorCallback,
    RequestCallback {
  /**
   * Bundle key under which waitingForTicket survives recreation.
   */
  private final String waitingForTicketKey = "waitingForTicket";
  /**
   * Posted by injectFavorites for items whose time plus five seconds is still ahead; running it
   * drops every pending post and reloads the counts.
   */
  private final Runnable refreshTask = this::cancelAndReload;
  /**
   * Raw list from the sync manager; injectFavorites reads each element as a DatedItem. It stays
   * null until the first load, which is what onPageFinished tests.
   */
  List favorites;
  Handler refreshHandler;
  /**
   * Set when the page finished before favorites were loaded, so that onPreload injects them later.
   */
  boolean favoritesPending;
  /**
   * When true, the next ticket script run also toggles the ticket view and then clears this flag.
   */
  boolean waitingForTicket;
  ActivityResultLauncher importLauncher;

  private void refreshFavorites() {
    // The view width sizes the QR bitmaps, and without a view nothing is built. The width is read
    // on the calling thread before the work moves to the pool.
    if (getView() != null) {
      final int width = getView().getWidth();
      EyeGuideCFApp.getInstance().getThreadPool().execute(() -> buildTicketScript(width));
    }
  }

  private void resetRefreshHandler() {
    // Removing old posts first means each injection leaves only the delays it schedules itself.
    cancelRefresh();
    refreshHandler = new Handler();
  }

  private void cancelRefresh() {
    if (refreshHandler != null) {
      refreshHandler.removeCallbacks(refreshTask);
      refreshHandler = null;
    }
  }

  private void loadFavorites() {
    favorites = SyncManager.getInstance().collectSyncItems();
  }

  /**
   * Dispatches on the link path: scan, show, login, import or delete. Any other path is ignored,
   * although the caller still consumes the link.
   */
  private void handleTicketUrl(final WebView view, Uri url) {
    String function = AppUris.pathWithoutSlash(url);
    if ("scan".equals(function)) {
      // Marks that the ticket view should be toggled once the newly scanned ticket is rendered.
      waitingForTicket = true;
      getListener().openUri(AppUris.modeUri("ticket"));
    } else if ("show".equals(function)) {
      // With no stored ticket the page shows a hint instead of toggling.
      if (!TicketStore.hasStoredTickets()) {
        runShowTicketHint();
      } else {
        runToggleTicket();
      }
    } else if ("login".equals(function)) {
      String type = url.getQueryParameter("type");
      // Only this type value starts the login. It opens a hosted page carrying the raw token
      // response, the type, the fragment title and its current uri.
      if ("mm_openid".equals(type)) {
        AuthorizationCodeTokenRequest tokenRequest =
            SalesforceOAuth.getInstance().createTokenRequest(SalesforceOAuth.getDefaultConfig());
        listener.openUri(
            AppUris.hostedUri(
                tokenRequest.getRawTokenResponse(),
                "mm_openid",
                title,
                uri.toString()));
      }
    } else if ("import".equals(function)) {
      launchImport();
    } else if ("delete".equals(function)) {
      final String id = url.getQueryParameter("id");
      new AlertDialog.Builder(getContext())
          .setCancelable(true)
          .setTitle(R.string.ticket_action_remove_title)
          .setMessage(R.string.ticket_action_remove_message)
          .setPositiveButton(
              android.R.string.ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // A null or empty id clears every ticket. Otherwise the id is parsed as an
                  // integer, that one ticket is removed and the page data is rebuilt.
                  if (id == null || id.isEmpty()) {
                    TicketStore.clearStorage();
                  } else {
                    TicketStore.removeTicket(Integer.valueOf(id));
                    refreshFavorites();
                  }
                  // Once the last ticket is gone, the ticket view is toggled.
                  if (!TicketStore.hasStoredTickets()) {
                    runToggleTicket();
                  }
                }
              })
          .setNegativeButton(
              android.R.string.cancel,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
                }
              })
          .create()
          .show();
    }
  }

  private void launchImport() {
    // The launcher is null when registration failed in registerImportLauncher; in that case the
    // import is only logged.
    if (importLauncher != null) {
      importLauncher.launch(ImportIntents.createIntent());
    } else {
      AppLog.logWarning("trying to launch ticket import with no launcher");
    }
  }

  private void registerImportLauncher() {
    // Called from createWebView. A failure is logged and leaves importLauncher null.
    try {
      importLauncher = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> onImportResult(result));
    } catch (Exception e) {
      AppLog.logError(e.getMessage());
    }
  }

  private void runTicketScript(StringBuilder script) {
    evaluateScript(script.toString());
    // Runs after the ticket script so that the toggle acts on the freshly set tickets.
    if (waitingForTicket) {
      runToggleTicket();
      waitingForTicket = false;
    }
  }

  /**
   * Runs on the thread pool. For each ticket it appends one setTicket call with the quoted
   * placeholder, header, QR image, barcode text and the ticket's list index. The QR is 90% of the
   * view width, so a width of 1080 gives 972. Nothing is posted when the store is missing or holds
   * no tickets.
   */
  private void buildTicketScript(int width) {
    TicketStore storage = TicketStore.load();
    if (storage != null) {
      List<Ticket> tickets = storage.getTickets();
      if (tickets != null && !tickets.isEmpty()) {
        final StringBuilder script = new StringBuilder();
        for (int i = 0; i < tickets.size(); i++) {
          Ticket ticket = tickets.get(i);
          script.append(String.format(
              "setTicket(%s,%s,%s,%s,%s);",
              StringUtils.quoteJs(ticket.getPlaceholder()),
              StringUtils.quoteJs(ticket.getTicketHeader()),
              StringUtils.quoteJs(ticket.createQrBitmap(width * 9 / 10)),
              StringUtils.quoteJs(ticket.getBarcodeDisplayString()),
              i));
        }
        // The script must be evaluated on the main thread, so it is posted to the main handler.
        mainHandler.post(() -> runTicketScript(script));
      }
    }
  }

  /**
   * Target of refreshTask: it clears the remaining delayed posts, then reloads and reinjects the
   * favorites.
   */
  private void cancelAndReload() {
    cancelRefresh();
    openFavorites();
  }

  private void onImportResult(ActivityResult result) {
    // Results are delivered through an async handler on the main looper. Only a TicketStore value
    // counts as success; it rebuilds the tickets and shows them if any are stored.
    new ImportHandler(
        new ImportIntents.ImportCallback() {
          @Override
          public void onResult(Object value) {
            if (value instanceof TicketStore) {
              refreshFavorites();
              if (TicketStore.hasStoredTickets()) {
                runShowTicket();
              }
            }
          }

          @Override
          public void onFailure(String message, int code) {
            // A non-zero code is treated as a string resource and takes precedence over the
            // message. With code zero and a null or empty message, nothing is shown.
            if (code != 0) {
              showErrorMessage(getString(code));
            } else if (message != null && !message.isEmpty()) {
              showErrorMessage(message);
            }
          }
        },
        HandlerCompat.createAsync(Looper.getMainLooper()))
        .handle(requireActivity(), result);
  }

  /**
   * Builds one script with a setFavCount call per item, passing id, count and count plus offset as
   * quoted strings; for example, count 3 and offset 2 give '3' and '5'. It must run on the main
   * thread because it touches the WebView and creates a Handler.
   */
  private void injectFavorites(WebView webView) {
    StringBuilder sb = new StringBuilder("javascript: ");
    resetRefreshHandler();
    for (DatedItem fav : (List<DatedItem>) favorites) {
      sb.append("setFavCount('")
          .append(fav.getId())
          .append("','")
          .append(fav.getCount().toString())
          .append("','")
          .append(Integer.toString(fav.getCount().intValue() + fav.getOffset().intValue()))
          .append("'); ");
      // reload the counts five seconds after the item's time has passed (a time already past: the counts are new)
      if (fav.getCreatedAt() != null && fav.getCreatedAt().getTime() + 5000 > System.currentTimeMillis()) {
        // The delay is the time left until five seconds after createdAt, so an item 2000 ms in the
        // future gives 7000 ms. The same runnable is posted once per qualifying item, and
        // cancelRefresh removes them all.
        refreshHandler.postDelayed(refreshTask, fav.getCreatedAt().getTime() - System.currentTimeMillis() + 5000);
      }
    }
    // No callback is passed, so the script result is ignored.
    webView.evaluateJavascript(sb.toString(), null);
  }

  private void runShowTicket() {
    evaluateScript("showTicket();");
  }

  private void runShowTicketHint() {
    evaluateScript("showTicketHint();");
  }

  private void runToggleTicket() {
    evaluateScript("toggleTicket();");
  }

  @Override
  protected View createWebView(LayoutInflater inflater,
                               ViewGroup container,
                               Bundle savedInstanceState) {
    // The saved flag is restored before the launcher is registered; an absent key reads as false.
    View view = super.createWebView(inflater, container, savedInstanceState);
    if (savedInstanceState != null) {
      waitingForTicket = savedInstanceState.getBoolean(waitingForTicketKey);
    }
    // Activity result launchers must be registered before the fragment is started, so this happens
    // during view creation.
    registerImportLauncher();
    return view;
  }

  @Override
  protected boolean shouldPreload() {
    return true;
  }

  @Override
  protected void onPreload() {
    super.onPreload();
    // Covers the case where onPageFinished ran before favorites were available.
    if (favoritesPending) {
      injectFavorites(webView);
      favoritesPending = false;
    }
  }

  public void openFavorites() {
    if (webView != null) {
      // Loading runs off the main thread in FavoritesLoadTask; nothing happens without a WebView.
      new FavoritesLoadTask(webView).execute();
    }
  }

  @Override
  protected void preloadData() throws Exception {
    // Favorites are fetched before the parent's preload work runs.
    loadFavorites();
    super.preloadData();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a true flag is stored; on restore, a missing key reads as false.
    if (waitingForTicket) {
      outState.putBoolean(waitingForTicketKey, waitingForTicket);
    }
  }

  @Override
  public void onCompleted() {
    // In this mode a finished sync does not reload favorites. Instead, a dialog starts the start
    // activity with the auto-update extra and finishes the current activity.
    if (SyncManager.getInstance().isPressVersion()) {
      final BaseDialogActivity act = (BaseDialogActivity) getActivity();
      if (act != null) {
        act.dismissDialog();
        new AlertDialog.Builder(act)
            .setMessage(R.string.message_update_hint)
            .setPositiveButton(
                R.string.action_ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(act, StartActivity.class);
                    intent.putExtra("EyeGuideCFActivity.EXTRA_AUTO_UPDATE", "1");
                    act.startActivity(intent);
                    act.finish();
                  }
                })
            .create()
            .show();
      }
    } else {
      openFavorites();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with the removals in onStop, so sync events arrive only while the fragment is
    // started.
    SyncManager.getInstance().addListener(this);
    SyncManager.getInstance().addSyncCallback(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    SyncManager.getInstance().removeListener(this);
    SyncManager.getInstance().removeSyncCallback(this);
    // Pending delayed reloads are dropped so that none fire while the fragment is stopped.
    cancelRefresh();
  }

  @Override
  protected boolean shouldOverrideUrlLoading(WebView view, Uri url) {
    // Only app-scheme links whose host is ticket, in any case, are consumed. Everything else
    // returns false, so the WebView loads it.
    if (AppUris.isAppScheme(url.getScheme())) {
      if ("ticket".equalsIgnoreCase(url.getHost())) {
        handleTicketUrl(view, url);
        return true;
      }
    }
    return false;
  }

  @Override
  protected void onPageFinished(WebView view) {
    // favorites is null until a load has completed; in that case injection waits for onPreload.
    if (favorites != null) {
      injectFavorites(webView);
    } else {
      favoritesPending = true;
    }
    // Ticket data is rebuilt on every page finish, whichever favorites branch ran.
    refreshFavorites();
    super.onPageFinished(view);
  }

  @Override
  public void onError(Exception e, int errorId) {}

  @Override
  public void onPermissionDenied(int requestCode) {
    // A denied request only shows a short toast.
    Toast.makeText(getContext(), R.string.gdpr_camera_permission_toast, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onPermissionGranted(int requestCode) {
    // A granted permission reloads the favorites.
    openFavorites();
  }

  @Override
  public void onResponse(String json, Class type, Integer id) {}

  @Override
  public void onSortChanged() {}

  @Override
  protected String getErrorPrefix() {
    return EyeGuideCFApp.getInstance().getString(R.string.text_error_scan_ticket);
  }

  @Override
  public void onBeforeLoad() {
    AppLog.logInfo("FavoritesFrag adDialogClose");
    if (backgroundView != null) {
      AppLog.logInfo("FavoritesFrag start backloader");
      backgroundView.startLoading();
    }
  }

  @Override
  protected void onAuthCodeReceived(String code) {
    // Fetches a ticket store for the code; a non-null result is saved and its ticket count
    // tracked. waitingForTicket is set even when the result is null. Tickets are rebuilt here only
    // if the page has already finished; otherwise onPageFinished rebuilds them.
    RemoteRequester.fetch(code, new RemoteRequester.Callback() {
      @Override
      public void onModel(TicketStore ticketStorage) {
        if (ticketStorage != null) {
          ticketStorage.save();
          AnalyticsTracker.getInstance().trackTicketLoad(ticketStorage.getTickets().size());
        }
        waitingForTicket = true;
        if (pageFinished) {
          refreshFavorites();
        }
      }

      @Override
      public void onResponse(String msg) {
        // Errors are posted to the main handler before being shown.
        mainHandler.post(()  -> reportMessage(msg));
      }

      @Override
      public void onHttpError(int code) { mainHandler.post(()  -> reportCode(code));}

      private void reportMessage(String msg) { showErrorMessage(msg); }

      private void reportCode(int code) { showErrorResource(code); }
    });
  }

  @Override
  public void onAfterLoad() {
    AppLog.logInfo("FavoritesFrag adDialogShow");
    if (backgroundView != null) {
      backgroundView.stopLoading();
    }
  }

  @Override
  public void onFinish() {}

  /**
   * Loads favorites in the background, then injects them on the main thread in onPostExecute.
   */
  private class FavoritesLoadTask extends AsyncTask {
    private final WebView webView;

    public FavoritesLoadTask(WebView webView) {
      this.webView = webView;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
      loadFavorites();
      return null;
    }

    @Override
    protected void onPostExecute(Object result) {
      // Uses the WebView captured at creation, not the fragment's current one.
      if (webView != null) {
        injectFavorites(webView);
        // Forces a redraw after the counts are set.
        webView.invalidate();
      }
    }
  }
}

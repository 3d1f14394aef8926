/*
 * Reads the document the user picked in the system file picker and turns it into stored tickets.
 * The URI and content resolver are taken on the calling thread. The bytes are read and parsed on a
 * background executor. Every outcome, success or failure, reaches the callback only through the
 * handler's post, so the callback runs on the handler's thread.
 */
package app.importer;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import androidx.activity.result.ActivityResult;

import app.exception.ModelException;
import app.featureconfig.AppLog;
import app.ticket.Ticket;
import app.ticket.TicketStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Reads the ticket file the user picked (JSON: one ticket or an array of them), stores its tickets, and reports
 * the result to the callback on the given handler's thread.
 */
public class ImportHandler {

    private final ImportIntents.ImportCallback callback;
    private final Handler handler;

    public ImportHandler(ImportIntents.ImportCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void handle(Activity activity, ActivityResult result) {
        // A cancelled pick, or a result with no document URI, returns silently and the callback is
        // never called.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            return;
        }
        final Uri uri = result.getData().getData();
        // The background task captures only the resolver and the URI, not the activity.
        final android.content.ContentResolver resolver = activity.getContentResolver();
        // A new single-thread executor is created on every call, so each import runs on its own
        // thread away from the caller.
        Executors.newSingleThreadExecutor().execute(() -> {
            try (InputStream in = resolver.openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // The whole file is buffered in memory in chunks of up to 8192 bytes, stopping
                // when read returns a count of zero or less (-1 at end of stream).
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // Bytes are decoded as UTF-8 and trimmed before parsing; a null store or one
                // without tickets takes the failure branch named after the URI's last path
                // segment.
                TicketStore store = TicketStore.parse(new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
                if (store != null && store.hasTickets()) {
                    // added to the stored tickets, as the scanner adds one; tickets already there are skipped
                    for (Object ticket : store.getTickets()) {
                        TicketStore.create(((Ticket) ticket).getJson(), null);
                    }
                    handler.post(() -> callback.onResult(store));
                } else {
                    handler.post(() -> callback.onFailure("no tickets in " + uri.getLastPathSegment(), 0));
                }
            } catch (ModelException e) {
                // A model error's message is passed on as is; any other exception is also logged
                // before the same failure is posted.
                handler.post(() -> callback.onFailure(e.getMessage(), 0));
            } catch (Exception e) {
                AppLog.logUnknownThrowable(e);
                handler.post(() -> callback.onFailure(e.getMessage(), 0));
            }
        });
    }
}

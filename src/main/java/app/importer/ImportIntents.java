package app.importer;

import android.content.Intent;

/**
 * The ticket import: the intent that lets the user pick a ticket file, and the callback of its handling.
 */
public abstract class ImportIntents {

    public interface ImportCallback {
        /** The imported value (the stored tickets). */
        void onResult(Object value);

        /** The import failed: a message, or a string resource id (0 when the message is given). */
        void onFailure(String message, int code);
    }

    public static Intent createIntent() {
        // With the openable category and the MIME type extra, the picker offers only openable
        // JSON, plain text and binary files.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/plain", "application/octet-stream"});
        return intent;
    }
}

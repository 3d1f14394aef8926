/*
 * Reads one downloadable resource from a cursor row into an immutable, serializable value and
 * works out where its file lives on the device. The path comes from localPath, which FileItem also
 * calls, so both resolve one resource to the same file in FileStorage's downloads directory.
 * isPending only checks whether that file exists, and equality and hashing rest on the id alone.
 */
package app.download;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.util.AppUtils;

import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;
import java.io.Serializable;

/**
 * A document that a detail page offers for download (EXTERNE_RESSOURCEN row).
 */
public class Download implements Serializable {

    private final String id;
    private final String title;
    private final String url;
    private final String fileName;
    private final String thumbnail;
    private final int size;

    private Download(Cursor cursor) {
        id = AppUtils.getStringColumn(cursor, "ID");
        title = AppUtils.getStringColumn(cursor, "TITEL");
        url = AppUtils.getStringColumn(cursor, "URL");
        fileName = AppUtils.getStringColumn(cursor, "DATEINAME");
        thumbnail = AppUtils.getStringColumn(cursor, "VORSCHAU");
        // A missing value, text that is not a whole number, or a number past the int range such as
        // 3000000000 all leave the size at 0.
        String sizeValue = AppUtils.getStringColumn(cursor, "GROESSE");
        int bytes = 0;
        try {
            bytes = Integer.parseInt(sizeValue);
        } catch (NumberFormatException e) {
        }
        size = bytes;
    }

    public static Download fromCursor(Cursor cursor) {
        return new Download(cursor);
    }

    /** Where a resource with this file name (or, without one, the last segment of its url) is stored. */
    static String localPath(String fileName, String url) {
        String name = fileName;
        // The url is used only when no file name is stored; a url ending in /docs/a.pdf gives
        // a.pdf.
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(url))
            name = Uri.parse(url).getLastPathSegment();
        // With neither a name nor a url segment there is no path, and callers get null.
        if (TextUtils.isEmpty(name))
            return null;
        return new File(FileStorage.INSTANCE.getDownloadsDir(), name).getPath();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayName() {
        // An empty title falls back to the file name, which may itself be null.
        return !TextUtils.isEmpty(title) ? title : fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getSize() {
        return size;
    }

    public String getLocalPath() {
        return localPath(fileName, url);
    }

    /** Whether the document has not been downloaded yet. */
    public boolean isPending() {
        String path = getLocalPath();
        // A null path counts as pending, so a resource with neither name nor url always reports as
        // not downloaded.
        return path == null || !new File(path).exists();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Download && id != null && id.equals(((Download) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}

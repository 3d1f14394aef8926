package app.oauth;

import app.book.BookInfo;
import app.util.HttpResult;
import app.util.HttpUtils;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a book by its ISBN at the book service (urlconfig vlb_url, with $(ISBN)); it answers with a JSON object
 * {title, author, publisher}, or 404 for an unknown ISBN.
 */
public final class VlbService {

    private VlbService() {
    }

    // The book, or null if the service does not know the ISBN
    public static BookInfo findByIsbn(String isbn) throws IOException, JSONException {
        String url = EyeGuideCFApp.getInstance().getUrlConfig().getString("vlb_url", "");
        if (TextUtils.isEmpty(url)) {
            throw new IOException("vlb_url is not configured");
        }
        StringBuffer body = new StringBuffer();
        HttpResult result = HttpUtils.fetchToBuffer(url.replace("$(ISBN)", URLEncoder.encode(isbn, "UTF-8")), body, true);
        if (result.getStatusCode() == 404) {
            return null;
        }
        if (result.hasError()) {
            throw new IOException("book service answered " + result.getStatusCode());
        }
        JSONObject json = new JSONObject(body.toString());
        if (TextUtils.isEmpty(json.optString("title"))) {
            return null;
        }
        return new BookInfo(isbn, json.optString("title"), json.optString("author"), json.optString("publisher"));
    }
}

/*
 * Checks a server for content packs and downloads their files. fetchPackages fills a URL template
 * with the app, language and current data versions, validates the response and parses its JSON
 * into PackInfo objects. downloadPackage then streams one file of a PackInfo to disk through
 * XorOutputStream. Both public operations are synchronized on the singleton, so a check and a
 * download never overlap.
 */
package app.content;

import app.featureconfig.AppLog;
import app.util.HttpResult;
import app.util.HttpUtils;
import app.util.PermissionCallback;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.content.ContentManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackManager {
    private static PackManager instance = null;
    private PackManager() {
    }

    /**
     * Expects an object with a shared "text" and a "packagelist" array whose entries carry
     * "package", "version", "size" and optionally "upgradePath". A missing required key throws
     * JSONException, and packs whose name maps to UNDEFINED are skipped.
     */
    private List parsePackages(String content) throws JSONException {
        JSONObject response = new JSONObject(content);
        String description = response.getString("text");
        JSONArray array = response.getJSONArray("packagelist");
        List<PackInfo> packages = new LinkedList<PackInfo>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject pack = array.getJSONObject(i);
            PackType packType = ContentManager.typeFromName(pack.getString("package"));
            if (packType != PackType.UNDEFINED) {
                List<String> files = new ArrayList<String>();

                // With no upgrade path, a single path is built; for example, version "7", app
                // version "ab", package "pics" and data version "D" give "7/ab_pics_D_7".
                JSONArray upgradePath = pack.optJSONArray("upgradePath");
                if (upgradePath != null) {
                    // explicit upgrade path strings
                    for (int j = 0; j < upgradePath.length(); j++)
                        files.add(upgradePath.getString(j));
                } else {
                    // file name built from version, app, package and data version
                    files.add(pack.getString("version") + "/" + getAppVersion() + "_" + pack.getString("package") + "_" + getDataVersion(packType) + "_" + pack.getString("version"));
                }

                getPackageVersion();
                // The base URL uses getPackageVersion while the built file names use
                // getAppVersion, and every pack gets the same description text.
                packages.add(new PackInfo(pack.getString("version"), pack.getLong("size"), pack.getString("package"), description, EyeGuideCFApp.getInstance().updateDownloadUrl+"/"+getPackageVersion(), files.toArray(new String[files.size()])));
            }
        }

        return packages;
    }

    // retrieve version information for all contents
    private String fetchVersionResponse() throws Exception {
        String requestUrl = EyeGuideCFApp.getInstance().updateCheckUrl;
        String packageVersion = getAppVersion();
        String languageCode = Locale.getDefault().getLanguage();

        // Only German is sent as is; every other language requests English.
        if (!languageCode.equalsIgnoreCase("de")) {
            languageCode = "en";
        }

        requestUrl = requestUrl.replace("$(APP_NAME)", packageVersion);
        requestUrl = requestUrl.replace("$(LANGUAGE)", languageCode);
        requestUrl = requestUrl.replace("$(VERSIONDATA)", getDataVersion(PackType.DATABASE));
        requestUrl = requestUrl.replace("$(VERSIONPICS)", getDataVersion(PackType.PICTURES));
        requestUrl = requestUrl.replace("$(VERSIONWEB)", getDataVersion(PackType.WEB));

        StringBuffer sb = new StringBuffer();
        HttpResult httpResult = HttpUtils.fetchToBuffer(requestUrl, sb, false);
        int status = httpResult.getStatusCode();

        if (status == HttpURLConnection.HTTP_NOT_FOUND || status == -1) {
            return null;
        }

        if (status != HttpURLConnection.HTTP_OK) {
            AppLog.logInfo("Version check request failed with status: " +
                    Integer.toString(status) + "\r\n" +
                    (sb.length() > 0 ? "Response: " + sb.toString() : ""));
            return null;
        } else if (sb.length() == 0) {
            AppLog.logInfo("Version check with empty response!");
            return null;
        } else {
            // Only one trailing newline is removed.
            if (sb.charAt(sb.length() - 1) == '\n') {
                sb.deleteCharAt(sb.length() - 1);
            }

            String uresponse = sb.toString();

            if (uresponse.contains("error:")) {
                throw new Exception("Request failed, server returned error: " + uresponse);
            }

            // This is checked after the error test, so an error body throws even when the request
            // was cancelled.
            if (httpResult.isCancelled()) {
                return null;
            }

            return uresponse;
        }
    }

    /**
     * Base name for the download URL, with "p" appended when the "pressVersion" preference is
     * "true" in any letter case.
     */
    private String getPackageVersion() {
        String packTypePrefixName = EyeGuideCFApp.getInstance().appNameBase;
        String isPress = EyeGuideCFApp.getInstance().getStringPrefOrDefault("pressVersion", "false");

        if (isPress.equalsIgnoreCase("true")) {
            packTypePrefixName += "p";
        }

        return packTypePrefixName;
    }

    /**
     * Same rule, applied to the prefix name; it is used in the request URL and in built file
     * names.
     */
    private String getAppVersion() {
        String packTypePrefixName = EyeGuideCFApp.getInstance().appPrefixName;
        String isPress = EyeGuideCFApp.getInstance().getStringPrefOrDefault("pressVersion", "false");

        if (isPress.equalsIgnoreCase("true")) {
            packTypePrefixName += "p";
        }

        return packTypePrefixName;
    }

    /**
     * Only the database version can be overridden: when "switchToPressVersion" is exactly "true"
     * (case-sensitive, unlike "pressVersion"), a fixed constant is sent instead of the formatted
     * content id.
     */
    private String getDataVersion(PackType packType) {
        switch (packType) {
            case DATABASE:
                final String switchToPress = EyeGuideCFApp.getInstance().getStringPrefOrDefault("switchToPressVersion", "false");

                if (switchToPress.equals("true")) {
                    return "00000000000000";
                }

                return EyeGuideCFApp.getInstance().formatContentId(packType);
            default:
                return EyeGuideCFApp.getInstance().formatContentId(packType);
        }
    }

    public static PackManager getInstance() {
        if (instance == null) {
            instance = new PackManager();
        }

        return instance;
    }

    public synchronized List fetchPackages() throws Exception {
        String content = fetchVersionResponse();

        if (content != null) {
            return parsePackages(content);
        }

        return null;
    }

    /**
     * Writes file fileIndex of the pack to outFile, and httpCallback receives progress. A non-200
     * status throws before the stream is flushed and closed.
     */
    public synchronized void downloadPackage(PackInfo packInfo, int fileIndex, File outFile, PermissionCallback httpCallback) throws Exception {
        AppLog.logInfo("ECCPackManager downloadPackage "+packInfo.getDownloadUrl(fileIndex));

        // downloaded data is XOR-decoded unless it already is a plain ZIP
        String xorKey = "&]1|qkHJd|Lq_<V:!Xzr5>t8 q?SrTcy3uv&a@PG=}:|;p8<I30^R%vSv7jlkd!a";
        XorOutputStream stream = new XorOutputStream(outFile, xorKey);

        HttpResult httpResult = HttpUtils.fetchToStreamWithProgress(packInfo.getDownloadUrl(fileIndex), stream, httpCallback, false);
        int status = httpResult.getStatusCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new Exception("downloadPackage failed with code " + status);
        }

        stream.flush();
        stream.close();

        AppLog.logInfo("ECCPackManager download complete");
    }
}

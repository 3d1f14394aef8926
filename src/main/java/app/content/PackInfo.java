/*
 * Holds one content pack's server metadata and maps each of its relative file paths to a download
 * URL and a flat local zip name.
 */
package app.content;

public final class PackInfo {
    protected String version;
    protected Long size;
    protected String text;
    protected String packageName;
    protected String baseUrl;
    /**
     * Relative paths without an extension, one per download; every fileIndex argument indexes into
     * this array.
     */
    protected String[] files;

    protected PackInfo(String version, Long size, String packageName, String  text, String baseUrl, String[] files) {
        this.version = version;
        this.size = size;
        this.packageName = packageName;
        this.text = text;
        this.baseUrl = baseUrl;
        this.files = files;
    }

    /**
     * Slashes become underscores to give a flat name; for example, "7/ab_pics" becomes
     * "7_ab_pics.zip".
     */
    public String getZipName(int fileIndex) {
        return files[fileIndex].replace("/", "_")+".zip";
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getSize() {
        return size;
    }

    public String getText() {
        return text;
    }

    public String getDownloadUrl(int fileIndex) {
        return baseUrl+"/"+files[fileIndex]+".zip";
    }

    public int getFileCount() {
        return files.length;
    }

    public String getVersion() {
        return version;
    }
}

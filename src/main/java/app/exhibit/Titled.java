/*
 * Requires an entry's key, id and title as strings.
 */
package app.exhibit;

public interface Titled {

    public String getKey();
    public String getId();
    public String getTitle();
}

package app.model;

/**
 * Common contract for list entries; equality and de-duplication compare getId.
 */
public interface Item {

    public String getUuid();

    /**
     *
     * @return never null, instead a new generated uuid if no other exists
     */
    public String ensureUuid();

    public boolean isTemporary();

    public String getId();

    public String getTitle();
}

/*
 * In-memory item with an editable title whose id and uuid are the same random UUID fixed at
 * construction.
 */
package app.model;

import java.util.UUID;

public final class LocalItem implements Item {

    final String uuid;

    private String title;

    public LocalItem(String title) {

        this.title = title;

        // Generated per instance, so two LocalItems with equal titles still have different ids.
        uuid = UUID.randomUUID().toString();
    }

    public String getUuid() {
        return uuid;
    }

    public String ensureUuid() {
        return uuid;
    }

    public void setTitle(String title) {

        this.title=title;
    }

    public boolean isTemporary() {
        return false;
    }

    public String getId() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }
}

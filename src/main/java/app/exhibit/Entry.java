/*
 * Base type for content entries: it holds the ids and sort fields and supplies defaults that
 * subclasses can override, namely the title as display title, always visible, and no related
 * items.
 */
package app.exhibit;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the entries read from the content database: its id, persistent id and sort order.
 */
public abstract class Entry {

    protected String id;
    protected String persistentId;
    protected String sortOrder;
    protected String sortPosition;

    public String getId() {

        return this.id;
    }

    public String getKey() {

        return this.persistentId;
    }

    public abstract String getTitle();

    public String getDisplayTitle() {

        return getTitle();
    }

    public String getPosition() {

        // A non-null sortPosition wins even when it is empty; only null falls back to sortOrder.
        return this.sortPosition != null ? this.sortPosition : this.sortOrder;
    }

    public boolean isVisible() {

        return true;
    }

    public List getRelatedItems() {

        return new ArrayList();
    }

    public List loadRelated() {

        return getRelatedItems();
    }
}

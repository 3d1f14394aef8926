/*
 * Adds a fixed creation date to a BaseRecord; the other three constructor values are passed to the
 * superclass unchanged.
 */
package app.favourites;

import java.util.Date;

public final class DatedItem extends BaseRecord {
    private final Date createdAt;

    public DatedItem(Integer integer, Integer integer1, String string, Date createdAt) {
        super(integer, integer1, string);

        this.createdAt = createdAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}

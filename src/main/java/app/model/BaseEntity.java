/*
 * Base for model entities that carry a string id, a lazily made UUID and pinned and expanded view
 * flags, and that compare equal by exact class and id. Subclasses supply the title and may
 * override copy.
 */
package app.model;

import android.text.TextUtils;

import java.util.UUID;

public abstract class BaseEntity implements Item {

    protected String itemId;
    protected String uuid = null;

    protected boolean pinned = false;
    protected boolean expanded = false;

    public String getId() {
        return itemId;
    }

    public String getUuid() {

        // Returns the id, not the uuid field, so it does not depend on whether ensureUuid has run.
        return getId();
    }

    public String ensureUuid() {

        // A null or empty uuid triggers generation once; later calls return the same value.
        if(TextUtils.isEmpty(uuid))
            this.uuid = UUID.randomUUID().toString();
        return uuid;
    }

    public boolean isTemporary() {
        return false;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void setPinned(boolean value)
    {
        pinned = value;
    }

    public void setExpanded(boolean value)
    {
        expanded = value;
    }

    @Override
    public boolean equals(Object o) {

        if(this == o) return true;
        // Exact class match, so a subclass instance never equals a parent-class instance with the
        // same id.
        if(o == null || getClass() != o.getClass()) return false;

        BaseEntity entity=(BaseEntity)o;
        // Ids are compared by content; a null id on either side throws NullPointerException.
        return entity.getId().contentEquals(this.getId());
    }

    public Item copy() {
        throw new UnsupportedOperationException(getClass().getName() + " cannot be copied");
    }

    public String joinLines(String a, String b)
    {
        return a+"\n"+b;
    };

    protected BaseEntity() { }

    public BaseEntity(BaseEntity entity) {

        // Copies only the id; uuid, pinned and expanded keep their defaults.
        this.itemId=entity.itemId;
    }
}

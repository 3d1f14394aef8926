/*
 * Entity carrying a sort key and an integer of flag bits, from which visibility, sync and delete
 * permissions are read. Its position and save go through the SyncManager singleton, keyed by
 * getKey, which resolves to the id. save also reports the change to analytics.
 */
package app.model;

import app.featureconfig.AppLog;
import app.oauth.SyncManager;
import app.util.AnalyticsTracker;

public abstract class FlaggedEntity extends BaseEntity implements OrderedItem {

    protected Integer sortKey;
    protected Integer flags = 0;

    public Integer getFlags() {
        return flags;
    }

    public void addFlag(int flag) {
        this.flags=flags|flag;
    }

    public boolean isVisible() {
        // Bit 256 hides the entity, 4096 blocks sync and 2048 blocks deletion; all start clear
        // since flags starts at 0.
        return !hasFlag(256);
    }

    public Class getType() {
        return this.getClass();
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    public String getKey() {
        return getUuid();
    }

    public int getPosition() {

        // Not stored locally; SyncManager is asked on each call.
        return SyncManager.getInstance().getStateOf(this);
    }

    public boolean hasFlag(int flag) {
        return (flag & flags)!=0;
    }

    public boolean isSyncable() {
        return !hasFlag(4096);
    }

    public boolean isDeletable() {
        return !hasFlag(2048);
    }

    public void clearFlag(int flag) {
        flags = flags & ~flag;
    }

    public Integer save() {

        Integer position=SyncManager.getInstance().setState(getKey(), getType(), getDisplayTitle());

        // Analytics failures are logged and swallowed so the position from SyncManager is still
        // returned.
        try {
            AnalyticsTracker.getInstance().trackFavoriteChange(this, position);
        }
        catch(Exception ex) {
            AppLog.logUnknownThrowable(ex);
        }

        return position;
    }

    protected FlaggedEntity() {

    }

    public FlaggedEntity(FlaggedEntity entity) {

        // The base constructor copies only the id, so pinned and expanded are not carried over.
        super(entity);

        this.sortKey=entity.sortKey;
        this.flags=entity.flags;
    }
}

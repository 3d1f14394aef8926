/*
 * Shared base for exhibit entries: adds subtitle, description and sort order, and sends cache
 * calls to SyncManager keyed by getDisplayName and the entity class of getType.
 */
package app.exhibit;

import app.favourites.EntityType;
import app.featureconfig.AppLog;
import app.oauth.SyncManager;
import app.util.AnalyticsTracker;

public abstract class BaseEntry extends Entry implements Exhibitable {

    protected String subtitle;
    protected String description;
    protected int sortOrder;

    public String getDisplayName() {

        return persistentId;
    }

    public int getCachedCount() {

        return SyncManager.getInstance().getStateById( getDisplayName(), getType().getEntityClass() );
    }

    /**
     * Stores the title through setState, reports the returned count to analytics, and still
     * returns that count if tracking throws.
     */
    public Integer getCachedValue() {

        final Integer favouriteCount = SyncManager.getInstance().setState( getDisplayName(), getType().getEntityClass(), getTitle() );
        try {

            AnalyticsTracker.getInstance().trackFavoriteItemChange( this, favouriteCount );
        }
        catch ( Exception e ) {

            AppLog.logUnknownThrowable( e );
        }

        return favouriteCount;
    }

    abstract public EntityType getType();
}

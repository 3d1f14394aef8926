/*
 * Adds visibility, display name, entity type and cached count to the Titled contract.
 */
package app.exhibit;

import app.favourites.EntityType;

public interface Exhibitable extends Titled {

    public boolean isVisible();
    public String getDisplayName();
    public EntityType getType();
    public int getCachedCount();
}

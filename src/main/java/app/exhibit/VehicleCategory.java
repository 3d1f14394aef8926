/*
 * Product subtype for vehicles. It is built by reading a full Product from the cursor and passing
 * its fields back into the Product constructor. It reports the VEHICLE entity type and loads
 * related vehicles from the shared database holder by its own id.
 */
package app.exhibit;

import android.database.Cursor;

import app.db.DatabaseHolder;
import app.favourites.EntityType;

import java.util.List;

public class VehicleCategory extends Product {
    private VehicleCategory(String id, String title, String hallNo, String stand, String info, String companyId, String mediaId, String logo, String web, String video, String videoZ, String product, String sequence, Integer flags) {
        super(id, title, hallNo, stand, info, companyId, mediaId, logo, web, video, videoZ, product, sequence, flags);
    }

    public static VehicleCategory vehicleFromCursor(Cursor cursor) {
        Product parent = Product.fromCursor(cursor);
        // Arguments go by position into the Product constructor, so their order must follow its
        // parameter order rather than the field names.
        return new VehicleCategory(parent.id, parent.title, parent.hall, parent.stand, parent.info, parent.firmaId, parent.persistentId, parent.logo, parent.web, parent.images, parent.imageTexts, parent.imageVersions, parent.sortPosition, parent.flags);
    }

    @Override
    public List getRelatedItems() {
        // Related items are looked up by this category's id each time; nothing is cached.
        return DatabaseHolder.INSTANCE.getVehiclesFor(this.id);
    }

    @Override
    public EntityType getType() {
        return EntityType.VEHICLE;
    }
}

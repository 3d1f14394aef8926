/*
 * Reuses the avatar row layout for vehicle items and changes only how the image file is found. The
 * vehicle's name is tried first, and the first entry of its pipe-separated image list is used only
 * when the name is empty. This is the reverse order of the product rule in the parent class.
 */
package app.list;

import android.text.TextUtils;
import android.view.View;

import app.model.Item;
import app.vehicle.Vehicle;

import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;

/**
 * Auto mit Bild, Titel und Untertitel
 */
public class DocumentRowHolder extends AvatarRowHolder {

    public DocumentRowHolder(View v) {
        super(v);
    }

    public static File resolveDocumentFile(Vehicle vehicle) {
        String imageName = vehicle.getName();
        if (TextUtils.isEmpty(imageName)) {
            String imageNames = vehicle.getImageNames();
            if (!TextUtils.isEmpty(imageNames)) {
                imageName = imageNames.split("\\|")[0];
            }
        }
        return FileStorage.INSTANCE.getVehicleFile(imageName);
    }

    @Override
    protected File getImageFile(Item item) {
        return resolveDocumentFile((Vehicle) item);
    }
}

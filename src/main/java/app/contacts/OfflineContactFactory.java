/*
 * Repository whose load returns the current user's contacts, taken through the application
 * instance, and which declares Contact as its entity type.
 */
package app.contacts;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;

import api.ApiBase;
import app.model.BaseRepository;
import app.model.Item;
import app.model.ViewMode;

public class OfflineContactFactory extends BaseRepository {

    @Override
    public ArrayList load(ViewMode viewMode) {
        return (ArrayList) ApiBase.getCurrentUser(EyeGuideCFApp.getInstance()).getContacts();
    }

    @Override
    public Item findById(ViewMode viewMode, String id) {
        return new Contact();
    }

    @Override
    public Class getEntityClass() {
        return Contact.class;
    }
}

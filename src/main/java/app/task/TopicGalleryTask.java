/*
 * Loads image file names for an exhibit off the UI thread and shows them in a subclass-supplied
 * gallery. SyncManager is asked with the exhibit's display name and its type's entity class.
 * onPostExecute fills and reveals the gallery, or hides it when no names were found.
 */
package app.task;

import app.cursorlist.GalleryAdapter;
import app.exhibit.Exhibit;
import app.exhibit.Exhibitable;
import app.oauth.SyncManager;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;

public abstract class TopicGalleryTask extends AsyncTask<Exhibit, Void, String[]>
{
    protected String[] loadImages(Exhibit... params)
    {
        // Only the first exhibit is read, and its display name rather than an id serves as the
        // lookup key.
        Exhibitable subEntity = params[0];

        return SyncManager.getInstance().getFileNames(subEntity.getDisplayName(), subEntity.getType().getEntityClass());
    }

    protected void showImages(String[] imagePaths)
    {
        // A null or empty result hides the gallery but leaves the container's visibility
        // unchanged.
        if (imagePaths != null && imagePaths.length > 0) {
            getGallery().setAdapter(new GalleryAdapter(imagePaths));
            getGallery().setVisibility(View.VISIBLE);
            if (this.getContainer() != null) {
                this.getContainer().setVisibility(View.VISIBLE);
            }
        } else {
            getGallery().setVisibility(View.GONE);
        }
    }

    @Override
    protected String[] doInBackground(Exhibit... params)
    {
        return loadImages(params);
    }

    @Override
    protected void onPostExecute(String[] result)
    {
        showImages(result);
    }

    public abstract EyeGuideCFGallery getGallery();

    public abstract ViewGroup getContainer();
}

/*
 * Loads an entity's image file names off the UI thread and shows them in a gallery. doInBackground
 * asks SyncManager for the file names of the first entity, using its key and type. onPostExecute
 * runs on the UI thread and fills the gallery the subclass supplies, or hides it when nothing came
 * back.
 */
package app.task;

import app.cursorlist.GalleryAdapter;
import app.model.FlaggedEntity;
import app.oauth.SyncManager;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;

public abstract class ItemGalleryTask extends AsyncTask<FlaggedEntity, Void, String[]>
{
    protected String[] loadImages(FlaggedEntity... params)
    {
        // Only the first entity is read; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        FlaggedEntity entity = params[0];

        return SyncManager.getInstance().getFileNames(entity.getKey(),entity.getType());
    }

    protected void showImages(String[] imagePaths)
    {
        // A null or empty result hides the gallery and leaves the container's visibility
        // unchanged.
        if (imagePaths != null && imagePaths.length > 0) {
            getGallery().setAdapter(new GalleryAdapter(imagePaths));
            getGallery().setVisibility(View.VISIBLE);
            if (this.getContainer() != null)
            {
                this.getContainer().setVisibility(View.VISIBLE);
            }
        } else {
            getGallery().setVisibility(View.GONE);
        }
    }

    @Override
    protected String[] doInBackground(FlaggedEntity... params)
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

/*
 * Handles a tap in a gallery: it reads the tapped picture's path from the GalleryAdapter and asks
 * the hosting context to open that path's zoomable page uri through
 * BaseWebFragment.EgcfFragmentListener.openUri.
 */
package app.gallery;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import app.cursorlist.GalleryAdapter;
import app.util.AppUris;
import app.web.BaseWebFragment;

/**
 * Opens the tapped picture of a detail page's gallery full size, zoomable.
 */
public class GalleryItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        Context context = parent.getContext();
        // Both checks must pass: if the adapter is not a GalleryAdapter, or the view's context
        // does not implement the listener (e.g. a wrapped context), the tap is silently ignored.
        if (adapter instanceof GalleryAdapter && context instanceof BaseWebFragment.EgcfFragmentListener) {
            String path = ((GalleryAdapter) adapter).getPath(position);
            ((BaseWebFragment.EgcfFragmentListener) context).openUri(AppUris.zoomablePageUri(path));
        }
    }
}

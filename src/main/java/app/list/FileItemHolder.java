/*
 * Binds a FileItem into a row with a title, the last segment of its path and a thumbnail resolved
 * to a local file. The thumbnail is loaded asynchronously when it is not in the image cache. The
 * row has no mode image and no flag handling.
 */
package app.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import app.model.Item;
import app.download.FileItem;

import java.io.File;

/**
 * View-Handler for file-items
 */
public final class FileItemHolder extends BaseItemHolder {

    final ImageView thumbnail;

    final ImageView image;
    final TextView title;
    final TextView subtitle;

    public FileItemHolder(View itemView) {
        super(itemView, 11);
        image = (ImageView) itemView.findViewById(R.id.static_ui_element_listitem_file_image);
        title = (TextView) itemView.findViewById(R.id.static_ui_element_listitem_file_title);
        subtitle = (TextView) itemView.findViewById(R.id.static_ui_element_listitem_file_description);
        thumbnail = (ImageView) itemView.findViewById(R.id.file_icon_item);
    }

    private File resolveFile(FileItem item) {
        final String mediaUri = item.getMediaUri();
        return FileStorage.INSTANCE.getThumbnailFile(mediaUri);
    }

    @Override
    protected void loadImage(Item item) {
        ListItemUtils.loadFileInto(resolveFile((FileItem) item), image);
    }

    @Override
    public void bind(Item item) {
        FileItem fileItem = (FileItem) item;
        final File localPath = resolveFile(fileItem);

        title.setText(fileItem.getTitle());

        // Only the last path segment is shown; for a path /a/b/docs the subtitle is docs.
        final File mediaDirectory = new File(fileItem.getPath());
        subtitle.setText(mediaDirectory.getName());

        if (localPath == null) {
            image.setVisibility(View.GONE);
        } else {
            // When a path exists, loadFileInto decides visibility: the image stays hidden on a
            // cache miss until the async load calls loadImage.
            boolean loaded = ListItemUtils.loadFileInto(localPath, image);
            if (!loaded) {
                loadImageAsync(localPath, fileItem);
            }
        }

    }

    /**
     * Exposed for callers; bind itself never touches it.
     */
    public final ImageView getThumbnail() {
        return thumbnail;
    }

}

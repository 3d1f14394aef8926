package app.list;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.R;
import de.teldatix.android.eyeguidecf.views.GradientTextView;

import app.agenda.Lecture;
import app.model.FlaggedEntity;
import app.oauth.SyncManager;

import java.io.File;

/**
 * Static helpers only; never instantiated.
 */
public abstract class ListItemUtils {

    /**
     * Maps a flag position to an icon resource; position is unboxed, so null throws. Unlisted
     * positions give the default flag when favorite, else -1 for no icon.
     */
    public static int iconResource(FlaggedEntity entity, Integer position, boolean favorite) {
        switch (position) {
            case 4:
                return R.drawable.ic_touchlist;
            case 8:
                // For Lecture entities, four positions depend on the talk reminder setting. With
                // reminders off, each position falls back to the icon of the position 4 lower,
                // e.g. 24 uses the icon of 20.
                if (entity instanceof Lecture) {
                    if (SyncManager.getInstance().isTalkRemindersEnabled())
                        return R.drawable.ic_irow_event_alarm;
                    else
                        return R.drawable.ic_touchlist;
                } else
                    return R.drawable.ic_irow_event_checkmarkactive;
            case 18:
                return R.drawable.ic_irow_event_accepted;
            case 20:
                return R.drawable.ic_pendingfilteractive;
            case 24:
                if (entity instanceof Lecture) {
                    if (SyncManager.getInstance().isTalkRemindersEnabled())
                        return R.drawable.ic_irow_event_pend;
                    else
                        return R.drawable.ic_pendingfilteractive;
                } else
                    return R.drawable.ic_irow_event_checkmark;
            case 34:
                return R.drawable.ic_irow_event_inbox;
            case 36:
                return R.drawable.ic_favoritesfilteractive;
            case 40:
                if (entity instanceof Lecture) {
                    if (SyncManager.getInstance().isTalkRemindersEnabled())
                        return R.drawable.ic_irow_event_archive;
                    else
                        return R.drawable.ic_favoritesfilteractive;
                } else
                    return R.drawable.ic_irow_event_archiveicon;
            case 50:
                return R.drawable.ic_irow_event_requestsprocent;
            case 52:
                return R.drawable.ic_visitedfilteractive;
            case 56:
                if (entity instanceof Lecture) {
                    if (SyncManager.getInstance().isTalkRemindersEnabled())
                        return R.drawable.ic_irow_event_calendar;
                    else
                        return R.drawable.ic_visitedfilteractive;
                } else
                    return R.drawable.ic_irow_event_calendaricon;
            default:
                if (favorite) {
                    return R.drawable.flagicon_default;
                } else {
                    // -1 is the no-icon sentinel and never a valid resource id; showIcon checks
                    // for it.
                    return -1;
                }
        }
    }

    public static int getIconResource(FlaggedEntity entity, boolean favorite) {
        return iconResource(entity, entity.getPosition(), favorite);
    }

    /**
     * Creates a marker icon acording to the list item content
     */
    public static void showIcon(ImageView view, FlaggedEntity entity, boolean favorite) {
        int resourceId = getIconResource(entity, favorite);
        // Valid resource ids are positive, so -1 hides the view.
        if (resourceId > 0) {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(resourceId);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text of the specified TextView to the given charSequence.
     * If it's null or empty, the view will be hidden.
     */
    public static void setTextOrHide(final CharSequence charSequence, TextView targetView) {
        // TextUtils.isEmpty treats null and zero length as empty; whitespace-only text is still
        // shown.
        if (!TextUtils.isEmpty(charSequence)) {
            targetView.setText(charSequence);
            targetView.setVisibility(View.VISIBLE);
        } else {
            targetView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text of the specified GradientTextView to the given charSequence.
     * If it's null or empty, the view will be hidden.
     */
    public static void setGradientTextOrHide(final CharSequence charSequence, GradientTextView targetView) {
        if (!TextUtils.isEmpty(charSequence)) {
            // toString drops any spans on the text.
            targetView.setText(charSequence.toString());
            targetView.setVisibility(View.VISIBLE);
        } else {
            targetView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the image of the specified ImageView to the given bitmap.
     * If it's null or recycled, the view will be hidden.
     */
    private static boolean setBitmapOrHide(final Bitmap bitmap, ImageView targetView) {
        // A recycled bitmap cannot be drawn. The old image is also cleared when hiding, so the
        // view holds no earlier bitmap.
        if (bitmap == null || bitmap.isRecycled()) {
            targetView.setImageBitmap(null);
            targetView.setVisibility(View.GONE);
            return false;
        } else {
            targetView.setImageBitmap(null);
            targetView.setVisibility(View.VISIBLE);
            targetView.setImageBitmap(bitmap);
            return true;
        }
    }

    /**
     * Loads the image at the given local path into the {@code imageView}.
     * If the path does not represent a valid image, the image view will be hidden.
     *
     * @return {@code false} if the image cannot be found in the image cache
     */
    public static boolean loadFileInto(File localPath, ImageView imageView) {
        EyeGuideCFApp app = EyeGuideCFApp.getInstance();
        // Synchronous cache lookup only. false on a miss lets the caller start an async load,
        // while the view stays hidden.
        final Bitmap image = app.getImageCache().getBitmap(localPath);

        return setBitmapOrHide(image, imageView);
    }

    /**
     * Same contract as loadFileInto, with the cached bitmap scaled to the target size.
     */
    public static boolean loadScaledInto(File localPath, ImageView imageView, final int targetXSize, final int targetYSize) {
        EyeGuideCFApp app = EyeGuideCFApp.getInstance();
        final Bitmap image = app.getImageCache().getScaledBitmap(localPath, targetXSize, targetYSize);

        return setBitmapOrHide(image, imageView);
    }

}

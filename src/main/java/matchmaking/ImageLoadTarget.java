/*
 * A Glide target that finishes saving a vCard profile once an image load ends. On success the
 * bitmap is handed to PhotoCompressTask, which adds it to the card as a photo before saving. On
 * failure, ImageRefreshTask saves the card without a photo. Both run on the UI thread of the
 * fragment's activity and are skipped when the fragment has no activity.
 */
package matchmaking;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import ezvcard.VCard;

class ImageLoadTarget extends CustomTarget {
    final MatchmakingFragment fragment;
    final VCard card;
    final boolean flag;
    final String text;

    ImageLoadTarget(MatchmakingFragment fragment, VCard card, boolean flag, String text){
        this.fragment = fragment;
        this.card = card;
        this.flag = flag;
        this.text = text;
    }

    @Override
    public void onResourceReady(final Object data, Transition filter) {
        showBitmap((Bitmap)data, filter);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new ImageRefreshTask(this));
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    public void showBitmap(final Bitmap bitmap, Transition loadedFrom) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new PhotoCompressTask(this, bitmap));
        }
    }
}

package matchmaking;

import I.g_2;

import J.b_2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import ezvcard.VCard;

class ImageLoadTarget extends g_2 {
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
    public void c(final Object data, b_2 filter) {
        showBitmap((Bitmap)data, filter);
    }

    @Override
    public void e(Drawable errorDrawable) {
        super.e(errorDrawable);
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new ImageRefreshTask(this));
        }
    }

    public void showBitmap(final Bitmap bitmap, b_2 loadedFrom) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new PhotoCompressTask(this, bitmap));
        }
    }
}

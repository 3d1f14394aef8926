/*
 * Encodes the loaded bitmap as JPEG at quality 100, adds the bytes to the target's vCard as a
 * photo, then saves the card through the fragment with the target's flag and text.
 */
package matchmaking;

import android.graphics.Bitmap;

import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;

import java.io.ByteArrayOutputStream;

class PhotoCompressTask implements Runnable {
    final ImageLoadTarget target;
    final Bitmap bitmap;

    PhotoCompressTask(ImageLoadTarget target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
        byte[] bytes = buffer.toByteArray();
        target.card.addPhoto(new Photo(bytes, ImageType.JPEG));
        target.fragment.saveProfile(target.card, target.flag, target.text);
    }
}

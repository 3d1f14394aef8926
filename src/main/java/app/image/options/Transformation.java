/*
 * Key that also turns a Resource into another one at a given output size.
 */
package app.image.options;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

public interface Transformation extends Key {

    Resource transform(Context context, Resource resource, int outWidth, int outHeight);
}

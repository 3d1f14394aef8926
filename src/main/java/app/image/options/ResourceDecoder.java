/*
 * Decoder that first checks whether it accepts a model, then decodes it to a sized Resource.
 */
package app.image.options;

import java.io.IOException;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceDecoder {

    boolean handles(Object model, Options options) throws IOException;

    Resource decode(Object model, int outWidth, int outHeight, Options options) throws IOException;
}

package app.buffer;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Resource;

/**
 * A simple wrapper class that provides access to a byte array including {@link #getSize()}.
 */
public class ByteArrayResource implements Resource {
    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        // Null is rejected here, so get and getSize never see a null array.
        this.data = Preconditions.checkNotNull(data);
    }

    /**
     * Nothing to release; the array is simply left to the garbage collector.
     */
    @Override
    public void recycle() {
        // no-op
    }

    @Override
    public byte[] get() {
        return data;
    }

    @Override
    public Class getResourceClass() {
        return byte[].class;
    }

    @Override
    public int getSize() {
        return data.length;
    }
}

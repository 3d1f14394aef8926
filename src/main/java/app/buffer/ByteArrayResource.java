package app.buffer;

import maps.Preconditions;

import resource.Resource;

/**
 * A simple wrapper class that provides access to a byte array including {@link #size()}.
 */
public class ByteArrayResource implements Resource {
    private final byte[] data;

    public ByteArrayResource(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public void release() {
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
    public int size() {
        return data.length;
    }
}

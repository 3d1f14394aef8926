/*
 * Lets a ByteBuffer be read again from its start: rewindAndGet moves the buffer's position back to
 * 0 and returns the same instance. The nested factory declares ByteBuffer as its data class and
 * wraps each buffer it is given.
 */
package app.buffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.data.DataRewinder;

public class RewindableByteBuffer implements DataRewinder {

    private final ByteBuffer buffer;

    public RewindableByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Factory for producing {@link RewindableByteBuffer RewindableByteBuffers} from
     * {@link java.nio.ByteBuffer ByteBuffers}.
     */
    public static class RewindableByteBufferFactory implements Factory {
        @Override
        public Class getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder build(Object data) {
            return create((ByteBuffer) data);
        }

        public DataRewinder create(ByteBuffer data) {
            return new RewindableByteBuffer(data);
        }

    }
}

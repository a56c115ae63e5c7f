/*
 * Collects incoming chunks into one ByteBuffer with a fixed final capacity, starting empty and
 * growing at least twofold up to that capacity; getBuffer widens it to full size and returns it
 * rewound to position zero.
 */
package connection.transfer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ReceiveBuffer {

    private ByteBuffer buffer;

    private final int capacity;

    public ReceiveBuffer(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity must not be negative: " + capacity);
        }
        this.capacity = capacity;
        this.buffer = ByteBuffer.allocate(0);
    }

    public void put(ByteBuffer data) {
        int available = capacity - buffer.position();
        // A chunk that would pass capacity is rejected whole, and nothing is copied.
        if (available < data.remaining()) {
            throw new IllegalArgumentException("data contains " + data.remaining() +
                    " additional bytes, can consume " + available + " bytes maximum.");
        }
        ensureCapacity(buffer.position() + data.remaining());
        buffer.put(data);
    }

    public ByteBuffer getBuffer() {
        ensureCapacity(capacity);
        ((Buffer) buffer).rewind();
        return buffer;
    }

    private void ensureCapacity(int required) {
        if (required <= buffer.capacity()) {
            return;
        }
        // Example with capacity 100: two 10-byte chunks grow it to 10 and then 20; a 5-byte chunk
        // needs 25, doubling gives 40, so it grows to 40. The long math keeps doubling from
        // overflowing.
        int newCapacity = (int) Math.min(capacity, Math.max((long) required, 2L * buffer.capacity()));
        ByteBuffer grown = ByteBuffer.allocate(newCapacity);
        ((Buffer) buffer).flip();
        // The flip just before limits the copy to the bytes already written.
        grown.put(buffer);
        buffer = grown;
    }
}

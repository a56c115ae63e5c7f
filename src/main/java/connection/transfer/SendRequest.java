package connection.transfer;

import java.nio.ByteBuffer;

/** The data of a send: its length, and pieces of it read by offset. */
public class SendRequest {
    private final ByteBuffer data;

    public SendRequest(ByteBuffer data) {
        this.data = data.duplicate();
    }

    public int getLength() {
        return data.remaining();
    }

    public ByteBuffer read(int offset, int length) {
        ByteBuffer piece = data.duplicate();
        piece.position(data.position() + offset);
        piece.limit(data.position() + offset + length);
        return piece.slice();
    }
}

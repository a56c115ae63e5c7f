package connection.transfer;

import connection.Connection;
import connection.transfer.packet.DataChunk;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The OutgoingTransfer class represents a transfer initiated on the local.
 * Outgoing transfers are created by {@link Connection#send}.
 *
 */
public class OutgoingTransfer extends Transfer {

    private Connection.BufferSource bufferSource;

    public OutgoingTransfer(Endpoint endpoint, int length, Connection.BufferSource bufferSource, UUID uuid) {
        super(endpoint, length, uuid);
        this.bufferSource = bufferSource;
    }

    public Connection.BufferSource getBufferSource() {
        return bufferSource;
    }


    DataChunk readChunk(int maxSize) {
        final int remainingBytes = Math.min(getLength() - getProgress(), maxSize - 4); // Reserve 4 bytes.
        ByteBuffer buffer = getBufferSource().read(getProgress(), remainingBytes);
        DataChunk result = new DataChunk(buffer);
        advance(remainingBytes);
        return result;
    }
}

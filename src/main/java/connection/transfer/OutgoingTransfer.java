package connection.transfer;

import connection.Connection;
import connection.transfer.packet.DataChunk;
import mesh.p2p.lib.transport.core.channel.SendFuture;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The OutgoingTransfer class represents a transfer initiated on the local.
 * Outgoing transfers are created by {@link Connection#send}.
 *
 */
public class OutgoingTransfer extends Transfer implements SendFuture {

    private Connection.BufferSource bufferSource;

    public OutgoingTransfer(Endpoint endpoint, int length, Connection.BufferSource bufferSource, UUID uuid) {
        super(endpoint, length, uuid);
        this.bufferSource = bufferSource;
    }

    public Connection.BufferSource getBufferSource() {
        return bufferSource;
    }


    /** Tells the listener once all the data is sent. */
    @Override
    public void addListener(SendFuture.Listener listener) {
        // If the transfer is already complete, the listener runs at once. Otherwise it replaces
        // any completion listener set earlier, because Transfer holds only one.
        if (isCompleted()) {
            listener.onComplete(this);
        } else {
            setCompletionListener(t -> listener.onComplete(this));
        }
    }

    DataChunk readChunk(int maxSize) {
        // Payload per chunk is at most maxSize - 4. For example, length 10, progress 4 and maxSize
        // 8 give 4 bytes.
        final int remainingBytes = Math.min(getLength() - getProgress(), maxSize - 4); // Reserve 4 bytes.
        ByteBuffer buffer = getBufferSource().read(getProgress(), remainingBytes);
        DataChunk result = new DataChunk(buffer);
        // Advancing after the read keeps the source offset at the old progress; reaching the
        // length finishes the transfer.
        advance(remainingBytes);
        return result;
    }
}

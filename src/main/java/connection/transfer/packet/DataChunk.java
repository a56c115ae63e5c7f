/*
 * Wraps a buffer as the payload of a DATA packet.
 */
package connection.transfer.packet;

import connection.protocol.PacketType;

import java.nio.ByteBuffer;

/** A piece of a transfer's data. */
public class DataChunk extends Packet {
    private final ByteBuffer data;

    public DataChunk(ByteBuffer data) {
        this.data = data;
    }

    @Override
    public PacketType getType() {
        return PacketType.DATA;
    }

    @Override
    public ByteBuffer getPayload() {
        // A duplicate shares the bytes but has its own position, so reading the payload leaves the
        // chunk's buffer as it was and the chunk can be read again.
        return data.duplicate();
    }
}

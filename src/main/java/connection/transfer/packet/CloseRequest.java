package connection.transfer.packet;

import connection.protocol.PacketType;

import java.nio.ByteBuffer;

/** Asks the peers to close the channel (the reconnect handshake's first step). */
public class CloseRequest extends Packet {
    @Override
    public PacketType getType() {
        return PacketType.CLOSE_REQUEST;
    }

    @Override
    public ByteBuffer getPayload() {
        return ByteBuffer.allocate(0);
    }
}

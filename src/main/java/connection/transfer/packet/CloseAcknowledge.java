package connection.transfer.packet;

import connection.protocol.PacketType;

import java.nio.ByteBuffer;

/** Answers a close request (the reconnect handshake's acceptor side). */
public class CloseAcknowledge extends Packet {
    @Override
    public PacketType getType() {
        return PacketType.CLOSE_ACKNOWLEDGE;
    }

    @Override
    public ByteBuffer getPayload() {
        return ByteBuffer.allocate(0);
    }
}

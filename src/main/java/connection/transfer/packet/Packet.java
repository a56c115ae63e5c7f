package connection.transfer.packet;

import connection.protocol.PacketType;

import java.nio.ByteBuffer;

/** A packet sent on a channel: its type and its payload. */
public abstract class Packet {
    public abstract PacketType getType();

    public abstract ByteBuffer getPayload();
}

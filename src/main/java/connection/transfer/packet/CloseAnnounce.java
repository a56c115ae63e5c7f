package connection.transfer.packet;

import connection.protocol.PacketType;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Announces a peer's session id during the close handshake. */
public class CloseAnnounce extends Packet {
    public final UUID uuid;

    public CloseAnnounce(UUID uuid) {
        this.uuid = uuid;
    }

    /** Reads the session id from a payload; a payload without one gives an announce with no id. */
    public static CloseAnnounce parse(ByteBuffer data) {
        if (data == null || data.remaining() < 16) {
            return new CloseAnnounce(null);
        }
        ByteBuffer b = data.duplicate();
        return new CloseAnnounce(new UUID(b.getLong(), b.getLong()));
    }

    @Override
    public PacketType getType() {
        return PacketType.CLOSE_ANNOUNCE;
    }

    @Override
    public ByteBuffer getPayload() {
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        b.flip();
        return b;
    }
}

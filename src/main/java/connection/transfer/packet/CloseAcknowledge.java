package connection.transfer.packet;

import connection.protocol.PacketType;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Answers a close announce with the sender's session id, in an announce's payload (the handshake's last step);
 * the acceptor's first one carries none.
 */
public class CloseAcknowledge extends CloseAnnounce {
    public CloseAcknowledge() {
        this(null);
    }

    public CloseAcknowledge(UUID uuid) {
        super(uuid);
    }

    @Override
    public PacketType getType() {
        return PacketType.CLOSE_ACKNOWLEDGE;
    }

    @Override
    public ByteBuffer getPayload() {
        return uuid == null ? ByteBuffer.allocate(0) : super.getPayload();
    }
}

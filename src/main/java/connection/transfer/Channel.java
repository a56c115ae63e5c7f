package connection.transfer;

import connection.peer.Peer;
import connection.protocol.PacketType;
import connection.transfer.packet.Packet;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * A link to one or more peers over some transport: packets go out with send(), and listeners get the packets
 * of the types they expect and the link's open/close events. It is also the endpoint of the transfers on it.
 */
public interface Channel extends Endpoint {
    Set<Peer> getPeers();

    void addListener(ChannelListener listener);

    void send(Packet packet);

    boolean isOpen();

    void close();

    interface ChannelListener {
        /** The packet types this listener handles. */
        Set<PacketType> getExpectedPeers();

        void handlePacket(ByteBuffer data, PacketType type);

        void onOpen(Channel channel);

        void onClose(Channel channel);

        void onError(Channel channel);

        void onHandshake(Channel channel);
    }
}

/*
 * Runs a close handshake and reconnect attempts over one Channel, listening for three packet
 * types. start sends a CloseRequest from the initiator or a CloseAcknowledge otherwise. A
 * CloseRequest is answered with a CloseAnnounce and a CloseAnnounce with a CloseAcknowledge, each
 * carrying the session id, and acknowledgements are gathered until their senders match the
 * expected peers, at which point the channel is closed. Channel open and close events drive the
 * Backoff, which calls retry, and are reported through ReconnectCallbacks, which must be set
 * before any packet or event arrives.
 */
package connection.transfer;

import connection.protocol.PacketType;
import connection.transfer.packet.CloseAcknowledge;
import connection.transfer.packet.CloseAnnounce;
import connection.transfer.packet.CloseRequest;
import connection.util.Backoff;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * The ReconnectHandler class implements Connection's reconnect logic.
 *
 */
public class ReconnectHandler implements Channel.ChannelListener {

    private ReconnectCallbacks connectListener;

    /**
     * Counts reconnect tries since the last open or close; both reset it.
     */
    private int attempts = 0;

    /**
     * Peer ids taken from acknowledgements so far; cleared once it matches expectedPeers.
     */
    private final Set<UUID> receivedAnnounces = new HashSet<>();

    private final Channel channel;

    private final PeerEventListener peerCallbacks;

    private final UUID sessionId;

    private final Set<UUID> expectedPeers;

    private final Backoff backoff;

    /**
     * Set by any of the three close packets and not reset here; it decides whether onOpen reports
     * a connection or, for the initiator, starts the backoff.
     */
    private boolean closing;

    private final boolean initiator;

    /**
     * Creates a new ReconnectHandler which uses the channel for communication.
     *
     * @param channel own channel.
     * @param peerCallbacks callbacks for related events.
     * @param sessionId own session id.
     * @param expectedPeers uuids of the peers whose acknowledgements are expected.
     * @param initiator true if this handler is initiator, false if acceptor.
     */
    public ReconnectHandler(Channel channel, PeerEventListener peerCallbacks, UUID sessionId,
                            Set<UUID> expectedPeers, boolean initiator, Executor executor) {
        this.channel = channel;
        this.peerCallbacks = peerCallbacks;
        this.sessionId = sessionId;
        this.expectedPeers = expectedPeers;
        this.closing = false;
        this.initiator = initiator;
        // The Backoff calls retry, so each of its runs makes one counted attempt.
        backoff = new Backoff(new Runnable() {
            @Override
            public void run() {
                retry();
            }
        }, 2.0, 1.0, executor);
        // Registers for packets and open and close events, so the handler is live from
        // construction.
        channel.addListener(this);
    }

    /**
     * Sends a CloseRequest if we are initiator, a CloseAcknowledge otherwise.
     */
    public void start() {
        if (initiator) {
            channel.send(new CloseRequest());
        } else {
            channel.send(new CloseAcknowledge());
        }
    }

    /**
     * Attempts to reconnect unless the channel is open. Gives up after 8 attempts.
     */
    public void retry() {
        // Returns without counting, so an open channel never uses up attempts.
        if (channel.isOpen()) {
            // If we are connected, do nothing.
            return;
        }
        attempts++;
        // Calls one to eight start the backoff and report reconnecting, with a line printed from
        // the second on; the ninth call stops the backoff and reports an error instead.
        if (attempts > 8) {
            backoff.stop();
            connectListener.onError();
        } else {
            if (attempts > 1) {
                System.out.println("Attempting to connect (try " + attempts + ")...");
            }
            backoff.start();
            peerCallbacks.onReconnecting(channel);
        }
    }

    public void setConnectListener(ReconnectCallbacks connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public Set<PacketType> getExpectedPeers() {
        // Despite the name, returns the packet types this listener receives, as a new set on each
        // call.
        return new HashSet<>(Arrays.asList(PacketType.CLOSE_REQUEST, PacketType.CLOSE_ANNOUNCE,
                PacketType.CLOSE_ACKNOWLEDGE));
    }

    @Override
    public void handlePacket(ByteBuffer data, PacketType type) {
        switch (type) {
            case CLOSE_REQUEST:
                onCloseRequest();
                break;
            case CLOSE_ANNOUNCE:
                onCloseAnnounce();
                break;
            case CLOSE_ACKNOWLEDGE:
                // The acknowledgement payload is read with CloseAnnounce.parse to get the sender
                // id.
                onCloseAcknowledge(CloseAnnounce.parse(data));
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public void onOpen(Channel channel) {
        // Clearing the count on open means a later loss starts again from one.
        attempts = 0;
        if (closing) {
            backoff.stop();
            peerCallbacks.onConnected(this.channel);
            connectListener.onConnect();
        } else if (initiator) {
            backoff.start();
        }
    }

    @Override
    public void onClose(Channel channel) {
        backoff.stop();
        attempts = 0;
        connectListener.onDisconnect();
    }

    @Override
    public void onError(Channel channel) {

    }

    @Override
    public void onHandshake(Channel channel) {

    }

    private void onCloseRequest() {
        closing = true;
        channel.send(new CloseAnnounce(sessionId));
    }

    private void onCloseAnnounce() {
        closing = true;
        channel.send(new CloseAcknowledge(sessionId));
    }

    /**
     * Closes the channel once acknowledgements from all expected peers have been received.
     */
    private void onCloseAcknowledge(CloseAnnounce acknowledge) {
        closing = true;
        // Null ids are skipped, and a repeated id changes nothing. Example: with expected {A, B},
        // after A the set is {A} and nothing happens; after B it equals {A, B}, so it is cleared
        // and the channel closes.
        if (acknowledge.uuid != null) receivedAnnounces.add(acknowledge.uuid);
        if (receivedAnnounces.equals(expectedPeers)) {
            receivedAnnounces.clear();
            channel.close();
        }
    }

    public interface PeerEventListener {
        public void onConnected(Channel channel);
        public void onReconnecting(Channel channel);
    }

    public interface ReconnectCallbacks {
        public void onError();
        public void onDisconnect();
        public void onConnect();
    }
}

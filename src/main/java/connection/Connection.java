package connection;

import connection.peer.Peer;
import connection.transfer.Channel;
import connection.transfer.IncomingTransfer;
import connection.transfer.OutgoingTransfer;
import connection.transfer.ReconnectHandler;
import connection.transfer.SendRequest;
import connection.transfer.TransferRegistry;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * The Connection class represents a link to another peer.
 */
public class Connection {

    private boolean connected = false;

    /**
     * Held as a field so the registry is given this one listener instance.
     */
    private TransferRegistry.IncomingTransferListener transferRegistryListener = this::handleTransfer;

    /**
     * Turns reconnect events into the connected flag and the matching public listener call.
     */
    private ReconnectHandler.ReconnectCallbacks reconnectCallbacks = new ReconnectHandler.ReconnectCallbacks() {
        @Override
        public void onError() {
            handleError();
        }

        @Override
        public void onDisconnect() {
            handleDisconnect();
        }

        @Override
        public void onConnect() {
            handleConnect();
        }
    };

    private TransferRegistry transferRegistry;

    private ReconnectHandler reconnectHandler;

    private ConnectListener connectListener;

    private TransferListener transferListener;

    private DataListener dataListener;

    private DisconnectListener disconnectListener;

    private ErrorListener errorListener;

    private ChannelListener channelListener;

    private final Channel channel;

    Connection(Channel channel, UUID sessionId, Executor executor, boolean initiator,
               ReconnectHandler.PeerEventListener peerListener) {
        this.channel = channel;
        transferRegistry = new TransferRegistry(channel);
        // Peer uuids are captured once, here. The reconnect handler waits for acknowledgements
        // from exactly this set, so peers added to the channel later are not waited for.
        Set<UUID> uuids = new HashSet<>();
        for (Peer peer : channel.getPeers()) {
            uuids.add(peer.getUuid());
        }
        reconnectHandler = new ReconnectHandler(channel, peerListener, sessionId, uuids, initiator, executor);
        transferRegistry.setIncomingTransferListener(transferRegistryListener);
        reconnectHandler.setConnectListener(reconnectCallbacks);
    }


    /**
     * @return <code>true</code> if there currently exists a valid connection to the remote peer.
     */
    public boolean isConnected() {
        return connected;
    }


    public void start() {
        // The flag is cleared before starting and becomes true only when the reconnect handler
        // reports onConnect.
        connected = false;
        reconnectHandler.start();
    }


    /**
     *  Triggers a (re)connect attempt.
     */
    public void retry() {
        reconnectHandler.retry();
    }

    /**
     * Transfers a given byte buffer to the connected peers.
     *
     * @param data the data to transfer.
     * @return the new {@link OutgoingTransfer} instance which tracks the transfer's status.
     */
    public OutgoingTransfer send(ByteBuffer data) {
        // SendRequest reports the length to send, and its read method acts as the BufferSource for
        // those bytes.
        final SendRequest request = new SendRequest(data);
        return send(request.getLength(), request::read);
    }


    /**
     * Transfers length bytes from the data source to the connected peers.
     *
     * @param length the length of the transfer.
     * @param bufferSource the object which will provide the transfer's data.
     * @return the new {@link OutgoingTransfer} instance which tracks the transfer's status.
     */
    public OutgoingTransfer send(int length, BufferSource bufferSource) {
        return transferRegistry.send(length, bufferSource);
    }


    /**
     * A transfer listener wins over a data listener. With only a data listener, the payload is
     * delivered once, after the transfer completes. With neither set, the transfer is only logged
     * and its data has no receiver.
     */
    private void handleTransfer(IncomingTransfer transfer) {
        if (transferListener != null) {
            transferListener.onTransfer(this, transfer);
        } else if (dataListener != null) {
            transfer.setCompleteDataListener((t, b) -> dataListener.onData(this, b));
        } else {
            System.err.println("You need to set either onTransfer or onData on connection " + this);
        }
    }


    private void handleConnect() {
        connected = true;
        if (connectListener != null) {
            connectListener.onConnect(this);
        }
    }

    private void handleDisconnect() {
        connected = false;
        if (disconnectListener != null) {
            disconnectListener.onDisconnect(this);
        }
    }

    private void handleError() {
        // An error means reconnecting gave up, so the flag drops just as it does on disconnect.
        connected = false;
        if (errorListener != null) {
            errorListener.onError(this, "The connection was closed unexpectedly and could not be reestablished.");
        }
    }

    /** The remote peers' ids, for logs. */
    public String getAddress() {
        // Ids are joined with commas and no leading separator: two peers give "a,b", and no peers
        // give an empty string.
        StringBuilder sb = new StringBuilder();
        for (Peer peer : channel.getPeers()) {
            sb.append(sb.length() == 0 ? "" : ",").append(peer.getUuid());
        }
        return sb.toString();
    }

    /** Gets the data channel of this connection: the data of each transfer received goes to its handler. */
    public void setChannelListener(ChannelListener channelListener) {
        // The listener is called at once, inside this setter. Setting a data handler on the
        // channel it receives replaces dataListener, which is only used while no transfer listener
        // is set.
        this.channelListener = channelListener;
        channelListener.onChannelOpened(this, new mesh.p2p.lib.transport.core.channel.Channel() {
            @Override
            public void setDataHandler(DataHandler handler) {
                // Here `this` is the anonymous channel, so the handler is passed that channel
                // rather than this Connection.
                dataListener = (connection, data) -> handler.onData(this, data);
            }
        });
    }

    public void setTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
    }

    public interface ChannelListener {
        void onChannelOpened(Connection connection, mesh.p2p.lib.transport.core.channel.Channel channel);
    }

    public interface TransferListener {
        void onTransfer(Connection connection, IncomingTransfer transfer);
    }


    public interface DataListener {
        void onData(Connection connection, ByteBuffer data);
    }

    public interface ErrorListener {
        void onError(Connection connection, String message);
    }

    public interface DisconnectListener {
        void onDisconnect(Connection connection);
    }

    public interface ConnectListener {
        void onConnect(Connection connection);
    }

    public interface BufferSource {
        ByteBuffer read(int offset, int length);
    }

    /** Ends the link: closes the channel to the peers. */
    public void close() {
        // Closing does not change the connected flag; only the reconnect callbacks change it.
        channel.close();
    }
}

package connection;

import connection.peer.Peer;
import connection.transfer.Channel;
import connection.transfer.ReconnectHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Makes connections to the peers behind contact keys: opens a channel to them over the route the transport
 * gives, and wraps it in a {@link Connection} that this side initiates.
 */
public class ConnectionFactory {

    /** The transport a peer is reached over. */
    public enum Route {
        WLAN
    }

    /** Opens a channel to the given peers (the transport's part). */
    public interface ChannelOpener {
        Channel open(Set<Peer> peers);
    }

    private final ChannelOpener opener;
    private final Executor executor;
    private final ReconnectHandler.PeerEventListener peerListener;

    public ConnectionFactory(ChannelOpener opener, Executor executor, ReconnectHandler.PeerEventListener peerListener) {
        this.opener = opener;
        this.executor = executor;
        this.peerListener = peerListener;
    }

    /** The key of a peer the transport has found. */
    public ContactKey getContactKey(Peer peer) {
        return new ContactKey(this, peer);
    }

    public Connection createConnection(Set<ContactKey> keys) {
        Set<Peer> peers = new HashSet<>();
        for (ContactKey key : keys) {
            peers.add(key.getPeer());
        }
        Connection connection = new Connection(opener.open(peers), UUID.randomUUID(), executor, true, peerListener);
        connection.start();
        return connection;
    }
}

// Stand-in for the private Wi-Fi peer library (mesh.p2p, not public): searches for peers with its modules and
// connects to them. This host has no Wi-Fi peers: it starts and stops, and no peer is ever found.
// Peers and connections are the project's own connection.ContactKey and connection.Connection.
package mesh.p2p.lib.transport.core;

import connection.Connection;
import connection.ContactKey;
import mesh.p2p.lib.transport.core.modules.Module;

import java.util.List;
import java.util.concurrent.Executor;

public class PeerManager {
    private volatile Status status = Status.STOPPED;

    public PeerManager(List<? extends Module> modules, Executor executor) {
    }

    public void start(PeerFoundListener peerFoundListener, PeerLostListener peerLostListener,
                      ConnectionListener connectionListener) {
        status = Status.STARTED;
    }

    public void stop() {
        status = Status.STOPPED;
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {
        STARTED, STOPPED
    }

    public interface PeerFoundListener {
        void onPeerFound(ContactKey peer);
    }

    public interface PeerLostListener {
        void onPeerLost(ContactKey peer);
    }

    public interface ConnectionListener {
        void onConnected(ContactKey peer, Connection connection);
    }
}

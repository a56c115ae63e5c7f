/*
 * Wraps one peer for a ConnectionFactory and hands out connections to it: getConnection keeps the
 * first connection made, while connect asks the factory for a new one each time, passing a set
 * that holds only this key.
 */
package connection;

import connection.peer.Peer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * @see ConnectionFactory
 */
public class ContactKey {

    private ConnectionFactory.Route route;

    private final ConnectionFactory factory;

    private Peer peer;

    private Connection connection;

    ContactKey(ConnectionFactory factory, Peer peer) {
        this.factory = factory;
        this.peer = peer;
    }

    public UUID getUuid() {
        return peer.getUuid();
    }


    /** The peer's id as text. */
    public String getId() {
        return peer.getUuid().toString();
    }

    /** The connection to this peer, made on first use. */
    public synchronized Connection getConnection() {
        // Synchronized, so concurrent first calls share one connection instead of each creating
        // their own.
        if (connection == null) {
            connection = connect();
        }
        return connection;
    }

    public Connection connect() {
        // Not stored, so calling this after getConnection yields a second, separate connection.
        return factory.createConnection(new HashSet<>(Arrays.asList(this)));
    }

    public ConnectionFactory.Route getRoute() {
        return route;
    }

    Peer getPeer() {
        return peer;
    }
}

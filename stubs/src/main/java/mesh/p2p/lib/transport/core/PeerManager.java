// Stand-in for the private Wi-Fi peer library (mesh.p2p, not public): searches for peers with its modules and
// connects to them. This host has no Wi-Fi: a peer is another end on loopback at the port the setting
// "mesh.p2p.port" names. The first end to start listens there, the next one connects; each then tells the other
// its id, and the link carries the connection's data packets.
// Peers and connections are the project's own connection.ContactKey and connection.Connection.
package mesh.p2p.lib.transport.core;

import connection.Connection;
import connection.ConnectionFactory;
import connection.ContactKey;
import connection.peer.Peer;
import connection.protocol.PacketType;
import connection.transfer.Channel;
import connection.transfer.packet.Packet;
import mesh.p2p.lib.transport.core.modules.Module;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class PeerManager {
    private volatile Status status = Status.STOPPED;
    private final Executor executor;
    private final UUID id = UUID.randomUUID();
    private volatile ServerSocket server;
    private volatile Socket socket;

    /**
     * The modules are ignored here, and peers are found only on loopback.
     */
    public PeerManager(List<? extends Module> modules, Executor executor) {
        this.executor = executor;
    }

    public void start(PeerFoundListener peerFoundListener, PeerLostListener peerLostListener,
                      ConnectionListener connectionListener) {
        status = Status.STARTED;
        new Thread(() -> {
            try {
                InetAddress loopback = InetAddress.getLoopbackAddress();
                int port = Integer.getInteger("mesh.p2p.port", 47800);
                try {
                    socket = new Socket(loopback, port);
                } catch (IOException nobodyThere) {
                    server = new ServerSocket(port, 1, loopback);
                    if (status == Status.STOPPED) {
                        server.close();
                    }
                    socket = server.accept();
                    server.close();
                }
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out.writeUTF(id.toString());
                Peer peer = new Peer(UUID.fromString(in.readUTF()));
                Link link = new Link(peer, out);
                ContactKey key = new ConnectionFactory(peers -> link, executor, null).getContactKey(peer);
                connectionListener.onConnected(key, key.getConnection());
                peerFoundListener.onPeerFound(key);
                try {
                    while (true) {
                        PacketType type = PacketType.values()[in.readByte()];
                        byte[] payload = new byte[in.readInt()];
                        in.readFully(payload);
                        for (Channel.ChannelListener listener : link.listeners) {
                            if (listener.getExpectedPeers().contains(type)) {
                                listener.handlePacket(ByteBuffer.wrap(payload), type);
                            }
                        }
                    }
                } catch (IOException gone) {
                    peerLostListener.onPeerLost(key);
                }
            } catch (IOException e) {
                status = Status.STOPPED;
            }
        }, "mesh.p2p wlan").start();
    }

    public void stop() {
        status = Status.STOPPED;
        for (java.io.Closeable open : new java.io.Closeable[]{server, socket}) {
            try {
                if (open != null) {
                    open.close();
                }
            } catch (IOException ignored) {
            }
        }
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

    /** The link to one peer: its data packets go out as type, length and payload. The link is open from the
     *  start, so the close handshake of the connection's reconnect logic stays on this side. */
    private class Link implements Channel {
        final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
        private final Peer peer;
        private final DataOutputStream out;

        Link(Peer peer, DataOutputStream out) {
            this.peer = peer;
            this.out = out;
        }

        @Override
        public Set<Peer> getPeers() {
            return Collections.singleton(peer);
        }

        @Override
        public void addListener(ChannelListener listener) {
            listeners.add(listener);
        }

        @Override
        public synchronized void send(Packet packet) {
            if (packet.getType() != PacketType.DATA) {
                return;
            }
            ByteBuffer payload = packet.getPayload();
            byte[] bytes = new byte[payload.remaining()];
            payload.get(bytes);
            try {
                out.writeByte(packet.getType().ordinal());
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        @Override
        public boolean isOpen() {
            return !socket.isClosed();
        }

        @Override
        public void close() {
            PeerManager.this.stop();
        }
    }
}

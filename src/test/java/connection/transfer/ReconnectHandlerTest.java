package connection.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import connection.peer.Peer;
import connection.transfer.packet.CloseAcknowledge;
import connection.transfer.packet.Packet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.Test;

/** Two phones' links close by the handshake: a request, the peer's announce, an acknowledgement. */
public class ReconnectHandlerTest {
    private final Deque<Runnable> wire = new ArrayDeque<>();

    /** One end of a link: what it sends reaches the other end's listeners. */
    private class End implements Channel {
        final List<ChannelListener> listeners = new ArrayList<>();
        End other;
        boolean closed;

        @Override public Set<Peer> getPeers() { return Collections.emptySet(); }
        @Override public void addListener(ChannelListener listener) { listeners.add(listener); }
        @Override public boolean isOpen() { return !closed; }
        @Override public void close() {
            closed = true;
            for (ChannelListener l : listeners) l.onClose(this);
        }
        @Override public void send(Packet packet) {
            wire.add(() -> {
                for (ChannelListener l : other.listeners) {
                    if (l.getExpectedPeers().contains(packet.getType())) l.handlePacket(packet.getPayload(), packet.getType());
                }
            });
        }
    }

    @Test
    public void aCloseRequestIsAnsweredOnceAndTheLinkCloses() {
        End a = new End(), b = new End();
        a.other = b;
        b.other = a;
        UUID aId = UUID.randomUUID(), bId = UUID.randomUUID();
        List<String> bEvents = new ArrayList<>();
        new ReconnectHandler(a, null, aId, Collections.singleton(bId), true, Runnable::run).start();
        new ReconnectHandler(b, null, bId, Collections.singleton(aId), false, Runnable::run).setConnectListener(events(bEvents));
        for (int i = 0; i < 10 && !wire.isEmpty(); i++) wire.poll().run();
        assertTrue("the peers answered each other without end", wire.isEmpty());
        assertTrue(b.closed);
        assertEquals("the closed link is reported as disconnected", "disconnect", String.join(",", bEvents));
    }

    @Test
    public void anAcknowledgementWithoutAnIdDoesNotKeepTheLinkOpen() {
        End a = new End(), b = new End();
        a.other = b;
        b.other = a;
        UUID bId = UUID.randomUUID();
        new ReconnectHandler(a, null, UUID.randomUUID(), Collections.singleton(bId), false, Runnable::run).setConnectListener(events(new ArrayList<>()));
        b.send(new CloseAcknowledge()); // the acceptor's first, from start()
        b.send(new CloseAcknowledge(bId));
        while (!wire.isEmpty()) wire.poll().run();
        assertTrue(a.closed);
    }

    private static ReconnectHandler.ReconnectCallbacks events(List<String> log) {
        return new ReconnectHandler.ReconnectCallbacks() {
            @Override public void onError() { log.add("error"); }
            @Override public void onDisconnect() { log.add("disconnect"); }
            @Override public void onConnect() { log.add("connect"); }
        };
    }
}

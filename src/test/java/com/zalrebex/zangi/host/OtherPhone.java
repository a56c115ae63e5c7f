package com.zalrebex.zangi.host;

import connection.ContactKey;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import mesh.p2p.lib.transport.core.PeerManager;

/**
 * Another phone on the same Wi-Fi, for the history transfer (the run command's `peer`, DataTransferTest): on loopback
 * at a free port (mesh.p2p.port, where the app's peer library looks), it tells the app its number and hands on what
 * the app sends it.
 */
public final class OtherPhone {
    private final PeerManager peers = new PeerManager(Collections.emptyList(), Executors.newSingleThreadExecutor());
    private volatile ContactKey app;

    public OtherPhone(String number, Consumer<String> received) {
        // Port 0 makes the system pick a free port. The try closes the socket before the peer
        // library starts, so that port is free for it to use.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("mesh.p2p.port", String.valueOf(free.getLocalPort()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The first peer found is kept in app before the number is sent, because send goes through
        // app.
        peers.start(peer -> { app = peer; send(number + "/1"); }, peer -> { },
                (peer, connection) -> connection.setChannelListener((c, channel) -> channel.setDataHandler(
                        (ch, data) -> received.accept(StandardCharsets.UTF_8.decode(data).toString()))));
    }

    /** Sends the app a text: "1" accepts its offer, "2" asks to send a history, then the history's JSON and "finish". */
    public void send(String text) {
        // app stays null until the first peer is found, so a call before then throws a
        // NullPointerException.
        app.getConnection().send(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
    }

    public void stop() {
        peers.stop();
    }
}

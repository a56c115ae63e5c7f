package connection.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

/** A file sent to this phone over Wi-Fi arrives in chunks and is handed on whole. */
public class IncomingTransferTest {
    private final Endpoint peer = new Endpoint() { };

    @Test
    public void chunksAreJoinedAndHandedOnWhenTheLastArrives() {
        byte[] file = "photo bytes from a peer".getBytes(StandardCharsets.UTF_8);
        IncomingTransfer transfer = new IncomingTransfer(peer, file.length, UUID.randomUUID());
        AtomicReference<byte[]> received = new AtomicReference<>();
        transfer.setCompleteDataListener((t, data) -> {
            byte[] all = new byte[data.remaining()];
            data.get(all);
            received.set(all);
        });
        transfer.receive(ByteBuffer.wrap(file, 0, 10));
        assertFalse(transfer.isComplete());
        assertNull(received.get());
        assertEquals(10, transfer.getProgress());
        transfer.receive(ByteBuffer.wrap(file, 10, file.length - 10));
        assertTrue(transfer.isComplete());
        assertArrayEquals(file, received.get());
    }

    @Test
    public void moreBytesThanAnnouncedAreRefused() {
        IncomingTransfer transfer = new IncomingTransfer(peer, 4, UUID.randomUUID());
        transfer.setCompleteDataListener((t, data) -> { });
        try {
            transfer.receive(ByteBuffer.wrap(new byte[6]));
            fail("a transfer took more than its length");
        } catch (IllegalArgumentException expected) {
            assertEquals(0, transfer.getProgress());
        }
    }
}

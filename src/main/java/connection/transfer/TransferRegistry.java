/*
 * Frames each send as a four-byte big-endian length in its own DATA chunk, followed by the body
 * cut into chunks; on the receiving side the first DATA packet of each transfer is read as that
 * length. The current field is the only state tying packets together, so a packet is read as a
 * header exactly when no transfer is open. A close or error fails the open transfer and clears it.
 * The registry subscribes itself to the channel when it is built and asks only for DATA packets.
 */
package connection.transfer;

import connection.Connection;
import connection.protocol.PacketType;
import connection.transfer.packet.DataChunk;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * Sends transfers on a channel and builds the incoming ones from its data packets. One transfer at a time
 * each way: a transfer starts with a chunk holding its length, then its data chunks follow.
 */
public class TransferRegistry implements Channel.ChannelListener {
    /**
     * Bytes asked of readChunk per packet; if readChunk returns at most this many, a 40000-byte
     * send goes as the length chunk and then 16384, 16384 and 7232.
     */
    private static final int MAX_CHUNK = 16 * 1024;

    private final Channel channel;
    private IncomingTransferListener incomingTransferListener;
    private IncomingTransfer current;

    public TransferRegistry(Channel channel) {
        this.channel = channel;
        channel.addListener(this);
    }

    public void setIncomingTransferListener(IncomingTransferListener listener) {
        this.incomingTransferListener = listener;
    }

    /**
     * Synchronized so the header and body chunks of two sends cannot interleave on the channel;
     * the call blocks until every chunk has been handed to send().
     */
    public synchronized OutgoingTransfer send(int length, Connection.BufferSource bufferSource) {
        OutgoingTransfer transfer = new OutgoingTransfer(channel, length, bufferSource, UUID.randomUUID());
        transfer.start();
        channel.send(new DataChunk((ByteBuffer) ByteBuffer.allocate(4).putInt(length).flip()));
        while (!transfer.isComplete()) {
            channel.send(transfer.readChunk(MAX_CHUNK));
        }
        return transfer;
    }

    @Override
    public Set<PacketType> getExpectedPeers() {
        return Collections.singleton(PacketType.DATA);
    }

    @Override
    public synchronized void handlePacket(ByteBuffer data, PacketType type) {
        if (current == null) {
            // Reads the length header; a packet shorter than four bytes throws
            // BufferUnderflowException here.
            current = new IncomingTransfer(channel, data.getInt(), UUID.randomUUID());
            IncomingTransfer transfer = current;
            if (incomingTransferListener != null) {
                // The listener sees the transfer before it is started, so it can attach to it
                // first.
                incomingTransferListener.onIncomingTransfer(transfer);
            }
            transfer.start();
            if (transfer.getLength() == 0) {
                // A zero-length transfer gets no data chunks, so it is closed at once and the next
                // packet is read as a new header.
                current = null;
            }
            return;
        }
        IncomingTransfer transfer = current;
        // The chunk that reaches the length ends the transfer; current is cleared before receive
        // so the following packet starts a new one.
        if (transfer.getProgress() + data.remaining() >= transfer.getLength()) {
            current = null;
        }
        transfer.receive(data);
    }

    @Override
    public synchronized void onOpen(Channel channel) {
    }

    @Override
    public synchronized void onClose(Channel channel) {
        if (current != null) {
            current.fail();
            current = null;
        }
    }

    @Override
    public void onError(Channel channel) {
        onClose(channel);
    }

    @Override
    public void onHandshake(Channel channel) {
    }

    public interface IncomingTransferListener {
        void onIncomingTransfer(IncomingTransfer transfer);
    }
}

/*
 * Gathers the bytes of a transfer started by the remote side. Each chunk passed to receive goes
 * either straight to a partial-data listener or into a ReceiveBuffer sized to the transfer length,
 * and then advances progress. When progress reaches the length, Transfer.advance calls finish,
 * which hands the assembled buffer to the complete-data listener before stopping drops it.
 */
package connection.transfer;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The IncomingTransfer class represents a transfer initiated on the remote.
 *
 */
public class IncomingTransfer extends Transfer {

    private ReceiveBuffer receiveBuffer;

    private CompleteDataListener completeDataListener;

    private PartialDataListener partialDataListener;

    public IncomingTransfer(Endpoint endpoint, int length, UUID uuid) {
        super(endpoint, length, uuid);
    }

    void receive(ByteBuffer data) {
        // Counted before dispatch because the listener or ReceiveBuffer.put may consume the data,
        // leaving remaining at zero.
        int bytesReceived = data.remaining();
        if (partialDataListener != null) {
            partialDataListener.onPartialData(this, data);
        } else if (completeDataListener != null) {
            if (receiveBuffer == null) {
                // Created on the first chunk only, so a transfer read through a partial listener
                // never allocates one.
                receiveBuffer = new ReceiveBuffer(getLength());
            }
            receiveBuffer.put(data);
        } else {
            System.err.println("You need to set either onCompleteData or onPartialData on incoming transfers " +
                    "(affected instance: " + this);
        }
        advance(bytesReceived);
    }

    @Override
    void notifyStop() {
        // Also runs after finish through super.finish, so the data stays reachable only through
        // the listener call.
        receiveBuffer = null;
        super.notifyStop();
    }

    @Override
    void finish() {
        if (completeDataListener != null) {
            completeDataListener.onCompleteData(this, receiveBuffer.getBuffer());
        }
        super.finish();
    }

    public void setCompleteDataListener(CompleteDataListener completeDataListener) {
        this.completeDataListener = completeDataListener;
    }

    public interface CompleteDataListener {
        void onCompleteData(IncomingTransfer transfer, ByteBuffer data);
    }

    public interface PartialDataListener {
        void onPartialData(IncomingTransfer transfer, ByteBuffer data);
    }
}

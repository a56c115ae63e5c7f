// Stand-in for the private Wi-Fi peer library (mesh.p2p, not public): a data channel opened on a connection.
// A connection opens one on itself; its handler gets the data of each transfer received.
package mesh.p2p.lib.transport.core.channel;

import java.nio.ByteBuffer;

public interface Channel {
    void setDataHandler(DataHandler handler);

    interface DataHandler {
        void onData(Channel channel, ByteBuffer data);
    }
}

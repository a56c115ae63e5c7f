// Stand-in for the private Wi-Fi peer library (mesh.p2p, not public): a data channel opened on a connection.
// No peer is ever found on this host, so no channel is ever opened.
package mesh.p2p.lib.transport.core.channel;

import java.nio.ByteBuffer;

public interface Channel {
    void setDataHandler(DataHandler handler);

    interface DataHandler {
        void onData(Channel channel, ByteBuffer data);
    }
}

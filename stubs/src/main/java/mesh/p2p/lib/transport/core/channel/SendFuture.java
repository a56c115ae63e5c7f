// Stand-in for the private Wi-Fi peer library (mesh.p2p, not public): the pending result of a send.
package mesh.p2p.lib.transport.core.channel;

public interface SendFuture {
    void addListener(Listener listener);

    interface Listener {
        void onComplete(SendFuture future);
    }
}

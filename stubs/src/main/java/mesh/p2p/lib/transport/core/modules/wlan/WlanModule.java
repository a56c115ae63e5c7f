// Stand-in for the private Wi-Fi peer library (mesh.p2p, not public): the Wi-Fi transport, named only; the
// PeerManager stand-in links to peers on loopback.
package mesh.p2p.lib.transport.core.modules.wlan;

import mesh.p2p.lib.transport.core.modules.Module;

public class WlanModule implements Module {
    private final String name;

    public WlanModule(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

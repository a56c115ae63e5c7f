// Stand-in for the private Wi-Fi peer library (mesh.p2p, not public): a transport a PeerManager searches with.
package mesh.p2p.lib.transport.core.modules;

public interface Module {
}

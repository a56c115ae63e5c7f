package connection.protocol;

/** The kinds of packets sent on a channel: the close handshake of the reconnect logic, and transfer data. */
public enum PacketType {
    CLOSE_REQUEST,
    CLOSE_ANNOUNCE,
    CLOSE_ACKNOWLEDGE,
    DATA
}

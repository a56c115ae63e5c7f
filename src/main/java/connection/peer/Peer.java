/*
 * Two peers are equal exactly when their UUIDs are equal, so a set of peers holds each device once
 * whichever object stands for it.
 */
package connection.peer;

import java.util.UUID;

/** A device found nearby, known by its id. */
public class Peer {
    private final UUID uuid;

    public Peer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Peer && ((Peer) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}

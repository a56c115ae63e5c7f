/*
 * Peer entry holding a contact key and a display name, which also serves as its own comparator.
 * The no-argument instance exists to be handed to a TreeSet, which then orders and dedupes items
 * by name.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import connection.ContactKey;

import java.util.Comparator;

public class TransferItem implements Comparator<TransferItem> {

    @Override
    public int compare(TransferItem o1, TransferItem o2) {
        return compareItems(o1, o2);
    }

    private ContactKey peer;
    private String name;

    public ContactKey getPeer() {
        return peer;
    }

    public TransferItem(ContactKey peer, String name) {
        this.peer = peer;
        this.name = name;
    }

    public TransferItem() {
    }

    public String getName() {
        return name;
    }

    /**
     * Equal names return 0, otherwise plain String order applies. The peer key is ignored, so two
     * peers sharing a name count as one. Null names throw.
     */
    public int compareItems(TransferItem p1, TransferItem p2) {
        if (p1.getName().equals(p2.getName())) {
            return 0;
        }
        return p1.getName().compareTo(p2.getName());
    }

}

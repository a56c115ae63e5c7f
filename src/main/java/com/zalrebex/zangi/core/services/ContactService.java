/*
 * Contract for the contact service: syncing and reloading contacts, looking them up by id, alias
 * or number, paging and filtering them, keeping favorite numbers, and adding, updating or removing
 * contacts.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;
import java.util.SortedSet;

public interface ContactService extends ServiceState {
    void syncContacts();

    void reload();

    ZangiContact findContactById(Long contactId);
    ZangiContact getContactById(Long contactId);

    List<ZangiContact> getAllContacts();

    /**
     * Takes a filter string, a page index and a flag for putting favorites first. Page size is
     * left to the implementation.
     */
    List<ZangiContact> getContactsPage(String filter, int page, boolean favoriteFirst);

    List<ZangiContact> getRegisteredContacts();
    List<ZangiContact> getBlockedContacts();
    ZangiContact getContactByAlias(String alias);

    ZangiContact findContactByNumber(String number);

    /**
     * needSync tells the implementation whether this update must also be synced.
     */
    void updateContact(ZangiContact zangiContact, boolean needSync);

    List<ZangiNumber> getNumbers(ContactFilter filter, String filterString);

    /**
     * Returns a SortedSet, so favorites come back in the set's ordering, not in insertion order.
     */
    SortedSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter);

    void addFavoriteNumber(ZangiFavoriteNumber zangiContact);

    ZangiContact getPhoneContactInfo(String number);

    void removeContact(String number);

    void checkContacts();

    Integer getContactCount();

    ZangiContact getContactByNumber(String number);

    void putContact(String jid, ZangiContact contact);

    /**
     * Takes a list of number strings to remove in one call.
     */
    void removeContacts(List<String> toArrayList);

    boolean hasContact(String destination);
}

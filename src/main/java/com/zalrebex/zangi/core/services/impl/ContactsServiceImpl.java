/*
 * Keeps the app's stored contacts in step with the device address book and a remote server, and
 * answers contact and number queries by merging the two sources. A ContentObserver on the address
 * book waits until changes have stopped for two seconds, then scheduleSync runs syncContacts2 on
 * the main executor. That sync imports every phone contact while the sync-done flag is unset;
 * otherwise it compares phone and stored contacts by external id and sends additions, updates and
 * deletions to the server. A syncing flag in settings storage makes scheduleSync and syncContacts
 * return early while a sync runs, and fetchContactsDiff pulls server-side changes made since the
 * last sync time. Lookup methods read phone contacts, copy favorite, registered and profile data
 * from stored contacts with the same external id, and use an alias-keyed cache that is emptied
 * whenever caches are invalidated.
 */
package com.zalrebex.zangi.core.services.impl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instances are normally obtained through getInstance. The registration flag is static, so every
 * instance shares it, while each instance creates its own observer.
 */
public class ContactsServiceImpl extends BaseService implements ContactService {
    private final static String TAG = ContactsServiceImpl.class.getCanonicalName();
    /**
     * Set by registerContentObserver and cleared by unregisterContentObserver, so a second
     * register call does not add the observer again and an unregister call without a registration
     * does nothing.
     */
    private static boolean observerRegistered;
    private boolean syncing = false;
    /**
     * Set by isActive and cleared by isConnected. fetchContactsDiff checks it after each server
     * contact and returns early once it is false.
     */
    private boolean started = false;

    /**
     * Set by the observer's timer task and cleared only when scheduleSync actually submits a sync.
     * It stays true when scheduleSync returns early (background, offline, already syncing), so
     * reload can run that sync later.
     */
    private boolean hasChanges = false;
    /**
     * False after an observed change. scheduleSync then invalidates the caches once, before its
     * connectivity and syncing checks, so the UI refreshes even when no sync can start.
     */
    private boolean cacheValid = true;
    /**
     * Replaced on every change notification. A cancelled java.util.Timer cannot schedule new
     * tasks, so the observer cancels it and then creates a new one.
     */
    private Timer changeTimer = new Timer();

    /**
     * Contacts cached by alias or number. Every read and write goes through contactMapLock, and
     * clearContactMap empties it whenever the caches are invalidated.
     */
    private Map<String, ZangiContact> contactMap = new HashMap<>();
    private final Object  contactMapLock = new Object();
    /**
     * Lets only one getContactsPage call build a result at a time.
     */
    private final Object searchLock = new Object();

    /**
     * The observer is only created here. isActive registers it, and only when the READ_CONTACTS
     * permission is granted.
     */
    public ContactsServiceImpl() {
        contactObserver = new ContactsChangeObserver();
    }

    /**
     * Holder idiom: INSTANCE is built the first time SingletonHolder is touched, and JVM class
     * initialisation makes that creation happen once.
     */
    public static ContactsServiceImpl getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * The first contact put under an alias wins. A later put with the same alias leaves the
     * existing entry as it is.
     */
    @Override
    public void putContact(String tempAlias, ZangiContact contact) {
        synchronized (contactMapLock) {
            if (!contactMap.containsKey(tempAlias)) {
                contactMap.put(tempAlias, contact);
            }
        }
    }

    /**
     * Reads only the cache and never queries the address book. An alias with no entry yields null.
     */
    @Override
    public ZangiContact findContactByNumber(String number) {
        synchronized (contactMapLock) {
            if (contactMap.containsKey(number)) {
                return contactMap.get(number);
            } else {
                return null;
            }
        }
    }

    /**
     * Refreshes the entry rather than only dropping it. The contact is looked up again through
     * getContactByNumber, the old entry is removed, and the new lookup is stored when it finds a
     * contact.
     */
    @Override
    public void removeContact(String tempAlias) {
        synchronized (contactMapLock) {
            ContactsServiceImpl contactService = ContactsServiceImpl.getInstance();
            // The address-book lookup runs while contactMapLock is held, so other cache calls wait
            // until it finishes.
            ZangiContact cont = contactService.getContactByNumber(tempAlias);
            if (contactMap.containsKey(tempAlias)) {
                contactMap.remove(tempAlias);
            }

            if (cont != null) {
                contactMap.put(tempAlias, cont);
            }
        }
    }

    @Override
    public boolean hasContact(String tempAlias) {
        synchronized (contactMapLock) {
            return contactMap.containsKey(tempAlias);
        }
    }

    /**
     * The size check only avoids logging for an empty map. The profile service is cleared on every
     * call, outside the lock.
     */
    private void clearContactMap() {
        synchronized (contactMapLock) {
            if (contactMap.size() > 0) {
                Logger.info(TAG, "PROF_ILE clearContactMap");
                contactMap.clear();
            }
        }

        ZangiEngine.getInstance().getProfileService().clearProfile();
    }


    /**
     * Synchronized on the instance, so syncs submitted back to back run one after another instead
     * of overlapping. Before the initial import is done it imports everything. After that it
     * compares phone and stored contacts and invalidates the caches only when compareContacts
     * reports a change.
     */
    private synchronized void syncContacts2() {
        boolean done = getSettingsStorage().getBoolean(Constants.syncDoneKey, false);
        Logger.debug(TAG, "syncing contacts: syncing = " + syncing + ", sync_done = " + done + ", changes = " + hasChanges);

        // Writes the syncing flag before any work, so scheduleSync and syncContacts see it and
        // return early while this run is in progress.
        getSettingsStorage().putBooleanAndCommit(Constants.syncingKey, true, true);

        if (done) {
            if (compareContacts()) {
                invalidateContactsCache(true);
            }
        } else {
            importPhoneContacts();
        }

        getSettingsStorage().putBooleanAndCommit(Constants.syncingKey, false, true);
    }

    /**
     * An empty address book returns before any flag is written. The sync-done flag keeps its
     * previous value, so a later scheduleSync tries the import again.
     */
    private void importPhoneContacts() {
        List<ZangiContact> phoneContacts =
                ContactsHelper.getPhoneDisplayContacts(context, false);

        if (phoneContacts.size() <= 0) {
            Logger.debug(TAG, "phone contacts size = 0");
            return;
        }

        try {
            Logger.debug(TAG, "trying to import contacts");
            ZangiContactsSet contactSet =
                    ContactsHelper.importContactsToServer(phoneContacts);

            // The timer starts after the server call returns, so the logged duration covers only
            // the local merge and save.
            long time = System.currentTimeMillis();
            Logger.debug(TAG, "Duration import startTime");
            if (contactSet != null) {
                List<ZangiContact> serverContacts =
                        contactSet.getContacts();

                if (serverContacts != null) {
                    // On API 18 and above, server results get the phone's modification dates
                    // copied in. compareContacts later compares those dates, and on older
                    // platforms it compares version numbers instead.
                    if (Build.VERSION.SDK_INT >= 18) {
                        copyModifiedDates(phoneContacts, serverContacts);
                    }

                    ZangiEngine.getInstance().getProfileService()
                            .updateContacts(serverContacts);

                    // The database is emptied before saving, so this import replaces whatever set
                    // was stored before.
                    getUserStorage().clearDatabase();
                    getUserStorage().saveContacts(serverContacts, true);
                    // The sync-done flag and last sync time are written only after the contacts
                    // are saved. The sync time later serves as the starting point for
                    // fetchContactsDiff.
                    getSettingsStorage().putBooleanAndCommit(Constants.syncDoneKey, true, true);
                    getSettingsStorage().putLongAndCommit(Constants.lastSyncTimeKey, contactSet.getSyncTyme(), true);

                    Logger.debug(TAG, "Duration import = " + (System.currentTimeMillis() - time));
                    invalidateContactsCache(true);
                    Logger.debug(TAG, "contacts imported succesfully");
                }
            }

        } catch (Exception ex) {
            Logger.error(TAG, "contacts NOT imported: " + ex.getMessage());
            // Any exception during import or save resets the sync-done flag, so the next sync
            // attempts the full import again. A null set or contact list leaves the flags
            // untouched.
            getSettingsStorage().putBooleanAndCommit(Constants.syncDoneKey, false, true);
        }
    }

    /**
     * Matches each phone contact against every server contact by external id. Server contacts with
     * no match keep their own date, and when ids repeat, each match receives the phone's date.
     */
    private void copyModifiedDates(List<ZangiContact> phoneContacts, List<ZangiContact> serverContacts) {
        for (ZangiContact phoneContact : phoneContacts) {
            for (ZangiContact serverContact : serverContacts) {
                if (phoneContact.getExtId().equals(serverContact.getExtId())) {
                    serverContact.setModifiedDate(phoneContact.getModifiedDate());
                }
            }
        }
    }

    // Returns true when any contact was added, updated or deleted.
    private boolean compareContacts() {
        // Sorts phone contacts into added (no stored contact with the same external id), updated
        // and deleted (a stored external id missing from the phone), then sends each group to the
        // server.
        Logger.debug(TAG, "Trying to COMPARE contacts");

        List<ZangiContact> storedContacts = getUserStorage().getAllContacts();
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneDisplayContacts(context, false);
        List<Long> addedContacts = new ArrayList<Long>();
        List<Long> deletedContacts = new ArrayList<Long>();
        List<ZangiContact> updatedContacts = new ArrayList<ZangiContact>();

        for (ZangiContact phoneContact : phoneContacts) {
            long extId = phoneContact.getExtId();
            ZangiContact storedContact = null;

            // The whole stored list is scanned, so if two stored contacts share an external id the
            // last one wins.
            for (ZangiContact storedContact2 : storedContacts) {
                if (storedContact2.getExtId().equals(extId)) {
                    storedContact = storedContact2;
                }
            }

            if (storedContact != null) {
                boolean changed;
                // Example: a phone date of 1500 against a stored date of 1200 counts as changed,
                // and equal dates do not. Below API 18 the version numbers are compared the same
                // way.
                if (Build.VERSION.SDK_INT >= 18) {
                    changed = phoneContact.getModifiedDate() > storedContact.getModifiedDate();
                } else {
                    changed = phoneContact.getVersion() > storedContact.getVersion();
                }
                // A changed contact gets status 1 and takes the stored id, so the server update
                // targets the existing server record.
                if (changed) {
                    phoneContact.setStatus(1);
                    storedContact.setStatus(1);
                    phoneContact.setId(storedContact.getId());
                }

                // A stored contact whose status is already 1 is queued even when the dates match,
                // so an update still pending is sent again.
                if (storedContact.getStatus() == 1) {
                    phoneContact.setId(storedContact.getId());
                    phoneContact.setStatus(storedContact.getStatus());
                    updatedContacts.add(phoneContact);
                }
            } else {
                addedContacts.add(extId);
            }
        }

        // A stored contact whose external id no longer appears among phone contacts is queued for
        // deletion by that external id.
        for (ZangiContact storedContact : storedContacts) {
            long extId = storedContact.getExtId();
            boolean exists = false;

            for (ZangiContact phoneContact : phoneContacts) {
                if (phoneContact.getExtId().equals(extId)) {
                    exists = true;
                }
            }

            if (!exists) {
                deletedContacts.add(extId);
            }
        }

        boolean result = false;

        // The result becomes true even when the server call fails, so the caller still invalidates
        // the caches.
        if (addedContacts.size() > 0) {
            Logger.debug(TAG, "added contacts count = " + addedContacts.size());
            List<ZangiContact> serverContacts = fetchNewContactsFromServer(addedContacts, phoneContacts);
            if (serverContacts != null) {
                ZangiEngine.getInstance().getProfileService().updateContacts(serverContacts);

                // The alias cache is emptied before the new contacts are saved, so lookups cannot
                // return entries built before the update.
                clearContactMap();
                if (Build.VERSION.SDK_INT >= 18) {
                    copyModifiedDates(phoneContacts, serverContacts);
                }
                getUserStorage().saveContacts(serverContacts, true);
            }
            result = true;
        } else {
            Logger.debug(TAG, "NO ADDED CONTACTS");
        }

        if (updatedContacts.size() > 0) {
            Logger.debug(TAG, "updated contacts count = " + updatedContacts.size());
            List<ZangiContact> serverContacts = updateContactsOnServer(updatedContacts);

            if (serverContacts != null) {
                ZangiEngine.getInstance().getProfileService().updateContacts(serverContacts);
                clearContactMap();

                // An empty list is updateContactsOnServer's rejection case. The phone copies,
                // still at status 1 with stored ids, are then saved locally through storeContact.
                if (serverContacts.size() == 0) {
                    for (ZangiContact contact : updatedContacts) {
                        storeContact(contact);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 18) {
                        copyModifiedDates(phoneContacts, serverContacts);
                    }
                    // Server copies are reset to status 0 before saving, which takes them out of
                    // the pending-update check on the next compare.
                    for (ZangiContact contact : serverContacts) {
                        contact.setStatus(0);
                        getUserStorage().updateContact(contact, true);
                    }
                }
            }
            result = true;
        } else {
            Logger.debug(TAG, "NO UPDATED CONTACTS");
        }

        if (deletedContacts.size() > 0) {
            Logger.debug(TAG, "deleted contacts count = " + deletedContacts.size());
            int status = deleteContactsOnServer(deletedContacts, storedContacts);
            // Local rows are removed on success (0) and on rejection (-2). On -1 they stay stored,
            // so the next compare finds them missing from the phone again and retries the
            // deletion.
            if (status == 0 || status == -2) {
                for (Long extId : deletedContacts) {
                    getUserStorage().deleteContactById(extId);
                }
            }
            result = true;
        } else {
            Logger.debug(TAG, "NO DELETED CONTACTS");
        }

        return result;
    }

    /**
     * Picks the phone contacts whose external ids were queued as added, sets each to status 0, and
     * sends them in one request. An IOException, a non-SUCCESS status or a null body all produce
     * null, which the caller treats as nothing saved.
     */
    private List<ZangiContact> fetchNewContactsFromServer(List<Long> addedContacts, List<ZangiContact> phoneContacts) {
        List<ZangiContact> contactsToAdd = new ArrayList<ZangiContact>();
        for (Long addedContact : addedContacts) {
            for (ZangiContact phoneContact : phoneContacts) {
                if (addedContact.equals(phoneContact.getExtId())) {
                    phoneContact.setStatus(0);
                    contactsToAdd.add(phoneContact);
                }
            }
        }

        ServiceResult<List<ZangiContact>> serviceResult = null;

        try {
            serviceResult = ZangiHttpService.getInstance().addContacts(contactsToAdd);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
            List<ZangiContact> serverContacts = serviceResult.getBody();
            if (serverContacts != null) {
                Logger.debug(TAG, "Contacts from server!!!!!" + serviceResult.getBody().size());
                return serverContacts;
            }
        }
        if (serviceResult != null) {
            Logger.debug(TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());
        }

        return null;
    }

    /**
     * Returns the server's contacts on SUCCESS with a body. It returns an empty list when the
     * status is FAILED and the message contains "invalid" or "contact" in any case; for example
     * "Contact not found" lowercases to a match. Anything else, including an IOException, returns
     * null.
     */
    private List<ZangiContact> updateContactsOnServer(List<ZangiContact> updatedContacts) {
        ServiceResult<List<ZangiContact>> serviceResult = null;

        try {
            serviceResult = ZangiHttpService.getInstance().updateContacts(updatedContacts);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                List<ZangiContact> serverContacts = serviceResult.getBody();
                if (serverContacts != null) {
                    Logger.debug(TAG, "Contacts from server!!!!!" + serviceResult.getBody().size());
                    return serverContacts;
                }
            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED) {
                String msg = serviceResult.getMessage();
                if (msg != null && (msg.toLowerCase().contains("invalid") || msg.toLowerCase().contains("contact"))) {
                    return new ArrayList<ZangiContact>();
                }
            }
        }

        return null;
    }

    // 0 on success, -2 when the server rejects the contacts, -1 otherwise.
    private int deleteContactsOnServer(List<Long> deletedContacts, List<ZangiContact> storedContacts) {
        List<Long> idsToDelete = new ArrayList<Long>();

        for (Long deletedContact : deletedContacts) {
            for (ZangiContact storedContact : storedContacts) {
                if (deletedContact.equals(storedContact.getExtId())) {
                    idsToDelete.add(storedContact.getId());
                }
            }
        }

        ServiceResult<Boolean> serviceResult = null;

        try {
            serviceResult = ZangiHttpService.getInstance().deleteContacts(idsToDelete, false);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

        if (serviceResult != null) {
            if (serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                if (serviceResult.getBody() != null) {
                    return 0;
                }
            } else if (serviceResult.getStatus() == ServiceResultEnum.FAILED) {
                String msg = serviceResult.getMessage();
                if (msg != null && (msg.toLowerCase().contains("invalid") || msg.toLowerCase().contains("contact"))) {
                    return -2;
                }
            }
        }

        if (serviceResult != null) {
            Logger.debug(TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());
        }

        return -1;
    }

    /**
     * Saves the contact as a new stored record, and ignores null.
     */
    public void storeContact(ZangiContact contact) {
        if (contact != null) {
            getUserStorage().saveContact(contact);
        }
    }

    /**
     * Ignores null. Otherwise the stored record is updated, and withNumbers is passed through to
     * storage unchanged.
     */
    @Override
    public void updateContact(ZangiContact contact, boolean withNumbers) {
        if (contact != null) {
            getUserStorage().updateContact(contact, withNumbers);
        }
    }

    /**
     * Looks up the stored contact by the favorite's external id, flags every number whose string
     * equals the favorite's number, and saves the contact with withNumbers false.
     */
    @Override
    public void addFavoriteNumber(ZangiFavoriteNumber favoriteNumber) {
        if (favoriteNumber == null)
            return;
        ZangiContact contact = getContactById(favoriteNumber.getContactExtId());
        for (ZangiNumber number : contact.getNumbers()) {
            if (favoriteNumber.getNumber().equals(number.getNumber())) {
                number.setFavorite(true);
            }
        }
        getUserStorage().updateContact(contact, false);
    }

    /**
     * Returns every phone contact, sorted. Those with a stored contact of the same external id get
     * its favorite flag and profile, are filled with their phone numbers, and are marked
     * registered.
     */
    @Override
    public List<ZangiContact> getAllContacts() {
        List<ZangiContact> storedContacts = getUserStorage().getAllContacts();
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneDisplayContacts(context, true);

        // With an empty store the merge is skipped, and all phone contacts come back without these
        // fields filled.
        if (storedContacts.size() > 0) {
            for (ZangiContact storedContact : storedContacts) {
                for (ZangiContact phoneContact : phoneContacts) {
                    if (phoneContact.getExtId().equals(storedContact.getExtId())) {
                        phoneContact.setFavorite(storedContact.isFavorite());

                        ContactsHelper.applyProfileToContact(phoneContact, ContactsHelper.getContactNameFlags(phoneContact), storedContact.getPpUriSuffix());

                        ContactsHelper.fillNumbersFromPhone(ZangiApplication.getContext(), phoneContact);
                        phoneContact.setZangi(true);
                    }
                }
            }
        }

        long time = System.currentTimeMillis();
        Logger.info(TAG, "SORTING start");
        // Sorting uses ZangiContact's natural ordering, so every entry must be comparable with the
        // others.
        Collections.sort(phoneContacts);
        Logger.info(TAG, "SORTING end dur = " + (System.currentTimeMillis() - time));
        return phoneContacts;
    }

    /**
     * Drops each phone contact that has a stored contact with the same external id, and returns
     * the rest. With an empty store, every phone contact is returned.
     */
    @Override
    public List<ZangiContact> getBlockedContacts() {
        List<ZangiContact> storedContacts = getUserStorage().getAllContacts();
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneDisplayContacts(context, false);
        List<ZangiContact> selectedContacts = new ArrayList<>();
        if (storedContacts.size() > 0) {
            for (Iterator<ZangiContact> iterator = phoneContacts.iterator(); iterator.hasNext();) {
                ZangiContact phoneContact = iterator.next();
                for (int i = 0; i < storedContacts.size(); i++) {
                    if (phoneContact.getExtId().equals(storedContacts.get(i).getExtId())) {
                        iterator.remove();
                        break;
                    }
                }
            }
        } else {
            selectedContacts.addAll(phoneContacts);
        }
        return phoneContacts;
    }
    /**
     * Callers in this class pass external ids here, as addFavoriteNumber and findContactById do.
     */
    @Override
    public ZangiContact getContactById(Long id) {
        return getUserStorage().findContactById(id);
    }

    /**
     * Starts from the address-book contact with its numbers. When a stored contact also exists,
     * the profile is applied and the registered and favorite flags are copied onto each number
     * that compares equal. Without a stored contact the plain phone contact is returned, and an
     * address-book miss gives null.
     */
    @Override
    public ZangiContact findContactById(Long extId) {
        // The null check comes first, so unboxing for the zero comparison cannot throw. An id of 0
        // is treated like a missing one.
        if (extId != null && extId != 0) {
            long time = System.currentTimeMillis();
            Logger.info(TAG, "TECT 1 = " + time);
            ZangiContact phoneContact = ContactsHelper.getContactWithNumbers(context, extId);
            long time2 = System.currentTimeMillis();
            Logger.info(TAG, "TECT 2 = " + (time2 - time));
            ZangiContact storedContact = getContactById(extId);
            long time3 = System.currentTimeMillis();
            Logger.info(TAG, "TECT 3 = " + (time3 - time2));

            if (phoneContact != null && storedContact != null) {
                ContactsHelper.applyProfileToContact(phoneContact, ContactsHelper.getContactNameFlags(phoneContact),  storedContact.getPpUriSuffix());
                List<ZangiNumber> phoneNumbers = phoneContact.getNumbers();
                List<ZangiNumber> storedNumbers = storedContact.getNumbers();

                for (ZangiNumber phoneNumber : phoneNumbers) {
                    for (ZangiNumber storedNumber : storedNumbers) {
                        if (storedNumber.compareTo(phoneNumber) == 0) {
                            phoneNumber.setZangi(storedNumber.isZangi());
                            phoneNumber.setFavorite(storedNumber.isFavorite());
                        }
                    }
                }

            }

            time = System.currentTimeMillis();
            Logger.info(TAG, "TECT 4 = "  + (time - time3));
            return phoneContact;
        } else {
            return null;
        }
    }

    /**
     * fetchContactsDiff passes a server contact id here, using storage's getContactById rather
     * than findContactById.
     */
    public ZangiContact getStoredContact(Long extId) {
        return getUserStorage().getContactById(extId);
    }

    /**
     * Keeps only phone contacts that match a stored contact from getContactsSorted(1). Each match
     * is marked registered, filled with its profile and numbers, and the list is sorted before it
     * is returned.
     */
    @Override
    public List<ZangiContact> getRegisteredContacts() {
        Set<ZangiContact> storedContacts = getUserStorage().getContactsSorted(1);
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneDisplayContacts(context, true);
        List<ZangiContact> selectedContacts = new ArrayList<>();

        if (storedContacts.size() > 0) {
            for (ZangiContact storedContact : storedContacts) {
                for (ZangiContact phoneContact : phoneContacts) {
                    if (phoneContact.getExtId().equals(storedContact.getExtId())) {
                        phoneContact.setZangi(true);
                        phoneContact.setFavorite(storedContact.isFavorite());
                        ContactsHelper.applyProfileToContact(phoneContact, ContactsHelper.getContactNameFlags(phoneContact), storedContact.getPpUriSuffix());
                        ContactsHelper.fillNumbersFromPhone(ZangiApplication.getContext(), phoneContact);
                        selectedContacts.add(phoneContact);
                    }
                }
            }
        }

        long time = System.currentTimeMillis();
        Logger.info(TAG, "SORTING start");
        Collections.sort(selectedContacts);
        Logger.info(TAG, "SORTING end dur = " + (System.currentTimeMillis() - time));
        return selectedContacts;
    }

    /**
     * Uses the same matching by external id as getRegisteredContacts but loads no profiles or
     * numbers. Each matching pair adds one, so a phone contact matched by two stored entries
     * counts twice.
     */
    @Override
    public Integer getContactCount() {
        long time = System.currentTimeMillis();
        Logger.info(TAG, "SORTING getZangiContactsCount start");
        Set<ZangiContact> storedContacts = getUserStorage().getContactsSorted(1);
        List<ZangiContact> phoneContacts = ContactsHelper.getPhoneDisplayContacts(context, true);

        int count = 0;

        for (ZangiContact storedContact : storedContacts) {
            for (ZangiContact phoneContact : phoneContacts) {
                if (phoneContact.getExtId().equals(storedContact.getExtId())) {
                    count++;
                }
            }
        }
        Logger.info(TAG, "SORTING getZangiContactsCount end dur = " + (System.currentTimeMillis() - time));
        return count;
    }

    /**
     * Loads the address-book numbers for extId and filters them against stored numbers by exact
     * number string. Example: phone numbers a and b with only a registered gives [a] for ZANGI,
     * [b] for NON_ZANGI, and both for ALL with stored ids and flags.
     */
    @Override
    public List<ZangiNumber> getNumbers(ContactFilter filter, String extId) {
        List<ZangiNumber> phoneNumbers = ContactsHelper.getAllNumbersByKey(context, extId);

        switch (filter) {
            case ALL:
                List<ZangiNumber> allNumbers = getUserStorage().getNumbersByType(ContactFilter.ALL);
                if (allNumbers.size() > 0) {
                    for (ZangiNumber phoneNumber : phoneNumbers) {
                        for (ZangiNumber allNumber : allNumbers) {
                            if (allNumber.getNumber().equals(phoneNumber.getNumber())) {
                                phoneNumber.setZangi(allNumber.isZangi());
                                phoneNumber.setId(allNumber.getId());
                                phoneNumber.setFavorite(allNumber.isFavorite());
                            }
                        }
                    }
                }
                return phoneNumbers;
            case ZANGI:
                List<ZangiNumber> zangiNumbers = getUserStorage().getNumbersByType(ContactFilter.ZANGI);
                List<ZangiNumber> selectedNumbers = new ArrayList<>();
                // The contains check keeps a phone number from being added twice when several
                // stored entries share its string.
                if (zangiNumbers.size() > 0) {
                    for (ZangiNumber phoneNumber : phoneNumbers) {
                        for (ZangiNumber zangiNumber : zangiNumbers) {
                            if (zangiNumber.getNumber().equals(phoneNumber.getNumber())) {
                                phoneNumber.setZangi(true);
                                phoneNumber.setId(zangiNumber.getId());
                                phoneNumber.setFavorite(zangiNumber.isFavorite());
                                if (!selectedNumbers.contains(phoneNumber)) {
                                    selectedNumbers.add(phoneNumber);
                                }
                            }
                        }
                    }
                }
                return selectedNumbers;
            case NON_ZANGI:
                // The registered list is fetched here too, and every phone number that appears in
                // it is removed.
                List<ZangiNumber> nonZangiNumbers = getUserStorage().getNumbersByType(ContactFilter.ZANGI);
                for (Iterator<ZangiNumber> iterator = phoneNumbers.iterator(); iterator.hasNext(); ) {
                    ZangiNumber phoneNumber = iterator.next();
                    for (ZangiNumber nonZangiNumber : nonZangiNumbers) {
                        if (phoneNumber.getNumber().equals(nonZangiNumber.getNumber())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            // NON_ZANGI falls through to this return with its trimmed list.
            default:
                return phoneNumbers;
        }
    }

    /**
     * Asks the server which of the numbers are registered. Each returned number is marked
     * registered in storage, created with external id 0 if it is absent. Every number the server
     * did not return is then deleted. Example: [x, y] with [x] returned saves or updates x and
     * deletes y. Nothing happens unless the result is ok.
     */
    @Override
    public void removeContacts(List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        // Works on a copy, so removing confirmed numbers does not change the caller's list.
        List<String> newContacts = new ArrayList<String>(numbers);
        ServiceResult<List<String>> serviceResult = ZangiHttpService.getInstance().checkNumbers(newContacts, false);
        if (serviceResult != null && serviceResult.isOk()) {
            List<String> response = serviceResult.getBody();
            if (response != null && !response.isEmpty()) {
                for (String number : response) {
                    ZangiNumber contact = ZangiEngine.getInstance().getStorageService().getNumberByValue(number);
                    if(null == contact) {
                        ZangiNumber newContact = new ZangiNumber();
                        newContact.setContactExtId(0L);
                        newContact.setZangi(true);
                        newContact.setName(number);
                        newContact.setNumber(number);
                        newContact.setFullNumber(number);
                        ZangiEngine.getInstance().getStorageService().saveNumber(newContact);
                    } else {
                        contact.setZangi(true);
                        ZangiEngine.getInstance().getStorageService().updateNumber(contact);
                    }
                    newContacts.remove(number);
                }
                // The contact-list UI broadcast goes out only when at least one number came back.
                context.sendBroadcast(new Intent("com.simusamobi.voip.updateContactListUI"));

            }

            for (String number : newContacts) {
                ZangiEngine.getInstance().getStorageService().deleteContact(number);
            }
        }
    }

    @Override
    public SortedSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter) {
        return getUserStorage().getFavoriteNumbers(filter);
    }

    /**
     * Finds the address-book contact for the number and refreshes its profile. A miss returns
     * null.
     */
    @Override
    public ZangiContact getPhoneContactInfo(String alias) {
        long time = System.currentTimeMillis();
        ZangiContact contact = ContactsHelper.getContactByPhoneNumber(context.getContentResolver(), alias);
        if (contact != null) {
            ContactsHelper.refreshContactProfile(contact);
        }
        Logger.info(TAG, "getPhoneContactInfo Duration = " + (System.currentTimeMillis() - time));
        return contact;
    }

    /**
     * Adds the plus prefix before resolving the address-book id, then builds the merged contact
     * through findContactById. A non-positive id returns null without a second lookup.
     */
    @Override
    public ZangiContact getContactByNumber(String alias) {
        long time = System.currentTimeMillis();
        String number = PhoneNumbers.addPlusPrefix(alias);
        long extId = ContactsHelper.getContactIdByPhoneNumber(context.getContentResolver(), number);
        ZangiContact contact = null;

        if (extId > 0) {
            contact = findContactById(extId);
        }

        Logger.info(TAG, "getContactByNumber Duration = " + (System.currentTimeMillis() - time));
        return contact;
    }

    @Override
    public ZangiContact getContactByAlias(String alias) {
        return getContactByNumber(alias);
    }

    /**
     * An empty filter returns the full registered list when contactFilter is 1, and the full
     * contact list otherwise. A non-empty filter searches the address book and also loads the
     * stored profiles that match the filter, keyed by external id.
     */
    @Override
    public List<ZangiContact> getContactsPage(String filter, int contactFilter, boolean includePhoneOnly) {
        synchronized (searchLock) {
            if (filter == null || filter.isEmpty()) {
                if (contactFilter == 1) {
                    return getRegisteredContacts();
                } else {
                    return getAllContacts();
                }
            } else {
                List<ZangiContact> selectedContacts = new ArrayList<>();
                List<ZangiContact> searchedContacts = ContactsHelper.searchContacts(filter, includePhoneOnly);

                // Profiles whose external id matches a searched contact are removed from this map
                // below. Any that remain belong to contacts the address-book search missed, and
                // those contacts are added afterwards.
                Map<Long, Profile> map = getUserStorage().getProfilesById(filter, false);

                if (searchedContacts.size() > 0) {
                    // With contactFilter 1, only searched contacts whose stored counterpart is
                    // registered are kept. Other values keep every searched contact and mark just
                    // the registered ones.
                    if (contactFilter == 1) {
                        Set<ZangiContact> storedContacts = getUserStorage().getContactsSorted(1);
                        for (ZangiContact storedContact : storedContacts) {
                            for (ZangiContact searchedContact : searchedContacts) {
                                if (storedContact.getExtId().equals(searchedContact.getExtId())) {
                                    if (map != null) {
                                        // If the map rejects removal, the error is logged and the
                                        // entry stays among the leftovers handled below.
                                        try {
                                            map.remove(searchedContact.getExtId());
                                        } catch (UnsupportedOperationException ue) {
                                            Logger.error(TAG, ue.getMessage());
                                        }
                                    }
                                    if (storedContact.isZangi()) {
                                        searchedContact.setZangi(true);
                                        ContactsHelper.applyProfileToContact(searchedContact, ContactsHelper.getContactNameFlags(searchedContact), storedContact.getPpUriSuffix());
                                        selectedContacts.add(searchedContact);
                                    }
                                }
                            }
                        }
                    } else {
                        Set<ZangiContact> storedContacts = getUserStorage().getContactsSorted(1);
                        for (ZangiContact searchedContact : searchedContacts) {
                            for (ZangiContact innerContact : storedContacts) {
                                if (innerContact.getExtId().equals(searchedContact.getExtId())) {
                                    if (map != null) {
                                        try {
                                            map.remove(searchedContact.getExtId());
                                        } catch (UnsupportedOperationException ue) {
                                            Logger.error(TAG, ue.getMessage());
                                        }
                                    }
                                    if (innerContact.isZangi()) {
                                        searchedContact.setZangi(true);
                                        ContactsHelper.applyProfileToContact(searchedContact, ContactsHelper.getContactNameFlags(searchedContact), innerContact.getPpUriSuffix());
                                    }
                                }
                            }
                            // Added once per searched contact, whether or not a stored match was
                            // found.
                            selectedContacts.add(searchedContact);
                        }
                    }
                }

                // Leftover profiles are joined to the full phone list by external id. Each
                // matching contact is marked registered and added before the final sort.
                if (map != null && map.size() > 0) {
                    long time = System.currentTimeMillis();
                    Logger.info(TAG, "COMPAREING SEARCH start");
                    List<ZangiContact> allPhoneContacts = ContactsHelper.getPhoneDisplayContacts(context, false);
                    for (Map.Entry<Long, Profile> entry : map.entrySet()) {
                        Long extId = entry.getKey();
                        Profile temp = entry.getValue();
                        for (ZangiContact phoneContact : allPhoneContacts) {
                            if (extId.equals(phoneContact.getExtId())) {
                                ContactsHelper.applyProfileToContact(phoneContact, ContactsHelper.getContactNameFlags(phoneContact), temp.getNumber());
                                phoneContact.setZangi(true);
                                selectedContacts.add(phoneContact);
                            }
                        }
                    }
                    Logger.info(TAG, "COMPAREING SEARCH end dur = " + (System.currentTimeMillis() - time));
                }
                long time1 = System.currentTimeMillis();
                Logger.info(TAG, "SORTING start");
                Collections.sort(selectedContacts);
                Logger.info(TAG, "SORTING end dur = " + (System.currentTimeMillis() - time1));

                return selectedContacts;
            }
        }

    }

    /**
     * Created with a null Handler, so onChange runs on the thread that delivers the notification,
     * not on a looper.
     */
    private class ContactsChangeObserver extends ContentObserver {
        public ContactsChangeObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards with a null uri, so both callback forms lead to the
            // same path.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            Logger.debug(TAG, "!!!!!Contact externally changed =" + selfChange);
            Logger.debug("CONTACT ", "extId: " + String.valueOf(uri));

            // Debounce bursts of changes into a single sync
            changeTimer.cancel();
            // Example: three changes 500 ms apart cancel the first two tasks, so one task runs
            // 2000 ms after the last change.
            changeTimer = new Timer();
            changeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's thread. scheduleSync is called from there, and it hands
                    // the actual sync to the executor.
                    hasChanges = true;
                    cacheValid = false;
                    scheduleSync();
                }
            }, 2000);
        }
    }

    /**
     * The order of checks matters. In the background it returns with hasChanges still set. Invalid
     * caches are refreshed before the network checks, so the UI updates even offline. Offline, or
     * with the syncing flag already set, it returns before clearing hasChanges.
     */
    public void scheduleSync() {
        Logger.debug(TAG, "!!!!BackgroundMode=" + ZangiEngine.getInstance().getBackgroundMode());
        boolean background = ZangiApplication.isAppInBackground();
        boolean isConnected = ZangiEngine.getInstance().getConnectionService().isOnline();
        boolean isSynchronized = getSettingsStorage().getBoolean(Constants.syncingKey, false);

        if (background) {
            return;
        }

        if (!cacheValid) {
            invalidateContactsCache(true);
            cacheValid = true;
        }

        if (!isConnected) {
            return;
        }

        if (isSynchronized) {
            return;
        }

        // Cleared just before submitting. Any change observed after this point sets it again.
        hasChanges = false;

        Runnable runnable = new Runnable() {
            public void run() {
                syncContacts2();
            }
        };
        ZangiApplication.getMainExecutorService().submit(runnable);
    }

    /**
     * Empties the alias cache and profile, then broadcasts the contact-list update. The
     * image-cache broadcast is sent only when imageCache is true, and every caller here passes
     * true.
     */
    private void invalidateContactsCache(boolean imageCache) {
        Logger.info(TAG, "invalidateContactsCache() + _isImageCache = " + imageCache);
        clearContactMap();

        Intent intent = new Intent("com.simusamobi.voip.updateContactListUI");
        context.sendBroadcast(intent);

        if (imageCache) {
            intent = new Intent("com.simusamobi.voip.updateImageCache");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Serves as the start call. The first call sets started, resets the syncing flag with a plain
     * put so a flag left by an interrupted run cannot block syncs, and registers the observer only
     * when READ_CONTACTS is granted. It returns true on every path.
     */
    @Override
    public boolean isActive() {
        if (started) {
            return true;
        }
        Logger.debug(TAG,"!!!!!Start");
        started = true;
        getSettingsStorage().putBoolean(Constants.syncingKey, false);
        if (ContextCompat.checkSelfPermission(ZangiApplication.getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            registerContentObserver();
        }
        return true;
    }

    /**
     * Serves as the stop call. Clearing started makes a running fetchContactsDiff return early,
     * and the observer is unregistered. It returns true on every path.
     */
    @Override
    public boolean isConnected() {
        Logger.debug(TAG, "Stop");
        started = false;
        unregisterContentObserver();

        return true;
    }

    ContactsChangeObserver contactObserver;

    public void registerContentObserver() {
        if (!observerRegistered) {
            Logger.debug(TAG, "!!!!!REGISTER CONTENT OBSERVER");
            // notifyForDescendants is false, so the observer is registered for
            // Contacts.CONTENT_URI itself.
            ZangiApplication.getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactObserver);
            observerRegistered = true;
        }
    }

    /**
     * Syncs when the initial import is unfinished or when changes were seen while no sync could
     * run. If the first scheduleSync submits a sync it clears hasChanges, so the second branch
     * does not submit again.
     */
    @Override
    public void reload() {
        Logger.debug(TAG, "check contacts for changes");

        boolean done = getSettingsStorage().getBoolean(Constants.syncDoneKey, false);

        if (!done) {
            scheduleSync();
        }

        if (hasChanges) {
            Logger.debug(TAG, "!!! changes in background");
            scheduleSync();
        } else {
            Logger.debug(TAG, "no changes");
        }
    }

    /**
     * Requests a sync without looking at hasChanges. scheduleSync still applies its background,
     * connectivity and syncing checks.
     */
    @Override
    public void checkContacts() {
        Logger.debug(TAG, "check contacts without changes");
        scheduleSync();
    }

    /**
     * Runs fetchContactsDiff on the executor only when online, when no sync is running, and after
     * the initial import. The syncing flag is set for the duration of the fetch.
     */
    @Override
    public void syncContacts() {
        Logger.debug(TAG, "contacts diff only");

        boolean synced = getSettingsStorage().getBoolean(Constants.syncingKey, false);
        boolean connected = ZangiEngine.getInstance().getConnectionService().isOnline();
        boolean sync = getSettingsStorage().getBoolean(Constants.syncDoneKey, false);

        if (!connected) {
            return;
        }

        if (synced) {
            return;
        }

        if (!sync) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getSettingsStorage().putBooleanAndCommit(Constants.syncingKey, true, true);

                fetchContactsDiff();

                getSettingsStorage().putBooleanAndCommit(Constants.syncingKey, false, true);
            }
        };

        ZangiApplication.getMainExecutorService().submit(runnable);
    }

    public void unregisterContentObserver() {
        Logger.debug(TAG, "!!!!!Stop monitoring");

        if (observerRegistered) {
            ZangiApplication.getContext().getContentResolver().unregisterContentObserver(contactObserver);
            observerRegistered = false;
        }
    }

    /**
     * Requests server changes since the stored sync time, which is 0 when none is saved. Each
     * server contact is found in the store by server id, and stored numbers with the same string
     * take the server's profile and registered flag. The new sync time is saved only after the
     * loop completes, so an early return or an exception means the next diff requests from the
     * same time again.
     */
    public void fetchContactsDiff() {
        long lastSyncTime = getSettingsStorage().getLong(Constants.lastSyncTimeKey, 0L);
        System.currentTimeMillis();

        try {
            ServiceResult<ZangiContactsSet> serviceResult = ZangiHttpService.getInstance().getContactsDiff(lastSyncTime, false);

            if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
                ZangiContactsSet contactsSet = serviceResult.getBody();
                List<ZangiContact> serverContacts = contactsSet.getContacts();

                if (serverContacts != null && serverContacts.size() > 0) {
                    ProfileService profileService = ZangiEngine.getInstance().getProfileService();
                    for (ZangiContact serverContact : serverContacts) {
                        ZangiContact storedContact = getStoredContact(serverContact.getId());
                        if (storedContact != null) {
                            Long extId = storedContact.getExtId();
                            List<ZangiNumber> storedNumbers = storedContact.getNumbers();
                            List<ZangiNumber> serverNumbers = serverContact.getNumbers();
                            for (ZangiNumber storedNumber : storedNumbers) {
                                for (ZangiNumber serverNumber : serverNumbers) {
                                    if (storedNumber.getNumber().equals(serverNumber.getNumber())) {
                                        storedNumber.setProfile(serverNumber.getProfile());
                                        storedNumber.setZangi(serverNumber.isZangi());
                                        // Each matched number is passed to the profile service
                                        // together with its contact's external id.
                                        profileService.setPrimaryNumber(storedNumber, extId);
                                    }
                                }
                            }
                            updateContact(storedContact, false);
                        }
                        // Checked after each contact, so stopping the service ends the loop before
                        // the sync time is advanced.
                        if (!started) {
                            Logger.debug(TAG,"!!!!isStarted 3 " + started);
                            return;
                        }
                    }
                }
                getSettingsStorage().putLongAndCommit(Constants.lastSyncTimeKey, contactsSet.getSyncTyme(), true);
            }
        } catch (Exception ex) {
            Logger.exception(TAG, "!!!!!Failed diff contacts" + ex.getMessage(), ex);
        }
    }

    private static class SingletonHolder {
        private static final ContactsServiceImpl INSTANCE = new ContactsServiceImpl();
    }

    /** The phone's numbers whose contact's name or number holds the key, each with its own contact (getNumbers). */
    public List<ZangiNumber> searchNumbers(ContactFilter filter, String key) {
        // The key is handed on as getNumbers' extId argument, which goes directly to
        // ContactsHelper.getAllNumbersByKey.
        return getNumbers(filter, key);
    }
}

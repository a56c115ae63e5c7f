/*
 * Reads contacts and phone numbers from the Android contacts provider into contact and number
 * models, and writes raw contacts, data rows and aggregation exceptions back. The query methods
 * run ContentResolver queries, strip spaces, dashes and parentheses from numbers, and drop
 * duplicate numbers by compareTo. Most of them log failures and return an empty or partial result
 * instead of throwing. Bulk loading reads base contacts first, then fillContactsDetails joins
 * per-contact data versions and number lists onto them by external id. The search helpers combine
 * a page from the storage service with phone numbers and stored profile names. Every method is
 * static, and the only shared state is the log tag and the provider authority used for batch
 * writes.
 */
package com.zalrebex.zangi.core.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsHelper {


    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String logTag = "k";
    /**
     * Authority of the contacts provider, which both batch-writing methods pass to applyBatch.
     */
    private static String contactsPackage = "com.android.contacts";


    /**
     * Queries the Phone rows whose CONTACT_ID equals the contact's extId and turns each row into a
     * number model carrying the stripped number, type label, starred flag and normalized number.
     * The deduplicated list replaces the contact's numbers, and the same contact object is
     * returned. If anything throws, the failure is logged and the contact keeps its previous
     * numbers, because setNumbers is then skipped. getContactWithNumbers and
     * searchContactsWithNumbers use this for single-contact detail.
     */
    public static ZangiContact fillNumbersFromPhone(Context context, ZangiContact contact) {
        ContentResolver cr = context.getContentResolver();
        List<ZangiNumber> allNumbers = new ArrayList<>();
        String id = contact.getExtId() + "";
        String searchParamsName[] = {};
        // NORMALIZED_NUMBER exists only from API 16, so older devices project without it and every
        // number keeps a null full number.
        if (Build.VERSION.SDK_INT >= 16) {
            searchParamsName = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        } else {
            searchParamsName = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        }
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, searchParamsName, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
            // An empty cursor skips the loop, so the contact still receives an empty number list.
            if (cursor.moveToFirst()) {
                do {
                    final String phoneName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String fullNumber = null;
                    if (Build.VERSION.SDK_INT >= 16) {
                        fullNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    }
                    // STARRED is 1 for a starred contact; any other value gives false.
                    boolean starrType = (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1) ? true : false;
                    if (phoneName != null) {
                        // Removes only spaces, dashes and parentheses, so a plus sign or dots
                        // stay. For example, "+1 (555) 123-4567" becomes "+15551234567".
                        String name = phoneName.replace(" ", "");
                        name = name.replace("-", "");
                        name = name.replace("(", "");
                        name = name.replace(")", "");
                        ZangiNumber phoneModel = new ZangiNumber();
                        phoneModel.setNumber(name);
                        String label = getPhoneLabel(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                        phoneModel.setLabel(label);
                        phoneModel.setZangi(false);
                        phoneModel.setFavorite(starrType);
                        phoneModel.setFullNumber(fullNumber);
                        // Duplicates are whatever ZangiNumber.compareTo reports as 0, and the
                        // first occurrence wins. The check scans the whole list for every row, so
                        // the cost grows with the square of the contact's number count.
                        boolean isCanAdd = true;
                        for (ZangiNumber model : allNumbers) {
                            if (phoneModel.compareTo(model) == 0) {
                                isCanAdd = false;
                            }
                        }
                        if (isCanAdd) {
                            allNumbers.add(phoneModel);
                        }
                    }
                } while (cursor.moveToNext());
            }
            contact.setNumbers(allNumbers);
        } catch (Exception e) {
            Logger.error(logTag, "!!!!!Fail fill numbers from phone " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contact;
    }


    /**
     * Loads every phone row with a nonzero contact id in one query and groups the rows into a map
     * from contact id to its number list. Each number also records its contact id.
     * fillContactsDetails uses this map so that many contacts need only one query. If a failure
     * occurs, it is logged and the map built so far is returned.
     */
    public static Map<Long, ArrayList<ZangiNumber>> getNumbersByContactId(ContentResolver cr) {
        Map<Long, ArrayList<ZangiNumber>> allNumbers = new HashMap<>();
        String searchParamsName[] = {};
        if (Build.VERSION.SDK_INT >= 16) {
            searchParamsName = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        } else {
            searchParamsName = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        }
        Cursor cursor = null;
        try {
            // The selection excludes rows with contact id 0. It has no arguments, so the last
            // argument is null.
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, searchParamsName, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "<>0", null, null);
            if (cursor.moveToFirst()) {
                do {
                    String fullNumber = null;
                    if (Build.VERSION.SDK_INT >= 16) {
                        fullNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    }
                    Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String label = getPhoneLabel(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                    final String phoneName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    boolean starrType = (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1) ? true : false;
                    if (phoneName != null) {
                        String name = phoneName.replace(" ", "");
                        name = name.replace("-", "");
                        name = name.replace("(", "");
                        name = name.replace(")", "");
                        ZangiNumber phoneModel = new ZangiNumber();
                        phoneModel.setNumber(name);
                        phoneModel.setLabel(label);
                        phoneModel.setZangi(false);
                        phoneModel.setFavorite(starrType);
                        phoneModel.setFullNumber(fullNumber);
                        phoneModel.setContactExtId(contactId);
                        // The first number seen for a contact creates its list. Later numbers are
                        // checked for duplicates only against that contact's list, so the same
                        // number on two contacts appears under both.
                        if (allNumbers.containsKey(contactId)) {
                            ArrayList<ZangiNumber> searchList = allNumbers.get(contactId);
                            boolean isCanAdd = true;
                            for (ZangiNumber model : searchList) {
                                if (phoneModel.compareTo(model) == 0) {
                                    isCanAdd = false;
                                }
                            }
                            if (isCanAdd) {
                                searchList.add(phoneModel);
                            }
                        } else {
                            ArrayList<ZangiNumber> searchList = new ArrayList<>();
                            searchList.add(phoneModel);
                            allNumbers.put(contactId, searchList);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(logTag, "!!!!!Fail fill numbers from phone " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return allNumbers;
    }

    /**
     * Builds a contact photo URI of the form CONTENT_LOOKUP_URI / lookup key / contact id / photo
     * directory. It returns null for ids of zero or below. contactId must not be null, because the
     * comparison unboxes it.
     */
    public static Uri getContactPhotoUri(Long contactId) {
        if (contactId <= 0) return null;
        // Costs one provider query through getContactLookupKey, so callers building many photo
        // URIs pay one query per contact.
        String lookupKey = getContactLookupKey(contactId);
        Uri uri = ContactsContract.Contacts.CONTENT_LOOKUP_URI;
        uri = Uri.withAppendedPath(uri, lookupKey);
        uri = ContentUris.withAppendedId(uri, contactId);
        if (Build.VERSION.SDK_INT >= 14) uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        else uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        return uri;
    }

    /**
     * Returns the LOOKUP_KEY of the contact with this _ID, queried through the application
     * context. It returns an empty string for a null id, for no matching row, or when the query
     * throws, and the exception is only logged as a warning.
     */
    public static String getContactLookupKey(Long contactId) {
        if (contactId == null) return "";
        String lookUpkey = "";
        try {
            Context context = ZangiApplication.getContext();
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID}, ContactsContract.Contacts._ID + " = ?", new String[]{contactId.toString()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 0 is LOOKUP_KEY only because it is listed first in the projection, so
                    // reordering the projection changes what is read.
                    lookUpkey = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.warn(logTag, e.getMessage(), e);
        }
        return lookUpkey;
    }

    /**
     * Maps each contact id to the sum of DATA_VERSION over all of its data rows, across all mime
     * types. A change to any data row raises that row's version and so changes the sum.
     * fillContactsDetails stores this sum as the contact version. On failure it logs and returns
     * the map built so far.
     */
    public static Map<Long, Integer> getContactVersions(ContentResolver cr) {
        Map<Long, Integer> version = new HashMap<>();
        String searchParams[] = {ContactsContract.Data.DATA_VERSION, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE};
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, searchParams, ContactsContract.Data.CONTACT_ID + "<>0", null, null);
            if (cursor.moveToFirst()) {
                do {
                    Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    int v = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));
                    String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    // a contact's version is the sum of the versions of all its data rows
                    if (version.containsKey(contactId)) {
                        // For example, contact 7 has a name row at version 2 and then a phone row
                        // at version 3. The first row stores 2, and the second adds 2 to 3 to
                        // store 5.
                        v += version.get(contactId);
                        version.put(contactId, v);
                    } else {
                        version.put(contactId, v);
                    }
                    if (mimeType != ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) {
                        String a = "123123123123";
                        Logger.debug(logTag, a);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return version;
    }


    /**
     * Sends the contacts through ZangiHttpService.importContacts and returns the response body
     * only when the status is SUCCESS. An IOException, a null result or any other status logs and
     * returns null, so callers must handle null.
     */
    public static ZangiContactsSet importContactsToServer(Collection<ZangiContact> contacts) {
        ServiceResult<ZangiContactsSet> serviceResult = null;
        try {
            Logger.debug(logTag, "trying importContacts startttttt ");
            serviceResult = ZangiHttpService.getInstance().importContacts(contacts);
            Logger.debug(logTag, "trying importContacts endd ");
        } catch (IOException e) {
            Logger.error(logTag, e.getMessage());
        }
        if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
            Logger.debug(logTag, "Contacts from server!!!!!" + serviceResult.getBody().getContacts().size());
            return serviceResult.getBody();
        } else if (serviceResult != null) {
            Logger.debug(logTag, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());
        }
        return null;
    }


    /**
     * Returns two flags read by applyProfileToContact: index 0 is checked before copying the
     * profile image, and index 1 before copying the profile name. Index 0 is never set true here.
     * Index 1 is true only when the name is non-empty and, with spaces removed, isNumeric rejects
     * it. For example, "John Smith" gives false/true, while "+1 555" becomes "+1555", which is
     * numeric, and gives false/false.
     */
    public static boolean[] getContactNameFlags(ZangiContact contact) {
        boolean[] flags = new boolean[2];
        flags[0] = false;
        flags[1] = false;
        String contactName = contact.getName();
        if (contactName != null && !contactName.isEmpty()) {
            flags[1] = true;
            flags[1] = !isNumeric(contactName.replaceAll(" ", ""));
        }
        return flags;
    }

    /**
     * Applies the stored profile of this contact's stored copy to the contact, using the copy's pp
     * URI suffix. It computes the name flags first, and returns without change when no stored
     * contact has this extId.
     */
    public static void refreshContactProfile(ZangiContact contact) {
        boolean[] flagsNameImg = getContactNameFlags(contact);
        if (flagsNameImg[0] && flagsNameImg[1]) {
            return;
        }
        // Looks the contact up in the storage service by extId; the storage copy is what holds the
        // profile suffix.
        ZangiContact cnt = ZangiEngine.getInstance().getStorageService().getContactByExtId(contact.getExtId());
        if (cnt == null) {
            return;
        }
        applyProfileToContact(contact, flagsNameImg, cnt.getPpUriSuffix());
    }

    /**
     * Loads the Profile stored under ppUriSuffix and copies it onto the contact where the flags
     * allow. With index 0 false and a profile image present, it sets the suffix on the contact.
     * With index 1 false and a non-empty display name, it sets the first name, last name, full
     * name and group. An empty suffix, or no stored profile, leaves the contact untouched.
     */
    public static void applyProfileToContact(ZangiContact contact, boolean[] flagsNameImg, String ppUriSuffix) {
        if (ppUriSuffix == null || ppUriSuffix.isEmpty()) {
            return;
        }

        Profile profile = ZangiEngine.getInstance().getStorageService().getProfile(ppUriSuffix);
        if (profile != null) {
            if (!flagsNameImg[0]) {
                String imgUri = profile.getImg();
                if (!(imgUri == null || imgUri.isEmpty())) {
                    contact.setPpUriSuffix(ppUriSuffix);
                }
            }
            if (!flagsNameImg[1]) {
                // The empty second argument is passed as the fallback; an empty result skips all
                // name fields.
                String name = ProfileServiceImpl.getDisplayName(profile, "");
                if (!name.isEmpty()) {
                    // The first name is the first space-separated word, and the last name is the
                    // rest, found by removing that word and a space. For example, "Anna Maria Lee"
                    // gives "Anna" and "Maria Lee". A one-word name gives an empty last name.
                    String[] partsName = name.split(" ");
                    String firstName = partsName[0];
                    String lastName = "";
                    if (partsName.length >= 2) {
                        lastName = name.replace(partsName[0] + " ", "");
                    }
                    contact.setFirstName(firstName);
                    contact.setLastName(lastName);
                    contact.setName(name);

                    try {
                        // The group is the first character of the display name, for example "A"
                        // for "Anna Maria Lee".
                        contact.setGroup(name.substring(0, 1));
                    }catch (Exception e){
                        Logger.error(logTag,"GROUPP");
                    }
                }
            }
        }
    }

    /**
     * Returns the device contacts from getAllContacts, and attaches data versions and number lists
     * through fillContactsDetails only when showNumber is false. It returns an empty list when the
     * PermissionHelper check fails. The elapsed milliseconds are logged at debug level.
     */
    public static List<ZangiContact> getPhoneDisplayContacts(Context context, boolean showNumber) {
        List<ZangiContact> list = new ArrayList<>();
        boolean hasReadPermission = PermissionHelper.hasPermission(ZangiApplication.getContext(), 1006, false, null);
        if (!hasReadPermission) return list;
        long startTime = System.currentTimeMillis();
        ContentResolver cr = context.getContentResolver();
        List<ZangiContact> allContacts = getAllContacts(cr);
        if (!showNumber) {
            fillContactsDetails(cr, allContacts);
        }
        long duration = System.currentTimeMillis() - startTime;
        Logger.debug(logTag, "!!!!!getPhoneDisplayContacts duration= " + duration);
        return allContacts;
    }

    /**
     * Finds one contact by its provider id and then replaces its numbers from the phone rows. It
     * returns null when the permission check fails, no contact has that id, its name comes from an
     * e-mail or undefined source, or the query throws.
     */
    public static ZangiContact getContactWithNumbers(Context context, Long extId) {
        ContentResolver cr = context.getContentResolver();
        ZangiContact contact = getContactByExtId(cr, extId);
        if (contact != null) {
            contact = fillNumbersFromPhone(context, contact);
        }
        return contact;
    }

    /**
     * Lists phone numbers, each carrying its contact's display name and id, sorted by display name
     * ascending. With a non-empty key, the provider's phone filter URI does the matching;
     * otherwise every phone row is read. It returns an empty list when the permission check fails,
     * and a partial list if a later row throws.
     */
    public static List<ZangiNumber> getAllNumbersByKey(Context context, String key) {
        List<ZangiNumber> allNumbers = new ArrayList<>();
        boolean hasReadPermission = PermissionHelper.hasPermission(ZangiApplication.getContext(), 1006, false, null);
        if (!hasReadPermission) return allNumbers;
        ContentResolver cr = context.getContentResolver();
        String searchParamsName[] = {};
        if (Build.VERSION.SDK_INT >= 16) {
            searchParamsName = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        } else {
            searchParamsName = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        }
        Cursor cursor = null;
        try {
            Uri uri;
            if (key != null && !key.isEmpty()) {
                // The key is URI-encoded so that spaces or slashes in it stay one path segment of
                // the filter URI.
                uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(key));
            } else {
                uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            }
            cursor = cr.query(uri, searchParamsName, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final String phoneName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    final String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String fullNumber = null;
                    if (Build.VERSION.SDK_INT >= 16) {
                        fullNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    }
                    boolean starrType = (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1) ? true : false;
                    String label = getPhoneLabel(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                    if (phoneName != null) {
                        String name = phoneName.replace(" ", "");
                        name = name.replace("-", "");
                        name = name.replace("(", "");
                        name = name.replace(")", "");
                        ZangiNumber phoneModel = new ZangiNumber();
                        phoneModel.setName(contactName);
                        phoneModel.setNumber(name);
                        phoneModel.setContactExtId(Long.parseLong(id));
                        phoneModel.setLabel(label);
                        phoneModel.setZangi(false);
                        phoneModel.setFavorite(starrType);
                        phoneModel.setFullNumber(fullNumber);
                        // Duplicates are judged by compareTo across the whole result, not per
                        // contact.
                        boolean isCanAdd = true;
                        for (ZangiNumber model : allNumbers) {
                            if (phoneModel.compareTo(model) == 0) {
                                isCanAdd = false;
                            }
                        }
                        if (isCanAdd) {
                            allNumbers.add(phoneModel);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(logTag, "!!!!!Fail getAllNumbersByKey from phone " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return allNumbers;
    }

    /**
     * Loads every contact that has a phone number and a nonzero id, in the provider's primary
     * sort-key order. Contacts whose name source is e-mail or lower are dropped. Each kept contact
     * gets a name, split first and last name, id, modified time, status 0 and an optional
     * thumbnail URI. Numbers are not filled here. Any exception clears the list, so callers get
     * either all contacts or none.
     */
    public static List<ZangiContact> getAllContacts(ContentResolver cr) {
        List<ZangiContact> allContacts = new ArrayList<>();
        String searchParamsName[] = {};
        boolean hasReadPermission = PermissionHelper.hasPermission(ZangiApplication.getContext(), 1006, false, null);
        if (!hasReadPermission) return allContacts;
        // CONTACT_LAST_UPDATED_TIMESTAMP exists only from API 18, so on older devices every
        // contact's modified date stays 0.
        if (Build.VERSION.SDK_INT >= 18) {
            searchParamsName = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        } else {
            searchParamsName = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        }
        Cursor cursor = null;
        try {
            String where = ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0 AND " + ContactsContract.Contacts._ID + "<>0";
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, searchParamsName, where, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC");
            // A null cursor returns the empty list; the finally block still runs and skips close.
            if (cursor == null) return allContacts;
            if (cursor.moveToFirst()) {
                do {
                    Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    final String contactDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int contactDisplayNameSource = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
                    String photo = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    long lastUpdatedTimestamp = 0;
                    if (Build.VERSION.SDK_INT >= 18) {
                        lastUpdatedTimestamp = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                    }
                    // skip contacts whose display name comes only from an e-mail address
                    if (contactDisplayNameSource > ContactsContract.DisplayNameSources.EMAIL) {
                        // DisplayNameSources values rise from UNDEFINED through EMAIL to PHONE,
                        // ORGANIZATION, NICKNAME and STRUCTURED_NAME. The test therefore keeps
                        // names from a phone number or better and also drops UNDEFINED.
                        ZangiContact contact = new ZangiContact();
                        contact.setName(contactDisplayName);
                        contact.setExtId(contactId);
                        contact.setModifiedDate(lastUpdatedTimestamp);
                        // Only a name of exactly two space-separated parts is split. "Ann Lee"
                        // gives "Ann" and "Lee", while "Ann Marie Lee" keeps the whole name as the
                        // first name and an empty last name.
                        String[] partsName = contactDisplayName.split(" ");
                        if (partsName.length == 2) {
                            contact.setFirstName(partsName[0]);
                            contact.setLastName(partsName[1]);
                        } else {
                            contact.setFirstName(contactDisplayName);
                            contact.setLastName("");
                        }
                        contact.setStatus(0);
                        if (photo != null) {
                            contact.setImageUri(Uri.parse(photo));
                        }
                        allContacts.add(contact);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
            // Clearing here discards contacts already read, so a failure on one row yields an
            // empty result rather than a partial one.
            allContacts.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allContacts;
    }

    /**
     * Single-contact form of getAllContacts' row mapping, selecting by _ID. It does not read the
     * update timestamp or filter on having a phone number. Since _ID is unique, at most one row is
     * read. It returns null when the permission check fails, the cursor is null, no row matches,
     * the name source is e-mail or lower, or the query throws.
     */
    private static ZangiContact getContactByExtId(ContentResolver cr, Long extId) {
        ZangiContact contact = null;
        Context context = ZangiApplication.getContext();
        boolean hasReadPermission = PermissionHelper.hasPermission(context, 1006, false, null);
        if (!hasReadPermission) return null;
        String[] searchParamsName = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        Cursor cursor = null;
        String where = ContactsContract.Contacts._ID + " = ?";
        String args[] = new String[]{String.valueOf(extId)};
        try {
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, searchParamsName, where, args, null);
            if (cursor == null) return contact;
            if (cursor.moveToFirst()) {
                do {
                    Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    final String contactDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int contactDisplayNameSource = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
                    String photo = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    if (contactDisplayNameSource > ContactsContract.DisplayNameSources.EMAIL) {
                        contact = new ZangiContact();
                        contact.setName(contactDisplayName);
                        contact.setExtId(contactId);
                        String[] partsName = contactDisplayName.split(" ");
                        if (partsName.length == 2) {
                            contact.setFirstName(partsName[0]);
                            contact.setLastName(partsName[1]);
                        } else {
                            contact.setFirstName(contactDisplayName);
                            contact.setLastName("");
                        }
                        if (photo != null) {
                            contact.setImageUri(Uri.parse(photo));
                        }
                        contact.setStatus(0);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Resolves a phone number to a contact through the PhoneLookup filter URI, so the provider
     * decides which stored numbers match. Each matching row builds a new contact, and the last row
     * wins. It returns null for a null or empty number, a failed permission check, a null cursor
     * or no match. Unlike getAllContacts, it applies no name-source filter and sets no status.
     */
    public static ZangiContact getContactByPhoneNumber(ContentResolver cr, String number) {
        ZangiContact contact = null;
        boolean hasReadPermission = PermissionHelper.hasPermission(ZangiApplication.getContext(), 1006, false, null);
        if (StringUtils.isNullOrEmpty(number) || !hasReadPermission) return contact;
        String name = "?";
        Long contactId = 0l;
        // The number is URI-encoded so that a plus sign or spaces reach the lookup intact as one
        // path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = null;
        try {
            String where = ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0";
            cursor = cr.query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, where, null, null);
            if (cursor == null) return contact;
            if (cursor.moveToFirst()) {
                do {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String photo = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    contact = new ZangiContact();
                    contact.setName(name);
                    String[] partsName = name.split(" ");
                    if (partsName.length == 2) {
                        contact.setFirstName(partsName[0]);
                        contact.setLastName(partsName[1]);
                    } else {
                        contact.setFirstName(name);
                        contact.setLastName("");
                    }
                    contact.setExtId(contactId);
                    if (photo != null) {
                        contact.setImageUri(Uri.parse(photo));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Same PhoneLookup query as getContactByPhoneNumber but only for the id. It returns the _ID of
     * the last matching row, or -1 when the number is null or empty, the permission check fails,
     * nothing matches or the query throws.
     */
    public static long getContactIdByPhoneNumber(ContentResolver cr, String number) {
        long contactId = -1;
        boolean hasReadPermission = PermissionHelper.hasPermission(ZangiApplication.getContext(), 1006, false, null);
        if (StringUtils.isNullOrEmpty(number) || !hasReadPermission) return contactId;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = null;
        try {
            String where = ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0";
            cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID}, where, null, null);
            if (cursor == null) return contactId;
            if (cursor.moveToFirst()) {
                do {
                    // Every row overwrites contactId, so with several matches the last one is
                    // returned.
                    contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactId;
    }

    /**
     * Searches contacts by name through the Contacts filter URI, keeping those with a non-empty
     * display name, a phone number and a positive id, in sort-key order. It fills versions and
     * numbers only when showNumber is true. It returns an empty list on a failed permission check.
     * If the query or the fill throws, the contacts collected so far are returned.
     */
    public static List<ZangiContact> searchContacts(String searchKey, boolean showNumber) {
        List<ZangiContact> allContacts = new ArrayList<>();
        boolean hasReadPermission = PermissionHelper.hasPermission(ZangiApplication.getContext(), 1006, false, null);
        if (!hasReadPermission) return allContacts;
        ContentResolver cr = ZangiEngine.getInstance().getContext().getContentResolver();
        Uri searchUri = ContactsContract.Contacts.CONTENT_FILTER_URI;
        searchUri = Uri.withAppendedPath(searchUri, Uri.encode(searchKey));
        String projection[] = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        Cursor cursor = null;
        // The selection is combined with the filter URI's own matching, so a row must satisfy
        // both.
        String selection = ContactsContract.Contacts.DISPLAY_NAME + "<>'' AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0";
        try {
            cursor = cr.query(searchUri, projection, selection, null, ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC");
            if (cursor.moveToFirst()) {
                do {
                    Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactDisplayNameAlt = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (contactId > 0) {
                        ZangiContact contact = new ZangiContact();
                        // Uses the same two-part first and last name split as getAllContacts, but
                        // never sets the full name field.
                        String[] partsName = contactDisplayNameAlt.split(" ");
                        if (partsName.length == 2) {
                            contact.setFirstName(partsName[0]);
                            contact.setLastName(partsName[1]);
                        } else {
                            contact.setFirstName(contactDisplayNameAlt);
                            contact.setLastName("");
                        }
                        contact.setExtId(contactId);
                        // contains relies on ZangiContact.equals to treat two rows as one contact.
                        if (!allContacts.contains(contact)) {
                            allContacts.add(contact);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (showNumber) {
                fillContactsDetails(cr, allContacts);
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return allContacts;
    }

    /**
     * Runs two provider queries over all contacts, versions and numbers, whatever the list size,
     * and joins them in memory by extId. A contact without data rows keeps its previous version,
     * and one without phone rows keeps its previous numbers. The number lists are the same objects
     * held in the map.
     */
    private static void fillContactsDetails(ContentResolver cr, List<ZangiContact> allContacts) {
        Map<Long, Integer> versions = getContactVersions(cr);
        Map<Long, ArrayList<ZangiNumber>> numbers = getNumbersByContactId(cr);
        for (ZangiContact contact : allContacts) {
            Integer version = versions.get(contact.getExtId());
            if (version != null) {
                contact.setVersion(version);
            }
            ArrayList<ZangiNumber> zangiNumber = numbers.get(contact.getExtId());
            if (zangiNumber != null) {
                contact.setNumbers(zangiNumber);
            }
        }
    }

    /**
     * Returns one page of stored contacts for the key, starting at from. When fillNumbers is
     * false, the page is returned unchanged. Otherwise each contact is marked with whether the key
     * is numeric. A contact without numbers gets them from the phone. A contact with exactly one
     * number is kept with it as its display number. A contact with several numbers is split into
     * one new contact per number, and the profile name and image are applied to each copy.
     */
    public static List<ZangiContact> searchContactsWithNumbers(String key, int from, boolean fillNumbers) {
        List<ZangiContact> result = new ArrayList<>();
        boolean hasReadPermission = PermissionHelper.hasPermission(ZangiApplication.getContext(), 1006, false, null);
        if (!hasReadPermission) return result;

        // A key counts as a number when isNumeric accepts it, such as "555" or "+4912". Text such
        // as "ann" keeps every number of a multi-number contact in the results.
        boolean key_isdigit = isNumeric(key);
        if (key_isdigit) {
            key = key.replace(" ", "");
            key = key.replace("-", "");
            key = key.replace("(", "");
            key = key.replace(")", "");
        }

        List<ZangiContact> zangiAndPhone = ZangiEngine.getInstance().getStorageService().getContactsPage(key, from, fillNumbers);
        if (fillNumbers) {
            List<ZangiContact> zangiAndZangi = new ArrayList<>();
            for (ZangiContact contact : zangiAndPhone) {
                contact.setNumberSearch(key_isdigit);
                if (contact.getNumbers() == null || contact.getNumbers().size() == 0) {
                    contact = ContactsHelper.fillNumbersFromPhone(ZangiApplication.getContext(), contact);
                }
                // With a single number, the original contact object is returned, keeping all its
                // fields; the split copies below carry only name, id, one number and the display
                // number.
                if (contact.getNumbers().size() == 1) {
                    contact.setDisplayNumber(contact.getNumbers().get(0).getNumber());
                    zangiAndZangi.add(contact);
                } else {
                    // one entry per number; for a numeric key only the numbers it prefixes
                    for (int i = 0; i < contact.getNumbers().size(); i++) {
                        String number = contact.getNumbers().get(i).getNumber();
                        number = number.replace(" ", "");
                        number = number.replace("-", "");
                        number = number.replace("(", "");
                        number = number.replace(")", "");
                        // For key "555", "+5551234" passes through the "+" + key prefix and
                        // "5550000" passes directly, while "7775550" is dropped because the key is
                        // not at its start.
                        if (!key_isdigit || number.startsWith(key) || number.startsWith("+" + key)) {
                            ZangiContact noSameContact = new ZangiContact();
                            noSameContact.setName(contact.getName());
                            List<ZangiNumber> numbers = new ArrayList<>();
                            numbers.add(contact.getNumbers().get(i));
                            noSameContact.setNumbers(numbers);
                            noSameContact.setExtId(contact.getExtId());
                            noSameContact.setDisplayNumber(contact.getNumbers().get(i).getNumber());
                            // The flags come from the copied name. Index 0 is always false, so a
                            // profile image is always applied. The profile name replaces the
                            // contact name when that name is empty or numeric.
                            boolean[] flagsNameImg = getContactNameFlags(noSameContact);
                            ContactsHelper.applyProfileToContact(noSameContact, flagsNameImg, contact.getPpUriSuffix());

                            zangiAndZangi.add(noSameContact);

                        }
                    }
                }
            }
            return zangiAndZangi;
        } else {
            return zangiAndPhone;
        }
    }

    /**
     * Inserts a new raw contact with no account in one batch. The batch adds a structured name, a
     * mobile phone, an optional photo and four custom data rows that each carry the number, a
     * localized label and a code in DATA4. After that, it finds the new raw contact by the number
     * stored in its SYNC1 and writes an aggregation exception of type aValue between it and each
     * id in aIds. It returns false only when applyBatch throws, and true otherwise, even when no
     * exception was written.
     */
    public static Boolean createZangiRawContact(Context context, String contactName, String number, byte[] photo, ArrayList<Integer> aIds, int aValue) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The list is still empty here, so index is 0 and SYNC2 is stored as 0.
        int index = ops.size();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).withValue(ContactsContract.RawContacts.SYNC1, number).withValue(ContactsContract.RawContacts.SYNC2, index).build());
        // The back reference to operation 0 fills RAW_CONTACT_ID with the id produced by the raw
        // contact insert, which ties every data row to the new raw contact. The raw contact insert
        // must stay first in the list.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        if (photo != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo).build());
        }
        String audioLabel = context.getResources().getString(R.string.call_from_message);
        String videoLabel = context.getResources().getString(R.string.video_call);
        String outLabel = context.getResources().getString(R.string.call_out);
        String chatLabel = context.getResources().getString(R.string.message_from_message);
        // The four custom rows differ in mime type, label and the DATA4 code: 0, 1, 3 and 2 in
        // insertion order.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.zangi.audio").withValue(ContactsContract.Data.DATA1, "com.simusamobi.account").withValue(ContactsContract.Data.DATA2, number).withValue(ContactsContract.Data.DATA3, audioLabel).withValue(ContactsContract.Data.DATA4, 0).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.zangi.video").withValue(ContactsContract.Data.DATA1, "com.simusamobi.account").withValue(ContactsContract.Data.DATA2, number).withValue(ContactsContract.Data.DATA3, videoLabel).withValue(ContactsContract.Data.DATA4, 1).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.zangi.chat").withValue(ContactsContract.Data.DATA1, "com.simusamobi.account").withValue(ContactsContract.Data.DATA2, number).withValue(ContactsContract.Data.DATA3, chatLabel).withValue(ContactsContract.Data.DATA4, 3).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.zangi.out").withValue(ContactsContract.Data.DATA1, "com.simusamobi.account").withValue(ContactsContract.Data.DATA2, number).withValue(ContactsContract.Data.DATA3, outLabel).withValue(ContactsContract.Data.DATA4, 2).build());

        try {
            // Operations are applied in list order. If the batch throws, the method returns false
            // before any aggregation exception is written.
            context.getContentResolver().applyBatch(contactsPackage, ops);
        } catch (Exception e) {
            return false;
        }
        String[] selectionArgs = new String[]{number};
        Uri URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] PROJECTIONS = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, "data_sync1"};
        // Selects phone rows whose raw contact's SYNC1 equals the number, matching the value
        // written by the first insert.
        Cursor cur = context.getContentResolver().query(URI, PROJECTIONS, ContactsContract.RawContacts.SYNC1 + "=?", selectionArgs, null);
        if (cur != null) {
            // On a fresh cursor, moveToNext moves to the first row.
            cur.moveToNext();
            int index1 = -1;
            // find the first raw contact with this number that is not one of the given ones
            while (true) {
                int correctIndex = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                // Ids listed in aIds are skipped, and the first other id is taken as the new raw
                // contact. For rows with raw ids 12 and 40 and aIds [12], 12 is skipped and 40 is
                // chosen. If every row is in aIds, index1 stays -1 and no exception is written.
                if (aIds.contains(correctIndex)) {
                    if (cur.moveToNext()) {
                        continue;
                    }
                } else {
                    index1 = correctIndex;
                }
                break;
            }
            if (index1 != -1) {
                for (Integer id : aIds) {
                    ContentValues values = new ContentValues();
                    // aValue is stored as the exception TYPE, so callers pass one of
                    // AggregationExceptions' TYPE_ constants, such as keep-together or
                    // keep-separate.
                    values.put(ContactsContract.AggregationExceptions.TYPE, aValue);
                    values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, index1);
                    values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, id);
                    // AggregationExceptions rows are set with update and no selection, as that
                    // provider table expects. One row is written for each pairing of the new raw
                    // contact with an id from aIds.
                    context.getContentResolver().update(ContactsContract.AggregationExceptions.CONTENT_URI, values, null, null);
                }
            }
        }
        return true;
    }

    /**
     * Collects the RAW_CONTACT_ID of every phone row whose display name equals contactName when
     * case and spaces are ignored. For example, "Ann Lee" matches "annlee". A raw contact with
     * several phone rows adds its id once per row. The whole phone table is scanned in memory, and
     * a null name returns an empty list.
     */
    public static ArrayList<Integer> getRawContactIds(Context context, String contactName) {
        ArrayList<Integer> aRawIds = new ArrayList<Integer>();
        if (contactName == null)
            return aRawIds;
        Uri URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] PROJECTIONS = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cur = context.getContentResolver().query(URI, PROJECTIONS, null, null, null);
        final int column_display_name = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        // An empty phone table returns the empty list.
        if (!cur.moveToFirst()) return aRawIds;
        do {
            String aName = cur.getString(column_display_name);
            int correctIndex = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
            if (aName != null) {
                final String newContactName = aName.replace(" ", "");
                if (newContactName.equalsIgnoreCase(contactName.replace(" ", ""))) {
                    aRawIds.add(correctIndex);
                }
            }
        } while (cur.moveToNext());
        return aRawIds;
    }

    /**
     * Accepts an optional single leading plus sign, then requires the rest to parse as a long.
     * "+12345" is true, while "12 34" and "555-12" are false. "-5" is true, and a 20-digit string
     * overflows long and is false. str must not be null.
     */
    public static boolean isNumeric(String str) {
        if (str.startsWith("+")) {
            str = str.substring(1);
        }
        try {
            long d = Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            return (false);
        }
        return true;
    }

    /**
     * Updates the name and photo of contact c in one batch. The first operation sets the given and
     * family names on every StructuredName row of the contact. The second sets the photo bytes on
     * its Photo rows when isnewPhoto is true. It returns false only when applyBatch or the success
     * toast throws; any other exception is printed and true is returned.
     */
    public static boolean updateContactDetails(Context context, Long c, String newFisrtName, String newLastName, Boolean isnewPhoto, byte[] image) {
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            // Selecting by CONTACT_ID reaches the name rows of every raw contact joined into this
            // contact, not just one raw contact.
            op.withSelection(
                    ContactsContract.Data.CONTACT_ID + "=? AND "
                            + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{String.valueOf(c),
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newLastName);
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newFisrtName);
            ops.add(op.build());
            // When isnewPhoto is false, the update has no values, and ContentProviderOperation's
            // build rejects such an update. This inner catch then leaves only the name operation
            // in the batch.
            try {
                op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                op.withSelection(
                        ContactsContract.Data.CONTACT_ID + "=? AND "
                                + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{String.valueOf(c),
                                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
                if (isnewPhoto) {
                    op.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, image);
                }
                ops.add(op.build());
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            try {
                context.getContentResolver().applyBatch(contactsPackage, ops);
                // Toast.makeText needs a thread with a Looper. On any other thread it throws, and
                // the catch below returns false even though the batch has already been applied.
                Toast.makeText(ZangiApplication.getContext(), "Contact is successfully Edit",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception fullEx) {
                ThrowableExtension.printStackTrace(fullEx);
                return (false);
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        return true;
    }

    /**
     * Maps a Phone.TYPE value to a fixed lowercase label, for example TYPE_MOBILE to "mobile".
     * TYPE_CUSTOM gives "custom" without reading the row's own LABEL text. Any value outside the
     * listed types, such as 99, gives "default".
     */
    public static String getPhoneLabel(int type) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                return "fax_work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return "fax_home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                return "pager";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                return "other";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                return "callback";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                return "car";
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                return "company_main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                return "isdn";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                return "main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                return "other_fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                return "radio";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                return "telex";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                return "tty_tdd";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return "work_mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                return "work_pager";
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                return "assistant";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                return "mms";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                return "custom";
        }
        return "default";
    }


}

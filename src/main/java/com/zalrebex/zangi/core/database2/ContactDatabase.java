/*
 * Reads and writes two SQLite tables, contacts and numbers, where a number row belongs to the
 * contact whose extId equals its contact_id. Read methods get the readable database from
 * DatabaseProvider, run one query, map rows to model objects and close the cursor in finally. When
 * the database is null they return an empty result, and errors are logged and swallowed, so
 * callers get whatever rows were mapped before the failure. Contact mapping goes through
 * cursorToContactWithNumbers, which runs a second query per contact through loadNumbers and folds
 * the number rows' is_zangi flags into the contact. Write methods use the writable database:
 * saveContacts inserts new contacts or hands known extIds to updateContact, and updateContact
 * swaps a contact's number rows through replaceContactNumbers and insertNumbers. insertNumbers
 * returns the best-scored Profile, and its number is stored in contact_pp_uri.
 */
package com.zalrebex.zangi.core.database2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class ContactDatabase extends AbstractDao<ZangiContact> {

	private static final String LOG_TAG = "c";

	/**
	 * Projection for contact queries by id, by extId and for the sorted full list. It must hold
	 * every column cursorToContactWithNumbers reads; a column dropped here leaves that lookup
	 * without a column to read.
	 */
	private final String contactColumns[] = new String[] { "extId", "id", "name", "name_prefix", "name_suffix", "name_middle", "firstName", "lastName", "modifyDate", "version", "status", "contact_pp_uri", "zangi" };

	/**
	 * Projection for number queries; it matches the columns each number-building loop reads by
	 * name.
	 */
	private final String numberColumns[] = new String[] { "id", "display_number", "e164number", "label", "contact_id", "is_zangi", "is_favorite" };

	/**
	 * Used only to obtain database handles from DatabaseProvider.
	 */
	private Context context;

	public ContactDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Returns every number row whose contact_id equals the contact's extId. With setZangi true,
	 * each row's flag is ORed into the contact, so one flagged number marks the contact; the flag
	 * is never cleared here.
	 */
	public List<ZangiNumber> loadNumbers(ZangiContact zangiContact, boolean setZangi) {
		List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
		Cursor results = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			// The extId is concatenated into the clause; a null extId becomes "contact_id = null",
			// which SQL never matches, so the list comes back empty.
			String where = "(contact_id = " + (zangiContact.getExtId()) + ")";
			if (db == null) {
				return numbers;
			}
			results = db.query("numbers", numberColumns, where, null, null, null, null);
			if (results != null && results.moveToFirst()) {
				do {
					ZangiNumber number = new ZangiNumber();
					number.setId(results.getLong(results.getColumnIndex("id")));
					number.setNumber(results.getString(results.getColumnIndex("display_number")));
					number.setFullNumber(results.getString(results.getColumnIndex("e164number")));
					number.setLabel(results.getString(results.getColumnIndex("label")));
					number.setContactExtId(results.getLong(results.getColumnIndex("contact_id")));
					number.setZangi(results.getInt(results.getColumnIndex("is_zangi")) == 1);
					number.setFavorite(results.getInt(results.getColumnIndex("is_favorite")) == 1);
					numbers.add(number);
					// replaceContactNumbers passes false because it only needs the old favorite
					// flags and must not change the contact.
					if (setZangi) {
						zangiContact.setZangi(zangiContact.isZangi() || number.isZangi());
					}
				} while (results.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}

		return numbers;
	}

	/**
	 * ZANGI keeps rows with is_zangi 1 and NON_ZANGI keeps rows with 0. Any other filter leaves
	 * the where clause null, which returns all number rows. A null filter throws in the switch, is
	 * caught, and gives an empty list.
	 */
	public List<ZangiNumber> loadNumbersByFilter(ContactFilter contactFilter) {
		List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
		Cursor results = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			if (db == null) {
				return numbers;
			}
			String where = null;
			switch (contactFilter) {
			case ZANGI: {
				where = "(is_zangi = 1)";
				break;
			}
			case NON_ZANGI: {
				where = "(is_zangi = 0)";
				break;
			}
			default: {
				break;
			}
			}
			results = db.query("numbers", numberColumns, where, null, null, null, null);
			if (results != null && results.moveToFirst()) {
				do {
					ZangiNumber number = new ZangiNumber();
					number.setId(results.getLong(results.getColumnIndex("id")));
					number.setNumber(results.getString(results.getColumnIndex("display_number")));
					number.setFullNumber(results.getString(results.getColumnIndex("e164number")));
					number.setLabel(results.getString(results.getColumnIndex("label")));
					number.setContactExtId(results.getLong(results.getColumnIndex("contact_id")));
					number.setZangi(results.getInt(results.getColumnIndex("is_zangi")) == 1);
					number.setFavorite(results.getInt(results.getColumnIndex("is_favorite")) == 1);
					numbers.add(number);
				} while (results.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}
		return numbers;
	}

	/**
	 * Finds the contact owning a number by joining the two tables. The first joined row wins, so
	 * if two contacts share the number only one is returned.
	 */
	public ZangiContact getContactByNumber(String displayNumber) {
		Cursor results = null;
		if (displayNumber == null) {
			return null;
		}
		// replace removes every '+', not only the leading one. "+37455123456" becomes
		// "37455123456". Only rows whose e164number is stored in that stripped form can match.
		if (displayNumber.startsWith("+")) {
			displayNumber = displayNumber.replace("+", "");
		}
		ZangiContact contact = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			if (db == null) {
				return contact;
			}
			// Compares against the e164number column, not display_number.
			String _query = "SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.e164number = ?";

			results = db.rawQuery(_query, new String[] { displayNumber });
			if (results != null && results.moveToFirst()) {
				contact = cursorToContact(results);
			}

		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}
		return contact;
	}

	/**
	 * Prefix search over six name columns and both number columns, one joined row per
	 * contact-number pair. Type 1 keeps rows whose number is flagged, type 2 keeps contacts with
	 * no flagged number, and any other type adds no filter. Rows go into a sorted set, so order
	 * and merging of a contact matched by several numbers follow the ordering ZangiContact
	 * defines.
	 */
	public List<ZangiContact> searchContacts(String queryStr, int type, boolean isZangi) {
		Cursor results = null;
		SortedSet<ZangiContact> contacts = Collections.synchronizedSortedSet(new TreeSet<ZangiContact>());
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			if (db == null) {
				return new ArrayList<ZangiContact>(contacts);
			}
			String like = " like ? ";
			// escape LIKE wildcards so they match literally
			if (queryStr.contains("%") || queryStr.contains("_")) {
				// '!' is doubled first so the escapes added for '%' and '_' are not escaped again.
				// "50%_a!" becomes "50!%!_a!!", then the pattern "50!%!_a!!%". The three
				// characters are not regex metacharacters, so replaceAll treats them literally.
				like = " like ? " + " escape '!' ";
				queryStr = queryStr.replaceAll("!", "!!");
				queryStr = queryStr.replaceAll("%", "!%");
				queryStr = queryStr.replaceAll("_", "!_");
			}
			// The trailing '%' makes each test a prefix match. SQLite LIKE ignores case for ASCII
			// letters by default.
			String pattern = queryStr + "%";
			// Eight LIKE placeholders; their count must equal the whereArgs array below.
			String _query = "select c.*, n.* from contacts c INNER JOIN numbers n ON c.extId=n.contact_id where (c.firstName" + like + " or c.lastName" + like + " or c.name" + like + " or c.name_middle" + like + " or c.name_prefix" + like + " or c.name_suffix" + like + " or n.display_number" + like + " or n.e164number" + like + " )";
			if (type == 1) {
				_query += " and n.is_zangi=1 ";
			} else if (type == 2) {
				// The inner query sums is_zangi over each contact's numbers and keeps sums of 0. A
				// contact with flags 0 and 1 sums to 1 and is excluded. Contacts without number
				// rows drop out because the join is inner.
				_query = "select c.*, n.* from (SELECT *  from (SELECT c.*, sum(n.is_zangi) as iszangi FROM contacts as c,numbers as n where c.extId=n.contact_id GROUP BY extId) WHERE iszangi=0) as c INNER JOIN numbers n ON c.extId=n.contact_id where (c.firstName" + like + " or c.lastName" + like + " or c.name" + like + " or c.name_middle" + like + " or c.name_prefix" + like + " or c.name_suffix" + like + " or n.display_number" + like + " or n.e164number" + like + " )";
			}
			// One entry per '?' in the query, all bound to the same pattern.
			String[] whereArgs = new String[] { pattern, pattern, pattern, pattern, pattern, pattern, pattern, pattern };
			results = db.rawQuery(_query, whereArgs);
			if (results != null && results.moveToFirst()) {
				do {
					// Builds the contact from the joined row and also loads all its numbers
					// through loadNumbers, one extra query per row.
					ZangiContact contact = cursorToContactWithNumbers(results, true);
					// With isZangi set, the loaded list is replaced by the single number from this
					// joined row, so each result carries the number that matched.
					if (isZangi) {
						ZangiNumber number = new ZangiNumber();
						number.setId(results.getLong(results.getColumnIndex("id")));
						number.setNumber(results.getString(results.getColumnIndex("display_number")));
						number.setFullNumber(results.getString(results.getColumnIndex("e164number")));
						number.setLabel(results.getString(results.getColumnIndex("label")));
						number.setContactExtId(results.getLong(results.getColumnIndex("contact_id")));
						number.setZangi(results.getInt(results.getColumnIndex("is_zangi")) == 1);
						List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
						numbers.add(number);
						contact.setNumbers(numbers);
					}

					contacts.add(contact);
				} while (results.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}
		return new ArrayList<ZangiContact>(contacts);
	}

	/**
	 * Returns an empty set when READ_CONTACTS is not granted or the check itself throws. Type 1
	 * joins contacts to flagged numbers; type 0 keeps contacts whose number flags sum to 0. Any
	 * other type runs no query and returns an empty set.
	 */
	public TreeSet<ZangiContact> loadContactsByType(int type) {
		try {
			int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(ZangiEngine.getInstance().getContext(), Manifest.permission.READ_CONTACTS);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				Logger.error(LOG_TAG, "CANT READ CONTACTS< NO PERMISSION!!!");
				return new TreeSet<ZangiContact>();
			}
		} catch (Exception e) {
			return new TreeSet<ZangiContact>();
		}
		TreeSet<ZangiContact> contacts = new TreeSet<ZangiContact>();
		Cursor results = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			if (db == null) {
				return contacts;
			}
			if (type == 1) {
				results = db.rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ", null);
			} else if (type == 0) {
				results = db.rawQuery("select * from (SELECT c.*, sum(n.is_zangi) as iszangi FROM contacts as c,numbers as n where c.extId=n.contact_id GROUP BY extId) WHERE iszangi=0", null);
			}
			if (results != null && results.moveToFirst()) {
				do {
					ZangiContact contact = cursorToContactWithNumbers(results, true);
					contacts.add(contact);
				} while (results.moveToNext());
			}

		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}
		return contacts;
	}

	/**
	 * Returns a plain list of contacts joined to flagged numbers. A contact with two flagged
	 * numbers produces two rows and appears twice.
	 */
	public List<ZangiContact> getZangiContacts() {
		List<ZangiContact> contacts = new ArrayList<ZangiContact>();
		Cursor results = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			if (db == null) {
				return contacts;
			}
			String _query = "SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ";
			results = db.rawQuery(_query, null);
			if (results != null && results.moveToFirst()) {
				do {
					ZangiContact contact = cursorToContact(results);
					contacts.add(contact);
				} while (results.moveToNext());
			}

		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null) {
				results.close();
			}
		}
		return contacts;
	}

	/**
	 * Returns numbers marked favorite, each with the owning contact's name. ZANGI and NON_ZANGI
	 * add an is_zangi condition; other filters add nothing and return all favorites. Ordering and
	 * merging follow the sorted set's element comparison.
	 */
	public TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter contactFilter) {
		TreeSet<ZangiFavoriteNumber> numbers = new TreeSet<ZangiFavoriteNumber>();
		Cursor results = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			if (db == null) {
				return numbers;
			}
			String equals = "";
			switch (contactFilter) {
			case ZANGI: {
				equals = " AND numbers.is_zangi = 1 ";
				break;
			}
			case NON_ZANGI: {
				equals = " AND numbers.is_zangi = 0 ";
				break;
			}
			default: {
				break;
			}
			}
			// contacts.name is selected so the favorite can carry a display name without loading
			// the whole contact.
			results = db.rawQuery("SELECT contacts.name,numbers.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_favorite = 1 " + equals, null);

			if (results != null && results.moveToFirst()) {
				do {
					ZangiFavoriteNumber number = new ZangiFavoriteNumber();
					number.setId(results.getLong(results.getColumnIndex("id")));
					number.setNumber(results.getString(results.getColumnIndex("display_number")));
					number.setFullNumber(results.getString(results.getColumnIndex("e164number")));
					number.setLabel(results.getString(results.getColumnIndex("label")));
					number.setContactExtId(results.getLong(results.getColumnIndex("contact_id")));
					number.setContactName(results.getString(results.getColumnIndex("name")));
					number.setFavorite((1 == results.getInt(results.getColumnIndex("is_favorite"))));
					number.setZangi((1 == results.getInt(results.getColumnIndex("is_zangi"))));

					numbers.add(number);
				} while (results.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, "!!!!! Fail load favorites", e);
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}
		return numbers;
	}

	/**
	 * Shared mapper for callers that always want the contact's numbers loaded.
	 */
	private ZangiContact cursorToContact(Cursor cursor) {
		return cursorToContactWithNumbers(cursor, true);
	}

	/**
	 * Maps the cursor's current row, which must contain every contacts column read here. When
	 * loadNumbers is true it also queries the numbers, and loadNumbers with setZangi true ORs
	 * their flags into the flag read from the zangi column. Stored flag 0 with one flagged number
	 * gives a contact marked true.
	 */
	private ZangiContact cursorToContactWithNumbers(Cursor cursor, boolean loadNumbers) {
		ZangiContact contact = new ZangiContact();
		contact.setExtId(cursor.getLong(cursor.getColumnIndex("extId")));
		contact.setId(cursor.getLong(cursor.getColumnIndex("id")));
		contact.setName(cursor.getString(cursor.getColumnIndex("name")));
		contact.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
		contact.setSuffix(cursor.getString(cursor.getColumnIndex("name_suffix")));
		contact.setPrefix(cursor.getString(cursor.getColumnIndex("name_prefix")));
		contact.setMiddleName(cursor.getString(cursor.getColumnIndex("name_middle")));
		contact.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
		contact.setModifiedDate(cursor.getLong(cursor.getColumnIndex("modifyDate")));
		contact.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
		contact.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		contact.setPpUriSuffix(cursor.getString(cursor.getColumnIndex("contact_pp_uri")));
		contact.setZangi((cursor.getInt(cursor.getColumnIndex("zangi")) == 1));
		if (loadNumbers) {
			contact.setNumbers(loadNumbers(contact, true));
		}
		return contact;
	}

	/**
	 * Looks up by the id column, not extId; only the first matching row is mapped.
	 */
	public ZangiContact getContactById(long id) {
		ZangiContact contact = null;
		Cursor results = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			String where = "(id = '" + (id) + "')";
			if (db == null) {
				return contact;
			}
			results = db.query("contacts", contactColumns, where, null, null, null, null);
			if (results != null && results.moveToFirst()) {
				contact = cursorToContact(results);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}

		return contact;
	}

	/**
	 * Existence check used by saveContacts. A hit also loads the contact's numbers.
	 */
	public ZangiContact getContactByExtId(long extId) {
		ZangiContact contact = null;
		Cursor results = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);

			String where = "(extId = '" + (extId) + "')";
			if (db == null) {
				return contact;
			}
			results = db.query("contacts", contactColumns, where, null, null, null, null);
			if (results != null && results.moveToFirst()) {
				contact = cursorToContact(results);
			}

		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}

		return contact;
	}

	/**
	 * Returns every contact ordered by name. NOCASE folds only ASCII letters, so non-ASCII names
	 * sort by their raw values.
	 */
	public List<ZangiContact> getAllContactsSorted() {
		List<ZangiContact> contacts = new ArrayList<ZangiContact>();
		Cursor results = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			if (db == null) {
				return contacts;
			}
			results = db.query("contacts", contactColumns, null, null, null, null, "name COLLATE NOCASE");
			if (results != null && results.moveToFirst()) {
				do {
					ZangiContact contact = cursorToContact(results);
					contacts.add(contact);
				} while (results.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}
		return contacts;
	}

	/**
	 * Inserts all of the contact's numbers in one transaction with contact_id set to its extId,
	 * and writes each generated row id back to the number. Along the way each attached Profile is
	 * scored and kept in a map keyed by score. Returns the top profile when its score is above 0,
	 * otherwise null. Null is also returned for a null collection or on an error.
	 */
	private Profile insertNumbers(ZangiContact contact) {
		Collection<ZangiNumber> col = contact.getNumbers();
		if (col == null)
			return null;
		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		Profile pp = null;
		boolean inTransaction = false;
		try {
			TreeMap<Integer, Profile> map = new TreeMap<Integer, Profile>();
			db = DatabaseProvider.getWriteDb(context);
			statement = db.compileStatement("INSERT INTO numbers (display_number,e164number,label,contact_id,is_zangi,is_favorite) VALUES (?,?,?,?,?,?)");
			// If the database is not open, nothing is inserted and no transaction is begun, so
			// finally ends none.
			if (db.isOpen()) {
				db.beginTransaction();
				inTransaction = true;
				for (ZangiNumber contactNumber : col) {
					Profile profile = contactNumber.getProfile();
					if (profile != null) {
						// The number is set before scoring, so a non-empty full number adds one
						// point to the profile. That number later becomes the contact's
						// contact_pp_uri.
						profile.setNumber(contactNumber.getFullNumber());
						// Equal scores overwrite, so the last number's profile wins among ties. An
						// image plus first name scores 3+1+1=5 and beats first plus last name at
						// 1+1+1=3.
						map.put(countFilledProfileFields(profile), profile);
					}
					statement.clearBindings();
					// display_number must be non-null because bindString rejects null. The
					// exception aborts the loop, and the transaction is then ended without
					// success.
					statement.bindString(1, contactNumber.getNumber());
					if (contactNumber.getE164Number() == null) {
						statement.bindNull(2);
					} else {
						statement.bindString(2, contactNumber.getE164Number());
					}
					if (contactNumber.getLabel() == null) {
						statement.bindNull(3);
					} else {
						statement.bindString(3, contactNumber.getLabel());
					}
					statement.bindLong(4, contact.getExtId());
					statement.bindLong(5, contactNumber.isZangi() ? 1 : 0);
					statement.bindLong(6, contactNumber.isFavorite() ? 1 : 0);
					// executeInsert returns the new row id, or -1 when the insert fails.
					long id = statement.executeInsert();
					contactNumber.setId(id);
				}
				db.setTransactionSuccessful();
			}
			if (!map.isEmpty()) {
				try {
					// lastKey is the highest score. A best score of 0 means no profile had an
					// image, name or number, so no profile is returned.
					if (map.lastKey() > 0) {
						pp = map.get(map.lastKey());
					}
				} catch (NoSuchElementException e) {
					Logger.error(LOG_TAG, e.toString());
				}
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage(), e);
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; a failure
			// mid-loop rolls back every insert from this call. The ids already written to earlier
			// number objects stay set.
			if (inTransaction) {
				db.endTransaction();
			}
			if (statement != null) {
				statement.close();
			}
		}
		return pp;
	}

	/**
	 * Scores a profile from 0 to 6: an image counts 3, and first name, last name and number count
	 * 1 each. Null and empty strings count nothing.
	 */
	public int countFilledProfileFields(Profile profile) {
		int resN = 0;
		String avatar = profile.getImg();
		String firstName = profile.getFirstName();
		String lastName = profile.getLastName();
		String number = profile.getNumber();

		if (isNotEmpty(avatar)) {
			resN += 3;
		}
		if (isNotEmpty(firstName)) {
			resN += 1;
		}
		if (isNotEmpty(lastName)) {
			resN += 1;
		}
		if (isNotEmpty(number)) {
			resN += 1;
		}
		return resN;
	}

	private boolean isNotEmpty(String param) {
		return (param != null && !param.isEmpty());
	}

	/**
	 * Skips contacts without an extId. A contact whose extId is already stored goes to
	 * updateContact; any other contact gets its numbers inserted, then a contacts row. The contact
	 * inserts share one transaction, so an exception rolls back the contact rows written so far.
	 */
	public void saveContacts(Collection<ZangiContact> col, boolean forceUpdateContactNames) {
		if (col == null)
			return;
		SQLiteStatement statement = null;
		SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
		boolean inTransaction = false;
		try {
			statement = db.compileStatement("INSERT INTO contacts (id,extId,name,firstName,lastName,modifyDate,version,status,name_prefix,name_suffix,name_middle,contact_pp_uri,zangi) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
			if (db.isOpen()) {
				db.beginTransaction();
				inTransaction = true;
				for (ZangiContact contact : col) {
					if (contact.getExtId() == null) {
						continue;
					}
					// Each existence test is a full lookup that also loads the stored contact's
					// numbers.
					ZangiContact existContact = getContactByExtId(contact.getExtId());
					if (existContact != null) {
						updateContact(contact, forceUpdateContactNames);
						continue;
					}
					// Numbers are inserted before the contact row because the profile chosen from
					// them supplies contact_pp_uri.
					Profile profile = insertNumbers(contact);
					statement.clearBindings();
					if (contact.getId() != null) {
						statement.bindLong(1, contact.getId());
					} else {
						statement.bindNull(1);
					}
					if (contact.getExtId() != null) {
						statement.bindLong(2, contact.getExtId());
					} else {
						statement.bindNull(2);
					}
					String ppUriSuffix = null;
					if (profile != null) {
						Logger.debug(LOG_TAG, "PROF_ILE update() profile!=null");
						ppUriSuffix = profile.getNumber();
					}
					if (contact.getName() != null) {
						statement.bindString(3, contact.getName());
					} else {
						statement.bindNull(3);
					}
					// First and last name must be non-null; bindString rejects null, and the
					// exception ends the batch without committing.
					statement.bindString(4, contact.getFirstName());
					statement.bindString(5, contact.getLastName());
					statement.bindLong(6, contact.getModifiedDate());
					statement.bindLong(7, contact.getVersion());
					statement.bindLong(8, contact.getStatus());
					if (contact.getPrefix() != null) {
						statement.bindString(9, contact.getPrefix());
					} else {
						statement.bindNull(9);
					}
					if (contact.getSuffix() != null) {
						statement.bindString(10, contact.getSuffix());
					} else {
						statement.bindNull(10);
					}
					if (contact.getMiddleName() != null) {
						statement.bindString(11, contact.getMiddleName());
					} else {
						statement.bindNull(11);
					}
					if (ppUriSuffix == null) {
						statement.bindNull(12);
					} else {
						statement.bindString(12, ppUriSuffix);
					}
					// Stores the contact's own flag as 1 or 0.
					statement.bindLong(13, contact.isZangi() ? 1 : 0);
					statement.executeInsert();
				}
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage(), e);
		} finally {
			if (inTransaction) {
				db.endTransaction();
			}
			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * Deletes by extId, the key number rows link to.
	 */
	public void deleteContact(ZangiContact contact) {
		deleteContactById(contact.getExtId());
	}

	/**
	 * The argument is an extId. Deletes the contacts row with that extId and every number row
	 * whose contact_id equals it.
	 */
	public void deleteContactById(Long id) {
		try {
			SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
			String whereClause = "extId = " + id;
			String whereClause1 = "contact_id = " + id;
			if (db != null) {
				db.delete("contacts", whereClause, null);
				db.delete("numbers", whereClause1, null);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Clears both tables. There is no try block here, so database errors reach the caller.
	 */
	public void deleteAllContacts() {
		SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
		if (db != null) {
			db.delete("contacts", null, null);
			db.delete("numbers", null, null);
		}
	}

	/**
	 * Reads the current numbers without touching the contact's flag, deletes all number rows for
	 * its extId, then inserts the contact's new numbers and returns their best profile. With
	 * merge, each new number whose display number equals an old one takes the old favorite flag.
	 * Old "555 1234" marked favorite makes the new "555 1234" row favorite too; old numbers
	 * missing from the new list are dropped.
	 */
	public Profile replaceContactNumbers(ZangiContact c, boolean merge) {
		SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
		// Must run before the delete, or the old favorite flags would be lost.
		List<ZangiNumber> numbers = loadNumbers(c, false);
		db.beginTransaction();
		try {
			db.delete("numbers", "contact_id = " + c.getExtId(), null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.warn(LOG_TAG, "!!!!! can't delete contact numbers " + c.getExtId());
			Logger.error(LOG_TAG, e.getMessage());
		}
		db.endTransaction();
		if (merge) {
			for (ZangiNumber oldNumber : numbers) {
				for (ZangiNumber newNumber : c.getNumbers()) {
					if (oldNumber.getNumber().equals(newNumber.getNumber())) {
						newNumber.setFavorite(oldNumber.isFavorite());
					}
				}
			}
		}
		return insertNumbers(c);
	}

	/**
	 * Matches the stored row by extId when it is 1 or more, otherwise by id. It replaces the
	 * contact's numbers while keeping favorites, then rewrites the contacts row. name, firstName,
	 * lastName and contact_pp_uri are always written; contact_pp_uri is written as null when no
	 * profile scores above 0.
	 */
	public void updateContact(ZangiContact contact, boolean forceUpdateContactNames) {
		if (contact == null) {
			return;
		}
		try {
			String where = null;
			if (contact.getExtId() != null && contact.getExtId() >= 1) {
				where = "(extId = " + contact.getExtId() + ")";
			} else {
				where = "(id = " + contact.getId() + ")";
				// Copies the stored extId onto the contact so replaceContactNumbers deletes and
				// inserts under the contact_id the stored numbers use.
				ZangiContact con = getContactById(contact.getId());
				if (con != null) {
					contact.setExtId(con.getExtId());
				}
			}
			SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
			Profile profile = replaceContactNumbers(contact, true);
			String ppUriSuffix = null;
			if (profile != null) {
				Logger.debug(LOG_TAG, "PROF_ILE update() profile!=null");
				ppUriSuffix = profile.getNumber();
			}
			ContentValues values2 = new ContentValues();
			values2.put("id", contact.getId());
			// When the flag is true, prefix, suffix and middle name are left out of the update, so
			// their stored values stay.
			if (!forceUpdateContactNames) {
				values2.put("name_prefix", contact.getPrefix());
				values2.put("name_suffix", contact.getSuffix());
				values2.put("name_middle", contact.getMiddleName());
			}
			values2.put("name", contact.getName());
			values2.put("firstName", contact.getFirstName());
			values2.put("lastName", contact.getLastName());
			values2.put("modifyDate", contact.getModifiedDate());
			values2.put("version", contact.getVersion());
			values2.put("status", contact.getStatus());
			// Written even when null, clearing a previously stored value.
			values2.put("contact_pp_uri", ppUriSuffix);
			values2.put("zangi", contact.isZangi() ? 1 : 0);
			db.update("contacts", values2, where, null);
			values2.clear();
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Inserts one number row under the number's own contactExtId and writes the generated id back.
	 * A null display number makes bindString throw, which is logged, and nothing is committed.
	 */
	public void insertNumber(ZangiNumber number) {
		if (number == null) {
			return;
		}
		SQLiteStatement statement = null;
		SQLiteDatabase db = null;
		boolean inTransaction = false;
		try {
			db = DatabaseProvider.getWriteDb(context);
			statement = db.compileStatement("INSERT INTO numbers (display_number,e164number,label,contact_id,is_zangi,is_favorite) VALUES (?,?,?,?,?,?)");
			if (db.isOpen()) {
				db.beginTransaction();
				inTransaction = true;
				statement.clearBindings();
				statement.bindString(1, number.getNumber());
				if (number.getE164Number() == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, number.getE164Number());
				}
				if (number.getLabel() == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, number.getLabel());
				}
				statement.bindLong(4, number.getContactExtId());
				statement.bindLong(5, number.isZangi() ? 1 : 0);
				statement.bindLong(6, number.isFavorite() ? 1 : 0);
				long id = statement.executeInsert();
				number.setId(id);
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage(), e);
		} finally {
			if (inTransaction) {
				db.endTransaction();
			}
			if (statement != null) {
				statement.close();
			}
		}
	}

	/**
	 * Returns without writing when the e164 number is null. Rows are matched by display_number, so
	 * every row with that display number is overwritten, including its contact_id. Boolean values
	 * are bound as 1 or 0, matching the == 1 checks on read.
	 */
	public void updateNumber(ZangiNumber number) {
		if (number == null || number.getE164Number() == null) {
			return;
		}
		try {
			SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put("display_number", number.getNumber());
				values.put("e164number", number.getE164Number());
				values.put("label", number.getLabel());
				values.put("contact_id", number.getContactExtId());
				values.put("is_zangi", number.isZangi());
				values.put("is_favorite", number.isFavorite());
				db.update("numbers", values, "display_number = ?", new String[] { number.getNumber() });
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Removes every number row with this display number, whatever contact owns it.
	 */
	public void deleteNumber(String displayNumber) {
		if (displayNumber == null || displayNumber.isEmpty()) {
			return;
		}
		try {
			SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
			if (db != null) {
				db.delete("numbers", "display_number = ?", new String[] { displayNumber });
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Returns the first row with this display number, or null when none exists, the input is empty
	 * or the query fails.
	 */
	public ZangiNumber getNumberByDisplayNumber(String displayNumber) {
		if (displayNumber == null || displayNumber.isEmpty()) {
			return null;
		}
		Cursor results = null;
		ZangiNumber number = null;
		try {
			SQLiteDatabase db = DatabaseProvider.getReadDb(context);
			if (db == null) {
				return null;
			}
			results = db.query("numbers", numberColumns, "(display_number = ?)", new String[] { displayNumber }, null, null, null, "1");
			if (results != null && results.moveToFirst()) {
				number = new ZangiNumber();
				number.setId(results.getLong(results.getColumnIndex("id")));
				number.setNumber(results.getString(results.getColumnIndex("display_number")));
				number.setFullNumber(results.getString(results.getColumnIndex("e164number")));
				number.setLabel(results.getString(results.getColumnIndex("label")));
				number.setContactExtId(results.getLong(results.getColumnIndex("contact_id")));
				number.setZangi(results.getInt(results.getColumnIndex("is_zangi")) == 1);
				number.setFavorite(results.getInt(results.getColumnIndex("is_favorite")) == 1);
				// When the stored e164number is null, the lookup key is given to setFullNumber. A
				// row "0991234" with no e164 value gets full number "0991234".
				if (number.getFullNumber() == null) {
					number.setFullNumber(displayNumber);
				}
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, e.getMessage());
		} finally {
			if (results != null && !results.isClosed()) {
				results.close();
			}
		}
		return number;
	}
}

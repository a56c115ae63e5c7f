/*
 * Builds and migrates the schema of a shared SQLite database named "zangi_common" at version 3. A
 * fresh install creates the countries table, fills it from CountryList, then creates the users
 * table. An upgrade reapplies only the steps newer than the stored version. getInstance hands out
 * one process-wide helper.
 */
package com.zalrebex.zangi.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Helper for the common database (countries and users tables)
 */

public class CommonDbHelper extends SQLiteOpenHelper {
	private static volatile Object lock = new Object();
	private static CommonDbHelper instance;

	public CommonDbHelper(Context context) {
		// The version 3 passed here must match the highest step in onUpgrade.
		super(context, "zangi_common", null, 3);
	}

	public static CommonDbHelper getInstance(Context context) {
		if(instance == null) {
			// Only the first caller that sees null builds the helper; the second null check stops
			// a waiting thread from building another.
			synchronized (lock) {
				if (instance == null) {
					instance = new CommonDbHelper(context);
				}
			}
		}

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createCountriesTable(db);
		insertCountries(db);

		createUsersTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Example: a version-1 database passes both checks, so countries is rebuilt and users is
		// created; a version-2 database only gets users.
		if(oldVersion < 2) {
			// The table is dropped first because createCountriesTable uses a plain CREATE TABLE,
			// which fails if the table already exists.
			dropCountriesTable(db);

			createCountriesTable(db);
			insertCountries(db);
		}

		if(oldVersion < 3) {
			createUsersTable(db);
		}
	}

	private void dropCountriesTable(SQLiteDatabase db) {
		String query = "DROP TABLE IF EXISTS countries";
		db.execSQL(query);
	}

	private void createCountriesTable(SQLiteDatabase db) {
		String query = "CREATE TABLE countries (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"iso TEXT" +			//country iso code
				", title TEXT" +		//country title
				", code INT);";			//country code

		db.execSQL(query);
	}

	private void insertCountries(SQLiteDatabase db) {
		for (Country country: CountryList.countries) {
			String query = "Insert into countries (iso, title, code) Values (? , ?, ? );";
			// Binds the arguments in the same order as the column list: iso, title, code.
			db.execSQL(query, new Object[]{country.getIso(), country.getTitle(), country.getCode()});
		}
	}

	private void createUsersTable(SQLiteDatabase db) {
		Logger.log("COMMON_DB", "createUsersDB");
		String query = "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, "+
				"user_id" +" TEXT, "+
				"user_password" +" TEXT, "+
				"user_country" +" TEXT, "+
				"is_generated_password" +" INT);";

		db.execSQL(query);
	}

}

/*
 * Keeps the app's SQLite database on Android through SQLiteOpenHelper. getInstance hands out one
 * shared helper and, before building it, moves a legacy database file to the display-name-based
 * file name. The framework then calls onCreate, which builds the newest schema, or onUpgrade,
 * which applies every versioned migration step the stored version is missing. Both share the
 * private create* methods. Migration steps also call the storage and configuration services with
 * the same database handle. close clears the shared instance, so the next getInstance call repeats
 * the rename check and builds a new helper.
 */
package com.zalrebex.zangi.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * The framework opens the file lazily, on the first readable or writable database request. Then it
 * compares the stored schema version with the one passed in the constructor and calls onCreate or
 * onUpgrade before returning the database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String LOG_TAG = "c";

    /**
     * Shared helper returned by getInstance; close sets it back to null so a later getInstance
     * constructs a fresh one.
     */
    private static DatabaseHelper instance;

    private boolean initialized = false;

    /**
     * The file name is the display name (or the given default) plus ".db", and the schema version
     * is 43. A stored version below 43 makes the framework run onUpgrade with that old version.
     */
    public DatabaseHelper(Context context) {
        super(context, PhoneNumbers.getDisplayNameOrDefault("zangi") + ".db", null, 43);
    }

    /**
     * Builds the helper only on the first call, or the first call after close; later calls return
     * the cached object and ignore the context passed in.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Two candidate files: the one the constructor will open, and the fixed legacy name.
            File newDbFile = context.getDatabasePath((PhoneNumbers.getDisplayNameOrDefault("zangi")) + ".db");
            File oldDbFile = context.getDatabasePath("zangi.db");

                // Move the legacy database file to the branded file name if it is not there yet
                if (oldDbFile.exists()) {
                    Logger.d(LOG_TAG, "!!!!!App.db exist " + oldDbFile.exists());
                    // The rename happens only when the target does not exist yet, so an existing
                    // database under the new name is never replaced. When the display name falls
                    // back to the default, both paths point at the same file, so this check finds
                    // it present and nothing moves.
                    if (!newDbFile.exists()) {
                        Logger.e(LOG_TAG, "!!!!!newDbFile.getName " + newDbFile.getName());
                        Logger.d(LOG_TAG, "!!!!!App.db exist " + newDbFile.exists());
                        // The boolean result of renameTo is not checked; the constructor below
                        // opens newDbFile either way.
                        oldDbFile.renameTo(newDbFile);
                    }
                }
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Returns true only when the context reports the named database was deleted. Any exception is
     * swallowed and reported as false. The cached instance is left untouched.
     */
    public static boolean deleteDatabase(Context context, String databaseName) {
        boolean result = false;
        try {
            result = context.deleteDatabase(databaseName);
        } catch (Exception exc) {
        }
        return result;
    }

    /**
     * Holds the same column layout as the old conversations table that the version 21 step renames
     * to this name. onCreate builds it empty, so fresh and upgraded databases end up with the same
     * set of tables.
     */
    private void createConversationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE zibil_conversations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT," +
                "date INT," +
                "chatWith TEXT," +
                "msgFrom TEXT," +
                "msgTo TEXT," +
                "message TEXT," +
                "extra TEXT," +
                "info TEXT," +
                "type INT," +
                "file_size INT," +
                "file_duration INT," +
                "isUnread INT," +
                "status INT," +
                "isIncoming INT," +
                "isGroup INT," +
                "isDelivered INT," +
                "seen INT," +
                "seenDelivered INT," +
                " UNIQUE (msgId) " +
                ");");
    }

    /**
     * Runs only when no database file exists, and builds every table at its newest layout. That is
     * why most onUpgrade steps check a column before adding it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so insertSetting cannot store two rows for one key.
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);");
        createConversationTable(db);
        createRecentsTable(db);
        createNumbersTable(db);
        createContactsTable(db);
        // Lookup index on contacts.extId, the same index the version 6 upgrade step creates.
        db.execSQL("CREATE INDEX indexextId ON contacts(extId);");

        createBucketTables(db);
        createBlockedNumbersTable(db);
        createUserProfileTable(db);
        createGifTable(db);
        createMessageTable(db);
        createConversationsTable(db);
        createGroupTable(db);
        createChatMembersTable(db);
        createMessageLinkTable(db);
        createMuteItemsTable(db);
        createMessageLiveDurationTable(db);
        createChatSizeTable(db);
        createMessageInfoTable(db);
        // createMessageTable does not declare relID, so a fresh database gets that column here.
        // The check keeps this from failing if the column is ever added to the CREATE statement.
        boolean isExistRep = isFieldExist(db, "message", "relID");
        if (!isExistRep) {
            String messageTable2 = "ALTER TABLE message ADD COLUMN relID TEXT";
            db.execSQL(messageTable2);
        }
        createMessageStatusTable(db);
        Logger.d(LOG_TAG, "Tables created");
    }

    /**
     * Every block is a separate "oldVersion < N" test in ascending order, so a database several
     * versions behind gets all later steps in sequence. For example, oldVersion 30 runs the blocks
     * for 31, 32, 33, 34, 36, 37, 39, 41, 42 and 43. The values 35, 38 and 40 have no block of
     * their own.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d(LOG_TAG, "Upgrade sqlite to newVersion=" + newVersion);
        if (oldVersion < 4) {
            // Marks contact sync as not done in the configuration service, so the next sync starts
            // over; several later steps do the same.
            NotificationEngine.getInstance().getConfigurationService().putBooleanAndCommit(Constants.syncDoneKey, false, true);
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_prefix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_suffix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_middle TEXT");

            Logger.d(LOG_TAG, "Upgrade sqlite to version 4");
        }
        if (oldVersion < 5) {
            NotificationEngine.getInstance().getConfigurationService().putBooleanAndCommit(Constants.syncDoneKey, false, true);

            Logger.d(LOG_TAG, "Upgrade sqlite to version 5");
        }
        if (oldVersion < 6) {
            db.execSQL("CREATE INDEX indexextId ON contacts(extId);");

            Logger.d(LOG_TAG, "Upgrade sqlite to version 6");
        }
        if (oldVersion < 7) {
            // Renames the custom background image in the backgrounds directory to its
            // display-name-based name, only if the old file exists.
            File oldCustomBackground = new File(ZangiServiceImpl.BACKGROUNDS_DIR + "customBackground" + ".jpg");
            if (oldCustomBackground.exists()) {
                String newCustomBackgroundName = PhoneNumbers.getDisplayNameOrDefault("customBackground") + ".jpg";
                oldCustomBackground.renameTo(new File(ZangiServiceImpl.BACKGROUNDS_DIR + newCustomBackgroundName));
            }

            // Copies preference values into the settings table. The first two go through the
            // storage service's putSetting; the rest are inserted directly with the open db.
            // SHOW_ONLINE_STATUS is therefore written both ways.
            String defaultBackgroundPath = NotificationEngine.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "bg01.jpg");
            NotificationEngine.getInstance().getStorageService().putSetting("DEFAULT_BACKGROUND_PATH", defaultBackgroundPath);
            NotificationEngine.getInstance().getStorageService().putSetting("SHOW_ONLINE_STATUS", String.valueOf(NotificationEngine.getInstance().getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true)));
            insertSetting(Constants.switchToLeftKey, String.valueOf(NotificationEngine.getInstance().getConfigurationService().getBoolean(Constants.switchToLeftKey, false)), db);
            insertSetting(Constants.quickChatEnableKey, String.valueOf(NotificationEngine.getInstance().getConfigurationService().getBoolean(Constants.quickChatEnableKey, false)), db);
            insertSetting("SHOW_TYPING", String.valueOf(NotificationEngine.getInstance().getConfigurationService().getBoolean("SHOW_TYPING", true)), db);
            insertSetting("SHOW_ONLINE_STATUS", String.valueOf(NotificationEngine.getInstance().getConfigurationService().getBoolean("SHOW_ONLINE_STATUS", true)), db);

            // Sync counts as done if the configuration flag says so or, failing that, if the
            // storage service already holds at least one contact.
            boolean syncDone = NotificationEngine.getInstance().getConfigurationService().getBoolean(Constants.syncDoneKey, false);
            if (!syncDone) {
                syncDone = NotificationEngine.getInstance().getStorageService().getAllContacts().size() > 0;
            }
            insertSetting(Constants.syncDoneKey, String.valueOf(syncDone), db);
        }
        if (oldVersion < 11) {
            // The new seen columns start empty, and updateSeenFlags then marks every existing row
            // as seen and seen-delivered.
            db.execSQL("ALTER TABLE conversations ADD COLUMN seen INT");
            db.execSQL("ALTER TABLE conversations ADD COLUMN seenDelivered INT");
            updateSeenFlags(db);
        }
        if (oldVersion < 12) {
            // Builds the four sticker bucket tables and rewrites old sticker names into numeric
            // ids through updateOldStickerValues.
            createBucketTables(db);
            updateOldStickerValues(db);
            //sync flag
            insertSetting(Constants.syncDoneKey, String.valueOf(false), db);
            //zangi user identifier
            db.execSQL("ALTER TABLE contacts ADD COLUMN zangi INT");
        }
        if (oldVersion < 13) {
            NotificationEngine.getInstance().getConfigurationService().putBooleanAndCommit(Constants.syncDoneKey, false, true);
        }
        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN file_duration INT");
        }
        if (oldVersion < 15) {
            createBlockedNumbersTable(db);
        }
        if (oldVersion < 16) {
            // Sets the default background setting to a fixed file name and clears a configuration
            // string key; versions 17, 27 and 31 clear the same key again.
            NotificationEngine.getInstance().getStorageService().putSetting("DEFAULT_BACKGROUND_PATH", "a007.jpg");
            NotificationEngine.getInstance().getConfigurationService().putStringAndCommit("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }
        if (oldVersion < 17) {
            NotificationEngine.getInstance().getConfigurationService().putStringAndCommit("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }
        Logger.e(LOG_TAG, "PROF_ILE oldVersion = " + oldVersion);
        if (oldVersion < 18) {
            Logger.e(LOG_TAG, "PROF_ILE createUserProfileTable()");
            createUserProfileTable(db);
            db.execSQL("ALTER TABLE contacts ADD COLUMN contact_pp_uri TEXT");
            NotificationEngine.getInstance().getConfigurationService().putBooleanAndCommit(Constants.syncDoneKey, false, true);
            // Asks the resource service to download screen resources for the current screen
            // density name.
            NotificationEngine.getInstance().getResourceService().downloadScreen(ImageUtils.getDensityName());
        }
        if (oldVersion < 19) {
            NotificationEngine.getInstance().getResourceService().downloadScreen(ImageUtils.getDensityName());
            // Removes one entry from a named SharedPreferences file and commits synchronously.
            ZangiApplication.getContext().getSharedPreferences(Constants.hashMapFromPrefKey, 0).edit().remove(Constants.hashMapInPrefKey).commit();
        }
        if (oldVersion < 20) {
            db.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1");
        }
        if (oldVersion < 21) {
            // Moves the old table aside under a new name. Then the new conversation, group, member
            // and message tables are created, so saveMessageTo has tables to write into.
            db.execSQL("ALTER TABLE conversations RENAME TO zibil_conversations;");
            createConversationsTable(db);
            createGroupTable(db);
            createChatMembersTable(db);
            createMessageTable(db);
            // Every message returned by the storage service is saved into the new layout one by
            // one. Only after the loop are all rows of the renamed table deleted; the table itself
            // stays, matching onCreate.
            List<ZangiMessage> convs = NotificationEngine.getInstance().getStorageService().getAllMessages(db);
            for (ZangiMessage conv : convs) {
                NotificationEngine.getInstance().getStorageService().saveMessageTo(conv, db);
            }
            db.delete("zibil_conversations", null, null);
            createMessageLinkTable(db);
            createMuteItemsTable(db);
            db.execSQL("ALTER TABLE recents ADD COLUMN call_id TEXT");
            // Copies each row's primary key into call_id, which gives every existing row a
            // distinct value, so the unique index created next can be built over them.
            db.execSQL("UPDATE recents SET call_id=id");
            db.execSQL("CREATE UNIQUE INDEX call_id_idx ON recents(call_id)");
        }
        if (oldVersion < 22) {
            // Every column added from here on is guarded by isFieldExist, because onCreate already
            // builds these columns and a plain ALTER TABLE would fail on a duplicate column.
            boolean isExist = isFieldExist(db, "message", "msg_file_transfer_id");
            if (!isExist) {
                String str = "ALTER TABLE message ADD COLUMN msg_file_transfer_id INT DEFAULT -1";
                db.execSQL(str);
            }
        }
        if (oldVersion < 23) {
            boolean isExistStickerInfo = isFieldExist(db, "bucket", "is_for_info");
            boolean isExistStickerSeen = isFieldExist(db, "bucket", "is_sticker_seen");
            if (!isExistStickerInfo) {
                String info = "ALTER TABLE bucket ADD COLUMN is_for_info INT DEFAULT 0";
                db.execSQL(info);
            }
            if (!isExistStickerSeen) {
                String stickerSeen = "ALTER TABLE bucket ADD COLUMN is_sticker_seen INT DEFAULT 1";
                db.execSQL(stickerSeen);
            }
        }
        if (oldVersion < 24) {
            // Sets c_incomplete_text to an empty string on every conversation row; no where clause
            // is given.
            ContentValues val = new ContentValues();
            val.put("c_incomplete_text", "");
            db.update("t_conversation", val, null, null);
            boolean isExistReplayId = isFieldExist(db, "message", "relID");
            if (!isExistReplayId) {
                db.execSQL("ALTER TABLE message ADD COLUMN relID TEXT");
            }
        }
        if (oldVersion < 25) {
            createMessageStatusTable(db);
        }
        if (oldVersion < 26) {
            // Adds the pinned flag, default 0, and pin date, default 0, to conversations, each
            // only if missing.
            boolean isExistStickerPinned = isFieldExist(db, "t_conversation", "c_conv_pinned");
            boolean isExistStickerPinnedDate = isFieldExist(db, "t_conversation", "c_conv_pin_date");
            if (!isExistStickerPinned) {
                String conv_pinned = "ALTER TABLE t_conversation ADD COLUMN c_conv_pinned INT DEFAULT 0";
                db.execSQL(conv_pinned);
            }
            if (!isExistStickerPinnedDate) {
                String conv_pinned_date = "ALTER TABLE t_conversation ADD COLUMN c_conv_pin_date BIGINT DEFAULT 0";
                db.execSQL(conv_pinned_date);
            }
        }
        if (oldVersion < 27) {
            // Rewrites conversation jids that contain "@"; the returned list is not used here.
            migrateConversationJids(db);
            NotificationEngine.getInstance().getConfigurationService().putStringAndCommit("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }
        if (oldVersion < 28) {
            boolean messageEdited = isFieldExist(db, "message", "message_edit");
            if (!messageEdited) {
                String messageEdit = "ALTER TABLE message ADD COLUMN message_edit INT DEFAULT 0";
                db.execSQL(messageEdit);
            }
        }
        if (oldVersion < 29) {
            // Runs the jid rewrite again and passes the conversations it changed to
            // removeDuplicateConversations.
            List<Conversation> migrated = migrateConversationJids(db);
            removeDuplicateConversations(db, migrated);
        }
        if (oldVersion < 30) {
            boolean isExistByteDa = isFieldExist(db, "message", "msg_byte_data");
            if (!isExistByteDa) {
                String messageAudio = "ALTER TABLE message ADD COLUMN msg_byte_data BLOB DEFAULT NULL";
                db.execSQL(messageAudio);
            }
        }
        if (oldVersion < 31) {
            NotificationEngine.getInstance().getConfigurationService().putStringAndCommit("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }
        if (oldVersion < 32) {
            // Adds two message columns if absent, then builds the message_info table.
            // updateMessageStatus shifts stored status codes once, and only inside this block.
            boolean calculation = isFieldExist(db, "message", "msg_calulation_info");
            if (!calculation) {
                String calculationInfo = "ALTER TABLE message ADD COLUMN msg_calulation_info INT";
                db.execSQL(calculationInfo);
            }
            boolean seResplyMessageId = isFieldExist(db, "message", "reply_message_id");
            if (!seResplyMessageId) {
                String replyId = "ALTER TABLE message ADD COLUMN reply_message_id INT";
                db.execSQL(replyId);
            }
            createMessageInfoTable(db);
            updateMessageStatus(db);
        }
        if (oldVersion < 33) {
            // Creates the live-duration table and adds the matching message column if it is
            // missing.
            createMessageLiveDurationTable(db);
            boolean sLiveDuration = isFieldExist(db, "message", "msg_Live_duration");
            if (!sLiveDuration) {
                String dur = "ALTER TABLE message ADD COLUMN msg_Live_duration INT";
                db.execSQL(dur);
            }
        }
        if (oldVersion < 34) {
            createChatSizeTable(db);
        }

        if (oldVersion < 36) {
            boolean extBoolean = isFieldExist(db, "message", "need_to_download");
            if (!extBoolean) {
                String ineed_to_download = "ALTER TABLE message ADD COLUMN need_to_download INT";
                db.execSQL(ineed_to_download);
            }
        }
        if (oldVersion < 37) {
            boolean tableColumnAspectRatio = isFieldExist(db, "message", "table_message_aspect_ratio");
            if (!tableColumnAspectRatio) {
                String table_message_aspect_ratio = "ALTER TABLE message ADD COLUMN table_message_aspect_ratio INT";
                db.execSQL(table_message_aspect_ratio);
            }
        }
        if (oldVersion < 39) {
            boolean messageUrl = isFieldExist(db, "message", "table_message_image_url");
            if (!messageUrl) {
                String table_message_image_url = "ALTER TABLE message ADD COLUMN table_message_image_url TEXT";
                db.execSQL(table_message_image_url);
            }
        }
        if (oldVersion < 41) {
            // createGifTable uses IF NOT EXISTS, so this works whether or not the table already
            // exists. The ext column is added only if absent.
            createGifTable(db);
            boolean messageExt = isFieldExist(db, "message", "ext");
            if (!messageExt) {
                String ext = "ALTER TABLE message ADD COLUMN ext TEXT";
                db.execSQL(ext);
            }
        }
        if (oldVersion < 42) {
            // Older gif tables may lack the path columns that createGifTable now declares, so each
            // is added only if missing.
            boolean messageExt = isFieldExist(db, "gif_Table", "gif_path");
            if (!messageExt) {
                String ext = "ALTER TABLE gif_Table ADD COLUMN gif_path TEXT";
                db.execSQL(ext);
            }
            boolean gifThumbPath = isFieldExist(db, "gif_Table", "gif_thumb_path");
            if (!gifThumbPath) {
                String ext = "ALTER TABLE gif_Table ADD COLUMN gif_thumb_path TEXT";
                db.execSQL(ext);
            }
        }
        if (oldVersion < 43) {
            // Adds gif_height as TEXT only when absent; createGifTable declares the same column as
            // INT, so fresh databases never reach this ALTER.
            boolean gifHeightMi = isFieldExist(db, "gif_Table", "gif_height");
            if (!gifHeightMi) {
                String ext = "ALTER TABLE gif_Table ADD COLUMN gif_height TEXT";
                db.execSQL(ext);
            }
        }

    }

    /**
     * Raises every positive status by one and leaves zero and negative values alone: status 2
     * becomes 3, status 0 stays 0. Running it twice would shift twice.
     */
    private void updateMessageStatus(SQLiteDatabase db) {
        String sqlString = "UPDATE message SET status = status + 1 WHERE status>0";
        db.execSQL(sqlString);
    }

    /**
     * IF NOT EXISTS makes a repeated call, from onCreate or from the version 41 step, do nothing
     * when the table is already there.
     */
    private void createGifTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "gif_Table ("
                + "gif_id TEXT, "
                + "gif_path TEXT, "
                + "gif_thumb_path TEXT, "
                + "gif_time BIGINT, "
                + "gif_height INT, "
                + "gif_width INT "
                + ");");
    }

    /**
     * Gets the column names from a query that reads at most one row. The cursor reports its
     * columns even when the table is empty, and getColumnIndex returns -1 for a missing name. A
     * missing table makes rawQuery throw; the exception is logged and the result is false. The
     * table name is concatenated because identifiers cannot be bound as arguments; every call in
     * this class passes a literal.
     */
    public boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = false;
        Cursor res = null;
        try {
            res = db.rawQuery("SELECT * from " + tableName + " limit 1", null);
            int columnIndex = res.getColumnIndex(fieldName);
            if (columnIndex != -1) {
                isExist = true;
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "isFieldExist() e = " + e.toString());
        } finally {
            if (res != null) {
                res.close();
            }
        }
        Logger.d(LOG_TAG, "tableName = " + tableName + " fieldName = " + fieldName + " isFieldExist()  = " + isExist);
        return isExist;
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when the key already exists. A repeated
     * key therefore keeps its old value: the false written by the version 12 step does not replace
     * a value inserted earlier in the same upgrade.
     */
    public void insertSetting(String key, String value, SQLiteDatabase db) {
        Logger.e(LOG_TAG, "!!!!!Insert setting key=" + key + " value" + value);
        try {
            ContentValues val = new ContentValues();
            val.put("key", key);
            val.put("value", value);
            db.insert("settings", null, val);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "!!!!!Can't insert settings");
            Logger.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * No where clause, so every row of the conversations table is marked seen and seen-delivered.
     * A failure is logged and the upgrade continues.
     */
    public void updateSeenFlags(SQLiteDatabase db) {
        Logger.e(LOG_TAG, "!!!!!Update conversation table for seen functionality");
        try {
            ContentValues val = new ContentValues();
            val.put("seen", 1);
            val.put("seenDelivered", 1);
            db.update("conversations", val, null, null);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "!!!!!Can't update conversation");
            Logger.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Maps old sticker names to numeric id strings and rewrites the info column of matching
     * message rows. For example, rows whose info is "ok" become "1000_1004".
     */
    public void updateOldStickerValues(SQLiteDatabase db) {
        Logger.e(LOG_TAG, "!!!!!Update old stickers to new numeric values");

        TreeMap<String, String> replaceData = new TreeMap<String, String>();

        replaceData.put("yes", "1000_1000");
        replaceData.put("zangi", "1000_1001");
        replaceData.put("no", "1000_1002");
        replaceData.put("sheep", "1000_1019");
        replaceData.put("worm_apple", "1000_1008");
        replaceData.put("scul", "1000_1024");
        replaceData.put("cat", "1000_1023");
        replaceData.put("cactoos", "1000_1003");
        replaceData.put("iceman", "1000_1017");
        replaceData.put("ok", "1000_1004");
        replaceData.put("hahaha", "1000_1030");
        replaceData.put("wtf", "1000_1015");
        replaceData.put("wow", "1000_1005");
        replaceData.put("great", "1000_1018");
        replaceData.put("of", "1000_1010");
        replaceData.put("crash", "1000_1033");
        replaceData.put("hello", "1000_1012");
        replaceData.put("bye", "1000_1014");
        replaceData.put("thanku", "1000_1013");
        replaceData.put("callme", "1000_1011");
        replaceData.put("beer", "1000_1027");
        replaceData.put("lips", "1000_1034");
        replaceData.put("hearts", "1000_1009");
        replaceData.put("box", "1000_1026");
        replaceData.put("flower_stik", "1000_1016");
        replaceData.put("clock", "1000_1029");
        replaceData.put("cup", "1000_1028");

        // The TreeMap iterates keys in sorted order. Each key is updated in its own try block, so
        // one failing update is logged with its key and the loop moves on.
        Iterator<String> iter = replaceData.navigableKeySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                String value = replaceData.get(key);
                // The where clause embeds the key in quotes; the keys are fixed map entries with
                // no quote characters.
                String whereClause = "info='" + key + "'";
                ContentValues val = new ContentValues();
                val.put("info", value);
                db.update("message", val, whereClause, null);
            } catch (Exception e) {
                Logger.e(LOG_TAG, "!!!!!Can't update conversation func_updateOldStickerValues");
                Logger.e(LOG_TAG, key);
            }
        }
    }

    /**
     * Creates four plain CREATE TABLE statements with no IF NOT EXISTS, so they fail if a table is
     * already present. The is_sticker_seen and is_for_info defaults match the ones the version 23
     * step uses when it adds those columns.
     */
    private void createBucketTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bucket ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key INT , "
                + "title TEXT, "
                + "path TEXT, "
                + "downloaded INT , "
                + "fake INT, "
                + "show INT, "
                + "sort_id INT, "
                + "is_sticker_seen INT DEFAULT 1, "
                + "is_for_info INT DEFAULT 0"
                + ");");
        db.execSQL("CREATE TABLE bucket_images ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "bucket_id INT, "
                + "title TEXT, "
                + "path TEXT "
                + ");");
        db.execSQL("CREATE TABLE bucket_box ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "bucket_id INT, "
                + "row_count INT, "
                + "column_count INT "
                + ");");
        db.execSQL("CREATE TABLE box_images ("
                + "box_id INT, "
                + "image_id INT, "
                + "x_count INT, "
                + "y_count INT, "
                + "x_position INT, "
                + "y_position INT, "
                + "file_path TEXT "
                + ");");
    }

    /**
     * Created by onCreate and by the version 15 step.
     */
    private void createBlockedNumbersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE blocked_numbers ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number TEXT, "
                + "ext_field TEXT "
                + ");");
    }

    /**
     * Created by onCreate and by the version 18 step; id is declared without AUTOINCREMENT.
     */
    private void createUserProfileTable(SQLiteDatabase db) {
        Logger.d(LOG_TAG, "PROF_ILE createUserProfileTable()");
        db.execSQL("CREATE TABLE user_profile ("
                + "id INTEGER PRIMARY KEY , "
                + "first_name TEXT, "
                + "last_name TEXT, "
                + "photo_hash TEXT, "
                + "profile_state INT, "
                + "cont_extid INT "
                + ");");
    }

    /**
     * Link preview data stored per message id and conversation jid; table_links_uri_status starts
     * at 0.
     */
    private void createMessageLinkTable(SQLiteDatabase db) {
        Logger.d(LOG_TAG, "createMessageLinkTable()");
        db.execSQL("CREATE TABLE table_links ("
                + "table_links_msg_id TEXT , "
                + "table_links_conv_jid TEXT , "
                + "table_links_uri TEXT, "
                + "table_links_uri_status INT DEFAULT 0 , "
                + "table_links_title TEXT, "
                + "table_links_description TEXT, "
                + "table_links_image_name TEXT "
                + ");");
    }

    /**
     * Status entries keyed by conversation jid, message id and user id, with no uniqueness
     * constraint, so the same triple can appear more than once.
     */
    private void createMessageStatusTable(SQLiteDatabase db) {
        Logger.d(LOG_TAG, "createMessageStatusTable()");
        db.execSQL("CREATE TABLE t_msg_status ("
                + "t_msg_status_conv_jid TEXT,"
                + "t_msg_status_msg_id TEXT,"
                + "t_msg_status_msg_status INT,"
                + "t_msg_status_time INT,"
                + "t_msg_status_user_id TEXT "
                + ");");
    }

    /**
     * Already includes the columns that upgrades 22 to 39 add under isFieldExist guards, except
     * relID, which onCreate adds separately. msgId is unique, so a second row with the same msgId
     * is rejected.
     */
    private void createMessageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message ("
                + "message_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "msgId TEXT,"
                + "date INT,"
                + "chatWith TEXT,"
                + "msgFrom TEXT,"
                + "msgTo TEXT,"
                + "message_msg TEXT,"
                + "extra TEXT,"
                + "info TEXT,"
                + "type INT,"
                + "message_edit INT DEFAULT 0,"
                + "file_size INT,"
                + "file_duration INT,"
                + "isUnread INT,"
                + "status INT,"
                + "isIncoming INT,"
                + "isGroup INT,"
                + "isDelivered INT,"
                + "seen INT,"
                + "seenDelivered INT,"
                + " conv_id BIGINT,"
                + " msg_file_transfer_id INT DEFAULT -1,"
                + " msg_byte_data BLOB DEFAULT NULL,"
                + " msg_calulation_info INT,"
                + " msg_Live_duration INT,"
                + " reply_message_id INT,"
                + " ext TEXT,"
                + " need_to_download INT DEFAULT 0,"
                + " table_message_aspect_ratio INT,"
                + " table_message_image_url TEXT,"
                + " UNIQUE (msgId) "
                + ");");
    }

    /**
     * The three width and flag columns default to -1 when a row leaves them out.
     */
    private void createMessageInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message_info ("
                + "messageInfo_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "zangiMessageInfo_hasLink INT DEFAULT -1,"
                + "zangiMessage_id TEXT,"
                + "zangiMessageInfo_width INT DEFAULT -1,"
                + "zangimessageInfo_lWidth INT DEFAULT -1,"
                + "zangiMessageInfo_hasSmile INT DEFAULT -1"
                + ");");
    }

    private void createMessageLiveDurationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message_live_duration ("
                + "message_live_duration_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "message_live_duration_msg_id TEXT,"
                + "message_live_duration_time INT DEFAULT 0"
                + ");");
    }

    /**
     * Per-jid media size totals; each size starts at 0.
     */
    private void createChatSizeTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_c_size ("
                + "t_c_size_field_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "t_c_size_jid TEXT,"
                + "t_c_images_size INT DEFAULT 0,"
                + "t_c_videos_size INT DEFAULT 0,"
                + "t_c_files_size INT DEFAULT 0"
                + ");");
    }

    /**
     * The pin flag defaults to 0, but c_conv_pin_date has no default here, while the version 26
     * ALTER gives it default 0.
     */
    private void createConversationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_conversation ("
                + "c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "c_background TEXT,"
                + " c_incomplete_text TEXT,"
                + " c_last_message_id BIGINT,"
                + "c_last_update_date BIGINT,"
                + "c_conversation_jid TEXT,"
                + "c_conv_pinned INT DEFAULT 0,"
                + "c_conv_pin_date BIGINT,"
                + "c_group_id BIGINT"
                + ");");
    }

    private void createChatMembersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_chat_members ("
                + "m_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "m_chatjid TEXT,"
                + " m_member_group_id BIGINT,"
                + " m_member_chat_uid TEXT,"
                + "m_memberrole INT,"
                + "m_memberjid TEXT"
                + ");");
    }


    private void createGroupTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_group ("
                + "g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "g_name TEXT,"
                + " g_uid TEXT,"
                + " g_state INT,"
                + " g_status TEXT,"
                + " g_members TEXT,"
                + " g_avatar TEXT,"
                + " g_type INT"
                + ");");
    }

    /**
     * IF NOT EXISTS plus the columns that the version 4, 12 and 18 steps add, so a fresh table
     * already matches the upgraded layout.
     */
    private void createContactsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts ("
                + "id INT, "
                + "extId INT, "
                + "name TEXT, "
                + "firstName TEXT, "
                + "lastName TEXT, "
                + "name_prefix TEXT, "
                + "name_suffix TEXT, "
                + "name_middle TEXT, "
                + "modifyDate INT ,"
                + "status INT, "
                + "contact_pp_uri TEXT, "
                + "zangi INT, "
                + "version INT"
                + ");");
    }

    /**
     * is_favorite holds 0 or 1, as the inline note says.
     */
    private void createNumbersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE numbers ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "display_number TEXT, "
                + "e164number TEXT, "
                + "label TEXT, "
                + "contact_id INT, "
                + "is_zangi INT, "
                + "is_favorite INT" // 0/1 - false/true
                + ");");
    }

    /**
     * Declares call_traffic default -1 and a unique call_id, the same columns the version 20 and
     * 21 steps add to older tables.
     */
    private void createRecentsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recents ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "status INT, "
                + "startTime BIGINT, "
                + "endTime BIGINT, "
                + "e164number TEXT, "
                + "number TEXT, "
                + "call_traffic INT DEFAULT -1, "
                + "call_id TEXT UNIQUE"
                + ");");
    }

    /**
     * mute_item_strid is unique, so a second mute entry with the same string id is rejected.
     */
    private void createMuteItemsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mute_items ("
                + "mute_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "mute_item_strid TEXT UNIQUE, "
                + "mute_item_convid INT, "
                + "mute_item_znumid INT, "
                + "mute_type INT, "
                + "mute_time INT, "
                + "mute_delta INT"
                + ");");
    }

    /**
     * Synchronized as in the framework method; after closing, it drops the cached helper so
     * getInstance will build and rename again.
     */
    @Override
    public synchronized void close() {
        super.close();
        instance = null;
    }

    // Strips the domain part from conversation jids and rewrites the affected messages
    private List<Conversation> migrateConversationJids(SQLiteDatabase db) {
        // Collects only the conversations whose jid contained "@" and were rewritten. If any call
        // throws, the exception is logged and the conversations finished before it are still
        // returned.
        List<Conversation> conversationResult = new ArrayList<Conversation>();
        try {
            List<Conversation> conversations = NotificationEngine.getInstance().getStorageService().getConversations(db);
            for (Conversation conversation : conversations) {
                String c_jid = conversation.getJid();
                if (c_jid.contains("@")) {
                    // Messages are fetched by conversation id, so they are found before the jid on
                    // the conversation changes.
                    List<ZangiMessage> convMessages = NotificationEngine.getInstance().getStorageService().getMessagesSince(conversation.getId(), db);
                    String newJid = PhoneNumbers.removeJidDomain(c_jid);
                    for (ZangiMessage m : convMessages) {
                        // Incoming messages get the new jid as sender, outgoing ones as recipient,
                        // and both get it as chat. The other party field keeps its value.
                        if (m.isIncoming()) {
                            m.setChat(newJid);
                            m.setFrom(newJid);
                        } else {
                            m.setChat(newJid);
                            m.setTo(newJid);
                        }
                        NotificationEngine.getInstance().getStorageService().updateMessageWithDb(m, db);
                    }
                    // The conversation is saved only after all of its messages have been
                    // rewritten.
                    conversation.setJid(newJid);
                    NotificationEngine.getInstance().getStorageService().saveConversation(conversation, db);
                    conversationResult.add(conversation);
                }
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.getMessage());
            Logger.e(LOG_TAG, e.toString());
        }
        return conversationResult;
    }

    private void removeDuplicateConversations(SQLiteDatabase db, List<Conversation> conversationList) {
        // For each rewritten conversation, it asks the storage service for ids by the new jid.
        // When there is more than one, it deletes the single t_conversation row whose id equals
        // the first id returned. Any exception ends the loop and is logged.
        try {
            for (Conversation conversation : conversationList) {
                List<Long> ids = NotificationEngine.getInstance().getStorageService().getMessageIds(conversation.getJid(), db);
                if (ids.size() > 1) {
                    db.delete("t_conversation", "c_conversation_id = '" + ids.get(0) + "'", null);
                }
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, e.getMessage());
        }
    }
}

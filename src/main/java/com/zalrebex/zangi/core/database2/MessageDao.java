/*
 * Stores and reads chat messages in the SQLite table "message", plus one read of the table
 * "zibil_conversations", using databases from DatabaseProvider or passed in by the caller. Read
 * methods build a WHERE clause with bound arguments, sqlEscapeString or plain number
 * concatenation, turn each cursor row into a message object, and close the cursor in a finally
 * block. Errors are logged, or in some methods ignored, and the caller gets whatever was collected
 * so far: an empty list, null or zero. Many list queries sort DESC and insert at index 0, so the
 * list comes back in ascending order. Inserts and full updates share buildContentValues, which
 * needs the message's conversation id to be set first.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.TimingLogger;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.enums.MessageFilter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.LinkMessageInfo;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no database handle of its own. Every call fetches a read or write database from
 * DatabaseProvider through the stored context, or uses the one the caller passes in, so an
 * instance can be kept and reused.
 */
public class MessageDao {
    private static final String TAG = "n";
    /**
     * Projection for the plain queries on "message" that do not use SELECT *. Row objects are
     * built from whichever columns a cursor carries, so a column the row constructor needs must be
     * listed here, or those queries will lack it.
     */
    public final String[] MESSAGE_COLUMNS = new String[]{"message_id", "chatWith", "date",
            "msgFrom", "msgTo", "message_msg", "extra",
            "info", "type", "file_size", "file_duration",
            "msgId", "relID", "message_edit", "isDelivered",
            "isIncoming", "isUnread", "status", "isGroup",
            "seen", "seenDelivered", "conv_id", "msg_file_transfer_id",
            "msg_byte_data", "msg_calulation_info", "msg_Live_duration", "reply_message_id",
            "need_to_download", "table_message_aspect_ratio", "table_message_image_url", "ext"};
    public final String[] MESSAGE_SHORT_COLUMNS = new String[]{"message_id", "type", "file_size",
            "msgId", "relID", "msg_byte_data", "isIncoming", "msg_Live_duration"};
    /**
     * Projection for getConversationHistory only. It holds a "message" column rather than
     * "message_msg", and parseMessage reads these names one by one, so the two must change
     * together.
     */
    public final String[] CONVERSATION_COLUMNS = new String[]{"_id", "msgId", "date",
            "chatWith", "msgFrom", "msgTo", "message",
            "extra", "info", "type", "file_size",
            "file_duration", "isDelivered", "isUnread", "status",
            "isIncoming", "isGroup", "seen", "seenDelivered"};

    /**
     * Used both to open databases through DatabaseProvider and to load the string resources in
     * getMessagePreviewText.
     */
    private Context context;

    public MessageDao(Context context) {
        this.context = context;
    }

    /**
     * Builds the message from the cursor's current row. It does not move the cursor, so callers
     * drive the moveToFirst/moveToNext loop themselves.
     */
    private ZangiMessage createMessage(Cursor cursor) {
        return new ZangiMessage(cursor);
    }

    /**
     * Returns null for a null chat. Otherwise returns one page of the chat's messages, oldest
     * first within the page, or an empty list if the database is missing or the query fails.
     */
    public List<ZangiMessage> getChatMessages(String chat, int limit, int offset) {
        if (chat == null)
            return null;
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            // SQLite reads "LIMIT a,b" as offset a, count b. With offset 40 and limit 20 this
            // builds "40,20", which skips the 40 newest rows and returns the next 20.
            String offsetDb = offset + "," + limit;
            if (readDb != null) {
                TimingLogger timings = new TimingLogger("asd", "pf -> getMessages");
                // The LEFT OUTER JOIN keeps messages that have no matching message_info row.
                // SELECT * puts the message_info columns into the same cursor row for the row
                // constructor to read.
                String SQL_QUERY = "SELECT * FROM message LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id WHERE (chatWith = ? AND type != ? AND type != ?) ORDER BY date DESC " + " LIMIT " + offsetDb;
                // The chat and the two excluded type values are bound to the three placeholders in
                // order. The type values are passed as strings because rawQuery only accepts
                // String arguments.
                String[] whereArg = {chat, String.valueOf(23), String.valueOf(22)};

                cursor = readDb.rawQuery(SQL_QUERY, whereArg);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        // The query sorts newest first, and inserting each row at index 0 reverses
                        // that. Rows dated 30, 20 and 10 end up as [10, 20, 30], so the list reads
                        // oldest to newest.
                        list.add(0, zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns true only when the chat has at least one row of type 7. A null chat, a missing
     * database or any exception gives false, because the empty catch falls through to the final
     * return.
     */
    public boolean hasMessagesWith(String chat) {
        if (chat == null)
            return false;
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            // sqlEscapeString wraps the chat in single quotes and doubles any quote inside it, so
            // a chat value containing an apostrophe still forms a valid literal.
            String whereClause = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " AND type == 7)";
            cursor = readDb.query("message", new String[]{"message_id"}, whereClause, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns every row in all chats except those of type 2. There is no ORDER BY, so rows come in
     * whatever order SQLite scans them, and they are appended in that same order.
     */
    public List<ZangiMessage> getAllMessages() {
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            if (readDb != null) {
                String whereClause = "(type != 2)";
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = new ZangiMessage(cursor);
                        list.add(zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Collects rows of the five listed types from all chats, each joined to its
     * message_live_duration row if it has one. Without an ORDER BY the order is SQLite's scan
     * order, and the insert at index 0 reverses it.
     */
    public List<ZangiMessage> getMediaMessages() {
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            if (readDb != null) {
                String SQL_QUERY = "SELECT * FROM message LEFT OUTER JOIN message_live_duration ON msg_Live_duration = message_live_duration_id WHERE " +
                 "(type = ? or type = ? or type = ? or type = ? or type = ?)";

                String[] whereArg = {String.valueOf(1),
                        String.valueOf(19),
                        String.valueOf(20),
                        String.valueOf(4),
                        String.valueOf(2)};

                cursor = readDb.rawQuery(SQL_QUERY, whereArg);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(0, zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Works in one of two modes. A negative messageId pages by first and count, like
     * getChatMessages. An id of zero or more first takes every row of the chat with message_id at
     * or above it, with no limit. If that gives fewer than count rows, a second plain query
     * returns the page first,count instead. The result is ordered oldest first in either mode.
     */
    public List<ZangiMessage> getMessagesFrom(String chat, int count, int first, long messageId) {
        if (chat == null)
            return null;
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String firstTemp = null;
            String sql = null;
            // The limit text is only needed in the negative-id mode, because it is only added to
            // the SQL when messageId < 0.
            if (messageId < 0) {
                firstTemp = first + "," + count;
            }
            if (readDb != null) {
                TimingLogger timings = new TimingLogger("asd", "pf -> getMessages");
                timings.addSplit("A");

                // Both placeholders are always bound, even in paging mode. A negative messageId
                // makes "message_id >= ?" match every row, so only the LIMIT narrows the result.
                String[] newArgs = new String[]{chat, String.valueOf(messageId)};
                sql =  new StringBuilder()
                        .append("SELECT * FROM message LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id WHERE ")
                        .append("(chatWith = ? AND message_id>= ? )")
                        .append(" ORDER BY ")
                        .append("date")
                        .append(" DESC ")
                        .append(messageId < 0 ? " LIMIT " + firstTemp : "")
                        .toString();
                cursor = readDb.rawQuery(sql, newArgs);
                timings.addSplit("B");
                timings.dumpToLog();
                if (cursor != null) {
                    // getCount runs the query. Example: messageId 500, count 30 and only 12 rows
                    // at or above id 500 leads to a requery with "first,30" over the whole chat.
                    if (messageId >= 0 && cursor.getCount() < count) {
                        firstTemp = first + "," + count;
                        String whClause = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + ")";
                        // This fallback reads from "message" alone, without the message_info join.
                        // It replaces the cursor used by the loop below and by the close in the
                        // finally block.
                        cursor = readDb.query("message", MESSAGE_COLUMNS, whClause, null, null, null, "date DESC", firstTemp);
                    }
                }
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(0, zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Searches every chat for messages whose text starts with msg, or contains a space followed by
     * msg. Searching "cat" matches "cat food" and "my cat" but not "scatter". Results are oldest
     * first, and a null msg returns null.
     */
    public List<ZangiMessage> searchMessages(String msg) {
        if (msg == null)
            return null;
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String like = " like ? ";
            // The escape is only set up when the text holds a LIKE wildcard. Without an ESCAPE
            // clause "!" has no special meaning, so text with "!" but no "%" or "_" is left as it
            // is.
            if (msg.contains("%") || msg.contains("_")) {
                like += " escape '!' ";
                // "!" is doubled first so that the "!" marks added for "%" and "_" are not doubled
                // again. For example "50%_!" becomes "50!%!_!!".
                msg = msg.replaceAll("!", "!!")
                        .replaceAll("%", "!%")
                        .replaceAll("_", "!_");
            }
            String whereClause = "(message_msg" + like + " OR message_msg" + like + ")";
            if (readDb != null) {
                // The two patterns fill the two "?" of the OR clause: msg followed by "%" for a
                // match at the start, and "% " + msg + "%" for a match after any space.
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, new String[]{msg + "%", "% " + msg + "%"}, null, null, "date DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(0, zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * filter must not be null, because the switch on it runs before the try block and would throw.
     * It picks the column to test: date, msgFrom or message_msg. The search always stays within
     * the one given chat.
     */
    public List<ZangiMessage> searchChatMessages(String msg, String chat, MessageFilter filter) {
        if (msg == null)
            return null;
        Cursor cursor = null;
        List<ZangiMessage> list = new ArrayList<>();
        String fieldName = "";
        switch (filter) {
            case DATE:
                fieldName = "date";
                break;
            case CONTACTS:
                fieldName = "msgFrom";
                break;
            case MESSAGE:
                fieldName = "message_msg";
                break;
        }
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String like = " like ? ";
            String and = "and";
            String orderBy = "";
            String whereClause = "";
            // The default single empty argument is kept only if the second switch matches no case.
            String[] args = {""};
            if (msg.contains("%") || msg.contains("_")) {
                like += " escape '!' ";
                msg = msg.replaceAll("!", "!!")
                        .replaceAll("%", "!%")
                        .replaceAll("_", "!_");
            }
            switch (filter) {
                case MESSAGE:
                case CONTACTS:
                    // For MESSAGE and CONTACTS the query sorts date DESC and the insert at index 0
                    // flips it, so matches come back oldest first.
                    orderBy = " DESC";
                    whereClause = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " " + and + " ( " + fieldName + like + " OR " + fieldName + like + "))";
                    // These are the same prefix and after-space patterns as in searchMessages,
                    // applied to the chosen column.
                    args = new String[]{msg + "%", "% " + msg + "%"};
                    break;
                case DATE:
                    // For DATE the query sorts ascending, and the insert at index 0 turns the list
                    // newest first. This is the reverse of the text filters.
                    orderBy = " ASC";
                    // msg is compared with date using ">=", so it must be text or a number that
                    // compares correctly against the stored date values. Rows dated at or after it
                    // match.
                    whereClause = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " " + and + " ( " + fieldName + " >= " + "?" + "))";
                    args = new String[]{msg};
                    break;
            }
            String orderByStr = "date" + orderBy;
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, args, null, null, orderByStr, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(0, zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns rows in all chats whose status is -3 or -2. Exceptions are swallowed without
     * logging, so a failure looks the same as having no such messages.
     */
    public List<ZangiMessage> getFailedMessages() {
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "(status = -3 or status = -2)";
            if (readDb != null) {
                cursor =  readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage =  createMessage(cursor);
                        list.add(0, zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the chat's rows of types 1, 19, 20 and 2, ascending by message_id because the DESC
     * order is reversed by the insert at index 0. When failed is true, rows with status -3 or -5
     * are also left out.
     */
    public List<ZangiMessage> getMessagesExcluding(String chat, boolean failed) {
        if (chat == null)
            return null;
        Cursor cursor = null;
        List<ZangiMessage> list = new ArrayList<>();
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "";
            if (failed) {
                whereClause = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (type = 1 or type = 19 or type = 20 or type = 2) and status != -3 and status != -5)";
            } else {
                whereClause = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (type = 1 or type = 19 or type = 20 or type = 2))";
            }
            String orderByStr = "message_id DESC";
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null, null, orderByStr, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(0, zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * An id of 0 counts as "no message" and returns null without a query. If several rows match,
     * the loop keeps the last one the cursor gives.
     */
    public ZangiMessage getMessageById(long id) {
        if (id == 0)
            return null;
        Cursor cursor = null;
        ZangiMessage zangiMessage = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "message_id='" + id + "'";
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        zangiMessage = createMessage(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return zangiMessage;
    }

    /**
     * Adds two counts for the chat. The first is its rows of types 1, 2, 4 and 6. The second is
     * its rows of types 1, 2 and 0 that join table_links. A message is counted in both when it
     * matches both, and once per link row in the second. Example: 3 type-1 rows, one of which has
     * 2 links, plus 1 type-6 row gives 4 + 2 = 6.
     */
    public int countMedia(String chat) {
        int count = 0;
        if(chat == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            if(readDb != null) {
                String whereClause = "";
                // The loop adds " or " after every entry but the last. Four types give "type = ?
                // or type = ? or type = ? or type = ?", one placeholder per entry in whereArgs.
                int[] typesInt = new int[]{1, 2, 4, 6};
                for (int i = 0; i < typesInt.length; i++) {
                    if (i == typesInt.length - 1) {
                        whereClause += "type = ?";
                    }  else {
                        whereClause += "type = ? or ";
                    }
                }
                String whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (" + whereClause + "))";
                String[] whereArgs = new String[typesInt.length];
                for (int i = 0; i < typesInt.length; i++) {
                    whereArgs[i] = String.valueOf(typesInt[i]);
                }
                // Only getCount is used here, so the full MESSAGE_COLUMNS projection affects
                // nothing but the cost of the query.
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClauseStr, whereArgs , null, null, null, null);
                if(cursor != null) {
                   count += cursor.getCount();
                }

                whereClause = "";
                typesInt = new int[]{1, 2, 0};
                for (int i = 0; i < typesInt.length; i++) {
                    if (i == typesInt.length - 1) {
                        whereClause += "type = ?";
                    }  else {
                        whereClause += "type = ? or ";
                    }
                }
                whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (" + whereClause + "))";
                whereArgs = new String[typesInt.length];
                for (int i = 0; i < typesInt.length; i++) {
                    whereArgs[i] = String.valueOf(typesInt[i]);
                }
                // The inner join keeps only messages whose msgId appears in table_links, with one
                // cursor row per link. The ORDER BY does not change the count.
                String SQL_LINK = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + whereClauseStr + " ORDER BY date DESC ";
                cursor = readDb.rawQuery(SQL_LINK, whereArgs);
                if(cursor != null) {
                    count += cursor.getCount();
                    cursor.close();
                }
            }
        } catch(Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Counted like countMedia but without type 4. Example: 2 type-2 rows and 1 type-6 row, plus
     * one type-0 row with 3 links, gives 3 + 3 = 6.
     */
    public int countFiles(String chat) {
        int count = 0;
        if(chat == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            if(readDb != null) {
                String whereClause = "";
                int[] typesInt = new int[]{1, 2, 6};
                for (int i = 0; i < typesInt.length; i++) {
                    if (i == typesInt.length - 1) {
                        whereClause += "type = ?";
                    }  else {
                        whereClause += "type = ? or ";
                    }
                }
                String whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (" + whereClause + "))";
                String[] whereArgs = new String[typesInt.length];
                for (int i = 0; i < typesInt.length; i++) {
                    whereArgs[i] = String.valueOf(typesInt[i]);
                }
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClauseStr, whereArgs , null, null, null, null);
                if(cursor != null) {
                    count += cursor.getCount();
                }

                whereClause = "";
                typesInt = new int[]{1, 2, 0};
                for (int i = 0; i < typesInt.length; i++) {
                    if (i == typesInt.length - 1) {
                        whereClause += "type = ?";
                    }  else {
                        whereClause += "type = ? or ";
                    }
                }
                whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (" + whereClause + "))";
                whereArgs = new String[typesInt.length];
                for (int i = 0; i < typesInt.length; i++) {
                    whereArgs[i] = String.valueOf(typesInt[i]);
                }
                String SQL_LINK = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + whereClauseStr + " ORDER BY date DESC ";
                cursor = readDb.rawQuery(SQL_LINK, whereArgs);
                if(cursor != null) {
                    count += cursor.getCount();
                    cursor.close();
                }
            }
        } catch(Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns null for a null chat. A null type throws at the switch inside the try, so it is
     * logged and an empty list comes back. The result is oldest first for MEDIA, FILE and LINK.
     * ALL returns the plain rows in message_id DESC order, followed by the link rows in date DESC
     * order.
     */
    public List<ZangiMessage> getMessagesByCategory(String chat, String filter, MediaType type) {
        if (chat == null) {
            return null;
        }
        Cursor cursor = null;
        List<ZangiMessage> list = new ArrayList<>();
        int[] typesInt = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            switch (type) {
                case MEDIA:
                    typesInt = new int[]{1, 2, 4};
                    break;
                case FILE:
                    typesInt = new int[]{6};
                    break;
                case LINK:
                    typesInt = new int[]{1, 2, 0};
                    break;
                case ALL:
                    typesInt = new int[]{1, 2, 4, 6};
                    break;
                default:
                    typesInt = new int[]{1, 2, 4, 6};
                    break;
            }
            String whereClause = "";
            for (int i = 0; i < typesInt.length; i++) {
                if (i == typesInt.length - 1) {
                    whereClause += "type = ?";
                }  else {
                    whereClause += "type = ? or ";
                }
            }
            String whereClauseStr = "";
            // A null or empty filter means no text condition. The filter text is not escaped for
            // LIKE, so any "%" or "_" in it acts as a wildcard.
            if (filter != null && !filter.isEmpty()) {
                if (type == MediaType.LINK) {
                    // For links the filter may appear anywhere in the message text.
                    String f = "%" + filter + "%";
                    whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (" + whereClause + ") and message_msg like " + DatabaseUtils.sqlEscapeString(f) + ")";
                } else {
                    // This matches the JSON-like info text in which the fileName value starts with
                    // the filter and a quote follows later. Filter "rep" gives the pattern
                    // %"fileName":"rep%"%.
                    String f = "%\"fileName\":\"" + filter + "%\"%";
                    whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (" + whereClause + ") and info like " + DatabaseUtils.sqlEscapeString(f) + ")";
                }
            } else {
                whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (" + whereClause + "))";
            }
            // There is one bound value per type placeholder. The filter text was escaped directly
            // into the clause, so it needs no argument here.
            String[] whereArgs = new String[typesInt.length];
            for (int i = 0; i < typesInt.length; i++) {
                whereArgs[i] = String.valueOf(typesInt[i]);
            }
            String SQL_LINK = null;
            if (readDb != null) {
                if (type != MediaType.LINK) {
                    if (type == MediaType.ALL) {
                        // ALL ignores the filter and appends the messages that carry links
                        whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (" + whereClause + "))";
                        cursor = readDb.query("message", MESSAGE_COLUMNS, whereClauseStr, whereArgs, null, null, "message_id DESC", null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                ZangiMessage zangiMessage = createMessage(cursor);
                                list.add(zangiMessage);
                            } while (cursor.moveToNext());
                        }
                        typesInt = new int[]{1, 2, 0};
                        whereClause = "";
                        for (int i = 0; i < typesInt.length; i++) {
                            if (i == typesInt.length - 1) {
                                whereClause += "type = ?";
                            }  else {
                                whereClause += "type = ? or ";
                            }
                        }
                        whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " and (" + whereClause + "))";
                        whereArgs = new String[typesInt.length];
                        for (int i = 0; i < typesInt.length; i++) {
                            whereArgs[i] = String.valueOf(typesInt[i]);
                        }
                        // The second pass for ALL uses the same inner join as LINK. Each matching
                        // row is appended with its link attached, so a message with several links
                        // appears once per link.
                        SQL_LINK = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + whereClauseStr + " ORDER BY date DESC ";
                        cursor = readDb.rawQuery(SQL_LINK, whereArgs);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                ZangiMessage zangiMessage = createMessage(cursor);
                                LinkMessageInfo linkMessage = new LinkMessageInfo(cursor);
                                zangiMessage.addLink(linkMessage);
                                list.add(zangiMessage);
                            } while (cursor.moveToNext());
                        }

                        // This returns early, so ALL never reaches the shared loop below. The
                        // finally block still closes the last cursor.
                        return list;
                    } else {
                        cursor = readDb.query("message", MESSAGE_COLUMNS, whereClauseStr, whereArgs, null, null, "message_id DESC", null);
                    }
                } else {
                    // LINK uses the join so that each row carries the table_links columns
                    // LinkMessageInfo reads.
                    SQL_LINK = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + whereClauseStr + " ORDER BY date DESC ";
                    cursor = readDb.rawQuery(SQL_LINK, whereArgs);
                }
                if (cursor != null && cursor.moveToFirst()) {
                    if (type == MediaType.LINK) {
                        do {
                            ZangiMessage zangiMessage = createMessage(cursor);
                            LinkMessageInfo linkMessage = new LinkMessageInfo(cursor);
                            zangiMessage.addLink(linkMessage);
                            // The insert at index 0 reverses the date DESC order, so links come
                            // back oldest first.
                            list.add(0, zangiMessage);
                        } while (cursor.moveToNext());
                    } else if (type != MediaType.ALL) {
                        do {
                            ZangiMessage zangiMessage = createMessage(cursor);
                            list.add(0, zangiMessage);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The chat argument is not part of the query. It returns outgoing rows from all chats whose
     * isDelivered is not 1 and whose status is -1 or higher, ascending by message_id. In SQL, NULL
     * <> 1 is not true, so rows with a NULL isDelivered do not match.
     */
    public List<ZangiMessage> getUndeliveredMessages(String chat) {
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "(isIncoming = 0 AND isDelivered <> 1 AND status >=-1)";
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null,
                        null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the chat's row with the highest message_id, leaving out types 23 and 22. It orders
     * by message_id rather than date, so it is the last row inserted, not the latest timestamp.
     * Gives null if nothing matches or the query fails.
     */
    public ZangiMessage getLastMessage(String chat) {
        Cursor cursor = null;
        ZangiMessage zangiMessage = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "(chatWith = " + DatabaseUtils.sqlEscapeString(chat) + " AND type != 23 AND type != 22)";
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null, null,
                        "message_id DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    zangiMessage = new ZangiMessage(cursor);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return zangiMessage;
    }

    /**
     * Reads every row of zibil_conversations from the database the caller passes in, newest _id
     * first. The caller keeps that database open. Each row is mapped by parseMessage and forced to
     * non-group whatever its isGroup column holds, and the time taken is logged.
     */
    public List<ZangiMessage> getConversationHistory(SQLiteDatabase db) {
        long t = System.currentTimeMillis();
        List<ZangiMessage> msgHash = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("zibil_conversations", CONVERSATION_COLUMNS, null, null, null, null, "_id DESC");
            // If the query throws, c stays null and the catch handles it. A successful query with
            // no rows simply leaves the list empty.
            if (c.moveToFirst()) {
                do {
                    ZangiMessage msg = parseMessage(c);
                    msg.setGroup(false);
                    msgHash.add(msg);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        Logger.debug(TAG, "!!!!!getZangiChatHistoryList Duration=" + (System.currentTimeMillis() - t));
        return msgHash;
    }

    /**
     * Reads a row by column name. getColumnIndex returns -1 for a missing column and the getter
     * then throws, so the cursor must supply every name listed here. CONVERSATION_COLUMNS does.
     * The row's _id is not copied onto the message.
     */
    private ZangiMessage parseMessage(Cursor c) {
        ZangiMessage msg = new ZangiMessage();

        int dateIndex = c.getColumnIndex("date");
        int chatWithIndex = c.getColumnIndex("chatWith");
        int fromIndex = c.getColumnIndex("msgFrom");
        int toIndex = c.getColumnIndex("msgTo");
        int msgIndex = c.getColumnIndex("message");
        int extraIndex = c.getColumnIndex("extra");
        int infoIndex = c.getColumnIndex("info");
        int typeIndex = c.getColumnIndex("type");
        int fileSizeIndex = c.getColumnIndex("file_size");
        int fileDurationIndex = c.getColumnIndex("file_duration");
        int msgIdIndex = c.getColumnIndex("msgId");
        int deliveredIndex = c.getColumnIndex("isDelivered");
        int unreadIndex = c.getColumnIndex("isUnread");
        int statusIndex = c.getColumnIndex("status");
        int isIncomingIndex = c.getColumnIndex("isIncoming");
        int isGroupIndex = c.getColumnIndex("isGroup");
        int seenIndex = c.getColumnIndex("seen");
        int seenDeliveredIndex = c.getColumnIndex("seenDelivered");

        int type = c.getInt(typeIndex);
        // The extra column becomes the file path only for outgoing rows of these six types. extra
        // is still copied into the extra field for every row below.
        if ((type == 1 || type == 19 || type == 2 ||
                type == 20 || type == 4 || type == 6)
                && c.getInt(isIncomingIndex) == 0) {
            msg.setFilePath(c.getString(extraIndex));
        }
        msg.setMsgTypeByInt(type);
        msg.setTime(c.getLong(dateIndex));
        msg.setChat(c.getString(chatWithIndex));
        msg.setFrom(c.getString(fromIndex));
        msg.setTo(c.getString(toIndex));
        msg.setMsg(c.getString(msgIndex));
        msg.setExtra(c.getString(extraIndex));
        msg.setMsgInfo(c.getString(infoIndex));
        msg.setMsgId(c.getString(msgIdIndex));
        msg.setFileDuration(c.getInt(fileDurationIndex));
        // Flag columns are stored as integers, and only 1 counts as true. 0, NULL or any other
        // value reads as false.
        msg.setDelivered((1 == c.getInt(deliveredIndex)));
        msg.setUnread((1 == c.getInt(unreadIndex)));
        msg.setStatus(c.getInt(statusIndex));
        msg.setFileSize(c.getLong(fileSizeIndex));
        msg.setIncoming(1 == c.getInt(isIncomingIndex));
        msg.setGroup((1 == c.getInt(isGroupIndex)));
        msg.setSeen((1 == c.getInt(seenIndex)));
        msg.setSeenDelivered((1 == c.getInt(seenDeliveredIndex)));

        return msg;
    }

    /**
     * Inserts a message through the caller's write database, which the caller keeps open. It
     * writes fewer columns than buildContentValues and takes conv_id from the conversation without
     * setting it on the message. SQLiteDatabase.insert returns -1 on failure instead of throwing,
     * and that -1 is stored as the message id.
     */
    public void saveMessage(Conversation conversation, ZangiMessage msg, SQLiteDatabase writeDb) {
        if ((msg == null) || (conversation == null)) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("date", msg.getTime());
            values.put("msgId", msg.getMsgId());
            values.put("chatWith", msg.getChat());
            values.put("msgFrom", msg.getFrom());
            values.put("msgTo", msg.getTo());
            values.put("message_msg", msg.getMsg());
            values.put("extra", msg.getExtra());
            values.put("info", msg.getMsgInfo());
            values.put("type", msg.getMsgTypeOrdinal());
            values.put("file_size", msg.getFileSize());
            values.put("isDelivered", msg.isDelivered() ? 1 : 0);
            values.put("isUnread", msg.isUnread() ? 1 : 0);
            values.put("status", msg.getMsgStatus());
            values.put("isIncoming", msg.isIncoming() ? 1 : 0);
            values.put("isGroup", msg.isGroup() ? 1 : 0);
            values.put("seen", msg.isSeen() ? 1 : 0);
            values.put("seenDelivered", msg.isSeenDelivered() ? 1 : 0);
            values.put("conv_id", conversation.getId());
            // file_duration is written only for type ordinal 2. For other types the column gets
            // its table default.
            if (msg.getMsgTypeOrdinal() == 2) {
                values.put("file_duration", msg.getFileDuration());
            }
            long id = writeDb.insert("message", null, values);
            msg.setId(id);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Inserts the full column set through a write database from DatabaseProvider. The conversation
     * id is set on the message first because buildContentValues reads it from there. insertOrThrow
     * throws on failure, so the id is only set after a successful insert. A failure is printed and
     * logged, and the message keeps its old id.
     */
    public void saveMessage(Conversation conversation, ZangiMessage msg) {
        if ((msg == null) || (conversation == null)) {
            return;
        }
        try {
            SQLiteDatabase writeDb = DatabaseProvider.getWriteDb(this.context);
            msg.setConvId(conversation.getId());
            long id = writeDb.insertOrThrow("message", null, buildContentValues(msg));
            msg.setId(id);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Maps a message onto the "message" columns for insert and for updateMessage. The reply,
     * message-info and live-duration ids are added only when those objects exist. A ContentValues
     * without a key leaves that column alone on update, so a null related object keeps the stored
     * reference.
     */
    private ContentValues buildContentValues(ZangiMessage msg) {
        ContentValues values = new ContentValues();
        values.put("date", msg.getTime());
        values.put("msgId", msg.getMsgId());
        values.put("relID", msg.getRel());
        values.put("chatWith", msg.getChat());
        values.put("msgFrom", msg.getFrom());
        values.put("msgTo", msg.getTo());
        values.put("message_msg", msg.getMsg());
        values.put("extra", msg.getExtra());
        values.put("info", msg.getMsgInfo());
        values.put("type", msg.getMsgTypeOrdinal());
        values.put("file_size", msg.getFileSize());
        values.put("ext", msg.getExt());
        values.put("isDelivered", msg.isDelivered() ? 1 : 0);
        values.put("message_edit", msg.isEdited() ? 1 : 0);
        values.put("isUnread", msg.isUnread() ? 1 : 0);
        values.put("status", msg.getMsgStatus());
        values.put("isIncoming", msg.isIncoming() ? 1 : 0);
        values.put("isGroup", msg.isGroup() ? 1 : 0);
        values.put("seen", msg.isSeen() ? 1 : 0);
        values.put("seenDelivered", msg.isSeenDelivered() ? 1 : 0);
        values.put("conv_id", msg.getConvId());
        values.put("msg_file_transfer_id", msg.getFileTransferId());
        values.put("msg_byte_data", msg.getByteData());
        values.put("table_message_aspect_ratio", msg.getAspectRatio());
        values.put("table_message_image_url", msg.getImageUrl());
        if (msg.getZangiMessageInfo()!= null) {
            values.put("msg_calulation_info", msg.getZangiMessageInfo().getId());
        }
        if (msg.getReplyMessage() != null) {
            values.put("reply_message_id", msg.getReplyMessage().getId());
        }
        if (msg.getLiveDuration() != null) {
            values.put("msg_Live_duration", msg.getLiveDuration().getId());
        }
        // file_duration follows the same type-2-only rule as the three-argument saveMessage.
        if (msg.getMsgTypeOrdinal() == 2) {
            values.put("file_duration", msg.getFileDuration());
        }
        return values;
    }

    /**
     * Removes every row of "message" in all chats. It does nothing if no write database is
     * available.
     */
    public void deleteAllMessages() {
        try {
            SQLiteDatabase writeDb = DatabaseProvider.getWriteDb(this.context);
            if (writeDb == null) {
                return;
            }
            writeDb.delete("message", null, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * A null or empty chat id does nothing. Otherwise every row whose chatWith equals it exactly
     * is deleted.
     */
    public void deleteMessagesByChat(String chatId) {
        if ((chatId == null) || (chatId.equals(""))) {
            return;
        }
        try {
            SQLiteDatabase writeDb = DatabaseProvider.getWriteDb(this.context);
            if (writeDb == null) {
                return;
            }
            writeDb.delete("message", "chatWith = " + DatabaseUtils.sqlEscapeString(chatId), null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Deletes by the msgId string column, not by the numeric message_id row key that the id-based
     * update methods use.
     */
    public void deleteMessageById(String msgId) {
        if ((msgId == null) || (msgId.equals(""))) {
            return;
        }
        try {
            SQLiteDatabase writeDb = DatabaseProvider.getWriteDb(this.context);
            if (writeDb == null) {
                return;
            }
            writeDb.delete("message", "msgId = " + DatabaseUtils.sqlEscapeString(msgId), null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns null for a null or empty chat. It returns an empty list if the database is missing,
     * and otherwise the msgId of each row of that chat with the given type. type is an int, so
     * adding it straight into the clause needs no quoting.
     */
    public List<String> getMsgIdsByChatAndType(String chatWith, int type) {
        if ((chatWith == null) || (chatWith.equals(""))) return null;
        List<String> messageIDs = new ArrayList<>();
        Cursor c = null;
        String[] queryAttrs = new String[]{"msgId"};
        String whereClauseStr = "(chatWith = " + DatabaseUtils.sqlEscapeString(chatWith) + " AND type == " + type + ")";
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            if (readDb == null) {
                return messageIDs;
            }
            c = readDb.query("message", queryAttrs, whereClauseStr, null, null, null, null);
            if ((c != null) && (c.moveToFirst())) {
                do {
                    messageIDs.add(c.getString(c.getColumnIndex("msgId")));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
        return messageIDs;
    }

    /**
     * Returns the msgId of every row in all chats with this type, in scan order, or an empty list
     * on a missing database or an error.
     */
    public List<String> getMsgIdsByType(int messageType) {
        List<String> messageIDs = new ArrayList<String>();
        Cursor c = null;
        String[] queryAttrs = new String[]{"msgId"};
        String whereClauseStr = "(type == " + messageType + ")";
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            if (readDb == null) {
                return messageIDs;
            }
            c = readDb.query("message", queryAttrs, whereClauseStr, null, null, null, null);
            if ((c != null) && (c.moveToFirst())) {
                do {
                    messageIDs.add(c.getString(c.getColumnIndex("msgId")));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
        return messageIDs;
    }

    /**
     * Rewrites status, read, delivery and edit flags, size, duration, extra, text and image URL on
     * every row whose msgId matches. Other columns are left alone. ContentValues binds Boolean
     * values as 1 or 0, which matches the integer flags buildContentValues writes. A null write
     * database fails inside the try and is only logged.
     */
    public void updateMessageStatus(ZangiMessage message) {
        try {
            SQLiteDatabase writeDB = DatabaseProvider.getWriteDb(this.context);

            ContentValues values = new ContentValues();
            Logger.debug(TAG, "!!!!!update message DAO status" + message.getMsgStatus());
            values.put("status", message.getMsgStatus());
            values.put("isUnread", message.isUnread());
            values.put("isDelivered", message.isDelivered());
            values.put("message_edit", message.isEdited());
            values.put("file_size", message.getFileSize());
            values.put("file_duration", message.getFileDuration());
            values.put("extra", message.getExtra());
            values.put("message_msg", message.getMsg());
            values.put("table_message_image_url", message.getImageUrl());
            String where = "msgId=" + DatabaseUtils.sqlEscapeString(message.getMsgId());

            writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Overwrites every column buildContentValues supplies on the rows matching msgId, including
     * conv_id taken from the message. The message therefore needs its conversation id set, or the
     * stored value is replaced with whatever the message holds.
     */
    public void updateMessage(ZangiMessage message) {
        try {
            SQLiteDatabase writeDB = DatabaseProvider.getWriteDb(this.context);
            ContentValues values = buildContentValues(message);
            String where = "msgId=" + DatabaseUtils.sqlEscapeString(message.getMsgId());
            writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Finds the row by its numeric message_id, so the message must carry the id set by saveMessage
     * or read from the row.
     */
    public void updateImageUrl(ZangiMessage message) {
        try {
            SQLiteDatabase writeDB = DatabaseProvider.getWriteDb(this.context);
            ContentValues values = new ContentValues();
            values.put("table_message_image_url", message.getImageUrl());
            String where = "message_id='" + message.getId() + "'";
            writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Changes only the extra column of the row with this message_id. All other columns keep their
     * values.
     */
    public void updateExtra(ZangiMessage message) {
        try {
            SQLiteDatabase writeDB = DatabaseProvider.getWriteDb(this.context);
            ContentValues values = new ContentValues();
            values.put("extra", message.getExtra());
            String where = "message_id='" + message.getId() + "'";
            writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Stores the transfer id on the rows whose msgId matches. Nothing happens if no row matches.
     */
    public void updateFileTransferId(String msgId, int fileTransferId) {
        try {
            SQLiteDatabase writeDB = DatabaseProvider.getWriteDb(this.context);
            ContentValues values = new ContentValues();
            values.put("msg_file_transfer_id", fileTransferId);
            String where = "msgId=" + DatabaseUtils.sqlEscapeString(msgId);
            writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Counts unread incoming messages across all chats. COUNT(*) always returns exactly one row,
     * so moveToFirst and getInt(0) are safe on success, and any failure leaves 0.
     */
    public int getUnreadCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            if (readDb != null) {
                String sqlQuery = "SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND isIncoming = 1";
                cursor = readDb.rawQuery(sqlQuery, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Same count as getUnreadCount, restricted to one chat.
     */
    public int getUnreadCountForChat(String chat) {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            if (readDb != null) {
                String sqlQuery = "SELECT COUNT(*) FROM message WHERE  isUnread = 1 AND chatWith = "
                        + DatabaseUtils.sqlEscapeString(chat) + " AND isIncoming = 1";
                cursor = readDb.rawQuery(sqlQuery, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (count < 0) ? 0 : count;
    }

    /**
     * Returns preview strings for at most 6 of the chat's unread incoming messages, newest first.
     * They are appended in the DESC order the query gives.
     */
    public List<String> getUnreadPreviews(String chatId) {
        List<String> previews = new ArrayList<String>();
        Cursor c = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            int limit = 6;
            String whereClauseStr = "(isUnread = 1 AND chatWith = "
                    + DatabaseUtils.sqlEscapeString(chatId) + " AND isIncoming = 1 )";
            String orderByStr = "date DESC";
            String limitStr = String.valueOf(limit);
            if (readDb != null) {
                c = readDb.query("message", MESSAGE_COLUMNS, whereClauseStr, null, null, null, orderByStr, limitStr);
                if (c != null && c.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(c);
                        String preview = getMessagePreviewText(zangiMessage);
                        previews.add(preview);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return previews;
    }

    /**
     * Matches the message type's ordinal against the stored numbers. Ordinals 1 and 19 give the
     * gif or image string, 2 and 20 the video string, and 3, 4 and 5 the location, voice and
     * sticker strings. Ordinal 6 with audio file info gives the audio string, and other file info
     * gives the file string. Missing file info gives "", and any other ordinal returns the message
     * text as it is, which may be null.
     */
    private String getMessagePreviewText(ZangiMessage zangiMessage) {
        String previewText = "";
        // message types are matched by their stored ordinal
        int ordinal = zangiMessage.getMsgType().ordinal();
        switch (ordinal) {
            case 1:
            case 19:
                return zangiMessage.isGif() ? context.getString(R.string.gif_message) : context.getString(R.string.image_message);
            case 2:
            case 20:
                return context.getString(R.string.video_message);
            case 3:
                return context.getString(R.string.location_message);
            case 4:
                return context.getString(R.string.voice_message);
            case 5:
                return context.getString(R.string.sticker_message);
            case 6:
                ZangiFileInfo zangiFileInfo = zangiMessage.getZangiFileInfo();
                if (zangiFileInfo == null) {
                    return previewText;
                }
                FileExtensionType fileType = ImageUtils.getFileExtensionType(zangiFileInfo.getFileType());
                switch (fileType) {
                    case AUDIO:
                        return context.getString(R.string.audio_message);
                    default:
                        return context.getString(R.string.file_message);
                }
            default:
                return zangiMessage.getMsg();
        }
    }

    /**
     * Sets isUnread to 0 on every row of the chat, incoming and outgoing, and returns how many
     * rows update touched. Example: 5 rows in the chat returns 5 whether or not they were unread.
     * A null chat or an error returns 0.
     */
    public int markChatAsRead(String chatId) {
        int readMessages = 0;
        if (chatId == null) return readMessages;
        try {
            SQLiteDatabase writeDB = DatabaseProvider.getWriteDb(this.context);
            ContentValues values = new ContentValues();
            values.put("isUnread", 0);
            String where = "chatWith=" + DatabaseUtils.sqlEscapeString(chatId);
            readMessages = writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        return readMessages;
    }

    /**
     * chat is only checked for null. The row is chosen by msgId alone.
     */
    public void markSeen(String chat, String msgId) {
        if (chat == null) return;
        try {
            SQLiteDatabase writeDB = DatabaseProvider.getWriteDb(this.context);
            ContentValues values = new ContentValues();
            values.put("seen", 1);
            String where = "msgId=" + DatabaseUtils.sqlEscapeString(msgId);
            writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Works like markSeen but sets seenDelivered, again chosen by msgId alone.
     */
    public void markSeenDelivered(String chat, String msgId) {
        if (chat == null) return;
        try {
            SQLiteDatabase writeDB = DatabaseProvider.getWriteDb(this.context);
            ContentValues values = new ContentValues();
            values.put("seenDelivered", 1);
            String where = "msgId=" + DatabaseUtils.sqlEscapeString(msgId);
            writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns the chat's incoming rows whose seenDelivered is not 1, ascending by message_id. Rows
     * whose seenDelivered is NULL do not match, because NULL <> 1 is not true.
     */
    public List<ZangiMessage> getUnseenDeliveredMessages(String chat) {
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "(isIncoming = 1 AND seenDelivered <> 1 AND chatWith = " + DatabaseUtils.sqlEscapeString(chat) + ")";
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null,
                        null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the chat's incoming rows still flagged unread, ascending by message_id. Unlike
     * getUnreadPreviews it has no row limit.
     */
    public List<ZangiMessage> getUnreadIncomingMessages(String chat) {
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "(isIncoming = 1 AND isUnread = 1 AND chatWith = " + DatabaseUtils.sqlEscapeString(chat) + ")";
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null,
                        null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns null for a null id or when no row matches. If several rows share the msgId, the loop
     * keeps the last one the cursor gives.
     */
    public ZangiMessage getMessageByMsgId(String id) {
        if (id == null)
            return null;
        Cursor cursor = null;
        ZangiMessage zangiMessage = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "(msgId = " + DatabaseUtils.sqlEscapeString(id) + ")";
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        zangiMessage = createMessage(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return zangiMessage;
    }

    /**
     * Looks up a row whose extra column equals the text exactly. If several rows match, the last
     * one in cursor order wins.
     */
    public ZangiMessage getMessageByExtra(String extra) {
        if (extra == null)
            return null;
        Cursor cursor = null;
        ZangiMessage zangiMessage = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "(extra = " + DatabaseUtils.sqlEscapeString(extra) + ")";
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        zangiMessage = createMessage(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return zangiMessage;
    }

    /**
     * Returns every row in all chats with a negative status, ascending by message_id, so it
     * includes the -2 and -3 rows that getFailedMessages also returns.
     */
    public List<ZangiMessage> getPendingMessages() {
        List<ZangiMessage> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase readDb = DatabaseProvider.getReadDb(this.context);
            String whereClause = "(status <0)";
            if (readDb != null) {
                cursor = readDb.query("message", MESSAGE_COLUMNS, whereClause, null, null,
                        null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Uses the caller's database. An id of 0 returns null. The local column list hides the field
     * of the same name and leaves out message_edit, msg_byte_data and the later columns, so
     * message objects built here lack those values. Rows come back oldest first because the date
     * DESC order is reversed.
     */
    public List<ZangiMessage> getMessagesByConversation(long id, SQLiteDatabase readDb) {
        if (id == 0)
            return null;
        Cursor cursor = null;
        List<ZangiMessage> list = new ArrayList<>();
        try {
            String[] CONVERSATION_COLUMNS = new String[]{"message_id", "chatWith", "date",
                    "msgFrom", "msgTo", "message_msg", "extra",
                    "info", "type", "file_size", "file_duration",
                    "msgId", "relID", "isDelivered",
                    "isIncoming", "isUnread", "status", "isGroup",
                    "seen", "seenDelivered", "conv_id", "msg_file_transfer_id"};
            String whereClause = "(conv_id = " + id + " )";
            if (readDb != null) {
                cursor = readDb.query("message", CONVERSATION_COLUMNS, whereClause, null, null,
                        null, "date DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage zangiMessage = createMessage(cursor);
                        list.add(0, zangiMessage);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Rewrites only the chat and the sender and recipient columns of the row with this message_id,
     * through the caller's write database.
     */
    public void updateParties(ZangiMessage message, SQLiteDatabase writeDB) {
        try {
            ContentValues values = new ContentValues();
            values.put("chatWith", message.getChat());
            values.put("msgFrom", message.getFrom());
            values.put("msgTo", message.getTo());
            String where = "message_id='" + message.getId() + "'";
            writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Changes only the aspect ratio column of the row with this message_id. All other columns keep
     * their values.
     */
    public void updateAspectRatio(ZangiMessage message) {
        try {
            SQLiteDatabase writeDB = DatabaseProvider.getWriteDb(this.context);
            ContentValues values = new ContentValues();
            values.put("table_message_aspect_ratio", message.getAspectRatio());
            String where = "message_id='" + message.getId() + "'";
            writeDB.update("message", values, where, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}

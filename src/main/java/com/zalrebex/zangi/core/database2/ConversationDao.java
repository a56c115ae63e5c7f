package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.mute.MuteSetting;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationDao {
    private static final String TAG = "d";
    private Context context;
    private GroupDao groupDao;
    private MessageDao contactDao;
    private ChatMembersDao groupMembersDao;

    public final String[] columns = new String[] {"c_conversation_id", "c_incomplete_text",
            "c_background", "c_last_message_id", "c_last_update_date", "c_group_id", "c_conv_pinned", "c_conv_pin_date", "c_conversation_jid"};

    public ConversationDao(Context context) {
        this.context = context;
        groupDao = new GroupDao(context);
        contactDao = new MessageDao(context);
        groupMembersDao = new ChatMembersDao(context);
    }

    public Conversation loadConversation(String conversationJid, boolean insert) {
        Cursor cursor = null;
        Conversation conv = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return null;
            }
            String query = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id WHERE c_conversation_jid =? ORDER BY c_last_update_date DESC ";
            cursor = db.rawQuery(query, new String[]{String.valueOf(conversationJid)});
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    conv = new Conversation(cursor);
                    if (conv.getGroupId() != null) {
                        conv.setGroup(groupDao.getById(conv.getGroupId()));
                    }
                } else {
                    conv = new Conversation();
                    conv.setConversationJid(conversationJid);
                    conv.setIncompleteText("");
                    insertConversation(conv, insert);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conv;
    }

    public Conversation loadConversationWithDb(String conversationJid, boolean insert, SQLiteDatabase db) {
        Cursor cursor = null;
        Conversation conv = null;
        if (db != null) {

            try {
                String selection = "(c_conversation_jid = ?)";
                cursor = db.query("t_conversation", columns, selection, new String[]{String.valueOf(conversationJid)}, null, null, null);

                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        conv = new Conversation(cursor);
                        if(conv.getGroupId()!= null){
                            conv.setGroup(groupDao.getById(conv.getGroupId()));
                        }
                    } else {
                        conv = new Conversation();
                        conv.setConversationJid(conversationJid);
                        conv.setIncompleteText("");
                        insertConversationInDb(conv, insert, db);
                    }
                }
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return conv;
    }

    public synchronized void insertConversation(Conversation conv, boolean createGroup) {
        try {
            if (conv == null) {
                return;
            }
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (createGroup) {
                conv.setGroup(groupDao.getByUid(conv.getConversationJid()));
                conv.setGroupId(conv.getGroup().getId());
            }
            ContentValues values = toContentValues(conv);

            long id = db.insert("t_conversation", null, values);
            conv.setConversationId(id);
            Logger.debug("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + id);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    public synchronized void insertConversationInDb(Conversation conv, boolean createGroup, SQLiteDatabase db) {
        try {
            if (conv == null) {
                return;
            }
            if (createGroup) {
                conv.setGroup(groupDao.getByUid(conv.getConversationJid()));
                conv.setGroupId(conv.getGroup().getId());
            }
            ContentValues values = toContentValues(conv);

            long id = db.insert("t_conversation", null, values);

            conv.setConversationId(id);
            Logger.debug("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + id);

        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }

    }

    private ContentValues toContentValues(Conversation conv) {
        ContentValues values = new ContentValues();
        values.put("c_incomplete_text", conv.getIncompleteText());
        values.put("c_background", conv.getBackground());
        values.put("c_last_message_id", conv.getLastMessageId());
        values.put("c_last_update_date", conv.getLastUpdateDate());
        values.put("c_group_id", conv.getGroupId());
        values.put("c_conversation_jid", conv.getConversationJid());
        return values;
    }

    public boolean updateConversation(Conversation conv) {
        if (conv == null) {
            return false;
        }
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("c_incomplete_text", conv.getIncompleteText());
            values.put("c_background", conv.getBackground());
            values.put("c_last_message_id", conv.getLastMessageId());
            values.put("c_last_update_date", conv.getLastUpdateDate());
            values.put("c_group_id", conv.getGroupId());
            values.put("c_conversation_jid", conv.getConversationJid());
            values.put("c_conv_pinned", conv.isPinned());
            values.put("c_conv_pin_date", conv.getPinDate());


            db.update("t_conversation", values, "c_conversation_id='" + conv.getConversationId() + "'", null);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        return true;
    }


    public boolean updateIncompleteText(long id, String incomleteText) {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("c_incomplete_text", incomleteText);
            db.update("t_conversation", values, "c_conversation_id='" + id + "'", null);
            return true;
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            return false;
        }
    }

    public boolean setConversationPinned(Conversation conv, boolean pinned) {
        if (conv == null) {
            return false;
        }

        conv.setPinned(pinned);
        conv.setPinDate(System.currentTimeMillis());

        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("c_conv_pinned", pinned ? 1 : 0);
            values.put("c_conv_pin_date", conv.getPinDate());
            db.update("t_conversation", values, "c_conversation_id='" + conv.getConversationId() + "'", null);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
            return false;
        }
        return true;
    }

    public void updateConversationInDb(Conversation conv, SQLiteDatabase db) {
        try {
            ContentValues values = new ContentValues();
            values.put("c_incomplete_text", conv.getIncompleteText());
            values.put("c_background", conv.getBackground());
            values.put("c_last_message_id", conv.getLastMessageId());
            values.put("c_last_update_date", conv.getLastUpdateDate());
            values.put("c_group_id", conv.getGroupId());
            values.put("c_conversation_jid", conv.getConversationJid());
            db.update("t_conversation", values, "c_conversation_id='" + conv.getConversationId() + "'", null);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    public void deleteAllConversations() {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                db.delete("t_conversation", null, null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    public List<String> getAllJids() {
        List<String> jids = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return jids;
            }
            String[] columns = new String[]{"c_conversation_jid"};
            cursor = db.query("t_conversation", columns, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String jid = cursor.getString(cursor.getColumnIndex("c_conversation_jid"));
                    jids.add(jid);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jids;
    }

    public List<Conversation> getAllConversations() {
        List<Conversation> conversations = new ArrayList<>();
        String query;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return conversations;
            }
            String zipCode = PhoneNumbers.getZipCode();
            query = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ";
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Conversation conv = new Conversation(cursor);
                    ZangiMessage msg = new ZangiMessage(cursor);
                    MuteSetting muteSetting = new MuteSetting(cursor);
                    conv.setMuteSetting(muteSetting);
                    conv.setLastMessage(msg);
                    if (conv.getGroup() != null) {
                        conv.getGroup().setMembers(groupMembersDao.findByGroupId(conv.getGroupId()));
                        applyGroupInfo(conv, zipCode, msg);
                    } else {
                        applyContactInfo(conv, zipCode, msg);
                    }
                    int unreadCount = contactDao.getUnreadCountForChat(conv.getConversationJid());
                    conv.setUnreadCount(unreadCount);
                    conversations.add(conv);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversations;
    }

    public List<Conversation> getGroupConversations() {
        List<Conversation> conversations = new ArrayList<>();
        String query;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return conversations;
            }
            String zipCode = PhoneNumbers.getZipCode();
            query = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ";

            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Conversation conv = new Conversation(cursor);
                    ZangiMessage msg = new ZangiMessage(cursor);
                    MuteSetting muteSetting = new MuteSetting(cursor);
                    conv.setMuteSetting(muteSetting);
                    conv.setLastMessage(msg);
                    if (conv.getGroup() != null) {
                        conv.getGroup().setMembers(groupMembersDao.findByGroupId(conv.getGroupId()));
                        applyGroupInfo(conv, zipCode, msg);
                        conversations.add(conv);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversations;
    }

    private void applyContactInfo(Conversation conv, String zipCode, ZangiMessage msg) {
        String phone = PhoneNumbers.getNumberFromJid(conv.getConversationJid());
        String  phoneStr = phone;
        if (StringUtils.parseLong(phone, -1L) != -1L) {
            phoneStr = "+" + phone;
        } else {
            // the "voip" jid is shown under a fixed label
            if (phone.equalsIgnoreCase("voip")) {
                phoneStr = "sim usa " + "VoIP";
                conv.setVoip(true);
            }
        }


        long contactId = StringUtils.parseLong(phoneStr, -1L);

        conv.setDisplayName(phoneStr);
        conv.setDisplayNumber(phoneStr);

        conv.setDate(new Date(msg.getTime().longValue()));
        conv.setInfoLoaded(true);
    }

    private void applyGroupInfo(Conversation conv, String zipCode, ZangiMessage msg) {
        String phone = PhoneNumbers.getNumberFromJid(conv.getConversationJid());
        String phoneStr = phone;

        if (StringUtils.parseLong(phone, -1L) != -1L) {
            phoneStr = "+" + phone;
        } else {
            if (phone.equalsIgnoreCase("voip")) {
                phoneStr = "sim usa " + "VoIP";
                conv.setVoip(true);
            }
        }

        String name = conv.getGroup().getName();
        String number;

        long contactId = StringUtils.parseLong(phoneStr, -1L);

        if (contactId != -1) {
            number = name;
        } else {
            number = conv.getGroup().getName();
        }
        conv.setContactId(-1L);
        conv.setDisplayName(number);
        conv.setDisplayNumber(phoneStr);

        conv.setDate(new Date(msg.getTime().longValue()));
        conv.setInfoLoaded(true);
    }

    public List<Conversation> getJoinedConversations() {
        List<Conversation> conversations = new ArrayList<>();
        String query = "";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return conversations;
            }
            String zipCode = PhoneNumbers.getZipCode();
            query = "SELECT * FROM t_conversation INNER JOIN t_group ON c_group_id = g_group_id INNER JOIN message ON c_last_message_id = message_id ORDER BY c_last_update_date DESC";
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Conversation conv = new Conversation(cursor);
                    ZangiMessage msg = new ZangiMessage(cursor);
                    conv.setLastMessage(msg);
                    if (conv.getGroup() != null) {
                        conv.getGroup().setMembers(groupMembersDao.findByGroupId(conv.getGroupId()));
                        applyGroupInfo(conv, zipCode, msg);
                    } else {
                        applyContactInfo(conv, zipCode, msg);
                    }
                    conversations.add(conv);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversations;
    }

    public void deleteConversationByJid(String jid) {
        if (jid == null || jid.equals("")) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {

                db.delete("t_conversation", "c_conversation_jid = ?", new String[]{jid});
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    public Conversation getConversationByJid(String jid) {
        String query;
        Conversation conversation = null;
        Cursor cursor = null;
        ZangiMessage message = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return conversation;
            }
            String zipCode = PhoneNumbers.getZipCode();
            query = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  LEFT OUTER JOIN message ON c_last_message_id = message_id WHERE c_conversation_jid =?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(jid)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    conversation = new Conversation(cursor);
                    message = new ZangiMessage(cursor);
                    conversation.setLastMessage(message);
                    MuteSetting muteSetting = new MuteSetting(cursor);
                    conversation.setMuteSetting(muteSetting);
                    if (conversation.getGroup() != null) {
                        conversation.getGroup().setMembers(groupMembersDao.findByGroupId(conversation.getGroupId()));
                        applyGroupInfo(conversation, zipCode, message);
                    } else {
                        applyContactInfo(conversation, zipCode, message);
                    }
                    int unreadCount = contactDao.getUnreadCountForChat(jid);
                    conversation.setUnreadCount(unreadCount);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversation;
    }

    public Conversation getConversationById(Long id) {
        String query;
        Conversation conversation = null;
        Cursor cursor = null;
        ZangiMessage message = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return conversation;
            }

            String zipCode = PhoneNumbers.getZipCode();
            query = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  LEFT OUTER JOIN message ON c_last_message_id = message_id WHERE c_conversation_id =" + id;
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    conversation = new Conversation(cursor);
                    message = new ZangiMessage(cursor);
                    conversation.setLastMessage(message);
                    MuteSetting muteSetting = new MuteSetting(cursor);
                    conversation.setMuteSetting(muteSetting);
                    if (conversation.getGroup() != null) {
                        conversation.getGroup().setMembers(groupMembersDao.findByGroupId(conversation.getGroupId()));
                        applyGroupInfo(conversation, zipCode, message);
                    } else {
                        applyContactInfo(conversation, zipCode, message);
                    }
                    int unreadCount = contactDao.getUnreadCountForChat(conversation.getConversationJid());
                    conversation.setUnreadCount(unreadCount);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversation;
    }

    public List<Conversation> getAllConversationsFrom(SQLiteDatabase db) {
        List<Conversation> conversations = new ArrayList<>();
        String query;
        Cursor cursor = null;
        try {
            if (db == null) {
                return conversations;
            }
            String zipCode = PhoneNumbers.getZipCode();
            query = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ";
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Conversation conv = new Conversation(cursor);
                    ZangiMessage msg = new ZangiMessage(cursor);
                    MuteSetting muteSetting = new MuteSetting(cursor);
                    conv.setMuteSetting(muteSetting);

                    conv.setLastMessage(msg);
                    if (conv.getGroup() != null) {
                        conv.getGroup().setMembers(groupMembersDao.findByGroupId(conv.getGroupId()));
                        applyGroupInfo(conv, zipCode, msg);
                    } else {
                        applyContactInfo(conv, zipCode, msg);
                    }

                    int unreadCount = contactDao.getUnreadCountForChat(conv.getConversationJid());
                    conv.setUnreadCount(unreadCount);
                    conversations.add(conv);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversations;
    }

    public boolean updateConversationWithDb(Conversation conv, SQLiteDatabase db) {
        if (conv == null) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("c_incomplete_text", conv.getIncompleteText());
            values.put("c_background", conv.getBackground());
            values.put("c_last_message_id", conv.getLastMessageId());
            values.put("c_last_update_date", conv.getLastUpdateDate());
            values.put("c_group_id", conv.getGroupId());
            values.put("c_conversation_jid", conv.getConversationJid());
            values.put("c_conv_pinned", conv.isPinned());
            values.put("c_conv_pin_date", conv.getPinDate());
            db.update("t_conversation", values, "c_conversation_id='" + conv.getConversationId() + "'", null);

        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        return true;
    }


    public List<Long> getConversationIdsByJid(String jid, SQLiteDatabase db) {
        List<Long> conversationIds = new ArrayList<>();
        Cursor cursor = null;
        if (db != null) {
            try {
                String query = "";
                PhoneNumbers.getZipCode();
                query = "SELECT * FROM t_conversation WHERE c_conversation_jid = ? ORDER BY c_conversation_id ASC ";
                cursor = db.rawQuery(query, new String[]{String.valueOf(jid)});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int index = cursor.getColumnIndex("c_conversation_id");
                        long conversationId = cursor.getLong(index);
                        conversationIds.add(conversationId);
                    } while (cursor.moveToNext());
                }

            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return conversationIds;
    }
}

/*
 * Stores and reads group chat members in the t_chat_members table, opening a database through
 * DatabaseProvider on each call with the context given to the constructor. Writes use the write
 * database and lookups the read database. Rows become GroupChatMember objects through that class's
 * cursor constructor, which receives the columns array as its projection. Exceptions are caught
 * and logged, so callers get null, false or an empty list instead. findByUid also creates a
 * member: when no row matches, it builds one and stores it through insert.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatMembersDao {

    private static final String TAG = GroupDao.class.getSimpleName();
    private Context context;

    /**
     * Projection for every query in this class; GroupChatMember(Cursor) reads from cursors built
     * with it, so a new column must be added here and read there.
     */
    public final String[] columns = new String[]{
            "m_id",
            "m_chatjid",
            "m_memberjid",
            "m_memberrole",
            "m_member_group_id",
            "m_member_chat_uid"
    };

    public ChatMembersDao(Context context) {
        this.context = context;
    }

    public void insert(GroupChatMember member) {
        if (member == null) {
            return;
        }

        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues cv = new ContentValues();
            cv.put("m_chatjid", member.getMemberJid());
            cv.put("m_member_group_id", member.getGroupId());
            cv.put("m_member_chat_uid", member.getGroupUid());
            cv.put("m_memberrole", member.getMemberType());
            cv.put("m_memberjid", member.getUserJid());
            // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
            // written, and that value is copied onto the member either way; delete later matches
            // on this id.
            long l = db.insert("t_chat_members", null, cv);
            member.setId(l);
            Logger.debug("DB_INSERT_ID", "MEMBERS_INSERT_ID" + l);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns true once the delete has run, even if no row had this id; it returns false only for
     * a null member, a null database or an exception.
     */
    public boolean delete(GroupChatMember member) {
        if (member == null) {
            return false;
        }

        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                String whereClause = "m_id = " + member.getId();
                db.delete("t_chat_members", whereClause, null);
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Returns the first row whose chat uid equals uid, creating and inserting a member when there
     * is none; the result is null only if the database or cursor is missing or an exception is
     * thrown.
     */
    public GroupChatMember findByUid(String uid) {
        Cursor cursor = null;
        GroupChatMember member = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return null;
            }
            String whereClause = "(m_member_chat_uid = ?)";
            cursor = db.query("t_chat_members", columns, whereClause, new String[]{String.valueOf(uid)}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    member = new GroupChatMember(cursor);
                } else {
                    // no stored member yet: create one for this uid and save it
                    member = new GroupChatMember();
                    member.setGroupUid(uid);
                    // Only the uid is set before the insert, and insert writes the new row id
                    // back, so the returned member carries that id.
                    insert(member);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return member;
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                db.delete("t_chat_members", null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * A null group id returns without touching the table; otherwise every member row of that group
     * is removed.
     */
    public void deleteByGroupId(Long groupId) {
        if (groupId == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                db.delete("t_chat_members", "m_member_group_id = '" + groupId + "'", null);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public List<GroupChatMember> findByGroupId(Long groupId) {
        List<GroupChatMember> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null) {
                return list;
            }
            // A null groupId is not rejected here and becomes the text null inside the quoted
            // comparison.
            String whereClause = "m_member_group_id='" + groupId + "'";
            cursor = db.query("t_chat_members", columns, whereClause, null, null, null, null);
            if (cursor != null) {
                // With no matching rows the loop is skipped, and the list stays empty; the method
                // never returns null.
                if (cursor.moveToFirst()) {
                    do {
                        GroupChatMember member = new GroupChatMember(cursor);
                        list.add(member);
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
}

/*
 * Saves group chat records in the t_group table of the main database and keeps their member rows
 * in step through a ChatMembersDao built in the constructor. Inserting a group writes the group
 * row first, then uses the new row id to stamp and insert each member. A full update deletes the
 * group's members and reinserts the current list, while updateWithoutMembers changes only the
 * group row. Looking up an unknown uid creates and stores an empty group. Exceptions are logged
 * and turned into a null result or a false return.
 */
package com.zalrebex.zangi.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.util.Logger;

public class GroupDao {

    private static final String TAG = "i";
    private Context context;
    /**
     * Member storage used by insert, update and deleteAll.
     */
    private ChatMembersDao memberDao;

    public GroupDao(Context context) {
        this.context = context;
        this.memberDao = new ChatMembersDao(context);
    }

    public final String columns[] = {"g_group_id", "g_name", "g_uid", "g_state", "g_status", "g_members", "g_avatar", "g_type"};

    /**
     * Reads the first row for the uid. If there is none, a new GroupInfo with only the uid set is
     * inserted, and insert gives it the new row id. Null comes back when the handle or cursor is
     * null, or when the query throws before a group is built.
     */
    public GroupInfo getByUid(String uid) {

        GroupInfo groupInfo = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null)
                return null;
            String selection = "(g_uid = ?)";
            cursor = db.query("t_group", columns, selection, new String[]{String.valueOf(uid)}, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                groupInfo = new GroupInfo(cursor);
            } else {
                // no stored group for this uid yet: create and save an empty one
                groupInfo = new GroupInfo();
                groupInfo.setUid(uid);
                this.insert(groupInfo);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();

            }

        }
        return groupInfo;
    }

    /**
     * Returns the last row with this id, since the loop keeps overwriting the result; null if
     * nothing matches or on error.
     */
    public GroupInfo getById(Long id) {

        GroupInfo groupInfo = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseProvider.getReadDb(context);
            if (db == null)
                return null;
            String selection = "g_group_id" + "='" + id + "'";
            cursor = db.query("t_group", columns, selection, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                do {
                    GroupInfo group = new GroupInfo(cursor);
                    groupInfo = group;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();

            }

        }
        return groupInfo;
    }

    /**
     * synchronized on this dao, so two inserts through the same instance never interleave. After
     * db.insert sets the new id, or -1 when the row is not added, each member gets that id and the
     * group uid and is inserted. For example, a group with two members and new id 12 gives one
     * t_group row and two member inserts with group id 12.
     */
    public synchronized void insert(GroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        } else {
            try {
                SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
                ContentValues values = new ContentValues();

                values.put("g_name", groupInfo.getName());
                values.put("g_uid", groupInfo.getUid());
                values.put("g_state", groupInfo.getState());
                values.put("g_status", groupInfo.getStatus());
                values.put("g_members", groupInfo.getMembersText());
                values.put("g_avatar", groupInfo.getAvatar());
                values.put("g_type", groupInfo.getType());
                // Null members are loaded by the id the object holds before the insert replaces
                // it.
                if (groupInfo.getGroupMembers() == null) groupInfo.setGroupMembers(memberDao.findByGroupId(groupInfo.getId()));
                long insertId = db.insert("t_group", null, values);
                groupInfo.setId(insertId);
                if (groupInfo.getGroupMembers() != null && groupInfo.getGroupMembers().size() > 0) {
                    for (GroupChatMember member : groupInfo.getGroupMembers()) {
                        member.setGroupId(groupInfo.getId());
                        member.setGroupUid(groupInfo.getUid());
                        memberDao.insert(member);
                    }
                }
                Logger.debug("DB_INSERT_ID", "GROUP_INSERT_ID" + insertId);
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Null members leave stored members untouched. A non-null list, even an empty one, first
     * deletes every member for the id and then inserts each listed member, so an empty list
     * removes them all. Returns true unless something throws, even when no group row matched.
     */
    public boolean update(GroupInfo groupInfo) {
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("g_name", groupInfo.getName());
            values.put("g_uid", groupInfo.getUid());
            values.put("g_state", groupInfo.getState());
            values.put("g_status", groupInfo.getStatus());
            values.put("g_members", groupInfo.getMembersText());
            values.put("g_avatar", groupInfo.getAvatar());
            values.put("g_type", groupInfo.getType());
            if (groupInfo.getGroupMembers() != null) {
                memberDao.deleteByGroupId(groupInfo.getId());
                for (GroupChatMember member : groupInfo.getGroupMembers()) {
                    member.setGroupId(groupInfo.getId());
                    member.setGroupUid(groupInfo.getUid());
                    memberDao.insert(member);
                }
            }
            String clause = "g_group_id" + "='" + groupInfo.getId() + "'";
            db.update("t_group", values, clause, null);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }

    }

    /**
     * Writes the same group columns as update but never reads or changes member rows.
     */
    public boolean updateWithoutMembers(GroupInfo groupInfo) {

        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("g_name", groupInfo.getName());
            values.put("g_uid", groupInfo.getUid());
            values.put("g_state", groupInfo.getState());
            values.put("g_status", groupInfo.getStatus());
            values.put("g_members", groupInfo.getMembersText());
            values.put("g_avatar", groupInfo.getAvatar());
            values.put("g_type", groupInfo.getType());
            String clause = "g_group_id" + "='" + groupInfo.getId() + "'";
            db.update("t_group", values, clause, null);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }

    }

    /**
     * Removes the t_group row for this id; a null id or a null handle does nothing.
     */
    public void deleteById(Long id) {

        if (id == null)
            return;
        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                db.delete("t_group", "g_group_id = '" + id + "'", null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    public void deleteAll() {

        try {
            SQLiteDatabase db = DatabaseProvider.getWriteDb(context);
            if (db != null) {
                db.delete("t_group", null, null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        // Runs outside the try, so member rows are cleared even when the group delete threw or the
        // handle was null.
        memberDao.deleteAll();
    }
}

package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group chat as stored in t_group: its room uid ("gid..."), title, avatar, members and the requests still owed
 * to the server for it (State flags, kept as a bit mask in g_state).
 */
public class GroupInfo implements Serializable {

    /** Group requests that still have to be sent (or answered); the group check thread resends them. */
    public enum State {
        AVATAR_CHANGED,
        GROUP_CREATED,
        INFO_NEEDED,
        MEMBER_ADDED,
        MEMBER_REMOVED,
        NAME_CHANGED;

        int bit() {
            return 1 << ordinal();
        }
    }

    private long id;
    private String uid;
    private String name;
    private int state;
    private String status;
    private String avatar;
    private int type;
    private long conversationId;
    private long uploadProgress;
    private List<GroupChatMember> members = new ArrayList<>();

    public GroupInfo() {
    }

    /** Reads the t_group columns of a row (a plain t_group query or a join that holds them). */
    public GroupInfo(Cursor c) {
        id = c.getLong(c.getColumnIndex("g_group_id"));
        uid = c.getString(c.getColumnIndex("g_uid"));
        name = c.getString(c.getColumnIndex("g_name"));
        state = c.getInt(c.getColumnIndex("g_state"));
        status = c.getString(c.getColumnIndex("g_status"));
        avatar = c.getString(c.getColumnIndex("g_avatar"));
        type = c.getInt(c.getColumnIndex("g_type"));
        // g_members holds the member jids joined by commas; t_chat_members holds the full rows
        String jids = c.getString(c.getColumnIndex("g_members"));
        if (jids != null && jids.length() > 0) {
            for (String jid : jids.split(",")) {
                GroupChatMember member = new GroupChatMember(jid, GroupChatMember.GroupMemberRole.GROUP_USER);
                member.setGroupId(id);
                member.setGroupUid(uid);
                members.add(member);
            }
        }
    }

    /** A group as the server describes it in a group request's JSON. */
    public GroupInfo(ZangiGroupChatJson json) {
        uid = json.getRoomUid();
        name = json.getTitle();
        avatar = json.getAvatar();
        if (json.getMembers() != null) {
            for (String jid : json.getMembers()) {
                GroupChatMember member = new GroupChatMember(jid, GroupChatMember.GroupMemberRole.GROUP_USER);
                member.setGroupUid(uid);
                members.add(member);
            }
        }
    }

    public static ZangiGroupChatJson toJson(GroupInfo info) {
        if (info == null) {
            return null;
        }
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(info.getGroupId());
        json.setTitle(info.getTitle());
        json.setAvatar(info.getAvatar());
        List<String> jids = new ArrayList<>();
        for (GroupChatMember member : info.getActualMembers()) {
            jids.add(member.getMemberJid());
        }
        json.setMembers(jids);
        return json;
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /** The room id the group requests carry: the group's uid. */
    public String getGroupId() {
        return uid;
    }

    public void setIdentifier(String identifier) {
        this.uid = identifier;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    public int getState() {
        return state;
    }

    public List<State> getStates() {
        List<State> states = new ArrayList<>();
        for (State s : State.values()) {
            if ((state & s.bit()) != 0) {
                states.add(s);
            }
        }
        return states;
    }

    public void addState(State s) {
        state |= s.bit();
    }

    public void removeState(State s) {
        state &= ~s.bit();
    }

    public String getStatus() {
        return status;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getType() {
        return type;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public void setUploadProgress(long uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public List<GroupChatMember> getMembers() {
        return members;
    }

    public void setMembers(List<GroupChatMember> members) {
        this.members = members != null ? members : new ArrayList<GroupChatMember>();
    }

    public List<GroupChatMember> getGroupMembers() {
        return members;
    }

    public void setGroupMembers(List<GroupChatMember> members) {
        setMembers(members);
    }

    /** Members still in the group (kicked users left out). */
    public List<GroupChatMember> getActualMembers() {
        List<GroupChatMember> actual = new ArrayList<>();
        for (GroupChatMember member : members) {
            if (member.getMemberType() != GroupChatMember.GroupMemberRole.KICKED_USER.ordinal()) {
                actual.add(member);
            }
        }
        return actual;
    }

    /** The member jids joined by commas, as g_members stores them. */
    public String getMembersText() {
        StringBuilder sb = new StringBuilder();
        for (GroupChatMember member : members) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(member.getMemberJid());
        }
        return sb.toString();
    }

    public void addMember(GroupChatMember member) {
        if (member != null && !members.contains(member)) {
            members.add(member);
        }
    }

    public void removeMember(GroupChatMember member) {
        members.remove(member);
    }

    /** Whether the user (a number or a jid) is one of the group's current members. */
    public boolean isMember(String username) {
        if (username == null) {
            return false;
        }
        String number = PhoneNumbers.removeDomainSuffix(username);
        for (GroupChatMember member : getActualMembers()) {
            String jid = member.getMemberJid();
            if (jid != null && (jid.equals(username) || PhoneNumbers.removeDomainSuffix(jid).equals(number))) {
                return true;
            }
        }
        return false;
    }

    public boolean containsMember(String username) {
        return isMember(username);
    }
}

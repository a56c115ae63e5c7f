package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.mute.MuteSetting;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat: one row of t_conversation (id, jid, background, unsent text, last message, pin), its group when it is a
 * group chat (t_group, joined on c_group_id) and what the lists show for it (name, number, unread count, mute).
 * A group chat's jid is its group uid ("gid...").
 */
public class Conversation implements Serializable, com.zalrebex.zangi.core.util.HasType, Comparable<Conversation> {

    private long conversationId;
    private String conversationJid;
    private String background;
    private String incompleteText;
    private long lastMessageId;
    private long lastUpdateDate;
    private Long groupId;
    private boolean pinned;
    private long pinDate;

    private GroupInfo group;
    private boolean groupChat;
    private ZangiMessage lastMessage;
    private MuteSetting muteSetting;
    private int unreadCount;

    private String displayName;
    private String displayNumber;
    private String conversationName;
    private String number;
    private String title;
    private String displayInfo;
    private String imagePath;
    private String photoUrl;
    private String uid;
    private ZangiContact contact;
    private Long contactId;
    private Date date;
    private boolean voip;
    private boolean infoLoaded;
    private boolean hidden;
    private boolean enabled = true;
    private boolean isNew;
    private boolean forwarded;
    private boolean active;
    private transient String senderName;
    private transient String extra;
    /** What the chats list keeps for this row (selection, animation); carried over when the row is replaced. */
    public transient Object uiState;

    public Conversation() {
    }

    /** A t_conversation row; when the query joined t_group and the chat has a group, its GroupInfo too. */
    public Conversation(Cursor c) {
        conversationId = c.getLong(c.getColumnIndex("c_conversation_id"));
        conversationJid = c.getString(c.getColumnIndex("c_conversation_jid"));
        background = c.getString(c.getColumnIndex("c_background"));
        incompleteText = c.getString(c.getColumnIndex("c_incomplete_text"));
        lastMessageId = c.getLong(c.getColumnIndex("c_last_message_id"));
        lastUpdateDate = c.getLong(c.getColumnIndex("c_last_update_date"));
        int gi = c.getColumnIndex("c_group_id");
        groupId = c.isNull(gi) ? null : c.getLong(gi);
        pinned = c.getInt(c.getColumnIndex("c_conv_pinned")) != 0;
        pinDate = c.getLong(c.getColumnIndex("c_conv_pin_date"));
        int joined = c.getColumnIndex("g_group_id");
        if (groupId != null && joined >= 0 && !c.isNull(joined)) {
            group = new GroupInfo(c);
        }
    }

    // ---- the stored row ----

    public Long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getId() {
        return conversationId;
    }

    /** A chat opened by its number (not yet read back from the database) has that number as its jid. */
    public String getConversationJid() {
        return conversationJid != null ? conversationJid : PhoneNumbers.stripLeadingSymbols(number);
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public String getJid() {
        return getConversationJid();
    }

    public void setJid(String jid) {
        this.conversationJid = jid;
    }

    public String getBackground() {
        return background;
    }

    public String getIncompleteText() {
        return incompleteText;
    }

    public void setIncompleteText(String incompleteText) {
        this.incompleteText = incompleteText;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public long getLastUpdateTime() {
        return lastUpdateDate;
    }

    public Long getLastMessageTime() {
        return lastUpdateDate;
    }

    public void setLastMessageTime(Long time) {
        this.lastUpdateDate = time != null ? time : 0L;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public long getPinDate() {
        return pinDate;
    }

    public long getPinTime() {
        return pinDate;
    }

    public void setPinDate(long pinDate) {
        this.pinDate = pinDate;
    }

    // ---- group ----

    public GroupInfo getGroup() {
        return group;
    }

    public void setGroup(GroupInfo group) {
        this.group = group;
        if (group != null && group.getId() != 0) {
            groupId = group.getId();
        }
    }

    /** Marks the chat as a group chat (or not) before its GroupInfo is known. */
    public void setGroup(boolean groupChat) {
        this.groupChat = groupChat;
    }

    public GroupInfo getGroupInfo() {
        return group;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        setGroup(groupInfo);
    }

    public GroupInfo getZangiGroup() {
        return group;
    }

    public boolean isGroup() {
        return group != null || groupChat || (conversationJid != null && conversationJid.startsWith("gid"));
    }

    public String getGroupName() {
        return group != null ? group.getName() : null;
    }

    // ---- last message, unread, mute ----

    public ZangiMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public MuteSetting getMuteSetting() {
        return muteSetting;
    }

    public void setMuteSetting(MuteSetting muteSetting) {
        this.muteSetting = muteSetting;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    // ---- who is on the other side, and how the lists show it ----

    /** The other side's number (or the group uid): the jid without its domain. */
    public String getPhoneNumber() {
        return PhoneNumbers.getNumberFromJid(conversationJid);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.number = phoneNumber;
    }

    public String getContactNumber() {
        return number != null ? number : getPhoneNumber();
    }

    public String getDestinationNumber() {
        return getPhoneNumber();
    }

    public String getPartnerJid() {
        return conversationJid;
    }

    /** The number in E.164 form ("+" and digits), or the plain id when it is no phone number. */
    public String getE164number() {
        String n = PhoneNumbers.stripLeadingSymbols(getContactNumber());
        if (n == null || n.isEmpty()) {
            return n;
        }
        for (int i = 0; i < n.length(); i++) {
            if (!Character.isDigit(n.charAt(i))) {
                return n;
            }
        }
        return "+" + n;
    }

    public String getNumber() {
        if (isGroup() && group != null && group.getName() != null) {
            return group.getName();
        }
        return number != null ? number : getPhoneNumber();
    }

    /** A new one-to-one chat's jid is the number it is opened with. */
    public void setNumber(String number) {
        this.number = number;
        if (conversationJid == null) conversationJid = PhoneNumbers.stripLeadingSymbols(number);
    }

    /** The name shown for the chat: the group title, the contact's name, or else the number. */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }
        if (group != null && group.getName() != null) {
            return group.getName();
        }
        if (contact != null && contact.getDisplayName() != null) {
            return contact.getDisplayName();
        }
        return getDisplayNumber();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return getDisplayName();
    }

    public void setName(String name) {
        this.displayName = name;
    }

    public String getTitle() {
        return title != null ? title : getDisplayName();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public String getDisplayNumber() {
        return displayNumber != null ? displayNumber : getContactNumber();
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setDisplayInfo(String displayInfo) {
        this.displayInfo = displayInfo;
    }

    public String getExtra() {
        return extra != null ? extra : displayInfo;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public ZangiContact getContact() {
        return contact;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
        if (contact != null && contact.getExtId() != null) {
            contactId = contact.getExtId();
        }
    }

    /** The chat with this contact, on the given one of its numbers. */
    public void setContact(ZangiContact contact, String number) {
        setContact(contact);
        setNumber(number);
    }

    public void setContactNumber(ZangiContact contact, String number) {
        setContact(contact, number);
    }

    public void setContactInfo(ZangiContact contact, String number) {
        setContact(contact, number);
    }

    public void setZangiContact(ZangiContact contact) {
        setContact(contact);
    }

    public Long getContactExtId() {
        return contactId == null ? 0L : contactId; // 0: no saved contact (its callers read it as a number)
    }

    public void setExtId(Long extId) {
        this.contactId = extId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public boolean isZangi() {
        return contact != null && contact.isZangi();
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getAvatarPath() {
        return imagePath != null ? imagePath : photoUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getUid() {
        return uid != null ? uid : (group != null ? group.getUid() : conversationJid);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    // ---- flags ----

    public boolean isVoip() {
        return voip;
    }

    public void setVoip(boolean voip) {
        this.voip = voip;
    }

    public boolean isInfoLoaded() {
        return infoLoaded;
    }

    public void setInfoLoaded(boolean infoLoaded) {
        this.infoLoaded = infoLoaded;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** Listed in a history transfer: a group's conversation (the messages of the others go with their chats). */
    public boolean isVisible() {
        return !hidden && group != null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The "voip" service chat and other non-person chats: nothing can be written into them. */
    public boolean isSystem() {
        return voip;
    }

    public boolean isSystemConversation() {
        return isSystem();
    }

    public boolean isSystemMessage() {
        return isSystem();
    }

    public boolean isReadOnly() {
        return isSystem() || !enabled;
    }

    public boolean isPublicAccount() {
        return isSystem();
    }

    /** The account's chat with itself (as a message to the own username is personal). */
    public boolean isPersonal() {
        return !isGroup() && getConversationJid() != null && getConversationJid().equals(com.zalrebex.zangi.ZangiEngine.getInstance()
                .getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null));
    }

    public boolean isSuperGroup() {
        return false;
    }

    public boolean isBroadcast() {
        return false;
    }

    @Override
    public String toString() {
        return "Conversation{id=" + conversationId + ", jid=" + conversationJid + ", group=" + (group != null ? group.getUid() : null) + "}";
    }

    public void setBackground(String background) {
        this.background = background;
    }

    /** A chat row in the mixed lists of chats, contacts and messages. */
    @Override
    public com.zalrebex.zangi.core.enums.ContactType getType() {
        return com.zalrebex.zangi.core.enums.ContactType.CONVERSATION;
    }

    /** Newest first. */
    @Override
    public int compareTo(Conversation other) {
        return Long.compare(other.getLastUpdateTime(), getLastUpdateTime());
    }
}

/*
 * Contract for the app's SQLite-backed store. It covers profiles, contacts and numbers,
 * conversations, messages with their status and info, recent calls, mute settings, GIF
 * conversation infos, live durations and group chat members. Most methods manage their own access.
 * A few take an SQLiteDatabase from the caller so they run against a handle the caller already
 * holds. Lifecycle calls close, upgrade, clear and vacuum the store, and getDatabaseHelper returns
 * a ConversationSizeDao.
 */
package com.zalrebex.zangi.core.services;

import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.database2.ConversationSizeDao;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.enums.MessageFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.mute.MuteSetting;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GifModel;
import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public interface DatabaseService extends ServiceState {


    Profile getProfileByKey(String key);

    boolean existsEntry(MuteSetting entry);

    /**
     * isGroup tells the implementation whether c is a group conversation.
     */
    boolean hasConversation(Conversation c, boolean isGroup);

    boolean hasDeliveryInfo(GroupInfo info);

    ZangiMessage findMessage(String key);

    GifModel findConversationInfo(String conversationJid);

    void closeDatabase();

    int getMessageRowCount(String number);

    List<Conversation> getHiddenConversations();

    void upgradeDatabase();

    /**
     * deleteMessage reports a boolean result, while removeMessage returns nothing; both take the
     * whole ZangiMessage.
     */
    boolean deleteMessage(ZangiMessage zangiMessage);

    boolean isConversationPresent(Conversation conversation);

    Conversation getConversationByJid(String conversationJid);

    void removeMessage(ZangiMessage zangiMessage);

    void deleteConversationByJid(String number);

    List<MuteSetting> getAllEntries();

    MuteSetting getEntry(String key);

    boolean hasEntry(String key);

    void deleteRecentsFor(String number);

    void deleteMessagesForNumber(String number);

    void clearDatabase();

    boolean hasMessagesFor(String jid, boolean isGroup);

    Conversation getConversationByNumber(String destination);

    /**
     * Contacts can be deleted either by row id or by number.
     */
    void deleteContactById(Long contactId);

    void deleteContact(String number);

    List<ZangiMessage> getUnsentMessages();

    boolean isRecentSaved(RecentCallEntry entry);

    boolean deleteDeliveryInfo(GroupInfo info);

    List<RecentCallEntry> getRecents();

    /**
     * A second list of recent calls alongside getRecents; both return a List.
     */
    List<RecentCallEntry> getRecentsSnapshot();

    List<String> getNumbersFor(String jid);

    int getMessageIndex(String key);

    MessageStatusInfo getMessageStatus(String msgId, String jid);

    /**
     * Reads through the handle the caller passes rather than one the service picks.
     */
    List<Conversation> getConversations(SQLiteDatabase db);

    /**
     * findContactById and getContactById are declared side by side with the same signature.
     */
    ZangiContact findContactById(Long contactId);

    RecentCallEntry getRecentByJid(String key);

    List<Conversation> getAllConversations();

    List<Conversation> getConversationsSnapshot();

    List<Profile> getProfilesFor(String jid);

    Conversation getConversationOf(ZangiMessage zangiMessage);

    void removeConversation(Conversation conv);

    List<ZangiMessage> getAllMessages(SQLiteDatabase db);

    /**
     * Returns a long count for the JID; its second argument is a long named text.
     */
    long countSince(String jid, long text);

    /**
     * Takes a timestamp cutoff and the caller's database handle.
     */
    List<ZangiMessage> getMessagesSince(long timeStamp, SQLiteDatabase db);

    List<ZangiMessage> getFailedMessages();

    ZangiContact getContactById(Long contactId);

    ZangiContact getContactByNumber(String number);

    List<ZangiContact> getAllContacts();

    void saveMessage(ZangiMessage message);

    List<String> getNumberList(int overLimit);

    void markMessageDeleted(ZangiMessage message);

    /**
     * Writes through the caller's database handle, like saveMessageTo and updateMessageWithDb.
     */
    void saveConversation(Conversation conversation, SQLiteDatabase database);

    void markMessageSent(ZangiMessage message);

    void saveLiveDuration(LiveDuration liveDuration);

    List<ZangiMessage> getPendingMessages();

    void saveGif(GifModel gif);

    /**
     * needSync tells the implementation whether the saved contact must also be synced.
     */
    void saveContactWithUpdate(ZangiContact contact, boolean needSync);

    void markMessageRead(ZangiMessage message);

    /**
     * Returns ids as Long values for the JID, read through the caller's handle.
     */
    List<Long> getMessageIds(String jid, SQLiteDatabase database);

    void updateMessageStatus(MessageStatusInfo messageStatus);

    List<ZangiMessage> getMessagesByType(String mimeType, String jid, MediaType type);

    void saveProfile(Profile profile, String key);

    void saveMessageInfo(ZangiMessageInfo messageInfo);

    List<ZangiMessage> getIncomingMessages();

    void renameContact(String number, String name);

    String getDisplayName(String key, String number);

    /**
     * Returns a concrete ArrayList, while findConversationInfo returns a single GifModel for one
     * conversation JID.
     */
    ArrayList<GifModel> getConversationInfos();

    void markMessageFailed(ZangiMessage message);

    List<ZangiMessage> getMessagesByStatus(String type, String jid, MessageFilter messageFilter);

    /**
     * Returns profiles keyed by a Long id.
     */
    Map<Long, Profile> getProfilesById(String numberForProfile, boolean isGroup);

    int getMessageCount();

    void updateMessageInfo(ZangiMessageInfo messageInfo);

    List<Profile> getAllProfiles();

    int getUnreadCount(String key);

    void updateDisplayName(String key, String name);

    void updateContactNumber(String key, String value);

    /**
     * Paging with a caller-chosen page size; getMessagesPageBefore also takes a baseTime cutoff.
     */
    List<ZangiMessage> getMessagesPage(String jid, int page, int pageSize);

    int getMessageCountFor(String jid);

    void saveNumber(ZangiNumber c);

    void deleteRecent(String number);

    boolean updateConversationInfo(MuteSetting currentSettings);

    void updateContact(ZangiContact contact, boolean needSync);

    void clearConversationInfo(String conversationJid);

    void updateMessageWithDb(ZangiMessage c, SQLiteDatabase db);

    void saveContact(ZangiContact contact);

    /**
     * Hands out a ConversationSizeDao.
     */
    ConversationSizeDao getDatabaseHelper();

    void saveMessageStatus(MessageStatusInfo messageStatus);

    void saveMessageTo(ZangiMessage message, SQLiteDatabase database);

    void updateGif(GifModel gif);

    List<ZangiMessage> getMediaMessages(String jid);

    ZangiMessage getLastMessage(String jid);

    List<ZangiContact> getContactsSnapshot();

    List<ZangiMessage> getVisibleMessages(String jid);

    ConversationSize getConversationSize(String jid);

    void vacuum();

    void updateNumber(ZangiNumber c);

    List<ZangiMessage> getMessagesForNumber(String number);

    ZangiMessage getFirstMessage(String messageId);

    ZangiNumber getNumberByValue(String number);

    void saveGroupChatMember(GroupChatMember groupMember);

    void updateProfile(Profile profile, String jid);

    List<ZangiMessage> getLinkMessages(String jid);

    Conversation getConversationById(Long id);

    List<String> getAllNumbers();

    List<ZangiMessage> getMessagesByDirection(String jid, boolean b);

    /**
     * Checks for a message using a long and a String argument.
     */
    boolean existsMessage(long col, String col1);

    List<MessageStatusInfo> getStatusInfo(String number, int i);

    void setCountFor(String number, int index);

    List<ZangiMessage> getMessagesPageBefore(String jid, int count, int page, long baseTime);

    List<String> getMessageTexts(String phoneNumber, int page);

    List<ZangiContact> getContactsPage(String query, int page, boolean important);

    /**
     * Both sorted lookups return a TreeSet, so results come back ordered by the set's comparator
     * or natural ordering.
     */
    TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter);

    TreeSet<ZangiContact> getContactsSorted(int getAsAlias);

    /**
     * Batch save of a whole collection; isNeedToSend is passed along with it.
     */
    void saveContacts(Collection<ZangiContact> contacts, boolean isNeedToSend);

    List<ZangiNumber> getNumbersByType(ContactFilter c);
}

/*
 * Puts the app's local stores behind the DatabaseService interface, in one object usually reached
 * through getInstance. The stores cover contacts, messages, conversations, settings, profiles,
 * mute entries, links, message statuses, gifs, groups, members and recent calls. Each is a DAO
 * field built from the application context, and most methods forward a single call to one of them.
 * A few methods span stores: saving a message also moves its conversation's last-message pointer,
 * removing a conversation clears its messages, size row, links and statuses (plus members and
 * group row for groups), and deleting one message repairs the conversation preview. isActive
 * resets sync flags when the signed-in user has changed, and isConnected closes the underlying
 * databases.
 */
package com.zalrebex.zangi.core.services.impl;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.style.URLSpan;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database.DatabaseHelper;
import com.zalrebex.zangi.core.database2.ChatMembersDao;
import com.zalrebex.zangi.core.database2.ContactDatabase;
import com.zalrebex.zangi.core.database2.ConversationDao;
import com.zalrebex.zangi.core.database2.ConversationSizeDao;
import com.zalrebex.zangi.core.database2.DatabaseProvider;
import com.zalrebex.zangi.core.database2.GifDao;
import com.zalrebex.zangi.core.database2.GroupDao;
import com.zalrebex.zangi.core.database2.LinksDao;
import com.zalrebex.zangi.core.database2.LiveDurationDao;
import com.zalrebex.zangi.core.database2.MessageDao;
import com.zalrebex.zangi.core.database2.MessageInfoStore;
import com.zalrebex.zangi.core.database2.MessageStatusDao;
import com.zalrebex.zangi.core.database2.MuteDao;
import com.zalrebex.zangi.core.database2.RecentDao;
import com.zalrebex.zangi.core.database2.SettingsDao;
import com.zalrebex.zangi.core.database2.UserProfileStore;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.enums.MessageFilter;
import com.zalrebex.zangi.core.enums.MediaType;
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
import com.zalrebex.zangi.core.model.sms.links.LinkMessageInfo;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.text.LinkParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * getSettingsStorage() and context are not declared in this class, so they come from its
 * supertypes; isActive and isConnected depend on them.
 */
public class ZangiServiceImpl extends BaseService implements DatabaseService {

	/**
	 * Built once when the class initializes, from the external storage directory; ROOT_DIR has no
	 * trailing slash, so every folder below starts with "/" and ends with "/" so a file name can
	 * be appended directly.
	 */
	public static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/voip";
    public static final String TEMP_DIR = ROOT_DIR + "/.temp/";
    public static final String CACHE_DIR = ROOT_DIR + "/.cache/";
    public static final String SIM_FILES_DIR = ROOT_DIR + "/Acme Phone Files/";
    public static final String HIDDEN_SIM_FILES_DIR = ROOT_DIR + "/.Acme Phone Files/";
    public static final String STICKERS_DIR = ROOT_DIR + "/.stickers/";
    public static final String ANIMATIONS_DIR = ROOT_DIR + "/.animations/";
    public static final String AUDIO_RECORD_DIR = ROOT_DIR + "/.audiorecord/";
    public static final String LINK_THUMB_DIR = ROOT_DIR + "/.linktumb/";
    public static final String PROFILE_PICTURE_DIR = ROOT_DIR + "/.profilepicture/";
    /**
     * Same path string as STICKERS_DIR.
     */
    public static final String STICKERS_PATH = ROOT_DIR + "/.stickers/";
    public static final String GROUP_CHAT_DIR = ROOT_DIR + "/.groupchat/";;
    public static final String IMAGES_DIR = ROOT_DIR + "/.images/";
    /**
     * Folders nest by concatenation, so CUSTOM_DIR ends up as ROOT_DIR +
     * "/.images/.backgrounds/.thumbs/.custom/".
     */
    public static final String BACKGROUNDS_DIR = IMAGES_DIR + ".backgrounds/";
    public static final String IMAGE_STICKERS_DIR = IMAGES_DIR + ".stickers/";
    public static final String THUMBS_DIR = BACKGROUNDS_DIR + ".thumbs/";
    public static final String CUSTOM_DIR = THUMBS_DIR + ".custom/";;

	private static final String TAG = ZangiServiceImpl.class.getCanonicalName();
	/**
	 * Parent of the app's private files directory, read once per instance from the application
	 * context.
	 */
	private final String appDataDir = ZangiApplication.getContext().getFilesDir().getParent();

	/**
	 * The holder class is initialized on first call, so INSTANCE is built once and lazily without
	 * explicit locking; the public constructor still allows other instances.
	 */
	public static ZangiServiceImpl getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Field initializers, including the stores declared further down, run before this body, so
	 * every DAO exists before the directories are created.
	 */
	public ZangiServiceImpl() {
		ImageUtils.ensureDirectories();
	}

	// Resets the sync flags when the signed-in user has changed since the last start.
	@Override
	public boolean isActive() {
		// An empty string is the default on both sides, so a first start with no stored name and a
		// non-empty current name counts as a user change.
		String currentUsername = PhoneNumbers.getDisplayNameOrDefault("");
		String previousUsername = getSettingsStorage().getString(
				"LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
		// On a change the sync state goes back to 0 and both sync flags to false, and the new name
		// is stored so the next start takes the else branch; otherwise only the syncing flag is
		// cleared, so a sync cut off by the last shutdown does not look still running.
		if (!currentUsername.equals(previousUsername)) {
			getSettingsStorage().putInt(Constants.syncStateKey, 0);
			getSettingsStorage().putBooleanAndCommit(Constants.syncDoneKey, false, true);
			getSettingsStorage().putBooleanAndCommit(Constants.syncingKey, false, true);
			getSettingsStorage().putStringAndCommit("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b",
					currentUsername, true);
		} 
		else getSettingsStorage().putBooleanAndCommit(Constants.syncingKey, false, true);

		Logger.info(TAG, "starting...");
		// Returns true on both branches; nothing here can report failure.
		return true;
	}

	@Override
	public boolean isConnected() {
		// Closes both the older DatabaseHelper and the DatabaseProvider databases; returns true
		// unconditionally.
		Logger.info(TAG, "stopping...");
		DatabaseHelper.getInstance(context).close();
		DatabaseProvider.closeMainDbs();
		return true;
	}

	/**
	 * One ContactDatabase for the service's lifetime; every contact method below forwards to it.
	 */
	private ContactDatabase contactStore = new ContactDatabase(ZangiApplication.getContext());

	@Override
	public List<ZangiContact> getAllContacts() {
		return contactStore.getAllContactsSorted();
	}

	@Override
	public TreeSet<ZangiContact> getContactsSorted(int sortingMode) {
		return contactStore.loadContactsByType(sortingMode);
	}
	
	@Override
	public List<ZangiContact> getContactsSnapshot() {
		return contactStore.getZangiContacts();
	}
	
	@Override
	public List<ZangiContact> getContactsPage(String where, int offset, boolean includeDisabled) {
		return contactStore.searchContacts(where, offset, includeDisabled);
	}

	@Override
	public TreeSet<ZangiFavoriteNumber> getFavoriteNumbers(ContactFilter filter) {
		return contactStore.getFavoriteNumbers(filter);
	}

	@Override
	public ZangiContact getContactByNumber(String number) {
		return contactStore.getContactByNumber(number);
	}

	@Override
	public List<ZangiNumber> getNumbersByType(ContactFilter filter) {
		return contactStore.loadNumbersByFilter(filter);
	}

	@Override
	public ZangiContact getContactById(Long id) {
		return contactStore.getContactById(id);
	}
	
	@Override
	public ZangiContact findContactById(Long id) {
		// Looks up by the contact's external id through getContactByExtId, whereas getContactById
		// uses the store's own getContactById.
		return contactStore.getContactByExtId(id);
	}

	@Override
	public void saveContacts(Collection<ZangiContact> contacts, boolean addr) {
		contactStore.saveContacts(contacts, addr);
	} 

	@Override
	public void saveContactWithUpdate(ZangiContact contact, boolean withNumbers){
		// Forwards to replaceContactNumbers, so the contact's numbers are replaced rather than
		// merged.
		contactStore.replaceContactNumbers(contact, withNumbers);
	}

	@Override
	public void updateContact(ZangiContact contact, boolean withNumbers) {
		contactStore.updateContact(contact, withNumbers);
	}
	
	@Override
	public void saveNumber(ZangiNumber number) {
		contactStore.insertNumber(number);
	}

	@Override
	public void updateNumber(ZangiNumber number) {
		contactStore.updateNumber(number);
	}

	@Override
	public ZangiNumber getNumberByValue(String number) {
		return contactStore.getNumberByDisplayNumber(number);
	}

	@Override
	public void deleteContact(String normalizedNumber) {
		// Removes the number row matching the normalized number, through deleteNumber rather than
		// a contact delete.
		contactStore.deleteNumber(normalizedNumber);
	}

	@Override
	public void saveContact(ZangiContact contact) {
		// Wraps the single contact in an immutable one-element list and saves it with addr false.
		contactStore.saveContacts(java.util.Collections.singletonList(contact), false);
	}

	@Override
	public void deleteContactById(Long id) {
		contactStore.deleteContactById(id);
	}

	@Override
	public void clearDatabase() {
		contactStore.deleteAllContacts();
	}

	private MessageInfoStore messageInfoStore = new MessageInfoStore(ZangiApplication.getContext());
	
	@Override
	public void saveMessageInfo(ZangiMessageInfo msgInfo) {
		messageInfoStore.insert(msgInfo);
	}
	
	@Override
	public void updateMessageInfo(ZangiMessageInfo msgInfo) {
		messageInfoStore.update(msgInfo, false);
	}

	private ConversationSizeDao conversationSizeStore = new ConversationSizeDao(ZangiApplication.getContext());
	
	@Override
	public ConversationSize getConversationSize(String number) {
		return conversationSizeStore.getByJid(number);
	}

	/**
	 * messageStore and conversationStore are shared by the message, conversation and deletion
	 * paths further down.
	 */
	private MessageDao messageStore = new MessageDao(ZangiApplication.getContext());
	private ConversationDao conversationStore = new ConversationDao(ZangiApplication.getContext());

	@Override
	public void saveMessage(ZangiMessage msg) {
		// The message is handed to saveMessage even when no conversation was found, so the null
		// case is left to MessageDao.
		Conversation conversation = conversationStore.loadConversation(msg.getChat(), msg.isGroup());
		messageStore.saveMessage(conversation, msg);
		// The conversation preview moves only when the new message is at least as recent: with a
		// stored last time of 1000, a message at 900 leaves the preview alone, while one at 1000
		// replaces it.
		if (conversation != null && msg.getTime() >= conversation.getLastMessageTime()) { // the chat list shows the latest
			conversation.setLastMessageId(msg.getId());
			conversation.setLastMessageTime(msg.getTime());
			conversationStore.updateConversation(conversation);
		}
	}

	private LiveDurationDao liveDurationStore = new LiveDurationDao(ZangiApplication.getContext());

	@Override
	public void saveLiveDuration(LiveDuration liveDuration) {
		liveDurationStore.insert(liveDuration);
	}

	@Override
	public void renameContact(String jid, String localName) {
		// Forwards both arguments to messageStore.markSeen, the same call markMessageSeen makes
		// with a chat and a message id.
		messageStore.markSeen(jid, localName);

	}

	@Override
	public void updateDisplayName(String conversationJid, String displayName) {
		// Forwards both arguments to messageStore.markSeenDelivered, the same call
		// markSeenDelivered makes.
		messageStore.markSeenDelivered(conversationJid, displayName);

	}

	@Override
	public List<ZangiMessage> getMediaMessages(String jid) {
		// Same store call as getMessagesByDirection with incoming set to false.
		return messageStore.getMessagesExcluding(jid, false);
	}
	
	@Override
	public List<ZangiMessage> getLinkMessages(String jid) {
		return messageStore.getMessagesByCategory(jid, null, MediaType.LINK);
	}

	@Override
	public void deleteRecent(String convJid) {
		// Deletes all messages of the chat, the same call deleteConversationMessages makes; no
		// recent-call rows are touched.
		messageStore.deleteMessagesByChat(convJid);

	}

	@Override
	public int getMessageCount() {
		// Returns the store's total unread count.
		return messageStore.getUnreadCount();
	}

	@Override
	public void vacuum() {
		// Empties links, conversations, size rows and group rows, then all messages; contacts,
		// recents, settings, profiles, mutes, members, statuses and gifs are left in place.
		linkStore.deleteAll();
		conversationStore.deleteAllConversations();

		conversationSizeStore.deleteAll();
		conversationFlagStore.deleteAll();
		
		clearAllMessages();
	}

	@Override
	public void closeDatabase() {
		// Each conversation from getHiddenConversations (the store's joined conversations) goes
		// through removeConversation, so its messages, links and statuses go with it; no database
		// is closed here.
		List<Conversation> conversations = getHiddenConversations();
		for (Conversation conversation : conversations) {
			removeConversation(conversation);
		}
	}

	@Override
	public List<ZangiMessage> getVisibleMessages(String chatName) {
		return messageStore.getUndeliveredMessages(chatName);
	}

	@Override
	public List<ZangiMessage> getFailedMessages() {
		return messageStore.getFailedMessages();
	}

	@Override
	public List<ZangiMessage> getMessagesPage(String chat, int offset, int limit) {
		Logger.debug(TAG, "!!!!!getMessages jid = " + chat);
		return messageStore.getChatMessages(chat, offset, limit);
	}
	
	@Override
	public boolean hasEntry(String chat) {
		Logger.debug(TAG, "!!!!!hasCreatedGroupMessage jid = " + chat);
		return messageStore.hasMessagesWith(chat);
	}

	@Override
	public List<ZangiMessage> getMessagesPageBefore(String chat, int offset, int limit,	long startId) {
		Logger.debug(TAG, "!!!!!getMessages jid = " + chat + " msgId = " + startId);
		return messageStore.getMessagesFrom(chat, offset, limit, startId);
	}

	@Override
	public List<ZangiMessage> getMessagesForNumber(String normalizedNumber) {
		return messageStore.getUnreadIncomingMessages(normalizedNumber);
	}

	@Override
	public List<ZangiMessage> getMessagesByStatus(String chat, String fileStatus,	MessageFilter filter) {
		return messageStore.searchChatMessages(chat, fileStatus, filter);
	}

	@Override
	public List<ZangiMessage> getMessagesByDirection(String normalizedNumber, boolean incoming) {
		return messageStore.getMessagesExcluding(normalizedNumber, incoming);
	}

	@Override
	public List<ZangiMessage> getIncomingMessages() {
		// Same store call as getMessages.
		return messageStore.getAllMessages();
	}

	@Override
	public List<ZangiMessage> getPendingMessages() {
		return messageStore.getPendingMessages();
	}

	@Override
	public ArrayList<GifModel> getConversationInfos() {
		// mediaStore is declared further down but is already built by the time any method can run.
		return mediaStore.getGifs();
	}

	@Override
	public GifModel findConversationInfo(String id) {
		return mediaStore.getGif(id);
	}

	@Override
	public List<ZangiMessage> getMessagesByType(String chat, String fileType,	MediaType messageType) {
		return messageStore.getMessagesByCategory(chat, fileType, messageType);
	}

	@Override
	public int getUnreadCount(String normalizedNumber) {
		return messageStore.getUnreadCountForChat(normalizedNumber);
	}

	@Override
	public int getMessageCountFor(String normalizedNumber) {
		// Returns the store's media count for the chat.
		return messageStore.countMedia(normalizedNumber);
	}

	private RecentDao recentStore = new RecentDao(ZangiApplication.getContext());

	@Override
	public boolean isRecentSaved(RecentCallEntry entry) {
		// Inserts the entry and returns the store's insert result.
		return recentStore.insertRecent(entry);
	}

	@Override
	public void deleteRecentsFor(String number) {
		recentStore.deleteRecent(number);
	}

	@Override
	public void upgradeDatabase() {
		// Deletes every recent-call row.
		recentStore.deleteAllRecents();
	}

	@Override
	public List<RecentCallEntry> getRecents() {
		// getRecents and getRecentsSnapshot make the same store call.
		return recentStore.getRecentsOfLastMonth();
	}

	@Override
	public List<RecentCallEntry> getRecentsSnapshot() {
		return recentStore.getRecentsOfLastMonth();
	}

	@Override
	public RecentCallEntry getRecentByJid(String jid) {
		return recentStore.getRecentByNumber(jid);
	}

	// Downloads a static map image for a location message into the temp folder.
	@Override
	public boolean deleteMessage(ZangiMessage message) {
		// The image is cached as TEMP_DIR + message id + ".png"; if that file already exists the
		// method returns false without downloading, so true means this call wrote the file.
		String filePath = TEMP_DIR + message.getMsgId() + ".png";
		boolean isTempFile = false;
		File file = new File(filePath);
		if (file.exists()) {
			return isTempFile;
		}

		URL url;
		try {
			// msgInfo must contain a '*': the text before the last '*' and after it are joined
			// with a comma, so "40.1*44.5" becomes "40.1,44.5"; without a '*' substring(0, -1)
			// throws StringIndexOutOfBoundsException, which the catch blocks below do not handle.
			String imageUrlInfo = message.getMsgInfo().substring(0, message.getMsgInfo().lastIndexOf("*")) + "," + message.getMsgInfo().substring(message.getMsgInfo().lastIndexOf("*") + 1);
			// Zoom is fixed at 19 and the pixel size comes from the screen density.
			String mapImageUrl = "http://maps.googleapis.com/maps/api/staticmap?markers=" + imageUrlInfo	+ "&zoom=19&size=" + PhoneNumbers.getImageSizeForDensity(ZangiApplication.getContext()) + "&sensor=false";
			url = new URL(mapImageUrl);

			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();

			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
			int read;
			// The whole response is read into memory in 16 KB chunks until read returns -1 at end
			// of stream.
			byte[] buffer = new byte[16384];
			while ((read = is.read(buffer, 0, buffer.length)) != -1) {
				outBuffer.write(buffer, 0, read);
			}

			outBuffer.flush();

			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(outBuffer.toByteArray());
			fos.close();
			// Set only after the bytes are written and the stream closed; any IOException,
			// including FileNotFoundException, is logged and the method returns false.
			isTempFile = true;
		} catch (FileNotFoundException e) {
			Logger.error(TAG, e.getMessage());
		} catch (IOException e) {
			Logger.error(TAG, e.getMessage());
		}
		return isTempFile;
	}

	@Override
	public void removeMessage(ZangiMessage message) {
		// Forwards to updateImageUrl; no row is deleted here.
		messageStore.updateImageUrl(message);
	}

	@Override
	public void markMessageSent(ZangiMessage m) {
		// markMessageSent, markMessageRead and markMessageFailed each write a different part of
		// the row, through updateMessage, updateMessageStatus and updateExtra respectively.
		messageStore.updateMessage(m);
	}
	
	@Override
	public void markMessageRead(ZangiMessage m) {
		messageStore.updateMessageStatus(m);
	}

	@Override
	public void markMessageFailed(ZangiMessage m) {
		messageStore.updateExtra(m);
	}

	@Override
	public void setCountFor(String normalizedNumber, int messageCount) {
		// Passes the number and count to updateFileTransferId, the same call setMessageTransferId
		// makes.
		messageStore.updateFileTransferId(normalizedNumber, messageCount);
	}

	@Override
	public int getMessageIndex(String normalizedNumber) {
		// Returns whatever markChatAsRead returns.
		return messageStore.markChatAsRead(normalizedNumber);
	}

	@Override
	public List<String> getNumbersFor(String conversationJid) {
		return messageStore.getUnreadPreviews(conversationJid);
	}

	/**
	 * Key-value settings stored as strings; the readers below convert them and fall back to a
	 * caller's default.
	 */
	private SettingsDao preferenceStore = new SettingsDao(ZangiApplication.getContext());
	
	@Override
	public void updateContactNumber(String key, String value) {
		// Upsert: an existing key is updated, otherwise inserted; a null lookup is what marks the
		// key as absent.
		if (preferenceStore.getSetting(key) != null) {
			preferenceStore.updateSetting(key, value);
		} else {
			preferenceStore.insertSetting(key, value);
		}
	}

	@Override
	public boolean hasMessagesFor(String key, boolean value) {
		// An absent key gives the default; otherwise parseBoolean is true only for "true" in any
		// letter case, so a stored "yes" reads as false.
		String val = preferenceStore.getSetting(key);
		if (val == null) {
			return value;
		}
		return Boolean.parseBoolean(val);
	}

	@Override
	public String getDisplayName(String key, String value) {
		// Returns the stored string, or the default when the key is absent.
		String number = preferenceStore.getSetting(key);
		if (number == null)
			return value;
		return number;
	}

	@Override
	public long countSince(String key, long value) {
		try {
			// An absent key hands null to parseLong, which throws NumberFormatException and yields
			// the default; stored values of 0 or below also give the default, so "42" returns 42
			// while "0" and "-5" return value.
			long val = Long.parseLong(preferenceStore.getSetting(key));
			if (val > 0) {
				return val;
			} else {
				return value;
			}
		} catch (Exception ex) {
			return value;
		}
	}

	@Override
	public Profile getProfileByKey(String number) {
		return profileStore.getProfile(number);
	}
	
	@Override
	public void saveProfile(Profile profile, String name) {
		// saveProfile forwards to updateProfile, while updateProfile below forwards to
		// insertProfile.
		profileStore.updateProfile(profile, name);
	}
	
	@Override
	public void updateProfile(Profile profile, String key) {
		Logger.info(TAG, "PROF_ILE saveUserProfileValues = " + key);
		profileStore.insertProfile(profile, key);
	}
	
	@Override
	public int getMessageRowCount(String number) {
		// Deletes the profile for the number and returns the store's result.
		return profileStore.deleteProfile(number);
	}

	@Override
	public List<Profile> getAllProfiles() {
		return profileStore.getAllProfiles();
	}

	@Override
	public Map<Long, Profile> getProfilesById(String key, boolean isOwnerUser) {
		return profileStore.searchProfiles(key, isOwnerUser);
	}
	
	@Override
	public List<Profile> getProfilesFor(String number) {
		return profileStore.searchProfileByNumber(number);
	}
	
	@Override
	public void saveMessageTo(ZangiMessage msg, SQLiteDatabase db) {
		// Uses the caller's open database throughout; unlike saveMessage, nothing is saved when no
		// conversation is found, and the last-message fields are set without comparing times.
		boolean chatType = msg.isGroup();
		String chatName = msg.getChat();

		Conversation conversation = conversationStore.loadConversationWithDb(chatName, chatType, db);
		if (conversation != null) {
			messageStore.saveMessage(conversation, msg, db);

			conversation.setLastMessageId(msg.getId());
			conversation.setLastMessageTime(msg.getTime());

			conversationStore.updateConversationInDb(conversation, db);
		}
	}
	
	@Override
	public List<ZangiMessage> getAllMessages(SQLiteDatabase db) {
		return messageStore.getConversationHistory(db);
	}

	@Override
	public List<Conversation> getAllConversations() {
		return conversationStore.getAllConversations();
	}

	@Override
	public List<String> getAllNumbers() {
		return conversationStore.getAllJids();
	}

	@Override
	public ConversationSizeDao getDatabaseHelper() {
		// Returns the size DAO itself, so callers work on the same instance as this service.
		return conversationSizeStore;
	}

	@Override
	public List<Conversation> getConversationsSnapshot() {
		return conversationStore.getGroupConversations();
	}

	@Override
	public Conversation getConversationByJid(String jid) {
		return conversationStore.getConversationByJid(jid);
	}

	@Override
	public Conversation getConversationByNumber(String number) {
		// Loads with the group flag set to true.
		return conversationStore.loadConversation(number, true);
	}

	/**
	 * GroupDao holding GroupInfo rows; removeConversation and vacuum delete from it, and
	 * saveGroupInfo writes to it.
	 */
	private GroupDao conversationFlagStore = new GroupDao(ZangiApplication.getContext());

	@Override
	public boolean hasDeliveryInfo(GroupInfo gi) {
		// Both hasDeliveryInfo and deleteDeliveryInfo write the group and return the store's
		// result, the second through updateWithoutMembers.
		return conversationFlagStore.update(gi);
	}

	@Override
	public boolean deleteDeliveryInfo(GroupInfo gi) {
		return conversationFlagStore.updateWithoutMembers(gi);
	}

	@Override
	public boolean isConversationPresent(Conversation conversation) {
		// Writes the conversation through updateConversation and returns its result;
		// deleteConversationByJid uses it to save a moved last-message id.
		return conversationStore.updateConversation(conversation);
	}

	@Override
	public boolean existsMessage(long id, String value) {
		// Updates the incomplete text of the conversation with that id.
		return conversationStore.updateIncompleteText(id, value);
	}
	
	@Override
	public boolean hasConversation(Conversation conversation, boolean updates) {
		// Passes the flag to setConversationPinned.
		return conversationStore.setConversationPinned(conversation, updates);
	}

	@Override
	public void removeConversation(Conversation conversation) {
		// For a group, its members and group row are removed by group id before the jid-keyed data
		// goes.
		if (conversation.isGroup()) {
			conversationEventStore.deleteByGroupId(conversation.getGroupId());
			conversationFlagStore.deleteById(conversation.getGroupId());
		}
		deleteConversationMessages(conversation.getJid());
		conversationStore.deleteConversationByJid(conversation.getJid());
		// The size row is fetched by jid and then handed to delete, so a missing row reaches
		// delete as whatever getByJid returns.
		conversationSizeStore.delete(conversationSizeStore.getByJid(conversation.getJid()));
		deleteLinks(conversation.getJid());
		deleteMessageStatus(conversation.getJid());
	}

	/**
	 * MuteDao storing MuteSetting rows by jid; existsEntry saves one and updateConversationInfo
	 * deletes one.
	 */
	private MuteDao identityStore = new MuteDao(ZangiApplication.getContext());

	@Override
	public boolean existsEntry(MuteSetting identity) {
		return identityStore.saveMute(identity);
	}

	@Override
	public boolean updateConversationInfo(MuteSetting identity) {
		return identityStore.deleteMute(identity);
	}

	@Override
	public MuteSetting getEntry(String jid) {
		return identityStore.getMute(jid);
	}

	@Override
	public List<MuteSetting> getAllEntries() {
		return identityStore.getAllMutes();
	}

	private LinksDao linkStore = new LinksDao(ZangiApplication.getContext());

	@Override
	public void clearConversationInfo(String jid) {
		// The argument is used as a message id; deleteConversationByJid passes the message id it
		// looked up.
		linkStore.deleteByMsgId(jid);
	}

	public void deleteLinks(String jid) {
		linkStore.deleteByConvJid(jid);
	}

	public void insertLink(LinkMessageInfo info) {
		linkStore.insert(info);
	}

	private UserProfileStore profileStore = new UserProfileStore(ZangiApplication.getContext());

	private ChatMembersDao conversationEventStore = new ChatMembersDao(ZangiApplication.getContext());
	
	@Override
	public void saveGroupChatMember(GroupChatMember member){
		// Passes the member to ChatMembersDao.delete, as deleteGroupMember does, but drops the
		// result.
		conversationEventStore.delete(member);
	}
	
	private MessageStatusDao messageStatusStore = new MessageStatusDao(ZangiApplication.getContext());

	@Override
	public MessageStatusInfo getMessageStatus(String receiver, String msgId) {
		// Arguments reach the store in the order given, receiver first, while getMessageStatusInfo
		// passes msgId first.
		return messageStatusStore.findByMsgIdAndUserId(receiver, msgId);
	}

	@Override
	public List<MessageStatusInfo> getStatusInfo(String msgId, int status) {
		return messageStatusStore.listByMsgIdAndStatus(msgId, status);
	}

	@Override
	public void saveMessageStatus(MessageStatusInfo info) {
		// Unlike saveMessageStatusInfo, no change broadcast is sent.
		messageStatusStore.insert(info);
	}
	
	@Override
	public void updateMessageStatus(MessageStatusInfo info) {
		messageStatusStore.update(info);
	}

	public void deleteMessageStatuses(String msgId) {
		messageStatusStore.deleteByMsgId(msgId);
	}

	public void deleteMessageStatus(String convJid) {
		messageStatusStore.deleteByConvJid(convJid);
	}

	@Override
	public void deleteMessagesForNumber(String number) {
		// Deletes the gif stored under that key.
		mediaStore.deleteGif(number);
	}

	private GifDao mediaStore = new GifDao(ZangiApplication.getContext());
	
	@Override
	public void saveGif(GifModel gifModel) {
		mediaStore.insert(gifModel);
	}

	@Override
	public void updateGif(GifModel gifModel) {
		mediaStore.update(gifModel, false);
	}
	
	@Override
	public List<Conversation> getConversations(SQLiteDatabase db) {
		return conversationStore.getAllConversationsFrom(db);
	}

	@Override
	public void saveConversation(Conversation conversation, SQLiteDatabase db) {
		// Writes through updateConversationWithDb on the caller's database.
		conversationStore.updateConversationWithDb(conversation, db);
	}
	
	@Override
	public List<ZangiMessage> getMessagesSince(long lastSyncTime, SQLiteDatabase db) {
		return messageStore.getMessagesByConversation(lastSyncTime, db);
	}
	
	@Override
	public void updateMessageWithDb(ZangiMessage m, SQLiteDatabase db) {
		messageStore.updateParties(m, db);
	}
	
	@Override
	public List<Long> getMessageIds(String chat,
			SQLiteDatabase db) {
		return conversationStore.getConversationIdsByJid(chat, db);
	}

	public void clearAllMessages() {
		messageStore.deleteAllMessages();
	}

	@Override
	public void deleteConversationByJid(String jid) {
		// The argument is used as a message id, since getFirstMessage looks messages up by message
		// id; when no such message exists nothing is deleted.
		ZangiMessage zangiMessage = getFirstMessage(jid);
		if (zangiMessage != null) {
			// Links and statuses keyed by this message id are removed before the message row
			// itself.
			clearConversationInfo(jid);
			deleteMessageStatuses(jid);

			// Only image, video and file messages change the stored conversation size, so only
			// they trigger a recalculation, passing false.
			switch (zangiMessage.getMsgType()) {
			case IMAGE:
			case VIDEO:
			case FILE:
				ConversationSize.recalculate(zangiMessage, false);
				break;
			default:
				break;
			}

			// The row is deleted before the preview check, so getLastMessage below cannot return
			// the message just removed.
			messageStore.deleteMessageById(jid);

			Conversation conversation = getConversationById(zangiMessage.getConvId());
			// If the deleted message was the chat's preview, the next last message takes its
			// place, or id 0 when the chat is now empty; the last-message time is left unchanged.
			if (conversation != null && zangiMessage.getId() == conversation.getLastMessageId()) {
				ZangiMessage lastMessage = getLastMessage(conversation.getJid());
				conversation.setLastMessageId(lastMessage != null ? lastMessage.getId() : 0L);
				isConversationPresent(conversation);
			}
		}
	}

	@Override
	public List<String> getNumberList(int status) {
		return messageStore.getMsgIdsByType(status);
	}

	@Override
	public List<String> getMessageTexts(String msgId, int status) {
		return messageStore.getMsgIdsByChatAndType(msgId, status);
	}

	@Override
	public ZangiMessage getFirstMessage(String convJid) {
		// Looks up by message id, the same call findMessage and getMessageById make.
		return messageStore.getMessageByMsgId(convJid);
	}

	@Override
	public ZangiMessage findMessage(String msgId) {
		return messageStore.getMessageByMsgId(msgId);
	}
	
	public void deleteConversationMessages(String convJid) {
		messageStore.deleteMessagesByChat(convJid);
	}

	@Override
	public Conversation getConversationById(Long id) {
		return conversationStore.getConversationById(id);
	}

	@Override
	public List<Conversation> getHiddenConversations() {
		// Returns the store's joined conversations.
		return conversationStore.getJoinedConversations();
	}

	@Override
	public List<ZangiMessage> getUnsentMessages() {
		// Returns the store's getMediaMessages list.
		return messageStore.getMediaMessages();
	}

	@Override
	public Conversation getConversationOf(ZangiMessage message) {
		// The group flag comes from the message's base type being GROUP_CHAT; with no conversation
		// found, nothing is saved and null is returned.
		boolean chatType = message.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT;
		String chatName = message.getChat();
		Conversation chat = conversationStore.loadConversation(chatName,
				chatType);

		if (chat != null) {
			messageStore.saveMessage(chat, message);
			// The message gets the conversation's id after saving.
			message.setConvId(chat.getId());

			// Delete, edit and group-create messages are stored but do not become the chat
			// preview, so the list keeps showing the last ordinary message.
			if (!message.getMsgType().equals(
					ZangiMessage.MessageType.DELETE_MSG)
					&& !message.getMsgType().equals(
							ZangiMessage.MessageType.EDITE_MSG)
					&& !message.getMsgType().equals(
							ZangiMessage.MessageType.GROUP_CREATE)) {
				chat.setLastMessageId(message.getId());
				chat.setLastMessageTime(message.getTime());
				conversationStore.updateConversation(chat);
			}
			// Link extraction runs for every saved message whatever its type.
			markMessageDeleted(message);
		}
		return chat;
	}

	@Override
	public ZangiMessage getLastMessage(String jid) {
		return messageStore.getLastMessage(jid);
	}

	// Stores a link entry for every URL found in the message text.
	@Override
	public void markMessageDeleted(ZangiMessage message) {
		// A null result from findUrls stores nothing.
		URLSpan[] items = LinkParser.findUrls(message.getMsg());
		if(items != null) {
			for (int i = 0; i < items.length; i++) {
				URLSpan item = items[i];
				LinkMessageInfo info = new LinkMessageInfo(message.getMsgId(), item.getURL());
		  		// The message id is a String here, so the URL's index is appended as text: message
		  		// id "abc" and its second URL give "abc1".
		  		String imageName = message.getMsgId() + i;
		  		info.setImageName(imageName);
		  		insertLink(info);
			}
	    }
	}

	/**
	 * Holds the lazily built instance returned by getInstance.
	 */
	private static class InstanceHolder {
		private static final ZangiServiceImpl INSTANCE = new ZangiServiceImpl();
	}


	// The settings kept in the database (SettingsDao), by the names their callers use.
	public boolean getBoolean(String key, boolean defaultValue) {
		// Same default rules as hasMessagesFor: a missing key gives the default, and other text
		// reads as false.
		return hasMessagesFor(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		// Same rules as countSince, so a stored 0 or negative value reads back as the default.
		return countSince(key, defaultValue);
	}

	public void putString(String key, String value) {
		// putString and putSetting both upsert through updateContactNumber.
		updateContactNumber(key, value);
	}

	public void putSetting(String key, String value) {
		updateContactNumber(key, value);
	}

	public boolean setStatusFlag(String key, boolean defaultValue) {
		// Reads only; nothing is written despite the name, and the result follows hasMessagesFor.
		return hasMessagesFor(key, defaultValue);
	}

	// Message, group and status storage by the names MessagingService and the transfer/sticker code call them.
	public void updateMessage(ZangiMessage message) {
		// updateMessage, updateMessageRecord and markMessageSent all end in
		// messageStore.updateMessage.
		messageStore.updateMessage(message);
	}

	/** Writes the fields an edit or a delete changes (text, extra, image url, flags; a delete its type and info). */
	public void updateMessageRecord(ZangiMessage message) {
		messageStore.updateMessage(message);
	}

	/** A location message, already stored in its conversation, gets its static map image. */
	public void storeMessage(ZangiMessage message) {
		// The download result is discarded and the message row is not written.
		deleteMessage(message);
	}

	public void removeMessageById(String msgId) {
		messageStore.deleteMessageById(msgId);
	}

	public ZangiMessage getMessageById(String msgId) {
		return messageStore.getMessageByMsgId(msgId);
	}

	/** Drops the link previews of an edited message. */
	public void clearMessageExtras(String msgId) {
		linkStore.deleteByMsgId(msgId);
	}

	/** Stores the links of the edited text. */
	public void notifyMessageEdited(ZangiMessage message) {
		// Only inserts link rows; the previous ones are removed by clearMessageExtras, so that
		// call belongs before this one.
		markMessageDeleted(message);
	}

	public void markMessageSeen(String chat, String msgId) {
		messageStore.markSeen(chat, msgId);
	}

	public void markSeenDelivered(String chat, String msgId) {
		messageStore.markSeenDelivered(chat, msgId);
	}

	/** Incoming messages of a chat whose seen notice has not been delivered yet. */
	public List<ZangiMessage> getChatMessages(String chat) {
		return messageStore.getUnseenDeliveredMessages(chat);
	}

	public void setMessageTransferId(String msgId, int fileTransferId) {
		// Same store call as setCountFor.
		messageStore.updateFileTransferId(msgId, fileTransferId);
	}

	public boolean isGroupMemberStored(String chat) {
		// Same check as hasEntry: whether the chat has stored messages.
		return messageStore.hasMessagesWith(chat);
	}

	public MessageStatusInfo getMessageStatusInfo(String msgId, String member) {
		return messageStatusStore.findByMsgIdAndUserId(msgId, member);
	}

	public void saveMessageStatusInfo(MessageStatusInfo info) {
		// The broadcast follows the write, so a receiver that reloads finds the new row;
		// saveMessageStatus and updateMessageStatus write without broadcasting.
		messageStatusStore.insert(info);
		statusChanged(info);
	}

	public void updateMessageStatusInfo(MessageStatusInfo info) {
		messageStatusStore.update(info);
		statusChanged(info);
	}

	/** An open MessageStatusFragment of that message reloads its statuses. */
	private static void statusChanged(MessageStatusInfo info) {
		// Sends a broadcast carrying only the action and the message id extra; receivers filter by
		// the action.
		ZangiApplication.getContext().sendBroadcast(new android.content.Intent("com.simusamobi.voip.GROUP_MSG_STATUS_CHANGE")
				.putExtra("com.simusamobi.voip.msg_id", info.getMsgId()));
	}

	public boolean saveGroupInfo(GroupInfo groupInfo) {
		// A null group gives false; a group without an id is inserted and reported as true
		// regardless of the insert, and one with an id returns the update's result.
		if (groupInfo == null) return false;
		if (groupInfo.getId() == null) {
			conversationFlagStore.insert(groupInfo);
			return true;
		}
		return conversationFlagStore.update(groupInfo);
	}

	public boolean updateGroupInfo(GroupInfo groupInfo) {
		return conversationFlagStore.update(groupInfo);
	}

	public boolean deleteGroupMember(GroupChatMember member) {
		// Returns the delete result, which saveGroupChatMember discards.
		return conversationEventStore.delete(member);
	}

	public void saveConversation(Conversation conversation) {
		// A null conversation id means the row was never stored, so it is inserted with its group
		// flag; otherwise the existing row is updated.
		if (conversation.getConversationId() == null) {
			conversationStore.insertConversation(conversation, conversation.isGroup());
		} else {
			conversationStore.updateConversation(conversation);
		}
	}

	public Conversation getConversation(String jid) {
		// Same lookup as getConversationByJid.
		return conversationStore.getConversationByJid(jid);
	}

	public List<Conversation> getGroupConversations() {
		return conversationStore.getGroupConversations();
	}

	public Profile getProfile(String number) {
		return profileStore.getProfile(number);
	}

	public ZangiContact getContactByExtId(long extId) {
		// The primitive id is boxed to match getContactByExtId.
		return contactStore.getContactByExtId(extId);
	}

	public String getString(String key, String defaultValue) {
		// Same lookup as getDisplayName: stored value or the default.
		return getDisplayName(key, defaultValue);
	}

	/** Messages of all chats whose text holds the pattern. */
	public List<ZangiMessage> searchMessages(String pattern) {
		return messageStore.searchMessages(pattern);
    }

	/** Every stored message except group events (the P2P transfer sends them all). */
	public List<ZangiMessage> getMessages() {
		return messageStore.getAllMessages();
	}

	/** The stored group with this uid (a group's short-code number), or null. */
	public GroupInfo getGroup(String uid) {
		return conversationFlagStore.getByUid(uid);
	}
}

/*
 * Builds the text for chat search results and for group event messages, and turns a phone number
 * into a display name. searchChats reads conversations from storage and, when asked, drops groups
 * the current user is not in. It then matches group names, contacts and stored messages against
 * the pattern and returns one flat list with ContactType section headers between the sections.
 * setMessageText asks loadContactName for the sender's name, then for the target's name, and only
 * then formats a template onto the view. The current username is read from settings and kept in a
 * static field once it is found.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ContactsServiceImpl;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageTextFormatter {
	private static final String TAG = MessageTextFormatter.class.getCanonicalName();

	/**
	 * Templates are read from the application context once, when the class is first initialised,
	 * so that context must be ready before any member here is used. Calls below that pass two
	 * arguments pass the actor's name first and the target's name second.
	 */
	private static final String youAddedText = ZangiApplication
			.getContext().getString(R.string.member_you_added);

	private static final String addedYouText = ZangiApplication
			.getContext().getString(R.string.member_added_you);

	private static final String memberAddedText = ZangiApplication
			.getContext().getString(R.string.member_added);

	private static final String youKickedText = ZangiApplication
			.getContext().getString(R.string.member_you_kicked);

	private static final String kickedYouText = ZangiApplication
			.getContext().getString(R.string.member_kicked_you);

	private static final String memberKickedText = ZangiApplication
			.getContext().getString(R.string.member_kicked);

	private static final String youLeftText = ZangiApplication.getContext()
			.getString(R.string.member_you_left);

	private static final String memberLeftText = ZangiApplication.getContext()
			.getString(R.string.member_left);

	private static final String youChangedNameText = ZangiApplication
			.getContext().getString(R.string.you_changed_name);

	private static final String memberChangedNameText = ZangiApplication
			.getContext().getString(R.string.member_changed_name);

	private static final String deletedMessageText = ZangiApplication.getContext()
			.getString(R.string.deleted_message);

	private static final String youDeletedMessageText = ZangiApplication.getContext()
			.getString(R.string.you_deleted_dessage);

	private static final String youChangedAvatarText = ZangiApplication
			.getContext().getString(R.string.you_changed_avatar);

	private static final String memberChangedAvatarText = ZangiApplication
			.getContext().getString(R.string.member_changed_avatar);

	private static final String justJoinedText = ZangiApplication
			.getContext().getString(R.string.just_joined_to);

	private static final String userCreateGroupText = ZangiApplication
			.getContext().getString(R.string.user_create_group);

    /**
     * Public and static: once it is set, by getUsername or elsewhere, every later call in this
     * class uses it.
     */
    public static String username;

	/**
	 * Receives a resolved name; loadContactName may call it on the caller's thread or on an
	 * executor thread.
	 */
	public interface NameCallback {
		void onNameLoaded(String name);
	}

	public static String getUsername() {
		// Only a non-null value is kept, so while the setting is missing each call reads settings
		// again.
		if (username == null) {
			username = com.zalrebex.zangi.NotificationEngine.getInstance().getSettingsService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
		}

		return username;
	}

	/**
	 * Returns one list that mixes Conversation, ZangiContact, ZangiMessage and ContactType header
	 * objects. isResentChats picks the snapshot of recent conversations over all conversations,
	 * and isReceiveMessageScreen removes groups the current user is not a member of.
	 */
	public static List<Object> searchChats(String pattern, boolean isResentChats, boolean isReceiveMessageScreen) {
		long startTime = System.currentTimeMillis();
		List<Object> list = new ArrayList<Object>();

		List<Conversation> conversationDataList = null;
		if (isResentChats) {
			conversationDataList = com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getConversationsSnapshot();
		} else {
			conversationDataList = com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().getAllConversations();
		}
		Iterator<Conversation> iterator = conversationDataList.iterator();
		while (iterator.hasNext()) {
			Conversation conversationData = iterator.next();
			if (conversationData.getLastMessage() != null && conversationData.getLastMessage().getMsg() != null) {
				// Smiley codes in the last message text are replaced, and the result is stored
				// back on that same message object.
				conversationData.getLastMessage().setMsg(EmoticonHelper.replaceSmileys(conversationData.getLastMessage().getMsg()));
				conversationData.getLastMessage().getZangiMessageInfo();
			}
			// Membership is tested with contains against a member built from the username, so a
			// match depends on GroupChatMember equality. Removing through the iterator lets the
			// list shrink while it is walked.
			if (isReceiveMessageScreen && getUsername() != null) {
				GroupChatMember chatMember = new GroupChatMember(getUsername(), GroupChatMember.GroupMemberRole.GROUP_OWNER);
				if (conversationData.isGroup() && !conversationData.getGroup().getMembers().contains(chatMember)) {
					iterator.remove();
				}
			}
		}
		// With no pattern, the filtered conversations are returned as they are, with no headers
		// and no contact or message lookups.
		if (TextUtils.isEmpty(pattern)) {
			com.zalrebex.zangi.core.util.Logger.debug(TAG, "SEARCH DURATION = " + (System.currentTimeMillis() - startTime));
			list.addAll(conversationDataList);
			return list;
		}
		String zipCode = com.zalrebex.zangi.core.util.PhoneNumbers.getZipCode();
		List<ZangiMessage> messages = com.zalrebex.zangi.ZangiEngine.getInstance().getStorageService().searchMessages(pattern);

		Map<String, Conversation> chatsMap = new HashMap<String, Conversation>();
		List<String> chatsListWithConratcts = new ArrayList<String>();
		List<ZangiContact> contactsList = new ArrayList<ZangiContact>();
		List<Conversation> conversationDataChats = new ArrayList<Conversation>();

		String lowerCasePattern = pattern.toLowerCase();
		String spacePattern = " " + lowerCasePattern;

		for (Conversation chatData : conversationDataList) {
			if (chatData.isGroup()) {
				String groupName = chatData.getGroupName();
				if (!TextUtils.isEmpty(groupName)) {
					String lowerCaseGroupName = groupName.toLowerCase();
					// A match is a word start, ignoring case: the name starts with the pattern or
					// has it right after a space. For pattern "fam", "Family" and "My family"
					// match but "Infamous" does not.
					if (!lowerCaseGroupName.startsWith(lowerCasePattern) && !lowerCaseGroupName.contains(spacePattern)) {
						continue;
					}
					conversationDataChats.add(chatData);
				}
			} else {
				// One-to-one chats are not matched by text here. They are indexed by their jid
				// without its domain suffix, so contacts found below can be paired with them by
				// number.
				String number = com.zalrebex.zangi.core.util.PhoneNumbers.stripDomainSuffix(chatData.getJid());
				chatsMap.put(number, chatData);
			}
		}
		List<ZangiContact> contacts = com.zalrebex.zangi.ZangiEngine.getInstance().getContactService()
				.getContactsPage(pattern, 1, true);
		for (ZangiContact contact : contacts) {
			List<ZangiNumber> numbers = contact.getNumbers();
			boolean otherContacts = true;
			for (ZangiNumber number : numbers) {
				// Contact numbers are normalised with the local zip code and without a plus, to
				// the same form as the chat keys; a number in any other form finds no chat.
				String num = com.zalrebex.zangi.core.util.PhoneNumbers.toNumberWithoutPlus(number.getNumber(), zipCode, false);
				if (chatsMap.containsKey(num)) {
					// A chat reached through several numbers or contacts is listed only once, and
					// the last contact set on it wins.
					if (!chatsListWithConratcts.contains(num)) {
						chatsListWithConratcts.add(num);
					}
					Conversation chatData = chatsMap.get(num);
					chatData.setContact(contact);
					chatsMap.put(num, chatData);
					otherContacts = false;
				}
			}
			// A contact with no matching chat goes to the other contacts section.
			if (otherContacts) {
				contactsList.add(contact);
			}
		}
		if (!chatsListWithConratcts.isEmpty()) {
			for (String num : chatsListWithConratcts) {
				Conversation chatData = chatsMap.get(num);
				conversationDataChats.add(chatData);
			}
		}

		// Both sections use the natural ordering of Conversation and ZangiContact.
		Collections.sort(conversationDataChats);
		Collections.sort(contactsList);
		// Each header is added only when its section has entries. For example, with no unmatched
		// contacts the list is [TITLE_CHAT_CONTACTS, chat, chat, TITLE_MESSAGES, message].
		if (!conversationDataChats.isEmpty()) {
			list.add(ContactType.TITLE_CHAT_CONTACTS);
			list.addAll(conversationDataChats);
		}
		if (!contactsList.isEmpty()) {
			list.add(ContactType.TITLE_OTHER_CONTACTS);
			list.addAll(contactsList);
		}
		if (messages.size() > 0) {
			list.add(ContactType.TITLE_MESSAGES);
		}
		list.addAll(messages);
		com.zalrebex.zangi.core.util.Logger.debug(TAG, "SEARCH DURATION = " + (System.currentTimeMillis() - startTime));

		return list;
	}

	/**
	 * Sets the text for a group event message after resolving the sender and the member named in
	 * the message info. Returns without doing anything if any argument is null.
	 */
	public static void setMessageText(Context context, final TextView textView, final ZangiMessage message) {
		if (message == null || context == null || textView == null) {
			return;
		}
		// The viewer counts as the actor when the message is outgoing or its sender contains the
		// username, and as the target when the message info contains the username. In the switch,
		// the actor test is checked before the target test.
		boolean current = !message.isIncoming() || (getUsername() != null && message.getFrom().contains(getUsername()));
		boolean kicked = message.getMsgInfo() != null && getUsername() != null ? message.getMsgInfo().contains(getUsername()) : false;
		final boolean isCurrentUser = current;
		final boolean isKickedUser = kicked;
		final String msgInfoPhone = com.zalrebex.zangi.core.util.PhoneNumbers.addPlusPrefix(message.getMsgInfo());
		String fromPhone = com.zalrebex.zangi.core.util.PhoneNumbers.addPlusPrefix(message.getFrom());
		final WeakReference<TextView> reference = new WeakReference<TextView>(textView);
		final Object rowTag = textView.getTag(); // a list row's message id: a recycled row has another
		// Group creation takes the creator's number from the chat field or from the sender,
		// whichever ViewUtils.firstNonEmpty returns.
		if (message.getMsgType() == ZangiMessage.MessageType.GROUP_CREATE) {
			fromPhone = ViewUtils.firstNonEmpty(message.getChat(), fromPhone);
		}
		final String msgFromPhone = fromPhone;
		// Names are resolved one after the other, the sender first and then the info number, and
		// the text is built only inside the inner callback.
		loadContactName(msgFromPhone, null, new NameCallback() {
			@Override
			public void onNameLoaded(final String fromUserName) {
				loadContactName(msgInfoPhone, null, new NameCallback() {
					@Override
					public void onNameLoaded(String infoUserName) {
						String text = "";
						switch (message.getMsgType()) {
						case JOIN_ROOM:
							if (isCurrentUser) {
								text = String.format(youAddedText, infoUserName);
							} else if (isKickedUser) {
								text = String.format(addedYouText, fromUserName);
							} else {
								text = String.format(memberAddedText,
										fromUserName, infoUserName);
							}
							break;
						case KICK_ROOM:
							// A failed format is logged and leaves the text empty.
							try {
								if (isCurrentUser) {
									text = String
											.format(youKickedText, infoUserName);
								} else if (isKickedUser) {
									text = String
											.format(kickedYouText, fromUserName);
								} else {
									text = String.format(memberKickedText,
											fromUserName, infoUserName);
								}
							} catch (Exception e) {
								com.zalrebex.zangi.core.util.Logger.error(TAG, "KICK_ROOM: " + e);
							}
							break;
						case LEAVE_ROOM:
							if (isCurrentUser) {
								text = youLeftText;
							} else {
								text = String.format(memberLeftText,
										infoUserName);
							}
							break;
						case CHANGE_ROOM:
							if (isCurrentUser) {
								text = youChangedNameText;
							} else {
								text = String.format(memberChangedNameText,
										fromUserName);
							}
							break;
						case CHANGE_ROOM_AVATAR:
							if (isCurrentUser) {
								text = youChangedAvatarText;
							} else {
								text = String.format(memberChangedAvatarText,
										fromUserName);
							}
							break;
						case DELETED_MSG:
							if (isCurrentUser) {
								text = youDeletedMessageText;
							} else {
								text = String.format(deletedMessageText, fromUserName);
							}
							break;
						// Uses the raw message body, not a resolved name.
						case MESSAGE_TYPE_CONTACT_JOIN:
							text = message.getMsg() + " " + justJoinedText;
							break;
						case GROUP_CREATE:
							text = String.format(userCreateGroupText, fromUserName);
							break;
						// Any other type sets empty text, which clears the view.
						default:
							text = "";
							break;
						}
						// Cached names arrive synchronously on the caller's thread, so on the main
						// thread the view is set at once. Names resolved in the background arrive
						// on an executor thread and are posted to the main handler.
						if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
							textView.setText(text);
						} else {
							final String textCopy = text;
							ZangiApplication
									.getMainHandler()
									.post(new Runnable() {
										@Override
										public void run() {
											// The row's current tag is compared with the tag read
											// at the start, so a row recycled for another message
											// while the lookup ran keeps its new text.
											if (java.util.Objects.equals(rowTag, textView.getTag())) textView.setText(textCopy);
										}
									});
						}
					}
				});
			}
		});
	}

	/**
	 * Resolves num to a display name, sets it on view and passes it to callback; either of them
	 * may be null. A number already in the contacts cache is answered at once on the calling
	 * thread, and any other number is looked up on the main executor.
	 */
	public static void loadContactName(String num, TextView view, NameCallback callback) {
        Logger.debug("getContactNameAsync ", new String[] {"getContactNameAsync " + "----------------------------------------------------------------------------" + "start"});
		final String number = com.zalrebex.zangi.core.util.PhoneNumbers.addPlusPrefix(num);
        final ContactsServiceImpl contactService = com.zalrebex.zangi.ZangiEngine.getInstance().getContactService();
        final ProfileServiceImpl profileService = com.zalrebex.zangi.NotificationEngine.getInstance().getProfileService();
        Logger.debug("getContactNameAsync ", "number : ", num, ", num : ", number);
		if (contactService.hasContact(number)) {
			// A cached null contact is a remembered miss, so the profile's display name is used,
			// or failing that the number itself.
			ZangiContact zangiContact = contactService.findContactByNumber(number);
			if (view != null)
				if (zangiContact == null) {
					String name = ViewUtils.firstNonEmpty(ProfileServiceImpl.getDisplayNameOrDefault(profileService.getProfileByJid(number), null), number);
                    Logger.debug("getContactNameAsync ", new String[] { "case 1)  " + "name : " + name });
					view.setText(name);
				} else {
                    Logger.debug("getContactNameAsync ", new String[] { "case 2)  " + "name : " + zangiContact.getName() });
					view.setText(zangiContact.getName());
				}
			if (callback != null)
				if (zangiContact == null) {
					String name = ViewUtils.firstNonEmpty(ProfileServiceImpl.getDisplayNameOrDefault(profileService.getProfileByJid(number), null), number);
					Logger.debug("getContactNameAsync ", new String[] { "case 3)  " + "name : " + name });
					callback.onNameLoaded(name);
				} else {
					Logger.debug("getContactNameAsync ", new String[] { "case 4)  " + "name : " + zangiContact.getName() });
					callback.onNameLoaded(zangiContact.getName());
				}
			return;
		}
		// Not cached yet: resolve the name in the background
		final WeakReference<TextView> viewRef = new WeakReference<TextView>(view);
		// The view and the callback are held through weak references, so a pending lookup does not
		// keep them alive; one that has been collected is skipped.
		final WeakReference<NameCallback> cbRef = new WeakReference<NameCallback>(callback);
		ZangiApplication
				.getMainExecutorService()
				.submit(new Runnable() {
					@Override
					public void run() {
						// Hits and misses are both cached, so the next call for this number takes
						// the synchronous path above.
						ZangiContact zangiContact = contactService.getContactByNumber(number);
						String name = number;
						if (zangiContact != null) {
							name = zangiContact.getName();
							contactService.putContact(number, zangiContact);
						} else {
							contactService.putContact(number, null);
							Profile profile = com.zalrebex.zangi.NotificationEngine.getInstance().getProfileService()
									.getProfileByNumber(number);
							if (profile != null) {
								// A first and last name are joined by a space, a first name alone
								// is used as it is, and otherwise the number stays. For example,
								// first "A" and last "B" give "A B", while a last name with no
								// first name gives the number.
								if (!StringUtils.isEmpty(profile.getFirstName())
										&& !StringUtils.isEmpty(profile.getLastName())) {
									name = profile.getFirstName() + " " + profile.getLastName();
								} else if (!StringUtils.isEmpty(profile.getFirstName())) {
									name = profile.getFirstName();
								}
								com.zalrebex.zangi.NotificationEngine
										.getInstance().getProfileService()
										.putProfile(number, profile);
							} else {
								com.zalrebex.zangi.NotificationEngine.getInstance().getProfileService()
										.putProfile(number, null);
							}
						}
						TextView view = viewRef.get();
						if (view != null) {
							final String finalName = name;
							// The text is set only if the view is still shown when the posted task
							// runs.
							view.post(new Runnable() {

								@Override
								public void run() {
									if (view.isShown()) {
										view.setText(finalName);
									}
								}
							});
						}
						// The callback runs on the executor thread, not on the main thread.
						NameCallback callback = cbRef.get();
						if (callback != null) {
							callback.onNameLoaded(name);
						}
					}
				});
	}
}

package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.gif.GiphyResult;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.services.impl.MessageRepository;
import com.zalrebex.zangi.core.services.impl.MessagingService.FileTransferState;
import com.zalrebex.zangi.core.services.impl.ZangiEventListener;

import java.util.List;
import java.util.Map;

/**
 * Contract for the messaging service. It builds ZangiMessage objects of several kinds and sends
 * text, media, audio and file messages. It takes sent, failed, received and read events, and
 * manages conversations by adding, hiding, pinning, renaming, clearing and deleting them. A
 * MessageRepository listener and a ZangiEventListener notifier are set on it, and GiphyResult
 * objects are added and removed.
 */
public interface MessageService extends ServiceState {

    ZangiMessage createMessage(String id, boolean incoming, String number);

    ZangiMessage createTextMessage(String id, String text, boolean incoming);

    /**
     * Takes the message being forwarded and a map from String keys to Integer values.
     */
    ZangiMessage createForwardedMessage(String id, String text, boolean incoming, Map<String, Integer> forwardUserList, ZangiMessage message);

    /**
     * Builds a message carrying a list of ContactMessageInfo entries and a URL.
     */
    ZangiMessage createContactMessage(String id, ZangiMessage message, List<ContactMessageInfo> infos, String url, boolean incoming);

    ZangiMessage createMessageWithTag(String id, String text, boolean incoming, String tag);

    int getMessageType(ZangiMessage message);

    /**
     * Pairs with getListener, which returns the same MessageRepository type.
     */
    void setListener(MessageRepository listener);

    void onMessageSent(ZangiMessage message);

    void addConversation(Conversation currentConversation);

    void sendMediaMessage(ZangiMessage message);

    void sendAudioMessage(ZangiMessage message);

    void onMessageFailed(ZangiMessage message);

    void sendFileMessage(ZangiMessage message);

    MessageRepository getListener();

    Conversation getCurrentConversation();

    void deleteConversation(String id);

    void addGifResult(GiphyResult listener);

    void onMessageReceived(ZangiMessage zangiMessage);

    void onMessageRead(ZangiMessage message);

    void setNotifier(ZangiEventListener listener);

    void clearConversation(String id);

    /**
     * delivered and read are boxed Booleans, so either can be passed as null.
     */
    void updateMessageStatus(GiphyResult listener, String messageId, Boolean delivered, Boolean read);

    void resetMessages();

    void uploadFile(ZangiMessage message);

    void setMessageCallback(ZangiMessage message, BlockCallback listener);

    void removeConversationEntry(Conversation conversation, GroupChatMember groupMember);
    void updateConversation(Conversation conversation, GroupChatMember member);

    /**
     * Compares two ids passed as strings.
     */
    boolean isSameConversation(String id, String destinationId);

    /**
     * Overloaded: this form takes a conversation and a flag, while the one taking a list of
     * messages is picked when a List is passed.
     */
    void setConversationHidden(Conversation conversation, boolean flag);

    void setConversationTitle(Conversation conversation, String text);

    void updateMessageText(String messageId, String text);

    void removeGifResult(GiphyResult listener);

    void setMessageSaved(String messageId, boolean saved);

    void removeMessagesFor(String number);

    void setMessagesRead(String number, boolean read);

    void setEnabled(boolean enabled);

    void setSyncing(boolean syncing);

    boolean hasMessagesFor(String destination);

    void loadMessages();

    void setConversationPinned(Conversation conversation, boolean pinned);

    void setConversationHidden(List<ZangiMessage> messagesToSend);

    /**
     * The flag comes before the message, unlike most setters here.
     */
    void setMessageSent(boolean flag, ZangiMessage message);

    void setSendingEnabled(boolean enable, String text);

    /**
     * Reports an error for a file transfer with its state, an int id and an error text.
     */
    void notifyMessageError(FileTransferState transfer, int cvstID, String errorDuringUploadingFile);
}

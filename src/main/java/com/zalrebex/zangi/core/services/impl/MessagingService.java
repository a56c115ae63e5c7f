/*
 * Receives chat events from the ZangiWrapper callback, parses their JSON, updates stored message
 * and group state, and reports changes through broadcast Intents, the MessageRepository listener
 * and the notifier. The same singleton builds outgoing text, media, file and group-control
 * messages and sends each one on its own thread; BlockService callbacks drive file uploads and
 * downloads. Resender threads repeat unconfirmed messages and seen receipts with a growing wait. A
 * group-check thread repeats group requests whose pending GroupInfo state has not been cleared by
 * a server result. isActive sets the shared running flag and starts the resender; isConnected
 * clears it.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.MessageType;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.gif.GifImageLoader;
import com.zalrebex.zangi.core.gif.GiphyResult;
import com.zalrebex.zangi.core.gif.PropertyListener;
import com.zalrebex.zangi.core.gif.PropertyStore;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.mute.MuteSetting;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatuses;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.transfer.TransferInfoFetcher;
import com.zalrebex.zangi.core.services.transfer.GroupAvatarTransfer;
import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.services.block.BlockService;
import com.zalrebex.zangi.core.util.AppConfig;
import com.zalrebex.zangi.core.util.DataSaver;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.wrapper.MessageListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessagingService extends BaseService implements PropertyListener, MessageService {
    private static final String logTag = MessagingService.class.getCanonicalName();
    /**
     * Optional UI-side repository that mirrors message changes. Each call into it here is guarded
     * by a null check, so the service keeps working with no screen attached.
     */
    MessageRepository listener;
    /**
     * Receives new-message notifications and per-message status changes. It must be set before a
     * text message that qualifies for a notification arrives, because that path calls it without a
     * null check.
     */
    ZangiEventListener notifier;
    /**
     * Raw bytes of the most recent event that carried binary data, kept before the blurred
     * thumbnail replaces the message's own byte data.
     */
    private byte[] lastByteData;
    /**
     * Raw, unblurred event bytes keyed by message id, filled in handleMessageEvent.
     * clearByteDataCache sets it to null and the next event with bytes creates a fresh map, so
     * readers must expect null.
     */
    HashMap<String,byte[]> byteDataCache = new HashMap<>();
    /**
     * Used by both resender threads instead of the 10-second step while the app is in the
     * background and the backoff has reached its last step.
     */
    private int resendDelayMs = 60000;
    /**
     * Set by isActive and cleared by isConnected. The seen and message resender loops exit when it
     * is false, and startGroupCheck does nothing while it is false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Each resender thread waits on its own Thread object, so notifyResenders wakes one by
     * synchronizing on and notifying the stored reference. The message resender sets its own
     * reference back to null when its loop ends.
     */
    private Thread messageResender = null;
    private Thread pendingResender = null;
    private Thread seenResender = null;
    /**
     * True while a seen resender runs. startSeenResender refuses to start a second one, and the
     * thread clears the flag once the receipt is confirmed or the message is gone.
     */
    private AtomicBoolean seenResending = new AtomicBoolean(false);
    private AtomicBoolean sendingActive = new AtomicBoolean(false);
    /**
     * True while the message resender is running or about to start. The thread clears it when no
     * unconfirmed messages remain, which ends its loop.
     */
    private AtomicBoolean messageResending = new AtomicBoolean(false);
    private boolean pendingFlag = false;

    /**
     * The constructor configures it to read loosely formed server JSON: backslash escapes of any
     * character, raw control characters inside strings and unknown properties are accepted instead
     * of failing.
     */
    private ObjectMapper jsonMapper = null;
    /**
     * Held for a whole GroupCheckThread pass, so two passes started close together run one after
     * the other instead of resending the same group requests in parallel.
     */
    private final Object groupLock = new Object();
    /**
     * GIF downloads are queued with put(remotePath, message). Completion comes back through
     * onPropertyChanged because the constructor registers this service as the loader's listener.
     */
    private PropertyStore gifDownloader = new GifImageLoader();

    /**
     * Serializes bitmap decoding and temp-file writes between download completions and GIF
     * completions, which can arrive on different threads.
     */
    private final Object thumbLock = new Object();
    /**
     * Last typing state actually sent; setSendingEnabled uses it to skip a stop-typing signal when
     * no start was sent.
     */
    private boolean typingActive = false;
    /**
     * Captured once at construction; every broadcast here is sent through this context.
     */
    private Context context = ZangiApplication.getContext();
    /**
     * Taken from the engine at construction, so the engine must be initialized before getInstance
     * is first called.
     */
    private ZangiServiceImpl chatDataService = ZangiEngine.getInstance().getDatabaseService();
    /**
     * Transfers message files by transfer id; TransferInfoFetcher receives this service at
     * construction.
     */
    private BlockService<ZangiMessage, String> fileTransferService;
    /**
     * Runs group avatar transfers for a Conversation.
     */
    private BlockService<Conversation, Long> avatarUploader;

    /**
     * Order matters here. The JSON mapper is configured before the wrapper callback is registered,
     * so no forwarded event meets an unconfigured mapper. Afterwards the instance is published to
     * ServiceHub together with the storage and settings helpers from BaseService.
     */
    public MessagingService() {
        jsonMapper = new ObjectMapper();
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        // From this point every chat event from the wrapper goes through MessageEventForwarder to
        // handleMessageEvent, on whatever thread the wrapper calls it from.
        ZangiWrapper.setMsgCallBack(new MessageEventForwarder(this));
        fileTransferService = new TransferInfoFetcher(this);
        avatarUploader = new GroupAvatarTransfer();
        // Registering as listener routes finished GIF downloads to onPropertyChanged.
        gifDownloader.addListener(this);
        ServiceHub.ServiceAccessor.setMessageService(this);
        ServiceHub.ServiceAccessor.setGifRepository(getUserStorage());
        ServiceHub.ServiceAccessor.setConfigurationService(getSettingsStorage());
        ServiceHub.ServiceAccessor.setAppContext(context);
    }

    /**
     * Returns the raw bytes stored for msgId, or null when nothing was cached or the cache was
     * cleared.
     */
    public byte[] getCachedByteData(String msgId) {
        if (byteDataCache != null) {
            return byteDataCache.get(msgId);
        }
        return null;
    }

    /**
     * After this call getCachedByteData returns null for every id until an event carrying bytes
     * recreates the map.
     */
    public void clearByteDataCache() {
        this.byteDataCache = null;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final MessagingService INSTANCE = new MessagingService();
    }

    public static MessagingService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Zangiwrapper Msg event listener class
     */
    static class MessageEventForwarder implements MessageListener {

        private final MessagingService service;

        /**
         * Only MessagingService can create the forwarder. It holds the service and passes each
         * event to handleMessageEvent unchanged.
         */
        private MessageEventForwarder(MessagingService service) {
            this.service = service;
        }

        @Override
        public void onMessage(MessageEvent messageEvent) {
            service.handleMessageEvent(messageEvent);
        }
    }

    @Override
    public void setNotifier(ZangiEventListener listener) {
        this.notifier = listener;
    }

    @Override
    public void setListener(MessageRepository listener) {
        this.listener = listener;
    }

    @Override
    public MessageRepository getListener() {
        return this.listener;
    }

    /**
     * Only disabling has an effect, which is to run notifyResenders; enabling does nothing here.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) notifyResenders();
    }

    /**
     * Called when resending of unsent items
     */
    @Override
    public void resetMessages() {
        // Wakes the resend threads first, then starts a group-check pass, which returns at once
        // unless the service is running.
        notifyResenders();
        startGroupCheck();
    }

    /**
     * Re-sends the online status if an earlier attempt was deferred, then wakes each resender so
     * it skips the rest of its current wait. When the message resender thread is gone, the flag is
     * reset so startMessageResender can create a new thread, which it does only if unconfirmed
     * messages exist.
     */
    private void notifyResenders() {
        // loadMessages stores this flag as true when it could not send while unregistered.
        if (getSettingsStorage().getBoolean("DELIVERED_ONLINE_STATUS", false))
            loadMessages();
        if (seenResender != null) {
            // notify is legal only while holding the monitor. The thread waits on itself, so this
            // cuts its current wait short.
            synchronized (seenResender) {
                seenResender.notify();
            }
            Logger.d(logTag, "resend threads notified");
        }

        if (pendingResender != null) {
            synchronized (pendingResender) {
                pendingResender.notify();
            }
            Logger.d(logTag, "resend threads notified");
        }

        if (messageResender != null) {
            synchronized (messageResender) {
                messageResender.notify();
            }
            Logger.d(logTag, "resend threads notified");
        } else {
            // startMessageResender refuses to start while this flag is true, so a stale true would
            // block all resending.
            messageResending.set(false);
            startMessageResender();
        }

    }

    /**
     * Dispatches one chat event. Instant events (seen, online status, typing, group create or
     * info) and their results are handled and return early. Every other event is parsed as a
     * ZangiMessage and routed by type, either into a status update for an outgoing message or into
     * the full handling of a new incoming text message.
     */
    public void handleMessageEvent(MessageEvent messageEvent) {
        // Roster, presence and end events, and events without a type, are ignored.
        if (messageEvent == null || messageEvent.getEventType() == null
                || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_ROSTER)
                || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE)
                || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_END)) {
            return;
        }
        RtmpEventType eventType = messageEvent.getEventType();
        Logger.d(logTag, "!!!!!Message type = " + eventType);
        Logger.d(logTag, "!!!!!MessageEvent from server " + messageEvent.getMessage());
        if (eventType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {
            try {
                // Runs for every instant event before its InstantMessage parse and acts only on
                // group create and info types. If it throws, the catch below skips the rest of the
                // handling for this event.
                processGroupInstMessage(messageEvent);
                InstantMessage instantMessage = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                });
                // The InstMessageType decides the meaning: a seen receipt, an online-status
                // update, or typing from the peer of the open chat.
                if (messageEvent.getInstMessageType().equals(MessageType.ZLMessage_SEEN)) {
                    processSeen(instantMessage);
                } else if (messageEvent.getInstMessageType().equals(MessageType.ZLUser_ONLINESTATUS)) {
                    if (listener != null) {
                        listener.saveInstantMessage(instantMessage);
                    }
                    Intent intent = new Intent("com.simusamobi.voip.INST_MESSAGES_RECEIVED");
                    intent.putExtra("com.simusamobi.voip.INST_MESSAGE_OBJECT", instantMessage);
                    context.sendBroadcast(intent);
                } else if (!StringUtils.isEmpty(getCurrentChatJid()) && instantMessage != null
                        && !StringUtils.isEmpty(instantMessage.getFrom()) && (getCurrentChatJid().startsWith(instantMessage.getFrom())
                        || !StringUtils.isEmpty(instantMessage.getAlias()) && getCurrentChatJid().startsWith(instantMessage.getAlias()))) {
                    // Typing is shown only for the open chat, whose jid must start with the
                    // sender's from or, failing that, its alias. For example, an open chat "12345"
                    // matches from "12345" but not from "999". Other instant types from that peer
                    // still send this Intent, without a typing extra.
                    Intent intent = new Intent("com.simusamobi.voip.INST_MESSAGES_RECEIVED");
                    if (messageEvent.getInstMessageType().equals(MessageType.ZLMessage_COMPOSING)) {
                        if (listener != null) {
                            listener.clearOld(1);
                        }
                        intent.putExtra("com.simusamobi.voip.typing", 1);
                    } else if (messageEvent.getInstMessageType().equals(MessageType.ZLMessage_PAUSED)) {
                        if (listener != null) {
                            listener.clearOld(0);
                        }
                        intent.putExtra("com.simusamobi.voip.typing", 0);
                    }
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                Logger.e(logTag, e.getMessage(), e);
            }
            // Instant events end here so they are never parsed as ZangiMessage.
            return;
        }
        if (eventType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {
            try {
                // Only seen results are parsed here. All results then go to
                // processGroupResultMessage, which ignores non-group types.
                if (messageEvent.getInstMessageType().equals(MessageType.ZLMessage_SEEN)) {
                    processSeenResult(jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    }));
                }
                processGroupResultMessage(messageEvent);
            } catch (Exception e) {
                Logger.e(logTag, e.getMessage(), e);
            }
            return;
        }
        ZangiMessage message;
        String from;
        try {
            message = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiMessage>() {
            });
            // Saved before the group split below, so the delivery reply for a group message
            // carries the full sender string including the chat part.
            from = message.getFrom();
            // Incoming text is addressed to the local user, and chat is derived from the sender. A
            // single chat uses from; a group sender "111/222" becomes from "111" and chat "222".
            // Other base types are dropped without any reply.
            if (eventType.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE)) {
                message.setTo(getOwnUsername());
                switch (message.getBaseType()) {
                    case SINGLE_CHAT:
                        message.setChat(message.getFrom());
                        break;
                    case GROUP_CHAT:
                        if (message.getFrom() != null && message.getFrom().contains("/")) {
                            String sender = message.getFrom().split("/")[0];
                            message.setChat(message.getFrom().split("/")[1]);
                            message.setFrom(sender);
                        }
                        break;
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            Logger.e(logTag, "MALFORMED MESSAGE", e);
            Logger.e(logTag, e.getMessage(), e);
            Logger.e(logTag, e.toString(), e);
            // When parsing fails, the id and sender are scraped from the raw text and a delivery
            // reply still goes out, so the sender gets a confirmation even though nothing is
            // stored.
            String msgId = ZangiMessage.tryToFindMsgId(messageEvent.getMessage());
            String sender = ZangiMessage.tryToFindFrom(messageEvent.getMessage());
            if (msgId != null && sender != null) {
                ZangiMessage deliveryReply = new ZangiMessage();
                deliveryReply.setMsgId(msgId);
                deliveryReply.setFrom(sender);
                sendDeliveryReply(deliveryReply);
            }
            return;
        }
        // Looked up by the incoming id. For status events it is our outgoing copy; for new text it
        // marks a duplicate.
        ZangiMessage storedMessage = getUserStorage().findMessage(message.getMsgId());
        byte[] byteData = messageEvent.getByteData();
        ZangiContact contact = null;
        // The raw bytes go into the cache. The message itself gets a blurred copy (radius 5)
        // re-encoded as JPEG at quality 50, and it is saved even when decoding failed.
        if (byteData != null) {
            Bitmap thumbnail = null;
            try {
                Bitmap original = BitmapFactory.decodeByteArray(messageEvent.getByteData(), 0, messageEvent.getByteData().length);
                lastByteData = messageEvent.getByteData();
                if (this.byteDataCache == null) {
                    this.byteDataCache = new HashMap<>();
                }
                this.byteDataCache.put(message.getMsgId(), lastByteData);
                thumbnail = ImageUtils.blurBitmap(original, 5);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                message.setByteData(stream.toByteArray());
                thumbnail.recycle();
                original.recycle();
            } catch (Exception ignored) {
                // an undecodable thumbnail is skipped
            }
            int aspect = ImageUtils.getImageOrientation(thumbnail);
            if (aspect != -1) {
                message.setAspectRatio(aspect);
            }
            getUserStorage().saveMessage(message);
        } else {
            // Without binary data, any byte data parsed from the JSON is cleared.
            message.setByteData(null);
        }
        switch (eventType) {
            // Server answer to a status check of our message. A value of 1 means it reached the
            // server and raises local status to 2 if lower. A value of 0 asks for a resend, except
            // for a file message whose local status is below -1. Any other value does nothing.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS: {
                if (storedMessage == null) {
                    break;
                }
                int msgStatus = message.getMsgStatus();
                Logger.d(logTag, "!!!!!Status from server " + msgStatus);
                if (msgStatus == 1) {
                    if (storedMessage.getMsgStatus() < 2) {
                        storedMessage.setStatus(2);
                        storedMessage.setDelivered(true);
                        getUserStorage().updateMessage(storedMessage);
                        broadcastChatUpdate(storedMessage);
                    }
                    break;
                }
                if (msgStatus == 0 && storedMessage.isFileMessage() && storedMessage.getMsgStatus() < -1 || msgStatus != 0) {
                    break;
                }
                if (storedMessage.isFileMessage()) {
                    // A resent file message must point at its uploaded copy, whose remote path is
                    // "from/msgId".
                    storedMessage.setFileRemotePath(storedMessage.getFrom() + "/" + storedMessage.getMsgId());
                }
                // Resent only while registered with the server.
                if (getMessageStorage().isRegistered()) {
                    sendMessageAsync(storedMessage);
                }
                Logger.d(logTag, "!!!!!Send again " + storedMessage.toJson());
                break;
            }
            // The server accepted our message. Edit and delete control rows are removed once
            // acknowledged, thumbnail placeholders are left alone, and status becomes 2 unless it
            // is already higher.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                if (storedMessage != null) {
                    // Re-reads the row by id so the type check uses the currently stored type.
                    ZangiMessage current = getUserStorage().findMessage(storedMessage.getMsgId());
                    if (current != null && (current.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)
                            || current.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                        getUserStorage().removeMessageById(storedMessage.getMsgId());
                        return;
                    }
                    if (storedMessage.isThumbnailMessage()) {
                        return;
                    }
                    if (storedMessage.getMsgStatus() <= 2) {
                        storedMessage.setStatus(2);
                        storedMessage.setDelivered(true);
                        getUserStorage().updateMessage(storedMessage);
                        broadcastChatUpdate(storedMessage);
                    }
                }
                break;
            // Same checks as the server acknowledgement, but status is raised only to 1 and only
            // from 1 or below, so a message already at 2 or more keeps its status.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_RECIEVED:
                if (storedMessage != null) {
                    ZangiMessage current = getUserStorage().findMessage(storedMessage.getMsgId());
                    if (current != null && (current.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)
                            || current.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                        getUserStorage().removeMessageById(storedMessage.getMsgId());
                        return;
                    }
                    if (storedMessage.isThumbnailMessage()) {
                        return;
                    }
                    if (storedMessage.getMsgStatus() <= 1) {
                        storedMessage.setStatus(1);
                        getUserStorage().updateMessage(storedMessage);
                        broadcastChatUpdate(storedMessage);
                    }
                }
                break;
            // Ends wrapper processing of the message id. Our own outgoing single-chat message
            // becomes status 3, delivered and read. Group messages only refresh the UI, because
            // their per-member state lives in MessageStatusInfo rows. Events about stored incoming
            // messages are ignored.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE: {
                if (storedMessage != null && storedMessage.isIncoming()) {
                    break;
                }
                ZangiWrapper.messageProcessEnd(message.getMsgId());
                if (storedMessage != null) {
                    if (!storedMessage.isGroup()) {
                        storedMessage.setUnread(false);
                        storedMessage.setDelivered(true);
                        storedMessage.setStatus(3);
                        getUserStorage().updateMessage(storedMessage);
                    }
                    broadcastChatUpdate(storedMessage);
                }
                break;
            }
            // Delivery receipt. For a group, the member is the part of from before "/" ("222/333"
            // gives "222"). The local user's own echo is skipped. Otherwise the member's row is
            // created, or raised to 3 unless it already shows 3 or 4. A single-chat message is set
            // to status 3, delivered and read.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED: {
                if (storedMessage != null) {
                    if (storedMessage.isThumbnailMessage()) {
                        return;
                    }
                    if (storedMessage.isGroup()) {
                        if (message.getFrom() != null && message.getFrom().contains("/")) {
                            String member = message.getFrom().substring(0, message.getFrom().indexOf("/"));
                            if (!member.equals(getOwnUsername())) {
                                MessageStatusInfo info = getUserStorage().getMessageStatusInfo(storedMessage.getMsgId(), member);
                                if (info != null) {
                                    if (info.getMsgStatus() != 3 && info.getMsgStatus() != 4) {
                                        getUserStorage().updateMessageStatusInfo(new MessageStatusInfo(storedMessage.getMsgId(), storedMessage.getChat(), member,
                                                3, System.currentTimeMillis()));
                                    }
                                } else {
                                    getUserStorage().saveMessageStatusInfo(new MessageStatusInfo(storedMessage.getMsgId(), storedMessage.getChat(), member, 3,
                                            System.currentTimeMillis()));
                                }
                                storedMessage.setStatus(3);
                                storedMessage.setUnread(false);
                                storedMessage.setDelivered(true);
                                getUserStorage().updateMessage(storedMessage);
                            }
                        }
                    } else {
                        storedMessage.setStatus(3);
                        storedMessage.setUnread(false);
                        storedMessage.setDelivered(true);
                        getUserStorage().updateMessage(storedMessage);
                    }
                    broadcastChatUpdate(storedMessage);
                }
                // Wrapper processing of the id is ended even when no stored message matched.
                ZangiWrapper.messageProcessEnd(message.getMsgId());
                break;
            }
            case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE: {
                // The delivery reply goes out before any filtering, so fake, duplicate, own-group
                // and edit messages are all acknowledged too.
                ZangiMessage deliveryReply = new ZangiMessage();
                deliveryReply.setMsgId(message.getMsgId());
                deliveryReply.setFrom(from);
                sendDeliveryReply(deliveryReply);
                // A missing type becomes plain text with a fixed "not supported" body, and
                // OLD_CONTACT is shown as text.
                if (message.getMsgType() == null) {
                    message.setMsgInfo("");
                    message.setMsgType(ZangiMessage.MessageType.TXT.toString());
                    message.setMsg("This message not supported :(");
                } else if (message.getMsgType() == ZangiMessage.MessageType.OLD_CONTACT) {
                    message.setMsgType(ZangiMessage.MessageType.TXT.toString());
                }
                if (message.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    deliveryReply.setMsgType("FAKE");
                }
                // FAKE messages stop here after being acknowledged.
                if (message.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    return;
                }
                String senderNumber = PhoneNumbers.normalize(message.getFrom());
                boolean alreadyStored = storedMessage != null;
                // A message whose id is already stored is a redelivery and is neither stored nor
                // notified again.
                if (alreadyStored) {
                    return;
                }
                message.setIncoming(true);
                ZangiApplication.isDeviceScreenOn();
                boolean showNotification;
                // Notify unless the listener reports the chat as blocked; with no listener
                // attached the default is to notify. Mute is applied later.
                if (listener != null) {
                    showNotification = !listener.isChatBlocked(message.getChat());
                } else {
                    showNotification = true;
                }
                // Where the file will be downloaded from: a GIF keeps its remote path, and any
                // other file uses "sender/msgId", for example "111/msgId42".
                if (message.isFileMessage()) {
                    if (message.isGif()) {
                        message.setExtra(message.getFileRemotePath());
                    } else {
                        message.setExtra(senderNumber + "/" + message.getMsgId());
                    }
                }
                Logger.d(logTag, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + showNotification);
                // Unread mirrors the notification decision made so far, before the mute check.
                message.setUnread(showNotification);
                boolean isGroupMessage = ZangiMessage.MessageBaseType.GROUP_CHAT.equals(message.getBaseType());
                boolean fromMe;
                // fromMe is a substring test of the sender against the local username. The local
                // user's own group messages are dropped below, after the group flag is set.
                if (isGroupMessage) {
                    String chat = message.getChat();
                    fromMe = message.getFrom().contains(getOwnUsername());
                    Conversation groupConversation = chatDataService.getConversationByJid(chat);
                    if (fromMe && message.getMsgTypeOrdinal() == 9 && groupConversation == null) {
                        return;
                    }
                } else {
                    fromMe = false;
                }
                message.setGroup(isGroupMessage);
                if (isGroupMessage && fromMe) {
                    return;
                }
                // The replied-to message is attached as an object and repId is cleared before
                // storing.
                if (message.getRepId() != null && !message.getRepId().isEmpty()) {
                    message.setReplyMessage(getUserStorage().findMessage(message.getRepId()));
                    message.setRepId("");
                }
                // An edit or delete changes the message named by rel and returns without storing a
                // new row or notifying. Nothing happens when that message or its conversation is
                // missing locally.
                if (message.getRel() != null && (message.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)
                        || message.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                    ZangiMessage original = getUserStorage().findMessage(message.getRel());
                    if (original == null) {
                        return;
                    }
                    Conversation originalConversation = getUserStorage().getConversationByJid(original.getChat());
                    if (originalConversation == null) {
                        return;
                    }
                    // An edit replaces the text, drops cached extras and the image URL, and resets
                    // the layout and link/smile measures to -1, the same values a new message gets
                    // below.
                    if (message.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)) {
                        original.setEdited(true);
                        original.setMsg(message.getMsg());
                        original.setExtra(null);
                        original.setImageUrl(null);
                        getUserStorage().clearMessageExtras(message.getRel());
                        if (original.getZangiMessageInfo() != null) {
                            original.getZangiMessageInfo().setWidth(-1.0F);
                            original.getZangiMessageInfo().setlWidth(-1.0F);
                            original.getZangiMessageInfo().setHasLink(-1);
                            original.getZangiMessageInfo().setHasSmile(-1);
                            getUserStorage().updateMessageInfo(original.getZangiMessageInfo());
                        }
                        getUserStorage().updateMessageRecord(original);
                        if (listener != null) {
                            listener.retryMessage(original);
                        }
                        getUserStorage().notifyMessageEdited(original);
                    } else {
                        // A delete turns the original into type 24 with an empty body and takes
                        // over the delete's msgInfo. An already deleted message is left alone.
                        if (ZangiMessage.MessageType.DELETED_MSG.equals(original.getMsgType())) {
                            return;
                        }
                        original.setMsgTypeByInt(24);
                        original.setMsgInfo(message.getMsgInfo());
                        original.setMsg("");
                        getUserStorage().updateMessageRecord(original);
                        if (listener != null) {
                            listener.deleteMessage(original);
                        }
                    }
                    // The chat list is refreshed only when the changed message is the
                    // conversation's last one.
                    ZangiMessage lastMessage = getUserStorage().getLastMessage(originalConversation.getJid());
                    if (lastMessage != null && lastMessage.getMsgId().equals(message.getRel())) {
                        broadcastChatUpdate(lastMessage);
                    }
                    return;
                }
                // Images, videos and voice get a LiveDuration. Voice also gets its waveform from
                // msgInfo; msgInfo shorter than 2 bytes gives an empty waveform.
                switch (message.getMsgType()) {
                    case VIDEO:
                    case IMAGE:
                        message.setLiveDuration(createLiveDuration(message.getMsgId()));
                        break;
                    case VOICE:
                        if (message.getMsgInfo().getBytes().length < 2) {
                            message.setByteData(PhoneNumbers.emptyWaveform());
                        } else {
                            message.setByteData(PhoneNumbers.decodeWaveform(message.getMsgInfo()));
                        }
                        message.setLiveDuration(createLiveDuration(message.getMsgId()));
                        break;
                    default:
                        break;
                }
                // Layout and link/smile values start at -1, and the info row is saved before the
                // message is prepared.
                ZangiMessageInfo messageInfo = new ZangiMessageInfo();
                messageInfo.setHasSmile(-1);
                messageInfo.setHasLink(-1);
                messageInfo.setMsgId(message.getMsgId());
                messageInfo.setlWidth(-1.0F);
                messageInfo.setWidth(-1.0F);
                getUserStorage().saveMessageInfo(messageInfo);
                message.setZangiMessageInfo(messageInfo);
                // Sets to and shifts time by the server offset. It returns null when msgId is
                // null, and the mute lookup below then gets a null jid.
                Conversation conversation = prepareMessage(message);
                if (conversation == null) {
                    Logger.e(logTag, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!"
                            + Thread.currentThread().getStackTrace()[0].getLineNumber());
                }
                MuteSetting muteSetting = ZangiEngine.getInstance().getMuteService().getMuteInfoForNumber(conversation == null ? null : conversation.getConversationJid());
                if (muteSetting != null && muteSetting.isMuted()) {
                    showNotification = false;
                }
                // Applies group side effects (joins, leaves, renames, avatar changes, kicks) and
                // returns the same object.
                final ZangiMessage receivedMessage = processGroupMessage(message);
                MsgNotification notification = new MsgNotification();
                String displayNumber;
                // The literal sender "voip" gets a fixed label; any other sender is formatted as a
                // number.
                if (receivedMessage.getFrom().equalsIgnoreCase("voip")) {
                    displayNumber = "Example Calling";
                } else {
                    displayNumber = PhoneNumbers.formatNumber(receivedMessage.getFrom());
                }
                if (getAccountStorage() != null) {
                    contact = getAccountStorage().getContactByNumber(displayNumber);
                }
                // A group notification uses the conversation's name and jid, or empty strings when
                // the conversation is missing locally.
                if (receivedMessage.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT) {
                    Conversation notificationConversation = getUserStorage().getConversationByJid(receivedMessage.getChat());
                    notification.setGroup(true);
                    if (notificationConversation != null) {
                        notification.setTitle(notificationConversation.getDisplayName());
                        notification.setChatJid(notificationConversation.getJid());
                        notification.setNumber(notificationConversation.getDisplayNumber());
                    } else {
                        notification.setTitle("");
                        notification.setChatJid("");
                        notification.setNumber("");
                    }
                } else {
                    notification.setGroup(false);
                    notification.setChatJid(receivedMessage.getFrom());
                    // A display number that does not parse as a long (toLong gives -1) is used as
                    // the title directly. A numeric one is replaced by the contact's name when a
                    // contact is found.
                    if (StringUtils.toLong(displayNumber, -1L) == -1L) {
                        notification.setTitle(displayNumber);
                    } else {
                        notification.setTitle(contact == null ? displayNumber : contact.getName());
                    }
                    notification.setNumber(displayNumber);
                }
                // Set again after both branches, so a group notification also carries the sender's
                // display number rather than the group's.
                notification.setNumber(displayNumber);
                notification.setText(receivedMessage.getMsg());
                // Media types replace the text with a localized description: 1 and 19 image or
                // GIF, 2 and 20 video, 3 location, 4 audio, 5 sticker, 6 file. Other types keep
                // the message text.
                switch (receivedMessage.getMsgTypeOrdinal()) {
                    case 1:
                    case 19:
                        if (receivedMessage.isGif()) {
                            notification.setText(context.getString(R.string.send_gif_message));
                        } else {
                            notification.setText(context.getString(R.string.send_image_message));
                        }
                        break;
                    case 2:
                    case 20:
                        notification.setText(context.getString(R.string.send_video_message));
                        break;
                    case 3:
                        notification.setText(context.getString(R.string.send_location_message));
                        break;
                    case 4:
                        notification.setText(context.getString(R.string.send_audio_message));
                        break;
                    case 5:
                        notification.setText(context.getString(R.string.send_sticker));
                        break;
                    case 6:
                        notification.setText(context.getString(R.string.send_file_message));
                        break;
                    default:
                        break;
                }
                // Type 3 is stored and broadcast on the main-thread executor; the other branches
                // broadcast directly.
                if (receivedMessage.getMsgTypeOrdinal() == 3) {
                    Runnable storeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            getUserStorage().storeMessage(receivedMessage);
                            broadcastReceivedMessage(receivedMessage);
                        }
                    };
                    ZangiApplication.getMainThreadExecutor().execute(storeRunnable);
                } else if (receivedMessage.isThumbnailMessage()) {
                    if (getUserStorage().findMessage(receivedMessage.getRel()) != null) {
                        getUserStorage().removeMessageById(receivedMessage.getMsgId());
                        return;
                    }
                    if (!StringUtils.isEmpty(receivedMessage.getMsgInfo())) {
                        receivedMessage.createThumbnailFromBase64(receivedMessage.getMsgInfo(), receivedMessage);
                    } else {
                        receivedMessage.createThumbnailFromByteData(receivedMessage.getByteData(), receivedMessage);
                    }
                    broadcastReceivedMessage(receivedMessage);
                } else if (receivedMessage.isFileMessage()) {
                    ZangiMessage fileMessage = new ZangiMessage();
                    fileMessage.setFrom(receivedMessage.getFrom());
                    fileMessage.setTo(receivedMessage.getTo());
                    fileMessage.setMsgId(receivedMessage.getMsgId());
                    fileMessage.setRel(receivedMessage.getRel());
                    fileMessage.setChat(receivedMessage.getChat());
                    fileMessage.setIncoming(receivedMessage.isIncoming());
                    fileMessage.setTime(receivedMessage.getTime());
                    fileMessage.setMsg(receivedMessage.getMsg());
                    fileMessage.setMsgTypeByInt(receivedMessage.getMsgTypeOrdinal());
                    fileMessage.setMsgInfo(receivedMessage.getMsgInfo());
                    fileMessage.setFileSize(receivedMessage.getFileSize());
                    fileMessage.setStatus(ZangiMessage.STATUS_NOT_DOWNLOADED);
                    fileMessage.setUnread(receivedMessage.isUnread());
                    fileMessage.setExtra(receivedMessage.getExtra());
                    if (receivedMessage.getExt() != null) {
                        fileMessage.setExt(receivedMessage.getExt());
                        fileMessage.setFileRemotePath(receivedMessage.getFileRemotePath());
                    }
                    fileMessage.setLiveDuration(receivedMessage.getLiveDuration());
                    fileMessage.setZangiMessageInfo(receivedMessage.getZangiMessageInfo());
                    boolean replacesThumbnail = false;
                    ZangiMessage thumbnailMessage = findThumbnailMessage(fileMessage);
                    if (thumbnailMessage != null) {
                        replacesThumbnail = true;
                        getUserStorage().removeMessageById(thumbnailMessage.getMsgId());
                        showNotification = false;
                    }
                    switch (fileMessage.getMsgType()) {
                        case VIDEO:
                        case IMAGE:
                            // The preview is built only when there was no thumbnail placeholder,
                            // since that placeholder already showed one.
                            if (!replacesThumbnail) {
                                if (!StringUtils.isEmpty(receivedMessage.getMsgInfo())) {
                                    fileMessage.createThumbnailFromBase64(receivedMessage.getMsgInfo(), receivedMessage);
                                    fileMessage.setAspectRatio(receivedMessage.getAspectRatio());
                                    break;
                                }
                                fileMessage.createThumbnailFromByteData(receivedMessage.getByteData(), receivedMessage);
                                fileMessage.setAspectRatio(receivedMessage.getAspectRatio());
                            }
                            break;
                        default:
                            break;
                    }
                    getUserStorage().updateMessage(fileMessage);
                    if (!replacesThumbnail) {
                        broadcastReceivedMessage(fileMessage);
                    } else {
                        notifyMessageReplaced(thumbnailMessage, fileMessage);
                    }
                    Logger.d(logTag, "!!!!!Network type" + ZangiEngine.getInstance().getNetworkService().getNetworkType());
                    // With data saver on, every file type except voice is marked failed-low-data
                    // instead of downloading. Voice always goes on to the permission check and the
                    // download.
                    if (DataSaver.isEnabled()
                            && !fileMessage.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                        onFileLoadFailedLowData(fileMessage);
                        Logger.e(logTag, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                    } else {
                        onMessageSent(fileMessage);
                    }
                } else {
                    broadcastReceivedMessage(receivedMessage);
                }
                // Notifies only after storage and broadcast, and only if blocking, mute or a
                // replaced thumbnail has not turned it off.
                if (showNotification && !alreadyStored) {
                    notifier.onMessageNotification(notification, receivedMessage);
                }
                // The badge Intent is sent for every new text message that reaches this point.
                context.sendBroadcast(new Intent("com.simusamobi.voip.ScreenTabSms.badge"));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles a peer's seen receipt for our message. Status rises to 3 first, regardless of
     * settings. With SHOW_SEEN on, group messages also get the member's row set to 4. The message
     * is then marked seen once, with storage, listener and an INST_SEEN broadcast updated
     * together.
     */
    private void processSeen(InstantMessage instantMessage) {
        ZangiMessage storedMessage = getUserStorage().findMessage(instantMessage.getMsgId());
        if (storedMessage == null) {
            return;
        }
        if (storedMessage.getMsgStatus() < 3) {
            storedMessage.setStatus(3);
            storedMessage.setDelivered(true);
            getUserStorage().updateMessage(storedMessage);
            broadcastChatUpdate(storedMessage);
        }
        if (!getSettingsStorage().getBoolean("SHOW_SEEN", true)) {
            return;
        }
        if (storedMessage.isGroup() && instantMessage.getFrom() != null) {
            // The member is the part before "/"; a from without "/" is used whole.
            String member = instantMessage.getFrom().split("/")[0];
            if (!getOwnUsername().equals(member)) {
                MessageStatusInfo info = getUserStorage().getMessageStatusInfo(storedMessage.getMsgId(), member);
                if (info != null) {
                    if (info.getMsgStatus() != 4) {
                        getUserStorage().updateMessageStatusInfo(new MessageStatusInfo(storedMessage.getMsgId(), storedMessage.getChat(), member, 4,
                                System.currentTimeMillis()));
                    }
                } else {
                    getUserStorage().saveMessageStatusInfo(new MessageStatusInfo(storedMessage.getMsgId(), storedMessage.getChat(), member, 4,
                            System.currentTimeMillis()));
                }
            }
        }
        // Marking happens once; a repeated receipt only updates the status and member rows above.
        if (storedMessage.isSeen()) {
            return;
        }
        getUserStorage().markMessageSeen(storedMessage.getFrom(), storedMessage.getMsgId());
        storedMessage.setSeen(true);
        if (listener != null) {
            listener.markMessageDelivered(storedMessage);
        }
        Intent intent = new Intent("com.simusamobi.voip.INST_SEEN");
        intent.putExtra("com.simusamobi.voip.c_jid", storedMessage.getChat());
        intent.putExtra("msgId", storedMessage.getMsgId());
        context.sendBroadcast(intent);
    }

    /**
     * Handles the server's confirmation of a seen receipt this device sent. With SHOW_SEEN on and
     * the message stored, it is marked seen-delivered by sender and id, and listener and UI are
     * refreshed.
     */
    private void processSeenResult(InstantMessage instantMessage) {
        if (!getSettingsStorage().getBoolean("SHOW_SEEN", true)) {
            return;
        }
        ZangiMessage storedMessage = getUserStorage().findMessage(instantMessage.getMsgId());
        if (storedMessage == null) {
            return;
        }
        String from = instantMessage.getFrom();
        String msgId = instantMessage.getMsgId();
        if (from != null && msgId != null) {
            getUserStorage().markSeenDelivered(from, msgId);
            storedMessage.setSeen(true);
            if (listener != null) {
                listener.markMessageDelivered(storedMessage);
            }
            Intent intent = new Intent("com.simusamobi.voip.INST_SEEN");
            intent.putExtra("com.simusamobi.voip.c_jid", storedMessage.getChat());
            intent.putExtra("msgId", storedMessage.getMsgId());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Acts on group messages only. It requests group info when the stored title is empty, then
     * applies the membership change the type ordinal describes: 8 invite, 9 leave, 11 avatar, 12
     * rename, 13 kick. The local user's own text returns early. The conversation must exist
     * locally.
     */
    private ZangiMessage processGroupMessage(ZangiMessage zangiMessage) {
        if (zangiMessage.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) {
            String chat = zangiMessage.getChat();
            boolean fromMe = zangiMessage.getFrom().contains(getOwnUsername());
            Conversation zangiConversation = chatDataService.getConversationByJid(chat);
            String groupName = zangiConversation.getGroupInfo().getTitle();
            // Marking INFO_NEEDED before sending lets GroupCheckThread repeat the request until an
            // info event clears the state.
            if (groupName == null || groupName.equals("")) {
                GroupInfo groupInfo = zangiConversation.getGroupInfo();
                Logger.d(logTag, "Group INFO needed gr_name=" + groupInfo.getGroupId());
                groupInfo.addState(GroupInfo.State.INFO_NEEDED);
                chatDataService.saveGroupInfo(groupInfo);
                sendGroupInfo(zangiConversation);
            }
            // The local user's own leave broadcasts the leave and returns when at most one member
            // remains; otherwise handling continues below.
            if (fromMe && zangiMessage.getMsgTypeOrdinal() == 9) {
                broadcastGroupIntent(chat, "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM");
                Conversation leftConversation = chatDataService.getConversationByJid(chat);
                if (listener != null) {
                    listener.saveChatTitle(leftConversation, "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM");
                }
                if (leftConversation.getGroupInfo().getMembers().size() <= 1) {
                    return zangiMessage;
                }
            } else if (fromMe && zangiMessage.getMsgTypeOrdinal() == 0) {
                return zangiMessage;
            }

            // The alias uses the contact name first, then the profile's first and last name, then
            // the first name alone, then "+" followed by the number.
            String alias;
            ZangiContact zangiContact = ZangiEngine.getInstance().getContactsService().getContactByNumber(zangiMessage.getFrom());
            if (zangiContact != null) {
                alias = zangiContact.getName();
            } else {
                Profile zangiProfile = ZangiEngine.getInstance().getProfileService().getProfileByNumber(zangiMessage.getFrom());
                if (zangiProfile != null) {
                    if (!StringUtils.isEmpty(zangiProfile.getFirstName()) && !StringUtils.isEmpty(zangiProfile.getLastName())) {
                        alias = zangiProfile.getFirstName() + " " + zangiProfile.getLastName();
                    }else if (!StringUtils.isEmpty(zangiProfile.getFirstName())) {
                        alias = zangiProfile.getFirstName();
                    }
                    else {
                        alias = "+" + zangiMessage.getFrom();
                    }
                } else {
                    alias = "+" + zangiMessage.getFrom();
                }
            }

            String inviteeAlias = "";
            // For an invite, the invitee alias is the contact's first E.164 number, or "+"
            // followed by the raw msgInfo when no contact matches. isMe checks whether it contains
            // the local username.
            if (zangiMessage.getMsgTypeOrdinal() == 8) {
                ZangiContact zangiContact2 = ZangiEngine.getInstance().getContactsService().getContactByNumber(zangiMessage.getMsgInfo());
                inviteeAlias = zangiContact2 != null ? String.valueOf(zangiContact2.getNumbers().get(0).getE164Number()) : "+" + zangiMessage.getMsgInfo();
            }

            boolean isMe = inviteeAlias.contains(getOwnUsername());
            // Another user's leave removes the member named in msgInfo; the local user's own leave
            // skips the removal.
            if (zangiMessage.getMsgTypeOrdinal() == 9) {
                if (!fromMe) {
                    zangiConversation.getGroupInfo().removeMember(new GroupChatMember(zangiMessage.getMsgInfo(), GroupChatMember.GroupMemberRole.GROUP_USER));
                    chatDataService.saveGroupInfo(zangiConversation.getGroupInfo());
                }
                Logger.d(logTag, "Group LEAVE room needed gr_name=" + zangiConversation.getGroupInfo().getTitle());
                if (listener != null) {
                    listener.saveChatTitle(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM");
                }
                broadcastConversationEvent(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM");
            } else if (zangiMessage.getMsgTypeOrdinal() == 8) {
                // The join notice is added only when the invite names the local user and no member
                // record is stored for this group.
                if (zangiMessage.getMsgInfo().contains(getOwnUsername()) && !getUserStorage().isGroupMemberStored(zangiConversation.getJid())) {
                    sendGroupJoinNotice(zangiMessage, zangiConversation.getJid());
                }
                if (!fromMe) {
                    zangiConversation.getGroupInfo().addMember(new GroupChatMember(zangiMessage.getMsgInfo(), GroupChatMember.GroupMemberRole.GROUP_USER));
                    chatDataService.saveGroupInfo(zangiConversation.getGroupInfo());
                    if (listener != null) {
                        listener.saveChatTitle(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_JOIN_ROOM");
                    }
                    broadcastConversationEvent(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_JOIN_ROOM");
                }
                Logger.d(logTag, "Group JOIN room needed gr_name=" + zangiConversation.getGroupInfo().getTitle());
                // Group info is requested when another user invited the local user.
                if (!fromMe && isMe)
                    sendGroupInfo(zangiConversation);
            } else if (zangiMessage.getMsgTypeOrdinal() == 12) {
                // Server message for group name change; the current user's own change is already applied.
                if (!fromMe) {
                    zangiConversation.getGroupInfo().setTitle(zangiMessage.getMsgInfo());
                    chatDataService.saveGroupInfo(zangiConversation.getGroupInfo());
                }
                Logger.d(logTag, "Group CHANGE_ROOM grid=" + zangiConversation.getGroupInfo().getGroupId());
                if (listener != null) {
                    listener.saveChatTitle(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM");
                }
                broadcastConversationEvent(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM");
            } else if (zangiMessage.getMsgTypeOrdinal() == 11) {
                // Server message for avatar change; the current user's own change is skipped.
                if (!fromMe) {
                    uploadGroupAvatar(zangiConversation);
                }
                Logger.d(logTag, "Group CHANGE_ROOM_AVATAR gr_name=" + zangiConversation.getGroupInfo().getTitle());
            } else if (zangiMessage.getMsgTypeOrdinal() == 13) {
                // Server message for a kicked group member; the current user's own kick is skipped.
                if (!fromMe) {
                    zangiConversation.getGroupInfo().removeMember(new GroupChatMember(zangiMessage.getMsgInfo(), GroupChatMember.GroupMemberRole.GROUP_USER));
                    chatDataService.saveGroupInfo(zangiConversation.getGroupInfo());
                    if (listener != null) {
                        listener.saveChatTitle(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_KICK_USER");
                    }
                    broadcastConversationEvent(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_KICK_USER");
                }
                Logger.d(logTag, "Group LEAVE room needed gr_name=" + zangiConversation.getGroupInfo().getTitle());
            }
        }
        return zangiMessage;
    }

    /**
     * Creates a local type 7 notice for the group, timed from the group jid, and shows it without
     * sending anything to the server.
     */
    private void sendGroupJoinNotice(ZangiMessage zangiMessage, String chat) {
        ZangiMessage zangiMessage2 = new ZangiMessage();
        zangiMessage2.setTo(getOwnUsername());
        zangiMessage2.setChat(chat);
        zangiMessage2.setFrom(zangiMessage.getFrom());
        zangiMessage2.setMsgInfo(zangiMessage.getMsgInfo());
        zangiMessage2.setIncoming(true);
        zangiMessage2.setGroup(true);
        // The time comes from the group jid, so repeated notices for the same group get the same
        // "msgId" id.
        long timestamp = getTimeFromJid(chat, -1L);
        zangiMessage2.setMsgTypeByInt(7);
        zangiMessage2.setTime(timestamp);
        zangiMessage2.setMsgId("msgId" + zangiMessage2.getTime());
        prepareMessage(zangiMessage2);
        onMessageFailed(zangiMessage2);
    }

    /**
     * Reads a time from a group jid of the form "gid" plus digits, "-", rest: "gid1234567-abc"
     * gives 1234567. A value later than now loses its last five digits once, so
     * "gid123456789012345678-x" gives 1234567890123. Null or empty returns the given default. A
     * jid without "-", or with non-digits before it, throws.
     */
    private static long getTimeFromJid(String jid, long timestamp) {
        if (jid == null || TextUtils.isEmpty(jid)) {
            return timestamp;
        }
        jid = jid.replace("gid", "");
        String timeStr = jid.substring(0, jid.indexOf("-"));
        timestamp = Long.parseLong(timeStr);
        if (timestamp > System.currentTimeMillis()) {
            timeStr = timeStr.substring(0, timeStr.length() - 5);
            timestamp = Long.parseLong(timeStr);
        }
        return timestamp;
    }

    /**
     * Handles server-pushed group instant events. A create clears GROUP_CREATED and saves the
     * conversation. An info event builds new group info from the JSON, clears INFO_NEEDED, and,
     * when saveGroupInfo returns true, broadcasts an update and fetches the avatar. Other types
     * pass through untouched.
     */
    private void processGroupInstMessage(MessageEvent messageEvent) throws IOException {
        Logger.i("GROUP ", "processGroupInst, getInstMessageType ", messageEvent.getInstMessageType().name(), ", messageEvent.getMessage()", messageEvent.getMessage());
        if (messageEvent.getInstMessageType().equals(MessageType.ZLChatGroup_CREATE)) {
            ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            Conversation zangiConversation = chatDataService.getConversationByJid(zangiGroupChatJson.getRoomUid());
            GroupInfo groupInfo = zangiConversation.getGroupInfo();
            groupInfo.removeState(GroupInfo.State.GROUP_CREATED);

            Logger.d(logTag, "Group CREATE RECEIVED needed gr_name=" + groupInfo.getTitle());
            zangiConversation.setGroupInfo(groupInfo);
            chatDataService.saveConversation(zangiConversation);

        } else if (messageEvent.getInstMessageType().equals(MessageType.ZLChatGroup_INFO)) {
            ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            Conversation zangiConversation = chatDataService.getConversationByJid(zangiGroupChatJson.getRoomUid());
            // The new GroupInfo is linked to the existing conversation's id before saving.
            GroupInfo groupInfo = new GroupInfo(zangiGroupChatJson);
            groupInfo.removeState(GroupInfo.State.INFO_NEEDED);
            groupInfo.setConversationId(zangiConversation.getConversationId());

            Logger.d(logTag, "Group INFO RECEIVED needed gr_name=" + groupInfo.getTitle());
            if (chatDataService.saveGroupInfo(groupInfo)) {
                broadcastGroupIntent(groupInfo.getGroupId(), "com.simusamobi.voip.GROUP_CHAT_UPDATED");
                uploadGroupAvatar(zangiConversation);
            }
        }
    }


    /**
     * Server results for group requests clear the pending state that made GroupCheckThread resend
     * them: create clears GROUP_CREATED, invite and join clear MEMBER_ADDED, leave clears
     * MEMBER_REMOVED, avatar clears AVATAR_CHANGED and name clears NAME_CHANGED. A kick result
     * deletes the members marked as kicked. Other types do nothing.
     */
    private void processGroupResultMessage(MessageEvent messageEvent) throws IOException {
        Logger.i("GROUP ", "getInstMessageType ", messageEvent.getInstMessageType().name(), ", messageEvent.getMessage()", messageEvent.getMessage());

        switch (messageEvent.getInstMessageType()) {
            case ZLChatGroup_CREATE: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation zangiConversation = chatDataService.getConversationByJid(zangiGroupChatJson.getRoomUid());
                GroupInfo groupInfo = zangiConversation.getGroupInfo();
                if (groupInfo != null) {
                    groupInfo.removeState(GroupInfo.State.GROUP_CREATED);
                    chatDataService.updateGroupInfo(groupInfo);
                }
                break;
            }
            case ZLChatGroup_INVITE: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation zangiConversation = chatDataService.getConversationByJid(zangiGroupChatJson.getRoomUid());
                GroupInfo groupInfo = zangiConversation.getGroupInfo();
                if (groupInfo != null) {
                    groupInfo.removeState(GroupInfo.State.MEMBER_ADDED);
                    chatDataService.updateGroupInfo(groupInfo);
                }
                break;
            }
            case ZLChatGroup_JOIN: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation zangiConversation = chatDataService.getConversationByJid(zangiGroupChatJson.getRoomUid());
                GroupInfo groupInfo = zangiConversation.getGroupInfo();
                if (groupInfo != null) {
                    groupInfo.removeState(GroupInfo.State.MEMBER_ADDED);
                    chatDataService.updateGroupInfo(groupInfo);
                }
                break;
            }
            case ZLChatGroup_LEAVE: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation zangiConversation = chatDataService.getConversationByJid(zangiGroupChatJson.getRoomUid());
                GroupInfo groupInfo = zangiConversation.getGroupInfo();
                if (groupInfo != null) {
                    groupInfo.removeState(GroupInfo.State.MEMBER_REMOVED);
                    chatDataService.updateGroupInfo(groupInfo);
                }
                break;
            }
            case ZLChatGroup_CHANGE_GROUP_AVATAR: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation zangiConversation = chatDataService.getConversationByJid(zangiGroupChatJson.getRoomUid());
                GroupInfo groupInfo = zangiConversation.getGroupInfo();
                if (groupInfo != null) {
                    groupInfo.removeState(GroupInfo.State.AVATAR_CHANGED);
                    chatDataService.updateGroupInfo(groupInfo);
                }
                break;
            }
            case ZLChatGroup_CHANGENAME: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation zangiConversation = chatDataService.getConversationByJid(zangiGroupChatJson.getRoomUid());
                GroupInfo groupInfo = zangiConversation.getGroupInfo();
                if (groupInfo != null) {
                    groupInfo.removeState(GroupInfo.State.NAME_CHANGED);
                    chatDataService.updateGroupInfo(groupInfo);
                }
                break;
            }
            case ZLChatGroup_KICK: {
                ZangiGroupChatJson zangiGroupChatJson = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation zangiConversation = chatDataService.getConversationByJid(zangiGroupChatJson.getRoomUid());
                GroupInfo groupInfo = zangiConversation.getGroupInfo();
                for (GroupChatMember member : groupInfo.getMembers()) {
                    if (member.getMemberType() == GroupChatMember.GroupMemberRole.KICKED_USER.ordinal()) {
                        chatDataService.deleteGroupMember(member);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Group control messages share one shape. They go to the group id as both to and chat, come
     * from the local user, carry the affected number in msgInfo, and use a type ordinal (13 here).
     * setGroupStatus resolves the conversation, sendMessagePacket sends the message and
     * onMessageFailed refreshes the UI. Ids come from the millisecond clock, so two messages built
     * in the same millisecond share an id.
     */
    private void sendKickMember(Conversation zangiConversation, GroupChatMember member) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setChat(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setFrom(getOwnUsername());
        zangiMessage.setMsgInfo(PhoneNumbers.normalize(member.getMemberJid()));
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMsgTypeByInt(13);
        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);
        zangiMessage.setMsgId("msgId" + String.valueOf(time));
        setGroupStatus(zangiMessage);
        sendMessagePacket(zangiMessage);
        onMessageFailed(zangiMessage);
        Logger.i("GROUP_SENDING ", "sendKickMember, msg ", zangiMessage.toString());
    }

    /**
     * Same shape with ordinal 8, naming the added member.
     */
    private void sendAddMember(Conversation zangiConversation, GroupChatMember member) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setChat(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setFrom(getOwnUsername());
        zangiMessage.setMsgInfo(PhoneNumbers.normalize(member.getMemberJid()));
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMsgTypeByInt(8);
        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);
        zangiMessage.setMsgId("msgId" + String.valueOf(time));
        setGroupStatus(zangiMessage);
        sendMessagePacket(zangiMessage);
        onMessageFailed(zangiMessage);
        Logger.i("GROUP_SENDING ", "sendAddMember, msg ", zangiMessage.toString());
    }

    /**
     * Ordinal 9 with the local user's own number, used when leaving the group.
     */
    private void sendLeaveGroupMessage(Conversation zangiConversation) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setChat(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setFrom(getOwnUsername());
        zangiMessage.setMsgInfo(PhoneNumbers.normalize(getOwnUsername()));
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMsgTypeByInt(9);
        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);
        zangiMessage.setMsgId("msgId" + String.valueOf(time));
        setGroupStatus(zangiMessage);
        sendMessagePacket(zangiMessage);
        onMessageFailed(zangiMessage);
        Logger.i("GROUP_SENDING ", "sendLeaveGroup, msg ", zangiMessage.toString());
    }

    /**
     * Ordinal 12 with the new title in msgInfo instead of a number.
     */
    private void sendChangeGroup(Conversation zangiConversation, GroupInfo zangiGroupChatJson) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setChat(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setFrom(getOwnUsername());
        zangiMessage.setMsgInfo(zangiGroupChatJson.getTitle());
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMsgTypeByInt(12);
        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);
        zangiMessage.setMsgId("msgId" + String.valueOf(time));
        setGroupStatus(zangiMessage);
        sendMessagePacket(zangiMessage);
        onMessageFailed(zangiMessage);
        Logger.i("GROUP_SENDING ", "sendChangeGroup, msg ", zangiMessage.toString());
    }

    /**
     * Ordinal 11 with the local user's number; sent only after an avatar upload reports its path.
     */
    private void sendChangeAvatar(Conversation zangiConversation, GroupInfo zangiGroupChatJson) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setChat(zangiConversation.getGroupInfo().getGroupId());
        zangiMessage.setFrom(getOwnUsername());
        zangiMessage.setMsgInfo(PhoneNumbers.normalize(getOwnUsername()));
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(true);
        zangiMessage.setMsgTypeByInt(11);
        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);
        zangiMessage.setMsgId("msgId" + String.valueOf(time));
        setGroupStatus(zangiMessage);
        sendMessagePacket(zangiMessage);
        onMessageFailed(zangiMessage);
        Logger.i("GROUP_SENDING ", "sendChangeGroupAvatar, msg ", zangiMessage.toString());
    }

    /**
     * Builds a local incoming text (type 0) announcing an invite bonus, formatted into the
     * invite_result_text resource. It is shown in the given chat but never sent.
     */
    @Override
    public void onMessageReceived(ZangiMessage zangiMessage) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(zangiMessage.getChat());
        msg.setChat(zangiMessage.getChat());
        msg.setFrom(zangiMessage.getFrom());
        msg.setPersonal(false);
        msg.setMsg(String.format(context.getResources().getString(R.string.invite_result_text), zangiMessage.getSystemMessageInfo().getBonus()));
        msg.setIncoming(true);
        msg.setGroup(false);
        msg.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        prepareMessage(msg);
        onMessageFailed(msg);
        Logger.i("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", msg.toString());
    }

    /**
     * Creates a type 26 message whose to, chat and from are all the token, and only broadcasts it.
     * prepareMessage is not called, so its time is the raw local clock.
     */
    @Override
    public void updateMessageText(String token, String resultMessage) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(token);
        msg.setChat(token);
        msg.setFrom(token);
        msg.setPersonal(false);
        msg.setMsgInfo("");
        msg.setMsg(resultMessage);
        msg.setIncoming(true);
        msg.setGroup(false);
        msg.setMsgTypeByInt(26);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));
        broadcastReceivedMessage(msg);
        Logger.i("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", msg.toString());
    }

    /**
     * Passes the message to the listener's resendMessage, then broadcasts XMPP_MESSAGES_UPDATE
     * with chat and id so open screens refresh that row.
     */
    private void broadcastChatUpdate(ZangiMessage msg) {
        if (listener != null) {
            listener.resendMessage(msg);
        }
        Logger.d(logTag, "aspect " + "updateChat ");
        Intent bIntent = new Intent("com.simusamobi.voip.XMPP_MESSAGES_UPDATE");
        bIntent.putExtra("com.simusamobi.voip.c_jid", msg.getChat());
        bIntent.putExtra("msgId", msg.getMsgId());
        context.sendBroadcast(bIntent);
    }

    /**
     * Gives the listener's updateContactInfo the chat plus the placeholder's and the new message's
     * ids.
     */
    private void notifyMessageReplaced(ZangiMessage oldMessage, ZangiMessage newMessage) {
        if (listener != null) {
            listener.updateContactInfo(oldMessage.getChat(), oldMessage.getMsgId(), newMessage.getMsgId());
        }
    }

    /**
     * Passes chat, id, rel and the new transfer id to the listener when all needed fields are
     * present.
     */
    private void notifyTransferIdCreated(ZangiMessage msg) {
        Logger.i(logTag, "tarnsferIdCreated msgId = " + msg.getMsgId() + "relId = " + msg.getRel());
        if(listener != null && msg != null && msg.getChat() != null && msg.getMsgId() != null) {
            listener.updateMessageStatus(msg.getChat() , msg.getMsgId() , msg.getRel(), msg.getFileTransferId());
        }
    }

    /**
     * Called after creating or storing most local messages. It hands the message to the listener's
     * markMessageSent and broadcasts XMPP_MESSAGES_SEND for its chat. Null messages are ignored.
     */
    @Override
    public void onMessageFailed(ZangiMessage msg) {
        if (msg != null && listener != null) {
            listener.markMessageSent(msg);
        }
        if (msg != null) {
            Intent bIntent = new Intent("com.simusamobi.voip.XMPP_MESSAGES_SEND");
            bIntent.putExtra("com.simusamobi.voip.c_jid", msg.getChat());
            context.sendBroadcast(bIntent);
        }
    }

    /**
     * Works only with an open chat that has a jid; otherwise it returns null without creating
     * anything.
     */
    @Override
    public ZangiMessage createMessage(String message, boolean group, String data) {
        if (listener == null) return null;
        Conversation c = listener.getCurrentChat();
        if (c == null || c.getJid() == null) return null;
        return createMessageWithTag(c.getJid(), message, group, data);
    }

    /**
     * Builds a type 3 message with message in msgInfo, data in msg and aspect ratio 1. A message
     * to the local user's own jid is personal and never sent; others are sent at once. Storing
     * happens later on the main-thread executor, only while registered, before the UI is
     * refreshed.
     */
    @Override
    public ZangiMessage createMessageWithTag(String tag, String message, boolean group, String data) {
        ZangiMessage sendMessage = new ZangiMessage();
        sendMessage.setTo(tag);
        sendMessage.setChat(tag);
        sendMessage.setFrom(getOwnUsername());
        sendMessage.setPersonal(tag.equals(getOwnUsername()));
        sendMessage.setIncoming(false);
        sendMessage.setGroup(group);
        sendMessage.setMsg(data);
        sendMessage.setMsgInfo(message);
        sendMessage.setMsgTypeByInt(3);
        long time = System.currentTimeMillis();
        sendMessage.setTime(time);
        sendMessage.setMsgId("msgId" + String.valueOf(time));
        sendMessage.setAspectRatio(1);
        setGroupStatus(sendMessage);
        if (!sendMessage.isPersonal()) {
            sendMessagePacket(sendMessage);
        }
        final ZangiMessage message2 = sendMessage;
        ZangiApplication.getMainThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (getMessageStorage().isRegistered())
                    getUserStorage().storeMessage(message2);
                onMessageFailed(message2);
            }
        });
        return sendMessage;
    }


    /* Send packets block */
    @Override
    public void setSendingEnabled(final boolean sendingEnabled, final String extra) {

        // Runs on the main-thread executor. A stop is skipped when no start was sent, and nothing
        // goes out while unregistered. The recipient must be non-null and SHOW_TYPING enabled.
        // typingActive changes only when a signal is actually sent.
        Runnable sendTypingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!sendingEnabled && !typingActive)
                    return;
                if(!getMessageStorage().isRegistered()) {
                    Logger.d(logTag, "!!!!!send typing Thread engine is NOT CONNECTED skipping");

                    return;
                }
                Logger.d(logTag, "Send typing to " + extra + sendingEnabled);
                if (extra != null && getSettingsStorage().getBoolean("SHOW_TYPING", true)) {
                    typingActive = sendingEnabled;
                    String result = null;
                    try {
                        // The recipient is wrapped in a one-element list; if serialization fails,
                        // null is passed to sendTyping.
                        result = jsonMapper.writeValueAsString(new InstMessageRequestStatuses(java.util.Collections.singletonList(extra)));
                    } catch (Exception e) {
                        Logger.e(logTag, e.getMessage(), e);
                    }
                    ZangiWrapper.sendTyping(result, sendingEnabled);
                }
            }
        };
        ZangiApplication.getMainThreadExecutor().execute(sendTypingRunnable);

    }

    /**
     * Returns -1 on every path. A message without to is only logged. Otherwise it is sent at once
     * if registered, and the resender is started in either case.
     */
    public int sendMessagePacket(final ZangiMessage msg) {
        if (msg.getTo() == null || msg.getTo().length() == 0) {
            Logger.e(logTag, "Jid not specified!!!!!" + msg.toJson());
            return -1;
        } else {
            Logger.d(logTag, "!!!!!Sending sendMessagePacket " + msg.toJson());
            Logger.d(logTag, "!!!!!Sending sendMessagePacket MSG ID" + msg.getMsgId());
            if (getMessageStorage().isRegistered()) sendMessageAsync(msg);
            startMessageResender();
            return -1;
        }
    }

    /**
     * Each send gets its own thread. The conversation is reloaded by convId and decides the base
     * type and the normalized to, replacing whatever to was set. With binary thumbnails on, a
     * GIF's thumbnail or the byte data travels beside the JSON; otherwise a GIF carries its
     * thumbnail as base64 in msgInfo. Failures, including a missing conversation, are only logged.
     */
    private void sendMessageAsync(final ZangiMessage msg) {
        Runnable sendRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Long convId = msg.getConvId();
                    Conversation c = chatDataService.getConversationById(convId);
                    if (c == null) throw new Exception("NO SUCH CONVERSATION id=" + convId);
                    msg.setBaseType(c.isGroup() ? ZangiMessage.MessageBaseType.GROUP_CHAT : ZangiMessage.MessageBaseType.SINGLE_CHAT);
                    msg.setTo(PhoneNumbers.normalize(c.getJid()));

                    byte[] thumb = null;
                    if (AppConfig.sendBinaryThumbnails) {
                        if (msg.isGif())
                            thumb = msg.getGifThumb();
                        else
                            thumb = msg.getByteData();
                    } else {
                        if (msg.isGif()) {
                            String content64 = ImageUtils.encodeThumbnailBase64(msg);
                            msg.setMsgInfo(content64);
                        }
                    }
                    ZangiWrapper.sendMessage(msg.toJson().getBytes(Charset.forName("UTF-8")), thumb);
                    Logger.d(logTag, "!!!!!Sending sendMessageBytes " + msg.toJson());
                } catch (Exception e) {
                    Logger.e(logTag, "CANT SENT MESSAGE" + e.getMessage() + "  " + e.toString());
                }
            }
        };
        Thread t = new Thread(sendRunnable, "sendMessageBytes Thread");
        t.start();
    }

    /**
     * Repeats the seen receipt for one message until the server confirms it or the message leaves
     * the chat's list. Only one such thread runs at a time, and calls made while it runs are
     * ignored, even for another message. Nothing starts when the chat has no messages.
     */
    public void startSeenResender(final String extra, final String msgId) {
        if (!getUserStorage().getChatMessages(extra).isEmpty() && !seenResending.get()) {
            seenResending.set(true);
            final ArrayList<Integer> timeSeen = new ArrayList<>();
            timeSeen.add(1000);
            timeSeen.add(3000);
            timeSeen.add(5000);
            timeSeen.add(10000);
            seenResender = new Thread("Seen Resender Thread") {
                @Override
                public void run() {
                    setPriority(Thread.MIN_PRIORITY);
                    Logger.d(logTag, "!!!!!Seen resending " + String.valueOf(seenResending));
                    int myTimer = 0;
                    // Waits 1, 3 and 5 seconds, then 10 seconds between every later pass. From the
                    // fourth wait on, a backgrounded app waits resendDelayMs instead.
                    // notifyResenders can end any wait early.
                    while (seenResending.get() && running.get()) {
                        try {
                            synchronized (this) {
                                if (ZangiApplication.isAppInBackground() && myTimer == 3) {
                                    this.wait(resendDelayMs);
                                } else {
                                    this.wait(timeSeen.get(myTimer));
                                }
                            }
                            if (seenResending.get() && (myTimer < 3)) {
                                myTimer++;
                            }
                            // While unregistered the pass is skipped, but the backoff still
                            // advances.
                            if (!getMessageStorage().isRegistered()) {
                                Logger.d(logTag, "!!!!!resending SEENS engine NOT CONNECTED skipping");

                                continue;
                            }
                            List<ZangiMessage> toBeSeen = getUserStorage().getChatMessages(extra);
                            ZangiMessage msg = null;
                            // Scans the whole list; if several messages share the id, the last
                            // match wins.
                            for (ZangiMessage seen : toBeSeen) {
                                if (seen.getMsgId().equals(msgId)) {
                                    msg = seen;
                                }
                            }
                            if (msg != null) {
                                // Seen-delivered means the confirmation arrived, so the thread
                                // stops; a missing message stops it too.
                                if (msg.isSeenDelivered()) {
                                    seenResending.set(false);
                                } else {
                                    MessageSeen seen = new MessageSeen();
                                    seen.setFrom(extra);
                                    seen.setMsgId(msg.getMsgId());
                                    String data = null;
                                    try {
                                        data = jsonMapper.writeValueAsString(seen);
                                    } catch (Exception e) {
                                        Logger.e(logTag, e.getMessage(), e);
                                        return;
                                    }
                                    Logger.d(logTag, "!!!!!Seen resending time" + String.valueOf(timeSeen.get(myTimer)));
                                    ZangiWrapper.sendMessageSeen(data);
                                }
                            } else {
                                seenResending.set(false);
                            }

                        } catch (Exception ex) {
                            Logger.e(logTag, ex.getMessage(), ex);
                        }
                    }
                }
            };
            try {
                seenResender.start();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Resends unconfirmed outgoing messages. A thread starts only when storage has visible
     * messages for the local user and no resender is running. It uses the same 1, 3, 5, 10 second
     * backoff as the seen resender.
     */
    public void startMessageResender() {
        final String myJid = getOwnUsername();
        List<ZangiMessage> resendMessages = getUserStorage().getVisibleMessages(myJid);
        Logger.d(logTag, "!!!!!Is resending check count " + resendMessages.size());
        if (!resendMessages.isEmpty() && !messageResending.get()) {
            messageResending.set(true);
            final ArrayList<Integer> timeSeen = new ArrayList<>();
            timeSeen.add(1000);
            timeSeen.add(3000);
            timeSeen.add(5000);
            timeSeen.add(10000);
            messageResender = new Thread("Message Resender Thread") {
                @Override
                public void run() {
                    setPriority(Thread.MIN_PRIORITY);
                    Logger.d(logTag, "!!!!!Is resending " + String.valueOf(messageResending));
                    int myTimer = 0;
                    while (messageResending.get() && running.get()) {
                        try {
                            Logger.d(logTag, "!!!!!resending time" + String.valueOf(timeSeen.get(myTimer)));
                            synchronized (this) {
                                if (ZangiApplication.isAppInBackground() && myTimer == 3) {
                                    this.wait(resendDelayMs);
                                } else {
                                    this.wait(timeSeen.get(myTimer));
                                }
                            }
                            if (messageResending.get() && (myTimer < 3)) {
                                myTimer++;
                            }
                            if (!getMessageStorage().isRegistered()) {
                                Logger.d(logTag, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                                continue;
                            }
                            // Each pass re-reads the list and pauses 500 ms before a file message
                            // and 50 ms before any other. It resends only messages whose time
                            // differs from now by more than 500 ms, so a message sent moments ago
                            // is not duplicated.
                            List<ZangiMessage> notConfirmed = getUserStorage().getVisibleMessages(myJid);
                            for (ZangiMessage msg : notConfirmed) {
                                if(msg.isFileMessage()) {
                                    synchronized (this) {
                                        this.wait(500);
                                    }
                                } else {
                                    synchronized (this) {
                                        this.wait(50);
                                    }
                                }
                                Logger.d(logTag, "!!!!!Check status for message " + msg.toJson());
                                if (getMessageStorage().isRegistered())
                                    if (Math.abs(System.currentTimeMillis() - msg.getTime()) > 500)
                                        sendMessageAsync(msg);
                            }

                            // An empty list ends the loop. The thread then clears messageResender
                            // so notifyResenders knows to start a new one.
                            messageResending.set(!notConfirmed.isEmpty());

                            if (!messageResending.get()) {
                                Logger.d(logTag, "!!!!!resending no undelivered items");
                            }
                        } catch (Exception ex) {
                            Logger.e(logTag, ex.getMessage(), ex);
                        }
                    }
                    messageResender = null;
                }
            };
            messageResender.start();
        }
    }

    /**
     * Sends a seen receipt for messageId to chatJid and starts the seen resender for it. Returns
     * false when unregistered or when serialization fails; otherwise returns whether the wrapper
     * gave a positive result.
     */
    @Override
    public boolean isSameConversation(String chatJid, String messageId) {

        if (!getMessageStorage().isRegistered()) {
            return false;
        }

        MessageSeen seen = new MessageSeen();
        seen.setFrom(chatJid);
        seen.setMsgId(messageId);
        String data = null;
        try {
            data = jsonMapper.writeValueAsString(seen);
        } catch (Exception e) {
            Logger.e(logTag, e.getMessage(), e);
            return false;
        }

        Logger.d(logTag, "!!!!!send message seen to=" + chatJid);
        int res = ZangiWrapper.sendMessageSeen(data);
        startSeenResender(chatJid, messageId);
        return res > 0;
    }

    /**
     * Readies an incoming or local message for storage. It returns null when msgId is null.
     * Otherwise to becomes the local user, and a positive time is shifted by the server offset
     * (time 1000 with offset 250 gives 1250); a missing or non-positive time becomes now. Returns
     * the conversation from getConversationOf.
     */
    private Conversation prepareMessage(ZangiMessage sendMessage) {
        if (sendMessage.getMsgId() == null) {
            return null;
        }
        sendMessage.setTo(getOwnUsername());
        if (sendMessage.getTime() == null || sendMessage.getTime() <= 0) {
            sendMessage.setTime(System.currentTimeMillis());
        } else {
            sendMessage.setTime(sendMessage.getTime() + ZangiEngine.getServerTimeOffset());
        }
        return getUserStorage().getConversationOf(sendMessage);
    }

    /**
     * A message without to is left untouched. A note to self is fully settled at status 4, seen,
     * delivered and read; any other message is marked unread. The conversation is then resolved
     * through getConversationOf, and a NullPointerException there is logged, not thrown.
     */
    public void setGroupStatus(ZangiMessage msg) {
        if (msg.getTo() == null || msg.getTo().length() == 0) {
            return;
        }
        try {
            if (!msg.isPersonal()) {
                msg.setUnread(true);
            } else {
                msg.setStatus(4);
                msg.setSeen(true);
                msg.setDelivered(true);
                msg.setUnread(false);
            }
            getUserStorage().getConversationOf(msg);
        } catch (NullPointerException e) {
            Logger.e(logTag, e.getMessage(), e);
        }
    }

    /**
     * The parameter named message becomes to and chat, personal is passed to setGroup, type
     * becomes msg and data becomes msgInfo, with type ordinal 6. from is not set here;
     * sendFileMessage sets it.
     */
    public static ZangiMessage createFileMessage(String path, String type, String message, boolean personal, String data) {
        ZangiMessage fileMessage = new ZangiMessage();
        long time = System.currentTimeMillis();
        fileMessage.setTo(message);
        fileMessage.setChat(message);
        fileMessage.setIncoming(false);
        fileMessage.setGroup(personal);
        fileMessage.setFilePath(path);
        fileMessage.setTime(time);
        fileMessage.setMsg(type);
        fileMessage.setMsgInfo(data);
        fileMessage.setMsgId("msgId" + String.valueOf(time));
        fileMessage.setMsgTypeByInt(6);
        return fileMessage;
    }

    /**
     * Same pattern with ordinal 1, keeping the description separately; sendMediaMessage later
     * moves it into msg.
     */
    public static ZangiMessage createImageMessage(String message, String path, String description, boolean personal) {
        ZangiMessage imageMessage = new ZangiMessage();
        long time = System.currentTimeMillis();
        imageMessage.setTo(message);
        imageMessage.setChat(message);
        imageMessage.setIncoming(false);
        imageMessage.setGroup(personal);
        imageMessage.setFilePath(path);
        imageMessage.setTime(time);
        imageMessage.setMsgId("msgId" + String.valueOf(time));
        imageMessage.setMsgTypeByInt(1);
        imageMessage.setFileDescription(description);
        return imageMessage;
    }

    /**
     * Ordinal 2 counterpart of the image helper.
     */
    public static ZangiMessage createVideoMessage(String message, String path, String description, boolean personal) {
        ZangiMessage videoMessage = new ZangiMessage();
        long time = System.currentTimeMillis();
        videoMessage.setTo(message);
        videoMessage.setChat(message);
        videoMessage.setIncoming(false);
        videoMessage.setGroup(personal);
        videoMessage.setFilePath(path);
        videoMessage.setTime(time);
        videoMessage.setMsgId("msgId" + String.valueOf(time));
        videoMessage.setMsgTypeByInt(2);
        videoMessage.setFileDescription(description);
        return videoMessage;
    }

    /**
     * Builds a type 0 text in which the parameter named message is the target jid and personal is
     * the body. When data is given, hasSmile and hasLink come from it and default to 1 for a
     * missing key; widths start at -1. A note to self is not sent.
     */
    @Override
    public ZangiMessage createForwardedMessage(String message, String personal, boolean group, Map<String, Integer> data, ZangiMessage replyMessage) {
        ZangiMessage message2 = new ZangiMessage();
        message2.setTo(message);
        message2.setChat(message);
        message2.setFrom(getOwnUsername());
        message2.setPersonal(message.equals(getOwnUsername()));
        message2.setMsg(personal);
        message2.setIncoming(false);
        message2.setGroup(group);
        message2.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        message2.setTime(time);
        message2.setMsgId("msgId" + String.valueOf(time));
        if (data != null) {
            ZangiMessageInfo messageInfo = new ZangiMessageInfo();
            messageInfo.setMsgId(message2.getMsgId());
            if (data.containsKey("hasSmile")) {
                messageInfo.setHasSmile(data.get("hasSmile"));
            } else {
                messageInfo.setHasSmile(1);
            }
            if (data.containsKey("hasLink")) {
                messageInfo.setHasLink(data.get("hasLink"));
            } else {
                messageInfo.setHasLink(1);
            }
            messageInfo.setWidth(-1);
            messageInfo.setlWidth(-1);
            getUserStorage().saveMessageInfo(messageInfo);
            message2.setZangiMessageInfo(messageInfo);
        }
        if (replyMessage != null) {
            message2.setRepId(replyMessage.getMsgId());
            message2.setReplyMessage(replyMessage);
        }
        setGroupStatus(message2);
        if (!message2.isPersonal()) {
            sendMessagePacket(message2);
        }
        onMessageFailed(message2);
        return message2;
    }

    /**
     * Builds a type 5 message with its content in msgInfo, not msg. It is sent unless it targets
     * the local user's own jid.
     */
    @Override
    public ZangiMessage createTextMessage(String to, String msg, boolean group) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(to);
        message.setChat(to);
        message.setFrom(getOwnUsername());
        message.setPersonal(to.equals(getOwnUsername()));
        message.setMsgInfo(msg);
        message.setIncoming(false);
        message.setGroup(group);
        message.setMsgTypeByInt(5);
        long time = System.currentTimeMillis();
        message.setTime(time);
        message.setMsgId("msgId" + String.valueOf(time));
        setGroupStatus(message);
        if (!message.isPersonal()) {
            sendMessagePacket(message);
        }
        onMessageFailed(message);
        return message;
    }

    /**
     * Forwards the result to the listener's setMessageFlag when both are present.
     */
    @Override
    public void setMessageSent(boolean success, ZangiMessage messageForSend) {
        if (listener != null && messageForSend != null) {
            listener.setMessageFlag(success, messageForSend);
        }

    }

    @Override
    public ZangiMessage createContactMessage(String to, ZangiMessage replyMessage, List<ContactMessageInfo> numberModels, String messageText, boolean group) {
        return ServiceHub.ServiceAccessor.createContactMessage(to, replyMessage, numberModels, messageText, group);
    }

    public enum FileTransferState {
        COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED, COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED
    }

    /**
     * Passes everything to ServiceHub; a null Boolean argument throws when unboxed.
     */
    @Override
    public void updateMessageStatus(GiphyResult gifMessage, String type, Boolean seen, Boolean extra) {
        ServiceHub.ServiceAccessor.sendGifMessage(gifMessage, type, seen.booleanValue(), extra.booleanValue());
    }

    @Override
    public void addGifResult(GiphyResult gifResult) {
        ServiceHub.ServiceAccessor.saveGifToHistory(gifResult);
    }

    @Override
    public void removeGifResult(GiphyResult gifResult) {
        ServiceHub.ServiceAccessor.markGifSaved(gifResult);
    }

    /**
     * Creates a type 5 message in the open chat, with extra as content and msg as the group flag.
     * Without a listener or open chat nothing happens.
     */
    @Override
    public void setMessagesRead(String extra, boolean msg) {
        if (listener == null) {
            return;
        }
        Conversation c = listener.getCurrentChat();
        if (c == null || c.getJid() == null) return;
        createTextMessage(c.getJid(), extra, msg);
    }


    /**
     * On the AsyncTask pool, and only with SHOW_SEEN on, sends seen receipts for the chat named by
     * extra: for read true only for its last message, otherwise for every message. Group senders
     * get the chat appended when missing, so from "111" in chat "222" is sent as "111/222".
     */
    @Override
    public void setMessageSaved(final String extra, final boolean read) {
        if (extra != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    boolean showSeen = getSettingsStorage().getBoolean("SHOW_SEEN", true);
                    if (!showSeen) {
                        return;
                    }
                    List<ZangiMessage> toBeSeen = getUserStorage().getChatMessages(extra);
                    if (read) {
                        if (toBeSeen.size() > 0) {
                            ZangiMessage msg = toBeSeen.get(toBeSeen.size() - 1);
                            String messageFrom = msg.getFrom();
                            if (msg.isGroup()) {
                                if (!messageFrom.contains("/")) {
                                    messageFrom = messageFrom + "/" + msg.getChat();
                                }
                            }
                            isSameConversation(messageFrom, msg.getMsgId());
                        }
                    } else {
                        for (ZangiMessage msg : toBeSeen) {
                            String messageFrom = msg.getFrom();
                            if (msg.isGroup()) {
                                if (!messageFrom.contains("/")) {
                                    messageFrom = messageFrom + "/" + msg.getChat();
                                }
                            }
                            isSameConversation(messageFrom, msg.getMsgId());
                        }
                    }
                }
            });
        }
    }

    /**
     * Only the three compression states reach notifyMessageError, with status and message. Every
     * other state, and the progress value, is ignored.
     */
    public void dispatchTransferState(int status, MessagingService.FileTransferState state, String message, int progress) {
        switch (state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                notifyMessageError(state, status, message);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the online-status preference. While unregistered it records DELIVERED_ONLINE_STATUS as
     * true so notifyResenders tries again later. The flag is reset only after the JSON was built,
     * and the send runs on the main-thread executor.
     */
    @Override
    public void loadMessages() {
        if (!getMessageStorage().isRegistered()) {
            getSettingsStorage().putString("DELIVERED_ONLINE_STATUS", String.valueOf(true));
            return;
        }
        Runnable sendRunnable = new Runnable() {

            @Override
            public void run() {
                String data = null;
                try {
                    boolean showOnlineStatus = getSettingsStorage().getBoolean("SHOW_ONLINE_STATUS", getSettingsStorage().getBoolean("SHOW_ONLINE_STATUS", true));
                    data = jsonMapper.writeValueAsString(new OnlineStatus(showOnlineStatus));
                    getSettingsStorage().putString("DELIVERED_ONLINE_STATUS", String.valueOf(false));
                } catch (Exception e) {
                    Logger.e(logTag, e.getMessage(), e);
                }
                ZangiWrapper.sendUserStatus(data);
            }
        };
        ZangiApplication.getMainThreadExecutor().execute(sendRunnable);
    }

    /**
     * Starts the service: it sets running, broadcasts Login, activates the file-transfer service,
     * and starts the message resender and the failed-file pass. Always returns true.
     */
    @Override
    public boolean isActive() {
        running.set(true);
        context.sendBroadcast(new Intent("com.simusamobi.voip.Login"));

        fileTransferService.isActive();
        startMessageResender();
        startReworkMessageFiles();
        Logger.d(logTag, "Messaging Service started");
        return true;
    }

    /**
     * Stops the service by clearing running; the resender loops end at their next check. Returns
     * true whether or not the service was running.
     */
    @Override
    public synchronized boolean isConnected() {
        if (!running.get()) return true;
        Logger.d(logTag, "MessagingService stopping");
        running.set(false);
        return true;
    }

    @Override
    public void setSyncing(boolean syncing) {
        pendingFlag = syncing;
    }

    private String getCurrentChatJid() {
        if (listener == null) {
            return null;
        }
        Conversation c = listener.getCurrentChat();
        if (c != null) {
            return c.getJid();
        }
        return null;
    }

    @Override
    public Conversation getCurrentConversation() {
        if (listener == null) {
            return null;
        }
        return listener.getCurrentChat();
    }

    /**
     * The local user's number, read from settings under a fixed key. It is null when not set, and
     * many callers here call contains or equals on the result.
     */
    private String getOwnUsername() {
        return getSettingsStorage().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * Requests the online status of one user. Null does nothing, and a non-empty value is dropped
     * while unregistered. An empty value or a group jid (containing "gid") is dropped inside the
     * runnable.
     */
    @Override
    public void removeMessagesFor(final String extra) {
        if (extra == null) {
            return;
        }
        if (!TextUtils.isEmpty(extra) && !getMessageStorage().isRegistered()) return;
        Runnable sendRunnable = new Runnable() {
            @Override
            public void run() {
                if (extra.length() == 0 || extra.contains("gid")) {
                    return;
                }
                try {
                    ZangiWrapper.requestUserStatus(jsonMapper.writeValueAsString(new InstMessageRequestStatuses(java.util.Collections.singletonList(extra))));
                } catch (Exception e) {
                    Logger.e(logTag, e.getMessage(), e);
                }
            }

        };
        ZangiApplication.getMainThreadExecutor().execute(sendRunnable);
    }

    /**
     * True only when the message exists and the file-transfer service reports its transfer id as
     * blocked.
     */
    @Override
    public boolean hasMessagesFor(String msgId) {
        ZangiMessage msg = getUserStorage().findMessage(msgId);
        if (msg != null) {
            return fileTransferService.isBlocked(msg.getFileTransferId());
        }
        return false;
    }

    /**
     * Prepares and uploads an image or video. Images are compressed to a temp file named msgId
     * plus file name, both types get thumbnails, and the size comes from the temp file. A missing
     * base64 thumbnail aborts with FileNotFoundException, and any exception marks the message
     * failed. A note to self is shown but never uploaded.
     */
    @Override
    public void sendMediaMessage(ZangiMessage message) {
        message.setFrom(getOwnUsername());
        try {
            String filePath = message.getFilePath();
            if (message.getMsgTypeOrdinal() == 1) {
                String compressedName = message.getMsgId() + message.getFileName();
                ImageUtils.compressAndSaveImage(context, message, compressedName);
                message.createThumbnails(context);
            }
            if (message.getMsgTypeOrdinal() == 2) {
                message.createThumbnails(context);
            }
            message.setFileSize(new File(message.getTmpFilePath()).length());
            message.setExtra(filePath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            String thumbnail = ImageUtils.encodeThumbnailBase64(message);
            if (thumbnail == null) {
                throw new FileNotFoundException("Couldnt find message file to make thumb");
            }
            // With binary thumbnails, the thumbnail travels beside the JSON at send time, so
            // msgInfo is left empty.
            if (AppConfig.sendBinaryThumbnails) {
                message.setMsgInfo("");
            } else {
                message.setMsgInfo(thumbnail);
            }
            message.setMsg(message.getFileDescription());
            message.setPersonal(message.getTo().equals(message.getFrom()));
            if (message.isPersonal()) {
                message.setTime(System.currentTimeMillis());
                setGroupStatus(message);
                onMessageFailed(message);
                return;
            }
            message.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
            switch (message.getMsgType()) {
                case VIDEO:
                case IMAGE:
                    message.setLiveDuration(createLiveDuration(message.getMsgId()));
                    break;
                default:
                    break;
            }
            // A new message gets a fresh time and its conversation resolved; one already stored,
            // such as a retry, is updated in place.
            if (getUserStorage().findMessage(message.getMsgId()) == null) {
                message.setTime(System.currentTimeMillis());
                setGroupStatus(message);
            } else {
                getUserStorage().updateMessage(message);
            }
            onMessageFailed(message);
            uploadFile(message);
        } catch (Exception e) {
            onFileLoadFailed(message);
            Logger.e(logTag, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * Voice (ordinal 4) also gets a LiveDuration and an empty placeholder file named msgId plus
     * file name. The size comes from the original path. A note to self is not uploaded.
     */
    @Override
    public void sendAudioMessage(ZangiMessage message) {
        message.setFrom(getOwnUsername());
        try {
            String filePath = message.getFilePath();
            if (message.getMsgTypeOrdinal() == 4) {
                message.setLiveDuration(createLiveDuration(message.getMsgId()));
                ImageUtils.createEmptyFile(message.getMsgId() + message.getFileName(), true);
            }
            message.setFileSize(new File(filePath).length());
            message.setExtra(filePath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            message.setPersonal(message.getTo().equals(message.getFrom()));
            if (getUserStorage().findMessage(message.getMsgId()) == null) {
                message.setTime(System.currentTimeMillis());
                setGroupStatus(message);
            } else {
                getUserStorage().updateMessage(message);
            }
            onMessageFailed(message);
            if (!message.isPersonal()) {
                uploadFile(message);
                message.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
            }
        } catch (Exception e) {
            onFileLoadFailed(message);
            Logger.e(logTag, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * Plain files keep their original path, take their size from it, and are uploaded unless the
     * note is to self. Errors mark the message failed.
     */
    @Override
    public void sendFileMessage(ZangiMessage message) {
        message.setFrom(getOwnUsername());
        try {
            String filePath = message.getFilePath();
            message.setFileSize(new File(message.getFilePath()).length());
            message.setExtra(filePath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            message.setPersonal(message.getFrom().equals(message.getTo()));
            if (getUserStorage().findMessage(message.getMsgId()) == null) {
                message.setTime(System.currentTimeMillis());
                setGroupStatus(message);
            } else {
                getUserStorage().updateMessage(message);
            }
            onMessageFailed(message);
            if (!message.isPersonal()) {
                message.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
                uploadFile(message);
            }
        } catch (Exception e) {
            onFileLoadFailed(message);
            Logger.e(logTag, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * Stores the creation moment in whole seconds (12,345 ms becomes 12), keyed by message id.
     */
    private LiveDuration createLiveDuration(String msgId) {
        LiveDuration duration = new LiveDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), msgId);
        getUserStorage().saveLiveDuration(duration);
        return duration;
    }

    /**
     * Per-download callback created by startFileTransfer; it keeps the message and updates it as
     * the transfer reports progress.
     */
    private class DownloadCallback implements BlockCallback {
        ZangiMessage message;

        DownloadCallback(ZangiMessage msg) {
            message = msg;
        }

        @Override
        public void onSuccess() {
            message.setStatus(ZangiMessage.STATUS_FAILED);
            getUserStorage().updateMessage(message);
        }

        /**
         * The transfer id is stored and set on the message so hasMessagesFor and
         * setMessageCallback can find the transfer.
         */
        @Override
        public void onCode(int status) {
            chatDataService.setMessageTransferId(message.getMsgId(), status);
            message.setFileTransferId(status);
            broadcastChatUpdate(message);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onError(int error) {
            onFileLoadFailed(message);
        }

        /**
         * The download finished, with msg as the local path. Images get an aspect ratio and a temp
         * bitmap under thumbLock. Videos get a thumbnail scaled to a 300 dp limit, an aspect
         * ratio, and a duration from MediaPlayer (0 when it cannot open the file). The message
         * then becomes status 3 and is scanned into the media store, or is marked failed when the
         * file is not valid.
         */
        @Override
        public void onCodeWithMessage(int code, String msg) {
            message.setFilePath(msg);

            if (message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                try {
                    synchronized (thumbLock) {
                        Bitmap bitmap = ImageUtils.loadBitmapForDisplay(message.getFilePath(),
                                ImageUtils.maxFileSizeUnused);
                        int aspect = ImageUtils.getImageOrientation(bitmap);
                        if (aspect != -1) {
                            message.setAspectRatio(aspect);
                        }
                        getUserStorage().saveMessage(message);
                        ImageUtils.saveBitmapFile(ZangiServiceImpl.TEMP_DIR + message.getFileName(), bitmap);
                    }
                } catch (IOException e) {
                    Logger.e(logTag, "IOException = " + e.toString());
                }
                message.setFileDuration(0);
                if (notifier != null) {
                    notifier.onStatusChanged(message.getMsgId());
                }
            } else if (message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
                try {
                    String thumbPath = message.getThumbPath();

                    // The shared size limit is computed once, by the first video that finds it
                    // still 0.
                    if (ImageUtils.maxFileSizeUnused == 0) {
                        ImageUtils.maxFileSizeUnused = ImageUtils.dpToPx(300, ZangiApplication.getContext());
                    }
                    Bitmap bitmap = ImageUtils.scaleBitmap(ThumbnailUtils.createVideoThumbnail(message.getFilePath(), 2),
                            ImageUtils.maxFileSizeUnused, context);

                    int aspect = ImageUtils.getImageOrientation(bitmap);
                    if (aspect != -1) {
                        message.setAspectRatio(aspect);
                    }
                    getUserStorage().saveMessage(message);
                    ImageUtils.saveBitmapFile(thumbPath, bitmap);
                } catch (Exception e) {
                    Logger.e(logTag, e.toString());
                }
                if (notifier != null) {
                    notifier.onStatusChanged(message.getMsgId());
                }
                MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(message.getFilePath()));
                int duration = 0;
                if (mediaPlayer != null) {
                    duration = mediaPlayer.getDuration();
                    mediaPlayer.release();
                }

                message.setFileDuration(duration);
                if (notifier != null) {
                    notifier.onStatusChanged(message.getMsgId());
                }
                if (listener != null) listener.retryMessage(message);

            } else {
                message.setFileDuration(0);
            }
            // Downloaded files, images and videos count toward the conversation's stored size.
            switch (message.getMsgType()) {
                case FILE:
                case IMAGE:
                case VIDEO:
                    Boolean isIncoming = true;
                    ConversationSize.recalculate(message, isIncoming);
                    break;
                default:
                    break;
            }
            message.setStatus(3);
            getUserStorage().updateMessage(message);
            broadcastChatUpdate(message);
            File mediaFile = new File(message.getFilePath());

            new MediaScanner(context, mediaFile);
            if (!message.isValidFile()) {
                Logger.e(logTag, "FILE NOT YET DOWNLOADED, CANT DELETE");
                message.setStatus(ZangiMessage.STATUS_FAILED);
                getUserStorage().updateMessage(message);
                broadcastChatUpdate(message);
            }
        }

        @Override
        public void onCodeWithValue(int i, long result) {

        }
    }

    /**
     * Per-upload callback. It stores the transfer id and, when the upload finishes, sends the chat
     * message that refers to the uploaded file.
     */
    private class UploadCallback implements BlockCallback {
        ZangiMessage message;

        UploadCallback(ZangiMessage msg) {
            message = msg;
        }

        @Override
        public void onSuccess() {
            message.setStatus(ZangiMessage.STATUS_FAILED);
            getUserStorage().updateMessage(message);
        }

        @Override
        public void onCode(int status) {
            chatDataService.setMessageTransferId(message.getMsgId(), status);
            message.setFileTransferId(status);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onError(int error) {
            onFileLoadFailed(message);
        }

        /**
         * The upload finished. For an image or video, the compressed temp copy is deleted and the
         * size recounted. A thumbnail upload is handed to replaceThumbnailMessage and stops here.
         * Otherwise the message gets remote path "from/msgId" and status not-sent and is then
         * sent, so the chat message goes out only after the upload.
         */
        @Override
        public void onCodeWithMessage(int code, String msg) {
            ZangiMessage.MessageType msgType = message.getMsgType();
            switch (msgType) {
                case IMAGE:
                case VIDEO:
                    String path = message.getTmpFilePath();
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    ConversationSize.recalculate(message, true);
                    break;
                case FILE:
                    ConversationSize.recalculate(message, true);
                    break;
                case THUMB_VIDEO:
                case THUMB_IMAGE:
                    replaceThumbnailMessage(message);
                    return;
                default:
                    break;
            }
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            message.setStatus(ZangiMessage.STATUS_NOT_SENT);
            getUserStorage().updateMessage(message);
            broadcastChatUpdate(message);
            sendMessagePacket(message);
        }

        @Override
        public void onCodeWithValue(int i, long result) {

        }
    }

    /**
     * A GIF download finished: key is the local path and arg is the ZangiMessage queued with it.
     * Nothing happens when the message is no longer stored, and a stored status of -5 deletes the
     * downloaded files instead. Otherwise the message gets an aspect ratio and a temp bitmap under
     * thumbLock, then status 3 with transfer id 0 when the file is valid, or failed.
     */
    @Override
    public void onPropertyChanged(String key, Object arg) {
        ZangiMessage message = (ZangiMessage) arg;
        ZangiMessage message2 = getUserStorage().findMessage(message.getMsgId());
        if (message2 == null) {
            return;
        }
        if (message2.getMsgStatus() == -5) {
            ServiceHub.ServiceAccessor.deleteGifFiles(message2.getExtra(), false);
            return;
        }
        message.setFilePath(key);
        try {
            synchronized (thumbLock) {
                Bitmap bitmap = ImageUtils.loadBitmapForDisplay(message.getThumbPath(),
                        ImageUtils.maxFileSizeUnused);
                int aspect = ImageUtils.getImageOrientation(bitmap);
                if (aspect != -1) {
                    message.setAspectRatio(aspect);
                }
                getUserStorage().saveMessage(message);
                ImageUtils.saveBitmapFile(ZangiServiceImpl.TEMP_DIR + message.getFileName(), bitmap);
            }
        } catch (IOException e) {
            Logger.e(logTag, "IOException = " + e.toString());
        }
        message.setFileDuration(0);
        if (notifier != null) {
            notifier.onStatusChanged(message.getMsgId());
        }
        ConversationSize.recalculate(message, true);
        if (!message.isValidFile()) {
            Logger.e(logTag, "FILE NOT YET DOWNLOADED, CANT DELETE");
            message.setStatus(ZangiMessage.STATUS_FAILED);
        } else {
            message.setStatus(3);
            message.setFileTransferId(0);
        }
        getUserStorage().updateMessage(message);
        broadcastChatUpdate(message);
    }

    /**
     * Attaches a callback to the transfer running under the message's transfer id.
     */
    @Override
    public void setMessageCallback(ZangiMessage msg, BlockCallback callback) {
        fileTransferService.blockByCode(msg.getFileTransferId(), callback);
    }

    /**
     * Forwards the transfer state with its code and message to the listener.
     */
    @Override
    public void notifyMessageError(FileTransferState cantOpen, int extra, String msg) {
        if (listener != null) {
            listener.addTransfer(cantOpen, extra, msg);
        }
    }

    /**
     * Called after a thumbnail upload finishes: the message is re-sent as the full
     * image or video under the original id and the thumbnail entry is removed.
     */
    public void replaceThumbnailMessage(ZangiMessage msg) {
        // The temp upload file is deleted first.
        String videoFilePath = msg.getTmpFilePath();
        File file = new File(videoFilePath);
        if (file.exists())
            file.delete();
        String rel = msg.getRel();
        String msg_id = msg.getMsgId();
        ZangiMessage videoMsg = getUserStorage().findMessage(msg_id);
        if (videoMsg.getMsgType().equals(ZangiMessage.MessageType.DELETED_MSG))
            return;
        if (videoMsg.isGroup())
            videoMsg.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
        else videoMsg.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
        // Id swap: a stored placeholder with id T and rel R is resent with id R and rel T, its
        // thumbnail type turned into IMAGE or VIDEO. The listener's updateContactInfo gets T and
        // R, and row T is removed. A message deleted in the meantime is left alone.
        videoMsg.setRel(videoMsg.getMsgId());
        videoMsg.setMsgId(rel);
        videoMsg.setDelivered(false);
        videoMsg.setStatus(ZangiMessage.STATUS_NOT_SENT);
        ZangiMessage.MessageType newMessageType = null;
        if (videoMsg.getMsgType().equals(ZangiMessage.MessageType.THUMB_IMAGE)) {
            newMessageType = ZangiMessage.MessageType.IMAGE;
        } else {
            newMessageType = ZangiMessage.MessageType.VIDEO;
        }
        videoMsg.setMsgTypeByInt(newMessageType.ordinal());
        setGroupStatus(videoMsg);
        sendMessagePacket(videoMsg);
        if (listener != null) {
            listener.updateContactInfo(videoMsg.getChat(), msg_id, rel);
        }
        getUserStorage().removeMessageById(msg_id);
    }

    /**
     * Sends a delivery confirmation built by toConfirmJson; failures are only logged.
     */
    public void sendDeliveryReply(ZangiMessage message) {
        try {
            Logger.d(logTag, "!!!!!DeliveredReply" + message.toConfirmJson());
            ZangiWrapper.sendDeliveryMessage(message.toConfirmJson());
        } catch (Exception e) {
            Logger.e(logTag, e.getMessage(), e);
        }
    }

    // Group chat requests, also resent from the group check thread
    private void sendCreateGroup(Conversation zangiConversation) {
        // Sends the full group info JSON. Used on creation, and repeated by GroupCheckThread while
        // GROUP_CREATED is set.
        ZangiGroupChatJson zangiGroupChatJson = GroupInfo.toJson(zangiConversation.getGroupInfo());
        String json = ZangiGroupChatJson.toJsonString(zangiGroupChatJson);
        Logger.i("GROUP ", "sendGroupCreateJson : ", json, ", zangiConversation: " + zangiConversation);
        ZangiWrapper.sendCreateGroup(json);
    }

    /**
     * Sends the group info JSON; nothing is sent when the JSON cannot be built.
     */
    private void sendGroupInfo(Conversation zangiConversation) {
        ZangiGroupChatJson zangiGroupChatJson = GroupInfo.toJson(zangiConversation.getGroupInfo());
        String json = ZangiGroupChatJson.toJsonString(zangiGroupChatJson);
        if (json != null) {
            Logger.i("GROUP_SENDING ", "sendChatGroupINFOJson, json ", json);
            ZangiWrapper.sendChatGroupINFO(json);
        }
    }

    private void sendInviteMembers(GroupInfo groupInfo) {
        ZangiGroupChatJson zangiGroupChatJson = GroupInfo.toJson(groupInfo);
        String json = ZangiGroupChatJson.toJsonString(zangiGroupChatJson);
        ZangiWrapper.sendInviteMembersToJoinGroup(json);
    }

    /**
     * Only the room id is needed to leave.
     */
    private void sendLeaveGroupJson(Conversation zangiConversation) {
        ZangiGroupChatJson zangiGroupChatJson = new ZangiGroupChatJson();
        zangiGroupChatJson.setRoomUid(zangiConversation.getGroupInfo().getGroupId());
        String json = ZangiGroupChatJson.toJsonString(zangiGroupChatJson);
        Logger.i("GROUP ", "sendLeaveGroup Json : ", json, ", zangiConversation: " + zangiConversation);
        ZangiWrapper.sendLeaveFromGroup(json);
    }

    /**
     * Sends the room id and the current title.
     */
    private void sendChangeGroupName(Conversation zangiConversation) {
        ZangiGroupChatJson zangiGroupChatJson = new ZangiGroupChatJson();
        zangiGroupChatJson.setRoomUid(zangiConversation.getGroupInfo().getGroupId());
        zangiGroupChatJson.setTitle(zangiConversation.getGroupInfo().getTitle());
        String json = ZangiGroupChatJson.toJsonString(zangiGroupChatJson);
        ZangiWrapper.sendChangeGroupName(json);
    }

    /**
     * Creates a group. GROUP_CREATED is stored before the request goes out, so GroupCheckThread
     * keeps repeating the request until a create result or event clears the state. A conversation
     * without group info is ignored.
     */
    @Override
    public void addConversation(Conversation c) {
        if (c != null) {
            GroupInfo groupInfo = c.getGroupInfo();
            if (groupInfo != null) {
                groupInfo.addState(GroupInfo.State.GROUP_CREATED);
                chatDataService.updateGroupInfo(groupInfo);
                c.setGroupInfo(groupInfo);
                sendCreateGroup(c);
                Logger.d("GOUP_CREATE","     MESSAGING_SERVICE_CREATE_JID ==== " +c.getJid());
                chatDataService.saveConversation(c);
                if (listener != null) {
                    listener.saveChatTitle(c, "com.simusamobi.voip.GROUP_CHAT_CREATED");
                }
                String grid = groupInfo.getGroupId();
                broadcastGroupIntent(grid, "com.simusamobi.voip.GROUP_CHAT_CREATED");
            }
        }
    }

    /**
     * Leaves a group: the local user is removed from the members, the UI is told, and a type 9
     * message is sent. With pinned true, the history is deleted and the conversation removed as
     * well. The listener then gets the remaining member list.
     */
    @Override
    public void setConversationPinned(Conversation zangiConversation, boolean pinned) {
        if (zangiConversation == null) {
            return;
        }
        GroupInfo groupInfo = zangiConversation.getGroupInfo();
        if (groupInfo != null) {
            if (pinned) {
                GroupChatMember member = new GroupChatMember(getOwnUsername(), GroupChatMember.GroupMemberRole.GROUP_USER);
                groupInfo.removeMember(member);
                chatDataService.saveGroupInfo(groupInfo);
                if (listener != null) {
                    listener.saveChatTitle(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST");
                }
                broadcastConversationEvent(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST");
                sendLeaveGroupMessage(zangiConversation);
                getUserStorage().removeConversation(zangiConversation);
            } else {
                GroupChatMember member = new GroupChatMember(getOwnUsername(), GroupChatMember.GroupMemberRole.GROUP_USER);
                groupInfo.removeMember(member);
                chatDataService.saveGroupInfo(groupInfo);
                if (listener != null) {
                    listener.saveChatTitle(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM");
                }
                broadcastConversationEvent(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM");
                sendLeaveGroupMessage(zangiConversation);
            }
        }
        if (listener != null) {
            listener.saveMessages(zangiConversation.getJid(), zangiConversation.getGroupInfo().getMembers());
        }
    }

    /**
     * Deletes messages for everyone. Each one is announced with a type 23 message whose rel is its
     * id, then rewritten locally as type 24 with an empty body. File messages still sending
     * without a blocked transfer are skipped. An open chat is required.
     */
    @Override
    public void setConversationHidden(List<ZangiMessage> zangiMessages) {
        if (listener == null) {
            return;
        }
        Conversation c = listener.getCurrentChat();
        ZangiMessage lastMessage = getUserStorage().getLastMessage(c.getJid());
        for (ZangiMessage msg : zangiMessages) {
            if (msg.isFileMessage() && (msg.isInSendingProcess() && !hasMessagesFor(msg.getMsgId()))) {
                continue;
            }
            ZangiMessage deleteMessage = new ZangiMessage();
            deleteMessage.setTo(msg.getChat());
            deleteMessage.setChat(msg.getChat());
            deleteMessage.setFrom(msg.getFrom());
            deleteMessage.setIncoming(false);
            deleteMessage.setGroup(msg.isGroup());
            deleteMessage.setMsgTypeByInt(23);
            deleteMessage.setMsgInfo(getOwnUsername());
            deleteMessage.setMsg("");
            deleteMessage.setRel(msg.getMsgId());
            deleteMessage.setMsgId("msgId" + String.valueOf(System.currentTimeMillis()));
            deleteMessage.setTime(msg.getTime());
            deleteMessage.setConvId(msg.getConvId());
            setGroupStatus(deleteMessage);
            sendMessagePacket(deleteMessage);
            msg.setMsgTypeByInt(24);
            msg.setMsgInfo(getOwnUsername());
            msg.setMsg("");
            MessagingService.getInstance().getUserStorage().updateMessageRecord(msg);
            if (listener != null) {
                listener.deleteMessage(msg);
            }
            // The chat list is refreshed when the conversation had no last message or this message
            // is that last one.
            if (lastMessage == null || lastMessage.getId() == msg.getId()) {
                broadcastChatUpdate(msg);
            }
        }
    }

    /**
     * Uploads a group avatar. AVATAR_CHANGED is saved first, so GroupCheckThread repeats the
     * upload until the state is cleared. When a path ending in avatar or avatar.png comes back,
     * silent only sets progress to 100 and keeps the state; otherwise the state is cleared and a
     * type 11 message announces the change.
     */
    @Override
    public void setConversationHidden(final Conversation zangiConversation, final boolean silent) {
        GroupInfo groupInfo = zangiConversation.getGroupInfo();
        groupInfo.addState(GroupInfo.State.AVATAR_CHANGED);
        chatDataService.saveGroupInfo(groupInfo);
        Logger.d(logTag, "uploading group avatars");
        avatarUploader.blockContactWithType(zangiConversation, new BlockCallback() {

            @Override
            public void onSuccess() {

            }

            @Override
            public void onCode(int code) {

            }

            @Override
            public void onError(int error) {

            }

            @Override
            public void onCodeWithMessage(int code, String filePath) {
                Logger.d("GROUP_CHAT_AVATAR_UPLOAD_LISTENER", "uploading group avatars file path ===== " +filePath);
                if(filePath.endsWith("avatar.png") || filePath.endsWith("avatar")) {
                    if (silent) {
                        zangiConversation.getGroupInfo().setUploadProgress(100L);
                    } else {
                        Logger.d(logTag, "uploading group avatars SUCCESSFUL grid=" + zangiConversation.getGroupInfo().getGroupId());
                        zangiConversation.getGroupInfo().removeState(GroupInfo.State.AVATAR_CHANGED);
                        chatDataService.updateGroupInfo(zangiConversation.getGroupInfo());
                        sendChangeAvatar(zangiConversation, zangiConversation.getGroupInfo());
                    }
                }
            }

            @Override
            public void onCodeWithValue(int code, long value) {
            }
        }, 0);
    }

    /**
     * Forwards to the listener's clearChat.
     */
    @Override
    public void clearConversation(String grid) {
        if (listener != null) {
            listener.clearChat(grid);
        }
    }

    /**
     * Kicks a member: the member is removed locally, the UI is told, then a type 13 message is
     * sent. A null conversation, member or group info does nothing.
     */
    @Override
    public void updateConversation(Conversation zangiConversation, GroupChatMember member) {
        if (zangiConversation == null) {
            return;
        }
        GroupInfo groupInfo = zangiConversation.getGroupInfo();
        if (member == null || groupInfo == null) {
            return;
        }
        groupInfo.removeMember(member);
        chatDataService.saveGroupInfo(groupInfo);
        if (listener != null) {
            listener.saveChatTitle(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_KICK_USER");
        }
        broadcastConversationEvent(zangiConversation, "com.simusamobi.voip.GROUP_CHAT_KICK_USER");
        sendKickMember(zangiConversation, member);
    }

    /**
     * Adds the member to the group info reloaded by id, tells the UI using the passed
     * conversation, and sends a type 8 message.
     */
    @Override
    public void removeConversationEntry(Conversation c, GroupChatMember member) {
        if (c == null) {
            return;
        }
        Conversation c2 = chatDataService.getConversationById(Long.valueOf(c.getId()));
        GroupInfo groupInfo = c2.getGroupInfo();
        groupInfo.addMember(member);
        chatDataService.saveGroupInfo(groupInfo);
        if (listener != null) {
            listener.saveChatTitle(c, "com.simusamobi.voip.GROUP_CHAT_JOIN_ROOM");
        }
        broadcastConversationEvent(c, "com.simusamobi.voip.GROUP_CHAT_JOIN_ROOM");
        sendAddMember(c, member);
    }

    /**
     * Renames a group locally, tells the UI and sends a type 12 message; without group info
     * nothing happens.
     */
    @Override
    public void setConversationTitle(Conversation c, String title) {
        if (c == null) {
            return;
        }
        GroupInfo groupInfo = c.getGroupInfo();
        if (groupInfo == null) {
            return;
        }
        groupInfo.setTitle(title);
        Logger.d(logTag, "Group CHANGE_ROOM grid=" + groupInfo.getGroupId());
        chatDataService.saveGroupInfo(groupInfo);
        if (listener != null) {
            listener.saveChatTitle(c, "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM");
        }
        broadcastConversationEvent(c, "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM");
        sendChangeGroup(c, groupInfo);
    }

    /**
     * Starts the conversation's avatar transfer. When a path ending in avatar or avatar.png is
     * reported, the listener and UI are told the avatar changed; other callbacks are ignored.
     */
    public void uploadGroupAvatar(final Conversation conversation) {

        avatarUploader.blockContact(conversation, new BlockCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onCode(int code) {

            }

            @Override
            public void onError(int error) {

            }

            @Override
            public void onCodeWithMessage(int code, String msg) {
                if(msg.endsWith("avatar.png") || msg.endsWith("avatar")) {
                    if (listener != null)
                        listener.saveChatTitle(conversation, "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM_AVA");
                    broadcastConversationEvent(conversation, "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM_AVA");
                }
            }

            @Override
            public void onCodeWithValue(int code, long value) {

            }
        });

    }

    /**
     * The room id comes from the group info, so c must have one.
     */
    private void broadcastConversationEvent(Conversation c, String event) {
        Intent bIntent = new Intent(event);
        bIntent.putExtra("com.simusamobi.voip.GROUP_CHAT_ROOMID", c.getGroupInfo().getGroupId());
        bIntent.putExtra("com.simusamobi.voip.c_jid", c.getJid());
        context.sendBroadcast(bIntent);
    }

    /**
     * The same id fills both the room id and the chat jid.
     */
    private void broadcastGroupIntent(String grid, String event) {
        Intent bIntent = new Intent(event);
        bIntent.putExtra("com.simusamobi.voip.GROUP_CHAT_ROOMID", grid);
        bIntent.putExtra("com.simusamobi.voip.c_jid", grid);
        context.sendBroadcast(bIntent);
    }


    /**
     * Replays pending group operations. For each group conversation and each state still set, it
     * waits 200 ms and sends the matching request again. A state stays until a server result
     * clears it, so a request repeats on every pass until confirmed. The whole pass holds
     * groupLock; being unregistered or offline is only logged.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {
            if (!getMessageStorage().isRegistered() || !ZangiApplication.isNetworkConnected()) {
                Logger.d(logTag, "GroupCheckThread NOT REGISTERED, SKIPPING");
            }
            Logger.i(logTag, "GroupCheckThread check start");
            synchronized (groupLock) {
                Logger.i(logTag, "GroupCheckThread locked state");
                List<Conversation> conversations = chatDataService.getGroupConversations();
                if (conversations != null) {
                    for (Conversation conversation : conversations) {
                        for (GroupInfo.State state : conversation.getGroupInfo().getStates()) {
                            synchronized (this) {
                                try {
                                    this.wait(200);
                                } catch (InterruptedException e) {
                                    String err = e.getMessage();
                                    Logger.e(logTag, err);
                                }
                            }
                            switch (state) {
                                case AVATAR_CHANGED:
                                    Logger.i(logTag, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + conversation.getGroupInfo().getTitle());
                                    setConversationHidden(conversation, false);
                                    break;
                                case GROUP_CREATED:
                                    Logger.i(logTag, "GroupCheckThread group CREATE needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendCreateGroup(conversation);
                                    break;
                                case INFO_NEEDED:
                                    Logger.i(logTag, "GroupCheckThread group INFO needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendGroupInfo(conversation);
                                    break;
                                case MEMBER_ADDED:
                                    Logger.i(logTag, "GroupCheckThread group JOIN needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendInviteMembers(conversation.getGroupInfo());
                                    break;
                                case MEMBER_REMOVED:
                                    Logger.i(logTag, "GroupCheckThread group LEAVE needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendLeaveGroupJson(conversation);
                                    break;
                                case NAME_CHANGED:
                                    Logger.i(logTag, "GroupCheckThread group NAME_CHANGED needed g_name=" + conversation.getGroupInfo().getTitle());
                                    sendChangeGroupName(conversation);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call starts a new pass; overlapping passes queue on groupLock.
     */
    public void startGroupCheck() {
        if (!running.get()) {
            return;
        }
        GroupCheckThread groupCheckThread = new GroupCheckThread();
        groupCheckThread.start();
    }

    /**
     * Two seconds after start, every message in the failed list that is a file with status -4, -5
     * or -1 is marked failed and its chat refreshed.
     */
    private void startReworkMessageFiles() {
        Thread t = new Thread("message files Rework Thread") {
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);
                synchronized (this) {
                    try {
                        this.wait(2000);
                    } catch (InterruptedException e) {
                        Logger.e(logTag, this.getName() + "InterruptedException " + e.toString());
                    }
                }
                List<ZangiMessage> undeliveredFiles = getUserStorage().getFailedMessages();
                Logger.i(logTag, " _TAG_AWS_TAG_  _startReworkMessageFiles_ undeliveredFiles.size() = " + undeliveredFiles.size());
                for (ZangiMessage sendDeliveredFile : undeliveredFiles) {
                    if (sendDeliveredFile.isFileMessage()) {
                        if (sendDeliveredFile.getMsgStatus() == -4) {
                            onFileLoadFailed(sendDeliveredFile);
                            Logger.i(logTag, " _TAG_AWS_TAG_  _startReworkMessageFiles_ getMsgStatus =  STATUS_COMPRESS ");
                        } else if (sendDeliveredFile.getMsgStatus() == -5 || sendDeliveredFile.getMsgStatus() == -1) {
                            onFileLoadFailed(sendDeliveredFile);
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Marks the message failed, saves it and refreshes its chat.
     */
    public void onFileLoadFailed(ZangiMessage msg) {
        Logger.e(logTag, "File loading fail " + msg.getMsgId());
        msg.setStatus(ZangiMessage.STATUS_FAILED);
        getUserStorage().updateMessage(msg);
        broadcastChatUpdate(msg);
    }

    /**
     * Marks the message failed because of data saver, a status distinct from an ordinary failure.
     */
    public void onFileLoadFailedLowData(ZangiMessage msg) {
        Logger.e(logTag, "File loading fail " + msg.getMsgId());
        msg.setStatus(ZangiMessage.STATUS_FAILED_LOW_DATA);
        getUserStorage().updateMessage(msg);
        broadcastChatUpdate(msg);
    }

    /**
     * Starts a download after the permission check with request code 1007. A true result from
     * checkPermission downloads at once; a false one marks the message failed. The callback, when
     * PermissionHelper calls it, downloads or fails the message according to the grant result.
     */
    @Override
    public void onMessageSent(final ZangiMessage message) {
        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean isAllGranted) {
                if (isAllGranted) {
                    startDownload(message);
                } else {
                    onFileLoadFailed(message);
                }
            }
        };
        if (PermissionHelper.checkPermission(ZangiEngine.getInstance().getCurrentActivity(), 1007, true, callback)) {
            startDownload(message);
        } else {
            onFileLoadFailed(message);
        }
    }

    /**
     * GIFs get transfer id 1 before the row is saved; then the transfer starts.
     */
    private void startDownload(ZangiMessage message) {
        Logger.d(logTag, "Start downloading " + message.getMsgId());
        message.setStatus(ZangiMessage.STATUS_NOT_DOWNLOADED);
        if (message.isGif()) {
            message.setFileTransferId(1);
        }
        getUserStorage().updateMessage(message);
        startFileTransfer(message);
    }

    /**
     * GIFs go through gifDownloader; other files go through the file-transfer service with a
     * DownloadCallback.
     */
    private void startFileTransfer(ZangiMessage message) {
        if (message.isGif()) {
            startGifTransfer(message);
        } else {
            fileTransferService.blockContact(message, new DownloadCallback(message));
        }
    }

    private void startGifTransfer(ZangiMessage message) {
        // Without a remote path nothing is queued, and the message stays not-downloaded.
        if (message.getFileRemotePath() != null) {
            gifDownloader.put(message.getFileRemotePath(), message);
        }
    }

    /**
     * Broadcasts XMPP_MESSAGES_RECEIVED with the message, chat, normalized sender and time, then
     * hands the message to the listener's saveMessage.
     */
    private void broadcastReceivedMessage(ZangiMessage msg) {
        Intent bIntent = new Intent("com.simusamobi.voip.XMPP_MESSAGES_RECEIVED");
        bIntent.putExtra("message", msg);
        bIntent.putExtra("com.simusamobi.voip.c_jid", msg.getChat());
        bIntent.putExtra("username", PhoneNumbers.normalize(msg.getFrom()));
        bIntent.putExtra("time", msg.getTime());
        context.sendBroadcast(bIntent);
        if (this.listener != null) {
            this.listener.saveMessage(msg);
        }
    }

    /**
     * Returns the message named by rel only if it is a thumbnail placeholder.
     */
    private ZangiMessage findThumbnailMessage(ZangiMessage msg) {
        if (msg == null) {
            return null;
        }
        ZangiMessage thumbMessage = getUserStorage().findMessage(msg.getRel());
        if (thumbMessage != null && thumbMessage.isThumbnailMessage()) {
            return thumbMessage;
        }
        return null;
    }

    /**
     * Sets not-uploaded, saves the message and hands it with its current transfer id to the
     * transfer service.
     */
    @Override
    public void uploadFile(ZangiMessage msg) {
        Logger.d(logTag, "Start uploading " + msg.getMsgId());
        msg.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
        getUserStorage().updateMessage(msg);
        fileTransferService.blockContactWithType(msg, new UploadCallback(msg), msg.getFileTransferId());
    }


    /**
     * Connects on construction, scans the one file once connected, and disconnects when the scan
     * completes.
     */
    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private File mFile;
        private MediaScannerConnection scanner;

        public MediaScanner(Context context, File file) {
            mFile = file;
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }
    }

    /**
     * Only sends the group info for the conversation with this jid.
     */
    @Override
    public void deleteConversation(String grid) {
        if (grid == null) {
            return;
        }
        Conversation zangiConversation = getUserStorage().getConversationByJid(grid);
        sendGroupInfo(zangiConversation);
    }

    // MessageService's names for two of the methods above (ServiceHub calls them so).
    @Override
    public int getMessageType(ZangiMessage message) {
        return sendMessagePacket(message);
    }

    @Override
    public void onMessageRead(ZangiMessage message) {
        setGroupStatus(message);
    }

    /** The quick-chat switch changed: ConversationManager reads it from the settings table for each new message,
     *  so nothing is kept here to refresh; it is logged. */
    public void updateQuickChat() {
        Logger.d(logTag, "quick chat " + getUserStorage().getBoolean(com.zalrebex.zangi.core.util.Constants.quickChatEnableKey, false));
    }
}

/*
 * Chat message model that is filled in one of three ways: from JSON received over the wire (the
 * (json, to) constructor), from a database Cursor row (the Cursor constructor), or through
 * setters. It produces outgoing payloads with toJson and toConfirmJson, and list view-type
 * integers with getMsgStrictType. The msgInfo string is parsed lazily into file, contact or system
 * info, and each result is cached in a field under a class-wide lock. Message info and live
 * duration can stay as pending row ids and be loaded from their stores on first get; a value of -1
 * means nothing is pending. Local file, temp and thumbnail paths are derived from msgId, rel,
 * extra and ext, and the thumbnail builders save the message back through the database service
 * once an aspect ratio is known.
 */
package com.zalrebex.zangi.core.model.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.database2.LiveDurationDao;
import com.zalrebex.zangi.core.database2.MessageDao;
import com.zalrebex.zangi.core.database2.MessageInfoStore;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.LinkMessageInfo;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ZangiMessage implements HasType, Serializable, Comparable<ZangiMessage> {

    private static final String TAG = "ZangiMessage";
    /**
     * Database row id, read from the "message_id" column. It is excluded from JSON, so a message
     * parsed from the wire keeps 0 here until the caller sets it.
     */
    @JsonIgnore
    private long id;
    /**
     * Remote location of the attached file. getFileRemotePath falls back to extra when this is
     * null or empty, but toJson reads the field directly and sends "" in that case.
     */
    protected String fileRemotePath;
    private String msgId;
    private String from;
    private String to;
    /**
     * Boxed Long, so it must be non-null before toJson or compareTo are called, because both unbox
     * it. The JSON constructor fills it with the current time when the payload has no "time" key.
     */
    private Long time;
    private MessageBaseType type;
    /**
     * Starts as "", but the JSON constructor assigns whatever "msg" holds, which is null when the
     * key is missing.
     */
    private String msg = "";
    @JsonIgnore
    private byte[] img;
    @JsonIgnore
    private boolean unread;
    private String rel;
    @JsonIgnore
    private boolean delivered;
    /**
     * Raw info text whose meaning depends on the message type. It is parsed as JSON by
     * getZangiFileInfo, getContactMessageInfo and getSystemMessageInfo. createThumbnails instead
     * treats it as Base64 image data.
     */
    private String msgInfo;
    /**
     * Starts as "", but the JSON constructor overwrites it with the payload's "alias" value, which
     * may be null.
     */
    private String alias = "";
    private boolean internal;
    private boolean blocked;
    private long fileSize;
    private int status;
    @JsonIgnore
    private boolean incoming;
    /**
     * Any non-empty value makes isGif true, whatever msgType is. The Cursor constructor loads it
     * from the "ext" column, and getFilePath declares a local variable with the same name.
     */
    private String ext = "";
    /**
     * Loaded from the "extra" column. For gifs it is the key passed to GifModel and the base name
     * of the thumbnail. getFileRemotePath returns it when fileRemotePath is empty.
     */
    @JsonIgnore
    private String extra;
    @JsonIgnore
    private boolean isFirstInGroup;
    @JsonIgnore
    private boolean isGroup;
    @JsonIgnore
    private boolean showDate;
    @JsonIgnore
    private boolean seen;
    @JsonIgnore
    private boolean seenDelivered;
    @JsonIgnore
    private long convId;
    @JsonIgnore
    private String fileDescription;
    @JsonIgnore
    private String filePath;
    /**
     * Defaults to TXT. setMsgType stores null for an unknown string, and getMsgTypeOrdinal turns
     * such a null back into TXT.
     */
    private MessageType msgType = MessageType.TXT;
    @JsonIgnore
    private int fileHeight;
    @JsonIgnore
    private int fileWeight;
    @JsonIgnore
    private Bitmap cachedThumb;
    /**
     * Volatile so the double-checked lazy parse in getZangiFileInfo publishes a fully built object
     * to other threads.
     */
    @JsonIgnore
    private volatile ZangiFileInfo mZangiFileInfo;
    @JsonIgnore
    private volatile List<ContactMessageInfo> contactMessageInfos;
    @JsonIgnore
    private boolean isEdited;
    @JsonIgnore
    private boolean isNewInGroupMessage;
    @JsonIgnore
    private SystemMessageInfo mSystemMessageInfo;
    private boolean isPersonal;
    /**
     * -1 means no orientation has been detected yet. The thumbnail builders replace it with the
     * non -1 result of ImageUtils.getImageOrientation.
     */
    @JsonIgnore
    private int aspectRatio = -1;
    @JsonIgnore
    private String chat;
    @JsonIgnore
    private byte[] byteData;
    @JsonIgnore
    private boolean needToDownload;
    @JsonIgnore
    private Spanned mSpannedHtml = null;
    @JsonIgnore
    private String timeString;
    @JsonIgnore
    private String imageUrl;


    @JsonIgnore
    ArrayList<LinkMessageInfo> messageLinks = new ArrayList<LinkMessageInfo>();

    @JsonIgnore
    private ZangiMessageInfo zangiMessageInfo;
    @JsonIgnore
    private LiveDuration liveDuration;

    @JsonIgnore
    private int mfileTransferId = 0;

    /**
     * Pending MessageInfoStore row id that getZangiMessageInfo loads on demand. -1 means there is
     * nothing to load.
     */
    private long zangiMessageInfoColValue = -1;
    /**
     * Pending LiveDurationDao row id that getLiveDuration resolves on demand. -1 means there is
     * nothing to load.
     */
    long liveDurationColValue = -1;

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @JsonIgnore
    public String getTimeString() {
        return timeString;
    }

    @JsonIgnore
    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public ZangiMessage() {
    }

    /**
     * When a row id is pending, this queries MessageInfoStore once and clears the id, so later
     * calls return the cached field. If no row is found, or the stored info has no msgId, a fresh
     * ZangiMessageInfo reset with this message's msgId is used instead. Example: pending id 42
     * with no matching row gives a reset info object, and the pending id becomes -1.
     */
    public ZangiMessageInfo getZangiMessageInfo() {
        if (zangiMessageInfoColValue != -1) {
            ZangiMessageInfo zm = new MessageInfoStore(ZangiApplication.getContext()).findById(zangiMessageInfoColValue);
            if (zm == null) {
                zm = new ZangiMessageInfo();
                zm.reset(getMsgId());
            }
            else if (zm.getMsgId() == null) {
                zm = new ZangiMessageInfo();
                zm.reset(getMsgId());
            }
            setZangiMessageInfo(zm);
            // Cleared even after a fallback object was built, so a missing row is not looked up
            // again on the next call.
            zangiMessageInfoColValue = -1;
        }
        return zangiMessageInfo;
    }

    public void setZangiMessageInfo(ZangiMessageInfo zangiMessageInfo) {
        this.zangiMessageInfo = zangiMessageInfo;
    }

    @JsonIgnore
    public LiveDuration getLiveDuration() {
        // Same lazy load as getZangiMessageInfo, but when no row is found the current liveDuration
        // (possibly null) is kept rather than replaced.
        if (liveDurationColValue != -1) {
            LiveDuration liveDurationVir = new LiveDurationDao(ZangiApplication.getContext()).findById(liveDurationColValue);
            if (liveDurationVir != null) {
                setLiveDuration(liveDurationVir);
            }
            liveDurationColValue = -1;
        }
        return liveDuration;
    }

    @JsonIgnore
    public void setLiveDuration(LiveDuration liveDuration) {
        this.liveDuration = liveDuration;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @JsonIgnore
    public int getMsgStatus() {
        return status;
    }

    @JsonIgnore
    public Spanned getSpanned() {
        return mSpannedHtml;
    }

    @JsonIgnore
    public void setmSpannedHtml(Spanned mSpannedHtml) {
        this.mSpannedHtml = mSpannedHtml;
    }

    //sort by time
    @Override
    public int compareTo(ZangiMessage o) {
        // Example: two messages at time 1000 with msgIds "a" and "b" compare by msgId and give a
        // negative result. Both time and msgId must be non-null on both sides.
        int timeComp = this.getTime().compareTo(o.getTime());
        if (timeComp == 0) {
            return this.getMsgId().compareTo(o.getMsgId());
        }
        return timeComp;
    }

    @JsonIgnore
    public void addLink(LinkMessageInfo link) {
        messageLinks.add(link);
    }

    @JsonIgnore
    public ArrayList<LinkMessageInfo> getMessageLinks() {
        return messageLinks;
    }

    @JsonIgnore
    public void setFileTransferId(int id) {
        mfileTransferId = id;
    }

    @JsonIgnore
    public int getFileTransferId() {
        return mfileTransferId;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getRel() {return rel;}

    public void setRel(String rel) { this.rel = rel; }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getChat() {
        return chat;
    }
    public void setChat(String chat){
        this.chat = chat;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public byte[] getImg() {
        return img;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    @JsonIgnore
    public void setFileDuration(int param) {
        // Writes the fileDuration field that is declared near the end of the class and loaded from
        // the "file_duration" column.
        fileDuration = param;
    }

    @JsonIgnore
    public int getFileDuration() {
        return fileDuration;
    }

    /**
     * Builds the outgoing wire payload. Numbers are sent as decimal strings (time 1234 becomes
     * "1234"), a null msgInfo or fileRemotePath is sent as "", and "type" comes from the isGroup
     * flag rather than the type field. "rel" is added only when set, and "repId" is taken from the
     * attached replyMessage, not from the repId field.
     */
    public String toJson() {
        String ret;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("to", to);
        map.put("msg", msg);
        map.put("time", Long.toString(time));
        map.put("msgId", msgId);
        map.put("msgType", msgType.toString());
        map.put("fileSize", Long.toString(fileSize));
        map.put("ext", ext);
        if (msgInfo != null) {
            map.put("msgInfo", msgInfo);
        } else {
            map.put("msgInfo", "");
        }
        if (fileRemotePath != null) {
            map.put("fileRemotePath", fileRemotePath);
        } else {
            map.put("fileRemotePath", "");
        }
        // The group flag alone decides the value: "groupchat" when isGroup is true, "chat"
        // otherwise.
        map.put("type", (isGroup ? MessageBaseType.GROUP_CHAT : MessageBaseType.SINGLE_CHAT).toString());
        if (getRel() != null) {
            map.put("rel", rel);
        }
        if (replyMessage != null) {
            map.put("repId", replyMessage.msgId);
        }
        JSONObject obj = new JSONObject(map);
        ret = obj.toString();

        return ret;
    }

    /**
     * Serialises a MsgConfirmation through its getters, producing an object with "msgId" and "to".
     * Here "to" is this message's sender, so the confirmation is addressed back to whoever sent
     * it.
     */
    public String toConfirmJson() throws IOException {
        MsgConfirmation conf = new MsgConfirmation(this);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        return mapper.writeValueAsString(conf);
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @JsonIgnore
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @JsonIgnore
    public String getExtra() {
        return extra;
    }

    @JsonIgnore
    public boolean isFirstInGroup() {
        return isFirstInGroup;
    }

    @JsonIgnore
    public void setFirstInGroup(boolean isFirstInGroup) {
        this.isFirstInGroup = isFirstInGroup;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    /**
     * Matches the wire text case-insensitively. Unknown or null text leaves msgType null.
     */
    public void setMsgType(String t) {
        msgType = MessageType.fromString(t);
    }

    /**
     * Repairs a null msgType to TXT as a side effect. Callers that compare ordinals therefore
     * treat an unknown type as text.
     */
    @JsonIgnore
    public int getMsgTypeOrdinal() {
        if (msgType == null) {
            msgType = MessageType.TXT;
        }
        return msgType.ordinal();
    }

    /**
     * Indexes MessageType.values() directly, so value must be between 0 and 27. This makes the
     * declaration order of MessageType part of the stored data: reordering the enum changes how
     * existing rows are read.
     */
    public void setMsgTypeByInt(int value) {
        msgType = MessageType.values()[value];
    }

    @JsonIgnore
    public boolean isGroup() {
        return isGroup;
    }

    @JsonIgnore
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    @JsonIgnore
    public String getAliasJid() {
        return alias;
    }

    public void setAlias(String aliasJid) {
        this.alias = aliasJid;
    }

    @JsonIgnore
    public boolean isFileMessage() {
        // The six types that carry a media or file attachment; all other types are treated as
        // non-file.
        return MessageType.IMAGE.equals(msgType) || MessageType.VIDEO.equals(msgType) || MessageType.THUMB_IMAGE.equals(msgType) || MessageType.THUMB_VIDEO.equals(msgType) || MessageType.VOICE.equals(msgType) || MessageType.FILE.equals(msgType);
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @JsonIgnore
    public boolean isZangi() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    @JsonIgnore
    public boolean isBlock() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    public void setType(MessageBaseType type) {
        this.type = type;
    }

    @JsonIgnore
    public boolean isShowDate() {
        return showDate;
    }

    @JsonIgnore
    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    @JsonIgnore
    public boolean isSeen() {
        return seen;
    }

    @JsonIgnore
    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    @JsonIgnore
    public boolean isSeenDelivered() {
        return seenDelivered;
    }

    @JsonIgnore
    public void setSeenDelivered(boolean seenDelivered) {
        this.seenDelivered = seenDelivered;
    }

    @JsonIgnore
    @Override
    public ContactType getType() {
        return ContactType.ZANGI_MESSAGE;
    }

    /**
     * Maps the chat/groupchat base type to the JSON "type" property. getType is excluded because
     * it returns the HasType ContactType rather than this value.
     */
    @JsonProperty("type")
    public MessageBaseType getBaseType() {
        return type;
    }

    @JsonProperty("type")
    public void setBaseType(MessageBaseType type) {
        this.type = type;
    }

    /**
     * Parses an incoming wire payload into a map and copies the known keys into fields, using the
     * to argument as the recipient. Any exception is logged and construction ends there, so the
     * object is returned only partly filled. Fields assigned after the failing step, including to,
     * keep their defaults.
     */
    public ZangiMessage(String json, String to) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            HashMap<String, Object> map = mapper.readValue(json, HashMap.class);
            // Without a "type" key, or with an unknown type, the payload is handled like a single
            // chat below.
            if (map.containsKey("type")) {
                this.type = MessageBaseType.fromString((String) map.get("type"));
            }
            if (this.type != null) {
                if (this.type.ordinal() == MessageBaseType.GROUP_CHAT.ordinal()) {
                    // A group sender is split on "/": the first segment becomes from and the
                    // second becomes chat. Example: "room/member" gives from "room" and chat
                    // "member". A value without "/" throws, and the catch below logs it.
                    String jid = (String) map.get("from");
                    this.from = jid.split("/")[0];
                    this.chat = jid.split("/")[1];
                }
                else if (this.type.ordinal() == MessageBaseType.SINGLE_CHAT.ordinal()) {
                    this.from = (String) map.get("from");
                    this.chat = from;
                }
            }
            else {
                this.from = (String) map.get("from");
                this.chat = from;
            }
            if (map.containsKey("time")) {
                // The cast requires "time" to be a JSON string. A JSON number throws
                // ClassCastException, which ends parsing through the catch below.
                this.time = Long.valueOf((String) map.get("time"));
            }
            else {
                this.time = System.currentTimeMillis();
            }
            if (map.containsKey("internal")) {
                // These casts require JSON booleans for "internal" and "blocked"; any other JSON
                // type throws and is caught below.
                this.internal = (Boolean) map.get("internal");
            }
            if (map.containsKey("blocked")) {
                this.blocked = (Boolean) map.get("blocked");
            }
            if (map.get("fileSize") != null) {
                // Like time, fileSize must arrive as a string of digits.
                this.fileSize = Long.valueOf((String) map.get("fileSize"));
            }

            msgType = MessageType.fromString((String) map.get("msgType"));
            msg = (String) map.get("msg");
            // An unrecognised "msgType" is kept as a text message whose body is replaced with a
            // fixed notice, so it still displays.
            if (msgType == null) {
                msgType = MessageType.TXT;
                msg = "You have received unsupported message, please update app";
            }
            msgId = (String) map.get("msgId");
            msgInfo = (String) map.get("msgInfo");
            alias = (String) map.get("alias");
            fileRemotePath = (String) map.get("fileRemotePath");
            this.to = to;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Maps msgType and direction to a value from 100 to 138, used as a list view type. When msgSt
     * is true, 100 is subtracted to give a zero-based index. Example: an outgoing IMAGE gives 103,
     * or 3 with msgSt. Types without a case, and SYSTEM messages whose info is missing or of
     * another kind, return -1 directly, skipping the subtraction.
     */
    @JsonIgnore public int getMsgStrictType(boolean msgSt) {

        int msgStrType = -1;
        switch (msgType) {
            case DELETED_MSG:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_USER_DELETE_MESSAGE;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_YOU_DELETE_MESSAGE;
                }
                break;
            case MESSAGE_TYPE_CONTACT_JOIN:
                msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_MESSAGE_TYPE_CONTACT_JOIN;
                // UNREAD_INFO and MESSAGE_TYPE_CONTACT_JOIN are the only mapped types whose result
                // does not depend on isIncoming.
                break;
            case CONTACT:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_CONTACT_INCOMING_MESSAGE;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_CONTACT_OUTGOING_MESSAGE;
                }
                break;
            case LOCATION:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_LOCATION_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_LOCATION_OUTGOING;
                }
                break;
            case TXT:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_TEXT_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_TEXT_OUTGOING;
                }
                break;
            case VIDEO:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_VIDEO_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_VIDEO_OUTGOING;
                }
                break;
            case IMAGE:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_IMAGE_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_IMAGE_OUTGOING;
                }
                break;
            case VOICE:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_VOICE_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_VOICE_OUTGOING;
                }
                break;
            case STICKER:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_STICKER_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_STICKER_OUTGOING;
                }
                break;
            case FILE:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_FILE_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_FILE_OUTGOING;
                }
                break;
            case GROUP_CREATE:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_GROUP_CREATE_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_GROUP_CREATE_OUTGOING;
                }
                break;
            case JOIN_ROOM:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_JOIN_ROOM_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_JOIN_ROOM_OUTGOING;
                }
                break;
            case LEAVE_ROOM:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_LEAVE_ROOM_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_LEAVE_ROOM_OUTGOING;
                }
                break;
            case CHANGE_ROOM_AVATAR:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_CHANGE_AVATAR_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_CHANGE_AVATAR_OUTGOING;
                }
                break;
            case CHANGE_ROOM:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_GROUP_CHANGE_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_GROUP_CHANGE_OUTGOING;
                }
                break;
            case KICK_ROOM:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_GROUP_KICK_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_GROUP_KICK_OUTGOING;
                }
                break;
            case UNREAD_INFO:
                msgStrType = ZangiMessage.MESSAGE_TYPE_UNREAD_INFO;
                break;
            case THUMB_IMAGE:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_THUMB_IMAGE_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_THUMB_IMAGE_OUTGOING;
                }
                break;
            case THUMB_VIDEO:
                if (isIncoming()) {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_THUMB_VIDEO_INCOMING;
                } else {
                    msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_THUMB_VIDEO_OUTGOING;
                }
                break;
            case SYSTEM: {
                // SYSTEM messages pick their view type from the enum inside the parsed msgInfo,
                // not from the direction.
                SystemMessageInfo systemMessageInfo = getSystemMessageInfo();
                if (systemMessageInfo != null && systemMessageInfo.getEnumType() != null) {
                    switch (systemMessageInfo.getEnumType()) {
                        case INVITE:
                            msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_INVITE;
                            break;
                        case INVITE_RESPONSE:
                            msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_INVITE_RESPONSE;
                            break;
                        case COMPLIED:
                            msgStrType = ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED;
                            break;
                        default:
                            return -1;
                    }
                }
                else {
                    return -1;
                }
                break;
            }
            default:
                return -1;
        }

        // Reached only by mapped types, so a zero-based result is always between 0 and 38.
        if (msgSt) {
            return msgStrType - ZangiMessage.MESSAGE_TYPE_STRICT_INCREMENT;
        }

        return msgStrType;
    }

    @JsonIgnore
    public long getConvId() {
        return convId;
    }

    @JsonIgnore
    public void setConvId(long convId) {
        this.convId = convId;
    }

    @JsonIgnore
    public String getFileDescription() {
        return fileDescription;
    }

    @JsonIgnore
    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    /**
     * Builds the local file path, caching the result in filePath so it is computed only once. When
     * no path is stored, it uses SIM_FILES_DIR plus msgId and a type extension. Example: VIDEO
     * with msgId "m1" gives SIM_FILES_DIR + "m1.mp4". A type with no extension whose file info
     * type contains "pdf" uses fileName.fileType instead. Gifs then take their path from GifModel.
     */
    @JsonIgnore
    public String getFilePath() {
        String  ext = "";
        if (getMsgTypeOrdinal() == MessageType.VIDEO.ordinal()) {
            ext = ".mp4";
        }
        else if (getMsgTypeOrdinal() == MessageType.IMAGE.ordinal()) {
        	if (this.isGif()) {
        		ext = ".gif";
        	} else {
        		ext = ".jpg";
        	}
        }
        else if (getMsgTypeOrdinal() == MessageType.VOICE.ordinal()) {
            ext = ".m4a";
        }

        if ((filePath == null) || filePath.equals("")) {
            // The msgId-based name is used unless all of these hold: the type has no extension,
            // file info exists, and its file type contains "pdf" in any letter case.
            if (!(TextUtils.isEmpty(ext)) || (getZangiFileInfo() == null) || (getZangiFileInfo().getFileType() == null) || (!getZangiFileInfo().getFileType().toLowerCase().contains("pdf"))) {
                filePath = ZangiServiceImpl.SIM_FILES_DIR + lastPathComponent(getMsgId() + ext);
            }
            else {
                filePath =  ZangiServiceImpl.SIM_FILES_DIR
                      + lastPathComponent(getZangiFileInfo().getFileName()
                      + "."
                      + getZangiFileInfo().getFileType());
            }
        }
        if (isGif()) {
        	// When a gif message lacks both extra and remote path, they are copied from the first
        	// stored message with the same msgId, so the GifModel lookup has a key.
        	if (getExtra() == null && getFileRemotePath() == null) {
        		ZangiMessage msg = ZangiEngine.getInstance().getDatabaseService().getFirstMessage(this.msgId);
        		this.extra = msg.getExtra();
        		this.fileRemotePath = msg.getFileRemotePath();
        		
        	}
        	try {
        		// If GifModel throws, the path computed above is kept.
        		filePath = GifModel.Companion.getGifPath(getExtra());
        	} catch (Exception e) {
        		// keep the path computed above
        	}
        }
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * File.getName keeps only the part after the last separator, so "a/b.jpg" becomes "b.jpg" and
     * every built path stays inside the chosen directory. A null argument becomes the text "null".
     */
    private static String lastPathComponent(String name) {
        return new File(String.valueOf(name)).getName();
    }

    @JsonIgnore
    public int getFileHeight() {
        return fileHeight;
    }

    public void setFileHeight(int fileHeight) {
        this.fileHeight = fileHeight;
    }

    @JsonIgnore
    public int getFileWeight() {
        return fileWeight;
    }

    public void setFileWeight(int fileWeight) {
        this.fileWeight = fileWeight;
    }

    /**
     * Returns the cached thumbnail file when it exists. Otherwise it builds a thumbnail from the
     * media file (a scaled display bitmap for images, a scaled frame for videos) and writes it to
     * getThumbPath. Returns null when the media file is missing. Any exception is swallowed, and
     * the method returns whatever bitmap exists at that point.
     */
    @JsonIgnore
    public Bitmap getThumbnail(Context context) {
        Bitmap bitmap = null;

        try {
            File thumbFile = new File(getThumbPath());
            if (thumbFile.exists()) {
                return BitmapFactory.decodeFile(thumbFile.getPath());
            }
            File file = new File(getFilePath());
            if (!file.exists()) {
                return null;
            }

            if (getMsgTypeOrdinal() == ZangiMessage.MessageType.IMAGE.ordinal()) {
                bitmap = ImageUtils.loadBitmapForDisplay(getFilePath(), ImageUtils.maxImageSize);
            } else if (getMsgTypeOrdinal() == ZangiMessage.MessageType.VIDEO.ordinal()) {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(getFilePath(), 2);
                bitmap = ImageUtils.scaleBitmap(thumb, ImageUtils.maxImageSize, context);
            }

            ImageUtils.writeBitmapToFile(getThumbPath(), bitmap, false);


        } catch (Exception e) {
            // ignored
        }

        return bitmap;
    }
    
    /**
     * Reads the whole gif thumbnail stored under TEMP_DIR, named from extra plus ".jpg", into an
     * array sized from the file length. A missing file has length 0, so the result is an empty
     * array rather than null.
     */
    @JsonIgnore
    public byte[] getGifThumb() {
    	File file = new File(ZangiServiceImpl.TEMP_DIR + lastPathComponent(this.extra + ".jpg"));
    	byte b[] = new byte[(int) file.length()];
    	try {
    	    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
    	    buf.read(b, 0, b.length);
    	    buf.close();
    	} catch (FileNotFoundException e) {
    	    e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return b;
    }

    /**
     * Only ext decides this; msgType is not consulted.
     */
    @JsonIgnore
    public boolean isGif() {
        if (ext != null) {
            return !ext.isEmpty();
        }
        return false;
    }

    @JsonIgnore
    public boolean isValidGif() {
        // A gif counts as valid unless its status is failed, failed for low data, or not
        // downloaded.
        if (ext != null && !ext.isEmpty() && status != STATUS_FAILED && status != STATUS_NOT_DOWNLOADED && status != STATUS_FAILED_LOW_DATA) {
            return true;
        }
        return false;
    }

    /**
     * Temp name is a prefix followed by the local file name: rel for thumbnail types, msgId
     * otherwise. Example: IMAGE msgId "m1" with file ".../m1.jpg" gives TEMP_DIR + "m1m1.jpg".
     */
    @JsonIgnore
    public String getTmpFilePath() {
        if (isThumbnailMessage()) {
            return  ZangiServiceImpl.TEMP_DIR + lastPathComponent(getRel() + getFileName());
        }

        return  ZangiServiceImpl.TEMP_DIR + lastPathComponent(getMsgId() + getFileName());
    }

    @JsonIgnore
    public String getFileName() {
        // Everything after the last "/" of getFilePath, so calling this may compute and cache
        // filePath as a side effect.
        String fileName = getFilePath();
        return fileName.substring(fileName.lastIndexOf("/") + 1);
    }

    /**
     * Thumbnail base name comes from rel for thumbnail types, from extra for gifs, and from msgId
     * otherwise, always with ".jpg". Example: a gif with extra "g7" gives TEMP_DIR + "g7.jpg".
     */
    @JsonIgnore
    public String getThumbPath() {
        if (isThumbnailMessage()) {
            return ZangiServiceImpl.TEMP_DIR + lastPathComponent(getRel() + ".jpg");
        }

        if (this.isGif()) {
            return ZangiServiceImpl.TEMP_DIR + lastPathComponent(getExtra() + ".jpg");
        }

        return ZangiServiceImpl.TEMP_DIR + lastPathComponent(getMsgId() + ".jpg");
    }

    @JsonIgnore
    public String getVideoScreenPath() {
        return getThumbPath();
    }

    /**
     * Returns true when nothing more is needed: the thumbnail already exists, the data is empty,
     * or the decoded bitmap was saved. Returns false only on IOException, which lets
     * createThumbnails fall back to building from the media file. The orientation is set on the
     * passed message, which is saved before the bitmap is written.
     */
    public boolean createThumbnailFromBase64(String base64, ZangiMessage message) {
        String thumbPath = getThumbPath();
        File thumbFile = new File(thumbPath);
        if (thumbFile.exists() && thumbFile.length() > 0) {
            return true;
        }

        if (base64 == null || base64.length() <= 0) {
            return true;
        }

        try {
            byte[] contentBytes = Base64.decode(base64, Base64.DEFAULT);
            InputStream is = new ByteArrayInputStream(contentBytes);
            Bitmap bitmap = BitmapFactory.decodeStream(is);

            int orientation = ImageUtils.getImageOrientation(bitmap);
            if (orientation != -1) {
                message.setAspectRatio(orientation);
            }

            ZangiEngine.getInstance().getDatabaseService().saveMessage(message);
            ImageUtils.saveBitmapFile(thumbPath, bitmap);

        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Same decode as createThumbnailFromBase64, but it always saves the passed message and writes
     * the bitmap only when no non-empty thumbnail exists yet. Failures are only logged.
     */
    public void createThumbnailFromByteData(byte [] byteData, ZangiMessage message) {
        String thumbPath = getThumbPath();
        File thumbFile = new File(thumbPath);
        if (byteData == null || byteData.length <= 0) {
            return;
        }
        try {
            InputStream is = new ByteArrayInputStream(byteData);
            Bitmap bitmap = BitmapFactory.decodeStream(is);

            int orientation = ImageUtils.getImageOrientation(bitmap);
            if (orientation != -1) {
                message.setAspectRatio(orientation);
            }

            ZangiEngine.getInstance().getDatabaseService().saveMessage(message);
            if (!thumbFile.exists() || thumbFile.length() <= 0) {
                ImageUtils.saveBitmapFile(thumbPath, bitmap);
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }

    }

    @JsonIgnore
    public Bitmap getCachedThumb() {
        return cachedThumb;
    }

    @JsonIgnore
    public void setCachedThumb(Bitmap cachedThumb) {
        this.cachedThumb = cachedThumb;
    }

    /**
     * Steps run in this order and stop early: an existing non-empty thumbnail, then a missing
     * media file, then a Base64 thumbnail held in msgInfo. Only after those does it render from
     * the file: a scaled image for IMAGE, and a cached or generated frame for VIDEO. Once a bitmap
     * exists, its orientation becomes the aspect ratio and the message is saved.
     */
    public void createThumbnails(Context context) {
        String thumbPath = getThumbPath();
        File thumb = new File(thumbPath);
        if (thumb.exists() && thumb.length() > 0) {
            return;
        }

        File file = new File(getFilePath());
        if (!file.exists()) {
            return;
        }

        Bitmap bitmap = null;

        if (getMsgInfo() != null && getMsgInfo().length() > 0) {
            // A true result covers success as well as empty data, so any non-empty msgInfo that
            // decodes without IOException ends the method here.
            if (createThumbnailFromBase64(getMsgInfo(), this)) {
                return;
            }
        }

        try {
            if (getMsgTypeOrdinal() == ZangiMessage.MessageType.IMAGE.ordinal()) {
                if (ZangiApplication.isHuaweiTablet()) {
                    // When the application's tablet check is true, this assigns 800 dp to the
                    // shared static ImageUtils.maxImageSize, which stays set for every later
                    // caller.
                    ImageUtils.maxImageSize = ImageUtils.dpToPx(800, (context.getApplicationContext()));
                }
                bitmap = ImageUtils.loadScaledBitmap(getFilePath(), ImageUtils.maxImageSize);
                ImageUtils.saveBitmapFile(thumbPath, bitmap);

            } else if (getMsgTypeOrdinal() == ZangiMessage.MessageType.VIDEO.ordinal()) {
                if (cachedThumb == null) {
                    // Also changes the shared static limit, to 300 dp, so later image thumbnails
                    // (including those from getThumbnail) use it until it is assigned again.
                    ImageUtils.maxImageSize = ImageUtils.dpToPx(300, (context.getApplicationContext()));
                    Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(getFilePath(), 2);
                    bitmap = ImageUtils.scaleBitmap(videoThumb, ImageUtils.maxImageSize, context);
                    ImageUtils.saveBitmapFile(thumbPath, bitmap);
                    String screen = getVideoScreenPath();
                    File screenF = new File(screen);
                    if (!screenF.exists()) {
                        bitmap = ThumbnailUtils.createVideoThumbnail(getFilePath(), 2);
                        ImageUtils.saveBitmapFile(screen, bitmap);
                    }
                } else {
                    // A bitmap already cached on the message is written out without reading the
                    // video.
                    bitmap = cachedThumb;
                    ImageUtils.saveBitmapFile(thumbPath, bitmap);
                }
            }

            // Saving only when a bitmap exists keeps the database row unchanged if nothing was
            // rendered, for example for non-media types.
            if (bitmap != null) {
                int orientation = ImageUtils.getImageOrientation(bitmap);
                if (orientation != -1) {
                    setAspectRatio(orientation);
                }

                ZangiEngine.getInstance().getDatabaseService().saveMessage(this);
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    public String getFileRemotePath() {
        if (fileRemotePath == null || fileRemotePath.length() == 0) {
            return getExtra();
        } else {
            return fileRemotePath;
        }
    }

    /**
     * Double-checked lazy parse of msgInfo as ZangiFileInfo, locking on the class so all messages
     * share one lock. A null msgInfo returns null and is retried on the next call. On a parse
     * error the empty object is cached, but this call still returns null because result is not
     * updated.
     */
    @JsonIgnore
    public ZangiFileInfo getZangiFileInfo() {
        ZangiFileInfo result = mZangiFileInfo;
        if (result == null) {
            synchronized (ZangiMessage.class) {
                result = mZangiFileInfo;
                if (result == null) {
                    ObjectMapper map = new ObjectMapper();
                    try {
                        if (getMsgInfo() != null) {
                            result = map.readValue(getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                            });
                            mZangiFileInfo = result;
                        }
                    } catch (IOException e) {
                        mZangiFileInfo = new ZangiFileInfo();
                        Logger.error("ZangiMessageFile", e.toString());
                    }
                }
            }
        }
        return result;
    }


    /**
     * Parses msgInfo as a JSON array of contacts once, under the class lock. Parse errors cache an
     * empty list, and a null msgInfo returns null.
     */
    @JsonIgnore
    public List<ContactMessageInfo> getContactMessageInfo() {
        if (contactMessageInfos == null) {
            synchronized (ZangiMessage.class) {
                ObjectMapper map = new ObjectMapper();
                try {
                    if (getMsgInfo() != null) {
                        contactMessageInfos = map.readValue(getMsgInfo(), new TypeReference<List<ContactMessageInfo>>() {
                        });
                    }
                } catch (IOException e) {
                    contactMessageInfos = new ArrayList<>();
                    Logger.error("ZangiMessageFile", e.toString());
                }
            }
        }
        return contactMessageInfos;
    }

    @JsonIgnore
    public void setZangiFileInfo(ZangiFileInfo value) {
        this.mZangiFileInfo = value;
    }

    /**
     * A parse failure is only logged and leaves the field null, so every call parses again until
     * one succeeds.
     */
    @JsonIgnore
    public SystemMessageInfo getSystemMessageInfo() {
        if (mSystemMessageInfo == null) {
            synchronized (ZangiMessage.class) {
                try {
                    if (getMsgInfo() != null) {
                        ObjectMapper map = new ObjectMapper();
                        mSystemMessageInfo = map.readValue(getMsgInfo(), new TypeReference<SystemMessageInfo>() {
                        });
                    }
                } catch (IOException e) {
                    Logger.info(TAG, "getSystemMessageInfo e = " + e.toString());
                }
            }
        }

        return mSystemMessageInfo;
    }

    @JsonIgnore
    public boolean isEdited() {
        return isEdited;
    }

    @JsonIgnore
    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }

    @JsonIgnore
    public boolean isNewInGroupMessage() {
        return isNewInGroupMessage;
    }

    @JsonIgnore
    public void setNewInGroupMessage(boolean isNewInGroupMessage) {
        this.isNewInGroupMessage = isNewInGroupMessage;
    }

    @JsonIgnore
    public boolean isValidFile() {
        File file = new File(getFilePath());
        // The file must exist and be at least fileSize bytes long. With fileSize 0, any existing
        // file passes.
        return file.exists() && file.length() >= getFileSize();
    }

    @JsonIgnore
    public boolean isInfoMessage() {
        // Group events, deletion notices and the unread marker count as info rows; every other
        // type returns false.
        switch (getMsgType()) {
            case JOIN_ROOM:
            case LEAVE_ROOM:
            case CHANGE_ROOM:
            case CHANGE_ROOM_AVATAR:
            case KICK_ROOM:
            case GROUP_CREATE:
            case DELETED_MSG:
            case UNREAD_INFO:
                return true;
        }
        return false;
    }

    @JsonIgnore
    public boolean isThumbnailMessage() {
        return msgType.equals(ZangiMessage.MessageType.THUMB_IMAGE) || msgType.equals(ZangiMessage.MessageType.THUMB_VIDEO);
    }

    @JsonIgnore
    public boolean isVideoMessage() {
        return msgType.equals(ZangiMessage.MessageType.VIDEO) || msgType.equals(ZangiMessage.MessageType.THUMB_VIDEO);
    }

    @JsonIgnore
    public boolean isImageMessage() {
        return msgType.equals(ZangiMessage.MessageType.IMAGE) || msgType.equals(ZangiMessage.MessageType.THUMB_IMAGE);
    }

    @JsonIgnore
    public boolean isInSendingProcess() {
        // Both the upload and the download pending states count, so incoming not-yet-downloaded
        // media also reports true.
        return status == STATUS_NOT_UPLOADED || status == STATUS_NOT_DOWNLOADED;
    }

    public boolean isPersonal() {
        return isPersonal;
    }

    public void setPersonal(boolean personal) {
        isPersonal = personal;
    }

    public byte[] getByteData() {
        return byteData;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    /**
     * Source-only marker on the setAspectRatio parameter. It holds no members and enforces nothing
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface bubbleAspectRatio {
    }

    @JsonIgnore
    public static final int HORIZONTAL = 1;
    @JsonIgnore
    public static final int VERTICAL = 0;
    @JsonIgnore
    public static final int SQUARE = 2;

    /**
     * Callers pass the non -1 result of ImageUtils.getImageOrientation.
     */
    public void setAspectRatio(@bubbleAspectRatio int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Returns the "msgId" value of a JSON payload, or null when parsing fails. A non-string value
     * also ends in null, because the cast to String happens inside the try.
     */
    public static String tryToFindMsgId(String msg) {
        String msgId = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, String> map = mapper.readValue(msg, HashMap.class);
            msgId = map.get("msgId");
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return msgId;
    }

    /**
     * Same lookup as tryToFindMsgId, for the "from" key.
     */
    public static String tryToFindFrom(String msg) {
        String from = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, String> map = mapper.readValue(msg, HashMap.class);
            from = map.get("from");
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        return from;
    }

    @Override
    public String toString() {
        // Calls getFilePath, so logging a message can cache filePath and, for gifs, query the
        // database.
        return "\nZangiMessage object {\n from    = " + from +
                "\n to      = " + to +
                "\n msg     = " + msg +
                "\n msgInfo = " + msgInfo +
                "\n type    = " + msgType +
                "\n chat    = " + chat +
                "\n filePath    = " + getFilePath() +
                "\n }\n";
    }

    // ------------------------ Message types ------------------------

    public static final int MESSAGE_TYPE_TEXT = 0;
    /**
     * These integer codes equal the ordinals of the matching MessageType constants, from 0 to 26.
     * OLD_CONTACT, ordinal 27, has no code here.
     */
    public static final int MESSAGE_TYPE_IMAGE = 1;
    public static final int MESSAGE_TYPE_VIDEO = 2;
    public static final int MESSAGE_TYPE_LOCATION = 3;
    public static final int MESSAGE_TYPE_VOICE = 4;
    public static final int MESSAGE_TYPE_STICKER = 5;
    public static final int MESSAGE_TYPE_FILE = 6;
    public static final int GROUP_CREATE = 7;
    public static final int JOIN_ROOM = 8;
    public static final int LEAVE_ROOM = 9;
    public static final int FAKE = 10;
    public static final int GROUP_CHANGE_AVATAR = 11;
    public static final int GROUP_CHANGE = 12;
    public static final int KICK_ROOM = 13;
    public static final int SECRET = 14;
    public static final int MESSAGE_TYPE_INFO = 15;
    public static final int MESSAGE_TYPE_ENCRYPT_INFO = 16;
    public static final int MESSAGE_TYPE_CRYPT_STATUS = 17;
    public static final int MESSAGE_TYPE_UNREAD = 18;
    public static final int MESSAGE_TYPE_THUMB_IMAGE = 19;
    public static final int MESSAGE_TYPE_THUMB_VIDEO = 20;
    public static final int MESSAGE_TYPE_SYSTEM = 21;
    public static final int EDITE_MSG = 22;
    public static final int DELETE_MSG = 23;
    public static final int DELETED_MSG = 24;
    public static final int CONTACT = 25;
    public static final int MESSAGE_TYPE_CONTACT_JOIN = 26;

    /**
     * Each constant's text is its wire name. CONTACT is sent as "CONTACT_WITH_INFO", while
     * incoming "CONTACT" resolves to OLD_CONTACT. Ordinals are stored in the database and read
     * back through setMsgTypeByInt, so new constants must go at the end.
     */
    public enum MessageType implements Serializable {
        TXT("TXT"),
        IMAGE("IMAGE"),
        VIDEO("VIDEO"),
        LOCATION("LOCATION"),
        VOICE("VOICE"),
        STICKER("STICKER"),
        FILE("FILE"),
        GROUP_CREATE("GROUP_CREATE"),
        JOIN_ROOM("JOIN_ROOM"),
        LEAVE_ROOM("LEAVE_ROOM"),
        FAKE("FAKE"),
        CHANGE_ROOM_AVATAR("CHANGE_ROOM_AVATAR"),
        CHANGE_ROOM("CHANGE_ROOM"),
        KICK_ROOM("KICK_ROOM"),
        SECRET("SECRET"),
        INFO_TYPE("INFO_TYPE"),
        ENCRYPT_INFO("ENCRYPT_INFO"),
        CRYPT_STATUS("CRYPT_STATUS"),
        UNREAD_INFO("UNREAD_INFO"),
        THUMB_IMAGE("THUMB_IMAGE"),
        THUMB_VIDEO("THUMB_VIDEO"),
        SYSTEM("SYSTEM"),
        EDITE_MSG("EDITE_MSG"),
        DELETE_MSG("DELETE_MSG"),
        DELETED_MSG("DELETED_MSG"),
        CONTACT("CONTACT_WITH_INFO"),
        MESSAGE_TYPE_CONTACT_JOIN("MESSAGE_TYPE_CONTACT_JOIN"),
        OLD_CONTACT("CONTACT");

        private String text;

        MessageType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Case-insensitive linear match on the wire text. Null or unknown text returns null, and
         * callers such as the JSON constructor replace that with TXT.
         */
        public static MessageType fromString(String text) {
            if (text != null) {
                for (MessageType b : MessageType.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

    // ------------------------ Message STRICT types ------------------------
    public static final int MESSAGE_TYPE_STRICT_INCREMENT = 100;
    /**
     * Incoming and outgoing variants alternate, starting at 100, up to 138.
     * MESSAGE_TYPE_STRICT_COUNT of 39 matches that range, minus the increment, as a count of view
     * types.
     */
    public static final int MESSAGE_TYPE_STRICT_TEXT_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT;
    public static final int MESSAGE_TYPE_STRICT_TEXT_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 1;
    public static final int MESSAGE_TYPE_STRICT_IMAGE_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 2;
    public static final int MESSAGE_TYPE_STRICT_IMAGE_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 3;
    public static final int MESSAGE_TYPE_STRICT_VIDEO_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 4;
    public static final int MESSAGE_TYPE_STRICT_VIDEO_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 5;
    public static final int MESSAGE_TYPE_STRICT_LOCATION_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 6;
    public static final int MESSAGE_TYPE_STRICT_LOCATION_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 7;
    public static final int MESSAGE_TYPE_STRICT_VOICE_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 8;
    public static final int MESSAGE_TYPE_STRICT_VOICE_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 9;
    public static final int MESSAGE_TYPE_STRICT_STICKER_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 10;
    public static final int MESSAGE_TYPE_STRICT_STICKER_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 11;
    public static final int MESSAGE_TYPE_STRICT_FILE_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 12;
    public static final int MESSAGE_TYPE_STRICT_FILE_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 13;
    public static final int MESSAGE_TYPE_STRICT_GROUP_CREATE_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 14;
    public static final int MESSAGE_TYPE_STRICT_GROUP_CREATE_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 15;
    public static final int MESSAGE_TYPE_STRICT_JOIN_ROOM_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 16;
    public static final int MESSAGE_TYPE_STRICT_JOIN_ROOM_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 17;
    public static final int MESSAGE_TYPE_STRICT_LEAVE_ROOM_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 18;
    public static final int MESSAGE_TYPE_STRICT_LEAVE_ROOM_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 19;
    public static final int MESSAGE_TYPE_STRICT_CHANGE_AVATAR_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 20;
    public static final int MESSAGE_TYPE_STRICT_CHANGE_AVATAR_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 21;
    public static final int MESSAGE_TYPE_STRICT_GROUP_CHANGE_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 22;
    public static final int MESSAGE_TYPE_STRICT_GROUP_CHANGE_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 23;
    public static final int MESSAGE_TYPE_STRICT_GROUP_KICK_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 24;
    public static final int MESSAGE_TYPE_STRICT_GROUP_KICK_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 25;
    public static final int MESSAGE_TYPE_UNREAD_INFO = MESSAGE_TYPE_STRICT_INCREMENT + 26;
    public static final int MESSAGE_TYPE_STRICT_THUMB_IMAGE_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 27;
    public static final int MESSAGE_TYPE_STRICT_THUMB_IMAGE_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 28;
    public static final int MESSAGE_TYPE_STRICT_THUMB_VIDEO_INCOMING = MESSAGE_TYPE_STRICT_INCREMENT + 29;
    public static final int MESSAGE_TYPE_STRICT_THUMB_VIDEO_OUTGOING = MESSAGE_TYPE_STRICT_INCREMENT + 30;
    public static final int MESSAGE_TYPE_STRICT_SYSTEM_INVITE = MESSAGE_TYPE_STRICT_INCREMENT + 31;
    public static final int MESSAGE_TYPE_STRICT_SYSTEM_INVITE_RESPONSE = MESSAGE_TYPE_STRICT_INCREMENT + 32;
    public static final int MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED = MESSAGE_TYPE_STRICT_INCREMENT + 33;
    public static final int MESSAGE_TYPE_STRICT_USER_DELETE_MESSAGE = MESSAGE_TYPE_STRICT_INCREMENT + 34;
    public static final int MESSAGE_TYPE_STRICT_YOU_DELETE_MESSAGE = MESSAGE_TYPE_STRICT_INCREMENT + 35;
    public static final int MESSAGE_TYPE_STRICT_CONTACT_OUTGOING_MESSAGE = MESSAGE_TYPE_STRICT_INCREMENT + 36;
    public static final int MESSAGE_TYPE_STRICT_CONTACT_INCOMING_MESSAGE = MESSAGE_TYPE_STRICT_INCREMENT + 37;
    public static final int MESSAGE_TYPE_STRICT_MESSAGE_TYPE_CONTACT_JOIN = MESSAGE_TYPE_STRICT_INCREMENT + 38;
    public static final int MESSAGE_TYPE_STRICT_COUNT = 39;

    /**
     * Negative values are pre-delivery or failure states; positive values track progress after the
     * server accepts the message.
     */
    public static final int STATUS_FAILED = -5;
    public static final int STATUS_SENT = 0;
    public static final int STATUS_NOT_SENT = -1;
    public static final int STATUS_NOT_UPLOADED = -2;
    public static final int STATUS_NOT_DOWNLOADED = -3;
    public static final int STATUS_COMPRESS = -4;
    public static final int STATUS_FAILED_LOW_DATA = -6;
    public static final int STATUS_UNKNOWN = -10;
    public static final int STATUS_SERVER_RECIEVED = 1;
    public static final int STATUS_SERVER_DELIVERED = 2;
    public static final int STATUS_USER_DELIVERED = 3;
    public static final int STATUS_USER_RECEIVED = 3;
    public static final int STATUS_VIEWED = 4;

    /**
     * Returns one of two fixed bucket names, depending only on the group flag.
     */
    @JsonIgnore
    public String getPictureBucket(boolean isGrop) {
        if (isGrop) {
            return "sim usa VoIPgroupfiletransfer";
        }

        return "sim usa VoIPfiletransfer";
    }

    /**
     * Inner class, so it reads the sender from the enclosing message while msgId comes from the
     * argument. toConfirmJson passes this message, so both values come from the same object.
     */
    public class MsgConfirmation {
        private String msgId;
        private String to;

        public MsgConfirmation(ZangiMessage msg) {
            this.msgId = msg.getMsgId();
            this.to = ZangiMessage.this.getFrom();
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }
    }

    @JsonIgnore
    private int fileDuration;

    /**
     * Kept out of JSON; toJson sends its msgId as "repId". The separate repId field is serialised
     * on its own and is not synced with it.
     */
    @JsonIgnore
    private ZangiMessage replyMessage;
    private String repId;

    public boolean isNeedToDownload() {
        return needToDownload;
    }

    public void setNeedToDownload(boolean needToDownload) {
        this.needToDownload = needToDownload;
    }


    public ZangiMessage getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(ZangiMessage replyMessage) {
        this.replyMessage = replyMessage;
    }

    public String getRepId() {
        return repId;
    }

    public void setRepId(String repId) {
        this.repId = repId;
    }

    public enum MessageBaseType implements Serializable{
        SINGLE_CHAT("chat"),
        GROUP_CHAT("groupchat");

        private String text;

        MessageBaseType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        public static MessageBaseType fromString(String text) {
            if (text != null) {
                for (MessageBaseType b : MessageBaseType.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }

        @JsonValue
        public String getName() {
            return this.text;
        }
    }

    /**
     * Builds a message from a joined query row. Each column is looked up by name and, except type,
     * skipped when getColumnIndex returns -1. The reply message is fetched eagerly through
     * MessageDao, so each row with a reply column costs one extra query. Message info and live
     * duration are read from the same row when their columns are present, and otherwise kept as
     * pending ids.
     */
    public ZangiMessage (Cursor c) {
        final int idI = c.getColumnIndex("message_id");
        final int dateI = c.getColumnIndex("date");
        final int chatI = c.getColumnIndex("chatWith");
        final int fromI = c.getColumnIndex("msgFrom");
        final int toI = c.getColumnIndex("msgTo");
        final int messageI = c.getColumnIndex("message_msg");
        final int extI = c.getColumnIndex("extra");
        final int pathI = c.getColumnIndex("ext");
        final int infoI = c.getColumnIndex("info");
        final int typeI = c.getColumnIndex("type");
        final int sizeI = c.getColumnIndex("file_size");
        final int durationI = c.getColumnIndex("file_duration");
        final int msgIdI = c.getColumnIndex("msgId");
        final int relIdI = c.getColumnIndex("relID");
        final int deliveredI = c.getColumnIndex("isDelivered");
        final int unreadI = c.getColumnIndex("isUnread");
        final int statusI = c.getColumnIndex("status");
        final int incomingI = c.getColumnIndex("isIncoming");
        final int groupI = c.getColumnIndex("isGroup");
        final int seenI = c.getColumnIndex("seen");
        final int sDeliveredI = c.getColumnIndex("seenDelivered");
        final int convIdI = c.getColumnIndex("conv_id");
        final int fileTransferIdI = c.getColumnIndex("msg_file_transfer_id");
        final int editedI = c.getColumnIndex("message_edit");
        final int byteDataI = c.getColumnIndex("msg_byte_data");
        final int contactMessageInfoI = c.getColumnIndex("msg_calulation_info");

        final int replyMessageIndex = c.getColumnIndex("reply_message_id");

        final int liveDurationI = c.getColumnIndex("msg_Live_duration");
        final int messageInfoI = c.getColumnIndex("messageInfo_id");
        final int messageLiveDurationI = c.getColumnIndex("message_live_duration_id");

        final int needToDownloadI = c.getColumnIndex("need_to_download");
        final int aspectRatioI = c.getColumnIndex("table_message_aspect_ratio");
        final int imageUrlIndex = c.getColumnIndex("table_message_image_url");

        int type = c.getInt(typeI);

        // For outgoing rows the "extra" value becomes filePath, so getFilePath later returns it
        // instead of building a path. The same value is also stored as extra below.
        if(c.getInt(incomingI)==0 && extI >-1){
            setFilePath(c.getString(extI));
        }
        setMsgTypeByInt(type);

        if (idI > -1) {
            setId(c.getLong(idI));
        }

        if (dateI > -1) {
            setTime(c.getLong(dateI));
        }

        if (chatI > -1) {
            setChat(c.getString(chatI));
        }

        if (fromI > -1) {
            setFrom(c.getString(fromI));
        }

        if (toI > -1) {
            setTo(c.getString(toI));
        }

        if (messageI > -1) {
            setMsg(c.getString(messageI));
        }

        if (extI > -1) {
            setExtra(c.getString(extI));
        }

        if (pathI > -1) {
            setExt(c.getString(pathI));
        }

        if (infoI > -1) {
            setMsgInfo(c.getString(infoI));
        }

        if (msgIdI > -1) {
            setMsgId(c.getString(msgIdI));
        }

        if (relIdI > -1) {
            setRel(c.getString(relIdI));
        }

        if (durationI > -1) {
            setFileDuration(c.getInt(durationI));
        }

        if (deliveredI > -1) {
            setDelivered(1 == c.getInt(deliveredI));
        }

        if (unreadI > -1) {
            setUnread(1 == c.getInt(unreadI));
        }

        if (needToDownloadI > -1) {
            setNeedToDownload(1 == c.getInt(needToDownloadI));
        }

        if (statusI > -1) {
            setStatus(c.getInt(statusI));
        }

        if (sizeI > -1) {
            setFileSize(c.getLong(sizeI));
        }

        if (incomingI > -1) {
            setIncoming(1 == c.getInt(incomingI));
        }

        if (groupI > -1) {
            setGroup(1 == c.getInt(groupI));
        }

        if (seenI > -1) {
            setSeen(1 == c.getInt(seenI));
        }

        if (sDeliveredI > -1) {
            setSeenDelivered(1 == c.getInt(sDeliveredI));
        }

        if (convIdI > -1) {
            setConvId(c.getLong(convIdI));
        }

        if (fileTransferIdI > -1) {
            setFileTransferId(c.getInt(fileTransferIdI));
        }

        if (editedI > -1) {
            setEdited(1 == c.getInt(editedI));
        }

        if (byteDataI > -1) {
            setByteData(c.getBlob(byteDataI));
        }

        if (aspectRatioI > -1) {
            setAspectRatio(c.getInt(aspectRatioI));
        }

        if(imageUrlIndex > -1) {
            setImageUrl(c.getString(imageUrlIndex));
        }

        // When both columns are present, the row already carries the joined info, which is read in
        // place and given this msgId if it has none.
        if (contactMessageInfoI > -1 && messageInfoI > -1) {
            zangiMessageInfoColValue = -1;
            MessageInfoStore mMessageInfoStore = new MessageInfoStore(ZangiApplication.getContext());
            ZangiMessageInfo zm = mMessageInfoStore.fromCursor(c);
            if (zm.getMsgId() == null) {
                zm.reset(getMsgId());
            }
            setZangiMessageInfo(zm);
        }
        else {
            // Otherwise the column value is kept as a pending id that getZangiMessageInfo loads on
            // first access.
            zangiMessageInfoColValue = c.getLong(contactMessageInfoI);
        }

        if(replyMessageIndex > -1) {
            ZangiMessage replyMessage = new MessageDao(ZangiApplication.getContext()).getMessageById(c.getLong(replyMessageIndex));
            setReplyMessage(replyMessage);
        }

        // The same in-row or deferred choice as message info. A null read from the row leaves
        // liveDuration unset.
        if (liveDurationI > -1 && messageLiveDurationI > -1) {
            LiveDurationDao mLiveDurationDao = new LiveDurationDao(ZangiApplication.getContext());
            LiveDuration ld = mLiveDurationDao.fromCursor(c);
            if (ld != null) {
                setLiveDuration(ld);
            }
            liveDurationColValue = -1;
        } else {
            liveDurationColValue = c.getLong(liveDurationI);
        }
    }
}

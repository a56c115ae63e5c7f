/*
 * Maps the integer codes of message kinds to enum constants. A lookup table filled once in the
 * static initializer makes fromCode the reverse of getCode.
 */
package com.zalrebex.zangi.core;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {

    ZLMessage_UNKNOWN(0),
    ZLMessage_REQUEST(1),
    ZLMessage_RECIVED(2),
    ZLMessage_COMPOSING(3),
    ZLMessage_PAUSED(4),
    ZLUser_ONLINESTATUS(5),
    ZLUser_VISIBLESTATUS(6),
    ZLChatGroup_CREATE(7),
    ZLChatGroup_JOIN(8),
    ZLChatGroup_INVITE(9),
    ZLChatGroup_DESTROY(10),
    ZLChatGroup_LEAVE(11),
    ZLChatGroup_KICK(12),
    ZLChatGroup_INFO(13),
    ZLChatGroup_MEMBER_JOIN(14),
    ZLChatGroup_MEMBER_LEAVE(15),
    ZLChatGroup_CHANGENAME(16),
    ZLChatGroup_CHANGE_GROUP_AVATAR(17),
    ZLMessage_SEEN(19),
    ZLMessage_SWITCH_TO_AUDIO(20),
    ZLMessage_DECLINE_AUDIO(21),
    ZLMessage_AUDIO_ACCEPT(22),
    ZLUsers_ONLINESTATUS(27),
    ZLUser_SHOWJOINPUSH(999998);

    private final int code;

    private MessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    private static final Map<Integer, MessageType> byCode = new HashMap<>();

    static {
        for (MessageType e : values()) {
            byCode.put(e.getCode(), e);
        }
    }

    /**
     * Returns null for codes with no constant, such as 18, 23 through 26, or any negative number,
     * so callers must handle null.
     */
    public static MessageType fromCode(int code) {
        return byCode.get(code);
    }
}

/*
 * Sits between GroupInfo and the JSON text of group requests. GroupInfo.toJson fills it,
 * toJsonString writes it, and GroupInfo's JSON constructor reads it back. NON_NULL leaves unset
 * fields out of the written text. ignoreUnknown lets extra server fields pass when reading.
 */
package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/** A group chat as the group requests carry it: room id, title, avatar and member jids. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZangiGroupChatJson {
    private String roomUid;
    private String title;
    private String avatar;
    /**
     * Null when the JSON has no members array, so readers must check it, as the GroupInfo
     * constructor does.
     */
    private List<String> members;

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    /** The JSON text, or null if it cannot be written. */
    public static String toJsonString(ZangiGroupChatJson json) {
        // A null group gives null without touching Jackson.
        if (json == null) return null;
        try {
            // Any failure while writing is swallowed and null is returned, so a caller cannot tell
            // that case apart from a null input.
            return new ObjectMapper().writeValueAsString(json);
        } catch (Exception e) {
            return null;
        }
    }
}

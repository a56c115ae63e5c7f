package com.zalrebex.zangi.screens.P2PConnection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A conversation as sent to another device in a Wi-Fi transfer: its uid, name, and members joined by commas. */
public class ZangiConversationP2P {
    private String uid;
    private String name;
    private String members = "";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("members")
    public String getMembers() {
        return members;
    }

    @JsonIgnore
    public void setMembers(List<String> members) {
        this.members = members == null ? "" : String.join(",", members);
    }

    @JsonProperty("members")
    private void setMembersText(String members) {
        this.members = members == null ? "" : members;
    }
}

/*
 * Represents one member of a group chat, built either from a database cursor row or from a jid and
 * a role. compareTo, equals and hashCode all work on the member jid after
 * PhoneNumbers.removeDomainSuffix is applied. Two jids whose reduced forms match therefore count
 * as the same member. groupId and groupUid carry @JsonIgnore, so Jackson leaves them out.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;

import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class GroupChatMember implements Serializable, Comparable {
	@JsonIgnore
	private long groupId;
	@JsonIgnore
	private String groupUid;
	/**
	 * When built from a role, this holds GroupMemberRole's ordinal: 0 for GROUP_USER, 1 for
	 * GROUP_OWNER and 2 for KICKED_USER.
	 */
	private int memberType;
	private String memberJid;
	private String userJid;
	private long id;


	public GroupChatMember() {
		super();
	}

	/**
	 * Reads columns by name, so the cursor must include m_id, m_chatjid, m_member_group_id,
	 * m_member_chat_uid, m_memberrole and m_memberjid. Note that m_chatjid fills memberJid while
	 * m_memberjid fills userJid.
	 */
	public GroupChatMember(Cursor c) {
		Long id = c.getLong(c.getColumnIndex("m_id"));
		String chatJid = c.getString(c.getColumnIndex("m_chatjid"));
		Long groupId = c.getLong(c.getColumnIndex("m_member_group_id"));
		String groupUid = c.getString(c.getColumnIndex("m_member_chat_uid"));
		int type = c.getInt(c.getColumnIndex("m_memberrole"));
		String userJid = c.getString(c.getColumnIndex("m_memberjid"));
		setId(id);
		setMemberJid(chatJid);
		setGroupId(groupId);
		setGroupUid(groupUid);
		setMemberType(type);
		setUserJid(userJid);
	}

	/**
	 * Sets only memberJid and memberType. userJid and groupUid stay null, and groupId and id stay
	 * 0. A null m_jid or role throws NullPointerException.
	 */
	public GroupChatMember(String m_jid, GroupMemberRole role) {
		// a bare id gets the default messaging domain
		if (!m_jid.contains("@")) {
			m_jid += "@chat-service.example";
		}

		this.memberJid = m_jid;
		this.memberType = role.ordinal();
	}

	/**
	 * Constructors store role.ordinal(), so constants must keep their positions for stored member
	 * types to keep their meaning.
	 */
	public enum GroupMemberRole {
		GROUP_USER,
		GROUP_OWNER,
		KICKED_USER,
	}

	public String getGroupUid() {
		return groupUid;
	}

	public void setGroupUid(String groupUid) {
		this.groupUid = groupUid;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public int getMemberType() {
		return memberType;
	}

	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}

	public String getMemberJid() {
		return memberJid;
	}

	public void setMemberJid(String memberJid) {
		this.memberJid = memberJid;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserJid() {
		return userJid;
	}

	private void setUserJid(String userJid) {
		this.userJid = userJid;
	}

	/**
	 * Returns 0 when the raw jids match or when their removeDomainSuffix forms match; otherwise it
	 * orders by the string order of those forms. The argument must be a GroupChatMember or the
	 * cast throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		GroupChatMember compareMember = (GroupChatMember) another;
		String memberJid = getMemberJid();
		String compareJid = compareMember.getMemberJid();
		if (memberJid.equals(compareJid)) {
			return 0;
		}
		String compareNumber = PhoneNumbers.removeDomainSuffix(compareJid);
		String memberNumber = PhoneNumbers.removeDomainSuffix(memberJid);
		if (memberNumber.equals(compareNumber)) {
			return 0;
		}
		return memberNumber.compareTo(compareNumber);
	}

	/**
	 * Mirrors compareTo: equal raw jids or equal removeDomainSuffix forms make two members equal;
	 * otherwise it falls back to Object identity.
	 */
	@Override
	public boolean equals(Object o) {
		GroupChatMember compareMember = (GroupChatMember) o;
		String memberJid = getMemberJid();
		String compareJid = compareMember.getMemberJid();
		if (memberJid.equals(compareJid)) {
			return true;
		}
		String compareNumber = PhoneNumbers.removeDomainSuffix(compareJid);
		String memberNumber = PhoneNumbers.removeDomainSuffix(memberJid);
		if (memberNumber.equals(compareNumber)) {
			return true;
		}
		return super.equals(o);
	}

	/**
	 * Hashes the same removeDomainSuffix form that equals compares, so members equal by that form
	 * share a hash code. A null memberJid hashes to 0.
	 */
	@Override
	public int hashCode() {
		if (memberJid == null) {
			return 0;
		}
		return PhoneNumbers.removeDomainSuffix(memberJid).hashCode();
	}

	@Override
	public String toString() {
		return "\nGroupChatMember {" +
				"\nuserJidl = '" + userJid + '\'' +
				",\n memberJid = '" + memberJid + '\'' +
				",\n memberType = " + memberType +
				",\n groupUid = '" + groupUid + '\'' +
				",\n groupId = " + groupId +
				",\n id = " + id +
				"\n}";
	}
}

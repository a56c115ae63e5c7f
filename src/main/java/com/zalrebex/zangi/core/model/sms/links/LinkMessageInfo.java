/*
 * Holds one link found in a chat message: its message id, URI, conversation JID, fetched title,
 * description and image name, and a LinkStatus. An object is built either from a message id and
 * URI, or from one row of the links table read through a cursor. In the cursor case the stored int
 * status is turned back into a LinkStatus by matching codes.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.links.status.LinkStatus;

public class LinkMessageInfo {

    private String messageId;
    private String uri;
    private String title;
    private String description;
    private String imageName;
    private String conversationJid;
    /**
     * The field initializer runs before either constructor body, so every new object is
     * NEED_TO_GET_INFO until a known code is set.
     */
    private LinkStatus status = LinkStatus.NEED_TO_GET_INFO;

    /**
     * Leaves title, description, image name and conversation JID null.
     */
    public LinkMessageInfo(String messageId, String uri) {
        this.messageId = messageId;
        this.uri = uri;
    }

    /**
     * The cursor must already sit on a row and hold all seven table_links columns. Columns are
     * found by name, so their order in the query does not matter.
     */
    public LinkMessageInfo(Cursor cursor) {
        int colMsgId = cursor.getColumnIndex("table_links_msg_id");
        int colConvJid = cursor.getColumnIndex("table_links_conv_jid");
        int colUri = cursor.getColumnIndex("table_links_uri");
        int colUriStatus = cursor.getColumnIndex("table_links_uri_status");
        int colTitle = cursor.getColumnIndex("table_links_title");
        int colDescription = cursor.getColumnIndex("table_links_description");
        int colImageName = cursor.getColumnIndex("table_links_image_name");
        setMessageId(cursor.getString(colMsgId));
        setConversationJid(cursor.getString(colConvJid));
        setUri(cursor.getString(colUri));
        // For example, a stored 1 gives WEB_INFO_IS_READY, while a stored 5 matches no code, so
        // the object keeps NEED_TO_GET_INFO.
        setStatus(cursor.getInt(colUriStatus));
        setTitle(cursor.getString(colTitle));
        setDescription(cursor.getString(colDescription));
        setImageName(cursor.getString(colImageName));
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public LinkStatus getStatus() {
        return status;
    }

    // Maps a stored status code to its enum value; an unknown code keeps the current status.
    public void setStatus(int status) {
        for (LinkStatus linkStatus : LinkStatus.values()) {
            if (status == linkStatus.getCode()) {
                this.status = linkStatus;
                break;
            }
        }
    }
}

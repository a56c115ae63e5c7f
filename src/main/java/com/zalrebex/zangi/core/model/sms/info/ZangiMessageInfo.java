/*
 * Stores values for one message: link and smile flags as ints and two float widths, tied to a
 * message id string. An instance comes either from a database cursor row or from the empty
 * constructor followed by reset, which sets every value to -1 for a given message id. setHasSmile
 * depends on the message id, so msgId must be set before hasSmile.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import java.io.Serializable;

public class ZangiMessageInfo implements Serializable {

    private long id;
    private int hasLink;
    private float width;
    private float lWidth;
    private String msgId;
    private int hasSmile;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getHasLink() {
        return hasLink;
    }

    public void setHasLink(int hasLink) {
        this.hasLink = hasLink;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getlWidth() {
        return lWidth;
    }

    public void setlWidth(float lWidth) {
        this.lWidth = lWidth;
    }

    public int getHasSmile() {
        return hasSmile;
    }

    /**
     * A null msgId forces -1 whatever value is passed, so the order of setMsgId and setHasSmile
     * changes the result.
     */
    public void setHasSmile(int hasSmile) {
        if (msgId == null) {
            this.hasSmile = -1;
        } else {
            this.hasSmile = hasSmile;
        }
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public ZangiMessageInfo() {

    }

    /**
     * msgId is read before hasSmile because setHasSmile depends on it. The widths are read as ints
     * and widened to float, and every column name must be present in the cursor's result.
     */
    public ZangiMessageInfo(Cursor cursor) {
        int idIndex = cursor.getColumnIndex("messageInfo_id");
        int hasLinkIndex = cursor.getColumnIndex("zangiMessageInfo_hasLink");
        int hasSmileIndex = cursor.getColumnIndex("zangiMessageInfo_hasSmile");
        int msgIdIndex = cursor.getColumnIndex("zangiMessage_id");
        int widthIndex = cursor.getColumnIndex("zangiMessageInfo_width");
        int lWidthIndex = cursor.getColumnIndex("zangimessageInfo_lWidth");

        setId(cursor.getInt(idIndex));
        setMsgId(cursor.getString(msgIdIndex));
        setHasLink(cursor.getInt(hasLinkIndex));
        setHasSmile(cursor.getInt(hasSmileIndex));
        setWidth(cursor.getInt(widthIndex));
        setlWidth(cursor.getInt(lWidthIndex));
    }

    /**
     * msgId is assigned last, so setHasSmile sees the old msgId, but the value passed is -1 in
     * either case.
     */
    public void reset(String msgId) {
        setHasLink(-1);
        setHasSmile(-1);
        setlWidth(-1);
        setWidth(-1);
        this.msgId = msgId;
    }

    @Override
    public String toString() {
        return "ZangiMessageInfo{" +
                "id='" + id + '\'' +
                ", hasLink='" + hasLink + '\'' +
                ", msgId='" + msgId + '\'' +
                ", width='" + width + '\'' +
                ", lWidth='" + lWidth + '\'' +
                ", hasSmile=" + hasSmile +
                '}';
    }
}

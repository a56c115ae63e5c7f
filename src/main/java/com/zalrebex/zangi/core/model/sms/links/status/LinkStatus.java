/*
 * Lists the states of a link preview, each paired with the int code stored for it.
 */
package com.zalrebex.zangi.core.model.sms.links.status;

public enum LinkStatus {
    NEED_TO_GET_INFO(0),
    WEB_INFO_IS_READY(1),
    BAD_URI(2);

    private int code;

    LinkStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

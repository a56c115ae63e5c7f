package com.zalrebex.zangi.core.model.sms;

/** Whether this user lets others see when it is online (sent as JSON). */
public class OnlineStatus {
    private boolean show;

    public OnlineStatus() {
    }

    public OnlineStatus(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}

package com.zalrebex.zangi.screens.phone.listeners;

/** The call activity, told to open the chat once the incoming call screen closes. */
public interface OpenChatHost {
    /**
     * Set while the incoming call screen is up; true opens the chat when it closes.
     */
    void setOpenChat(boolean openChat);
}

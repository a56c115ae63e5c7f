package com.zalrebex.zangi.callbacks;

import com.zalrebex.zangi.screens.AttachmentMenu;

/**
 * Contract that returns AttachmentMenu.ConversationOptions on a create request and a boolean on
 * close.
 */
public interface StateProvider {

    AttachmentMenu.ConversationOptions onCreateContactRequested();

    boolean onClose();
}

package com.zalrebex.zangi.screens

/** The record states are AttachmentMenu's; some chat code names them from this package. */
typealias ConversationOptions = AttachmentMenu.ConversationOptions

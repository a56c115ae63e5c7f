/*
 * Callbacks for dismiss, attach and send actions; send carries text, dry-run flag and filter.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.enums.MessageFilter;

interface SmsActionListener {

    void onDismiss();

    void onAttach();

    void onSend(String text, boolean dryRun, MessageFilter messageFilter);

}

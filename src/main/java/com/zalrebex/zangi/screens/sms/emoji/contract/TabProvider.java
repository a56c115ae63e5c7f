/*
 * Contract for objects that can report which emoji tab type they represent.
 */
package com.zalrebex.zangi.screens.sms.emoji.contract;

import com.zalrebex.zangi.screens.sms.emoji.model.TabType;

public interface TabProvider {
    TabType getTabType();
}

package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;

import java.util.List;

/**
 * Contract for the recent calls list: add an entry, clear all, remove by destination, and list
 * RecentCall items.
 */
public interface RecentService extends ServiceState {
    boolean addRecent(RecentCallEntry entry, boolean flag);

    void clearRecents();

    void removeRecent(String destination);

    List<RecentCall> getRecentItems(boolean showAllCalls);
}

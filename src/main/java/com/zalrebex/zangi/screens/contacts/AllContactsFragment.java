/*
 * Shows recent contacts instead of loading the full contact list, filling the adapter from the
 * notification engine's recent service once, when the adapter is first created.
 */
package com.zalrebex.zangi.screens.contacts;

import android.os.Bundle;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.adapter.ContactsAdapter;

public class AllContactsFragment extends ContactListFragment {

    public AllContactsFragment() {
        setUseRefreshLoader(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate already calls this override, so this second call finds the adapter set
        // and does nothing.
        initAdapter();
    }

    @Override
    public void initAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);
            adapter.update(NotificationEngine.getInstance().getRecentService().getRecentContacts(0));
        }
    }

}

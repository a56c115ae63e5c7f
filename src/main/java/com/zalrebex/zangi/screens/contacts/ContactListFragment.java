/*
 * Shows contacts through a ContactsAdapter and loads them off the UI thread with one of three
 * AsyncTasks run on the application's main executor. onCreate builds an avatar loader sized to the
 * theme's preferred list item height. Then initAdapter creates the adapter once and starts either
 * a load of all contacts or a refresh of registered contacts, chosen by useRefreshLoader, so that
 * flag must be set before onCreate. Scroll state goes to the avatar loader so it knows when the
 * list is flinging. A row tap hands the chosen contact to AvatarManager and then opens the contact
 * info screen.
 */
package com.zalrebex.zangi.screens.contacts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.adapter.ContactsAdapter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.screens.image.ContactAvatarLoader;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContactListFragment extends ListFragment {
    /**
     * Null until initAdapter runs. The load methods return at once while it is null.
     */
    public ContactsAdapter adapter;
    /**
     * Read only on the first initAdapter call, and changing it after the adapter exists has no
     * effect.
     */
    private boolean useRefreshLoader = false;
    private ContactAvatarLoader avatarLoader;
    /**
     * Starts false, and while true onItemClick returns before doing anything.
     */
    private boolean itemClickBlocked = false;
    private static final String LOG_TAG = "e";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader needs the row height in pixels, which getItemHeightPx resolves from the
        // activity theme, so the activity must be attached here.
        avatarLoader = new ContactAvatarLoader(getActivity(), getItemHeightPx());
        initAdapter();
    }

    /**
     * Subclasses may override this, and because onCreate calls it, the override also runs from the
     * base onCreate.
     */
    public void initAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);

            // The refresh task queries registered contacts only, while the load task queries all
            // contacts.
            if (useRefreshLoader) {
                refreshContacts();
            } else {
                loadContacts();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Only SCROLL_STATE_FLING marks the loader as scrolling. Idle and touch scrolling
                // both clear the flag.
                if (i == SCROLL_STATE_FLING) {
                    avatarLoader.setScrolling(true);
                } else {
                    avatarLoader.setScrolling(false);
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the flag so that a fling cut short by pausing does not leave the loader marked as
        // scrolling.
        avatarLoader.setScrolling(false);
    }

    /**
     * Resolves listPreferredItemHeight from the theme and converts it to pixels with the display
     * metrics. For example, a 64dp height at density 2.0 gives 128. An exception on the retry is
     * not caught, so it leaves this method and onCreate.
     */
    private int getItemHeightPx() {
        TypedValue value = new TypedValue();
        boolean heightNotFound = false;
        try {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        } catch (Exception e) {
            heightNotFound = true;
        }

        // Retry once if the first lookup failed
        if (heightNotFound) {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The cast truncates, so 127.9 pixels becomes 127.
        return (int) value.getDimension(metrics);
    }

    public void loadContacts() {
        if (adapter == null) {
            return;
        }
        adapter.setSearchKey("");
        // Each call starts a new task. If calls overlap, their results reach update in the order
        // the tasks finish.
        new ContactsLoadTask(getContactService(), adapter).executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    public void reloadContacts() {
        if (adapter == null) {
            return;
        }
        adapter.setSearchKey("");
        // Runs the same registered-contacts query as refreshContacts.
        new ContactsReloadTask(getContactService(), adapter).executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    public void refreshContacts() {
        if (adapter == null) {
            return;
        }
        adapter.setSearchKey("");
        new ContactsRefreshTask(getContactService(), adapter).executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    private ContactService getContactService() {
        return ((NotificationEngine) NotificationEngine.getInstance()).getContactService();
    }

    /**
     * Weak references keep the task from holding the service or adapter alive while the query
     * runs.
     */
    private static final class ContactsReloadTask extends AsyncTask<Void, Void, List<ZangiContact>> {
        private final WeakReference<ContactService> serviceRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        public ContactsReloadTask(ContactService service, ContactsAdapter adapter) {
            this.serviceRef = new WeakReference<>(service);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... voids) {
            ContactService service = serviceRef.get();
            // A collected service gives a null result, which onPostExecute still passes to update
            // if the adapter is alive.
            if (service == null) {
                return null;
            }
            return service.getRegisteredContacts();
        }

        @Override
        protected void onPostExecute(List<ZangiContact> contacts) {
            ContactsAdapter adapter = adapterRef.get();
            // onPostExecute runs on the UI thread, so the adapter is updated there, and a
            // collected adapter drops the result.
            if (adapter == null) {
                return;
            }
            adapter.update(contacts);
        }
    }

    /**
     * Same registered-contacts query as ContactsReloadTask, started from refreshContacts instead.
     */
    private static final class ContactsRefreshTask extends AsyncTask<Void, Void, List<ZangiContact>> {
        private final WeakReference<ContactService> serviceRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        public ContactsRefreshTask(ContactService service, ContactsAdapter adapter) {
            this.serviceRef = new WeakReference<>(service);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... voids) {
            ContactService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            return service.getRegisteredContacts();
        }

        @Override
        protected void onPostExecute(List<ZangiContact> contacts) {
            ContactsAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            adapter.update(contacts);
        }
    }

    /**
     * Unlike the other two tasks, this one queries every contact rather than only registered ones.
     */
    private static final class ContactsLoadTask extends AsyncTask<Void, Void, List<ZangiContact>> {
        private final WeakReference<ContactService> serviceRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        public ContactsLoadTask(ContactService service, ContactsAdapter adapter) {
            this.serviceRef = new WeakReference<>(service);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... voids) {
            ContactService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            return service.getAllContacts();
        }

        @Override
        protected void onPostExecute(List<ZangiContact> contacts) {
            ContactsAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            adapter.update(contacts);
        }
    }

    public void updateContacts(List<ZangiContact> contacts, String text) {
        // adapter is used without a null check, so this requires initAdapter to have run already.
        adapter.update(contacts, text);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // arg2 is the tapped row position, and the item is cast to ZangiContact before the
            // block check runs.
            ZangiContact c = (ZangiContact) getListAdapter().getItem(arg2);

            if (itemClickBlocked) {
                return;
            }
            AvatarManager.instance.setCachedAvatarFlag(false);
            // The contact is fetched again from the contact service by its ext id instead of using
            // the list item. The cached-avatar flag is cleared and the avatar state is filled
            // before the info screen opens.
            AvatarManager.instance.setContact(NotificationEngine.getInstance().getContactService().getContactById(c.getExtId()));
            AvatarManager.instance.setExtId(c.getExtId());
            AbstractZangiActivity.startContactInfoACtivity(getActivity(), false);
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must be called before onCreate, as AllContactsFragment does in its constructor, because
     * initAdapter reads the flag only when it creates the adapter.
     */
    public void setUseRefreshLoader(boolean value) {
        useRefreshLoader = value;
    }
}

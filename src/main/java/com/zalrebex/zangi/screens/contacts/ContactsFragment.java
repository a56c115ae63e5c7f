/*
 * Shows the device contacts in a ListView filtered by a search field, and routes a tap by mode. A
 * tap opens the contact's info screen, hands a chat picker the contact id or a typed number, or
 * acts on a group's members. contacts holds the last full load, and shown holds the rows on
 * screen. applyFilter rebuilds shown from contacts and the search text after each load, keystroke
 * and tick. Loads run on a background executor, on view creation and on each contacts-changed
 * broadcast. Their results are dropped once release has run or the fragment has lost its activity.
 */
package com.zalrebex.zangi.screens.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.callbacks.ValueCallback;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's contacts with a search field. On the Contacts tab a tap opens the contact's info screen; as the
 * chat's contact picker (SINGLE_CHAT) a tap hands the contact's id (or the typed number) to the click callback;
 * in GROUP_INFO a tap adds the contact to the group.
 */
public class ContactsFragment extends BaseScreenFragment {
    private static final String TAG = ContactsFragment.class.getSimpleName();
    /**
     * Broadcast action that makes the list reload. The receiver is registered in onCreateView and
     * removed in onDestroyView or release.
     */
    private static final String CONTACTS_CHANGED = "com.simusamobi.voip.updateContactListUI";

    public enum ContactsMode {
        ALL, SINGLE_CHAT, GROUP_INFO
    }

    /** Told of the contact picked in the list (the screens that host the picker implement it). */
    public interface ContactSelectionListener {
        /**
         * Called for every tapped contact before the mode's own handling; the default does
         * nothing.
         */
        default void onContactPicked(ZangiContact contact) {
        }
    }

    /**
     * Must be set before the view is created, since onCreateView reads it to decide on the options
     * menu. A null mode falls back to ALL.
     */
    private ContactsMode mode = ContactsMode.ALL;
    private Conversation conversation;
    private ValueCallback clickCallback;
    private ContactSelectionListener selectionListener;
    /**
     * Numbers are compared by getFullNumber. When there is no conversation, this list is the set
     * of ticked members, created on the first tick if none was given.
     */
    private List<ZangiNumber> selectedNumbers;
    private List<ZangiContact> contacts = new ArrayList<>();
    /**
     * Rows in adapter order: ZangiContact objects, plus, in SINGLE_CHAT only, at most one String
     * for a typed number placed first.
     */
    private final List<Object> shown = new ArrayList<>();
    private EditText searchField;
    private TextView emptyView;
    private ContactRows adapter;
    private BroadcastReceiver contactsReceiver;
    /**
     * Set by release so that a load finishing afterwards leaves the fragment alone.
     */
    private boolean released;

    public ContactsFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.TAB_CONTACTS);
    }

    public void setClickCallback(ValueCallback callback) {
        clickCallback = callback;
    }

    public void setSelectionListener(ContactSelectionListener listener) {
        selectionListener = listener;
    }

    public void setMode(ContactsMode mode, Conversation conversation) {
        this.mode = mode != null ? mode : ContactsMode.ALL;
        this.conversation = conversation;
    }

    public void setScreenMode(ContactsMode mode, Conversation conversation) {
        setMode(mode, conversation);
    }

    /** The numbers already chosen (the group's members): shown ticked, not added again. */
    public void setSelectedNumbers(List<ZangiNumber> numbers) {
        selectedNumbers = numbers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setClickable(true);
        searchField = new EditText(context);
        searchField.setId(R.id.contacts_search_et);
        searchField.setHint(R.string.search);
        searchField.setSingleLine(true);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applyFilter();
            }
        });
        root.addView(searchField);
        emptyView = new TextView(context);
        emptyView.setText(R.string.no_results);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView);
        ListView listView = new ListView(context);
        listView.setId(R.id.contact_list_holder);
        adapter = new ContactRows();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onRowClicked(shown.get(position)));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The Confirm action exists only while building a new group, that is, GROUP_INFO with no
        // conversation yet.
        setHasOptionsMenu(mode == ContactsMode.GROUP_INFO && conversation == null);
        released = false;
        contactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                loadContacts();
            }
        };
        // Registered on the activity, so unregister needs getActivity() to be non-null to remove
        // it.
        context.registerReceiver(contactsReceiver, new IntentFilter(CONTACTS_CHANGED));
        // First load; until it finishes the list is empty.
        loadContacts();
        return root;
    }

    @Override
    public void onDestroyView() {
        unregister();
        super.onDestroyView();
    }

    private void unregister() {
        // Nulling the field afterwards lets both release and onDestroyView call this without
        // unregistering twice.
        if (contactsReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(contactsReceiver);
        }
        contactsReceiver = null;
    }

    /** Reads the contacts off the main thread, then shows them filtered by the search text. */
    private void loadContacts() {
        ZangiApplication.getMainExecutorService().execute(() -> {
            List<ZangiContact> all;
            try {
                // A failing contact query is treated as an empty list.
                all = getContactService().getAllContacts();
            } catch (RuntimeException e) {
                all = null;
            }
            final List<ZangiContact> loaded = all != null ? all : new ArrayList<ZangiContact>();
            // Results are applied on the main thread, since they change the adapter's data.
            ZangiApplication.getMainHandler().post(() -> {
                // The view may be gone by the time the query returns.
                if (released || getActivity() == null) {
                    return;
                }
                contacts = loaded;
                applyFilter();
            });
        });
    }

    private void applyFilter() {
        // Nothing to filter until onCreateView has built the adapter.
        if (adapter == null) {
            return;
        }
        String key = searchField.getText().toString().trim().toLowerCase(Locale.getDefault());
        // Digits only, for number matching: the key "(055) 12" gives digits "05512".
        String digits = key.replaceAll("[^0-9]", "");
        shown.clear();
        // In the chat picker, a key of at least three characters drawn from digits, spaces,
        // brackets and dashes (optionally led by +) is also offered as a number to message. For
        // example, "+1 (555) 010" becomes the row "+1555010", placed above any matching contacts.
        if (mode == ContactsMode.SINGLE_CHAT && key.matches("\\+?[0-9 ()-]{3,}")) {
            shown.add(key.replaceAll("[^0-9+]", ""));
        }
        for (ZangiContact c : contacts) {
            // An empty search shows every contact.
            if (key.isEmpty() || matches(c, key, digits)) {
                shown.add(c);
            }
        }
        // The "no results" text appears only for a search that matched nothing, not for an empty
        // contact list.
        emptyView.setVisibility(shown.isEmpty() && !key.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private static boolean matches(ZangiContact c, String key, String digits) {
        String name = c.getName();
        // Name match is a case-insensitive substring test against the lowercased key.
        if (name != null && name.toLowerCase(Locale.getDefault()).contains(key)) {
            return true;
        }
        // Number match ignores formatting on both sides: digits "1234" match a stored "+7 (900)
        // 123-45", whose digits are "790012345". A key with no digits never matches by number.
        if (digits.length() > 0 && c.getNumbers() != null) {
            for (ZangiNumber n : c.getNumbers()) {
                if (n.getNumber() != null && n.getNumber().replaceAll("[^0-9]", "").contains(digits)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onRowClicked(Object row) {
        // A String row is the typed number from SINGLE_CHAT. It goes to the click callback as is
        // and skips the listener and the mode handling.
        if (row instanceof String) {
            if (clickCallback != null) {
                clickCallback.onValue(row);
            }
            return;
        }
        ZangiContact contact = (ZangiContact) row;
        if (selectionListener != null) {
            selectionListener.onContactPicked(contact);
        }
        switch (mode) {
            case SINGLE_CHAT:
                hideKeyboard(searchField);
                if (clickCallback != null) {
                    // The chat picker receives the contact's external id, not a number.
                    clickCallback.onValue(contact.getExtId());
                }
                break;
            case GROUP_INFO:
                addToGroup(contact);
                break;
            default:
                hideKeyboard(searchField);
                // These static AvatarManager values are set before the info activity starts. The
                // contact is fetched again from the contact service by its ext id.
                AvatarManager.setCachedAvatarFlag(false);
                AvatarManager.setContact(getContactService().getContactById(contact.getExtId()));
                AvatarManager.setExtId(contact.getExtId());
                AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
                break;
        }
    }

    /** Adds the contact's first number that is not a member yet to the group, and closes the picker. */
    private void addToGroup(ZangiContact contact) {
        // With no conversation a new group is being built, so the tap only ticks or unticks the
        // contact.
        if (conversation == null) {
            togglePick(withNumbers(contact));
            return;
        }
        GroupInfo group = conversation.getGroupInfo();
        if (group == null) {
            return;
        }
        // Numbers already in selectedNumbers are skipped. If every number is already selected, or
        // the contact has none even after filling from the phone, nothing happens.
        ZangiNumber number = firstNotSelected(withNumbers(contact));
        if (number == null) {
            return;
        }
        getChatService().removeConversationEntry(conversation, new GroupChatMember(number.getFullNumber(), GroupChatMember.GroupMemberRole.GROUP_USER));
        Activity activity = getActivity();
        // The toast and finish need a live activity; the call above is made either way.
        if (activity != null) {
            Toast.makeText(activity, R.string.member_added, Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    /** A new group (no conversation yet): a tap ticks the contact as a member, or unticks it. */
    private void togglePick(ZangiContact contact) {
        if (selectedNumbers == null) {
            selectedNumbers = new ArrayList<>();
        }
        // A contact counts as ticked if any of its numbers is selected. So unticking removes all
        // of its numbers, while ticking adds only its first.
        if (isSelected(contact)) {
            for (ZangiNumber n : contact.getNumbers()) {
                selectedNumbers.removeIf(s -> s.getFullNumber() != null && s.getFullNumber().equals(n.getFullNumber()));
            }
        } else if (contact.getNumbers() != null && !contact.getNumbers().isEmpty()) {
            selectedNumbers.add(contact.getNumbers().get(0));
        }
        // Redraws the rows so the tick mark before the name follows the change.
        applyFilter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, R.id.confirm_button, 0, R.string.confirm).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.confirm_button) {
            createGroup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The ticked contacts and this user make a new group: stored, sent to the server, and its chat opens. */
    private void createGroup() {
        Activity activity = getActivity();
        // No group is created without a ticked member or without an activity.
        if (selectedNumbers == null || selectedNumbers.isEmpty() || activity == null) {
            return;
        }
        // The group id is built from the clock and the user name: at time 1000 for user u1 the id
        // is "gid1000-u1".
        Conversation c = getStorageService().getConversationByNumber("gid" + System.currentTimeMillis() + "-" + getUsername());
        GroupInfo group = c.getGroupInfo();
        // The current user is added first as owner, then each ticked number as an ordinary user.
        group.addMember(new GroupChatMember(getUsername(), GroupChatMember.GroupMemberRole.GROUP_OWNER));
        for (ZangiNumber n : selectedNumbers) {
            group.addMember(new GroupChatMember(n.getFullNumber(), GroupChatMember.GroupMemberRole.GROUP_USER));
        }
        List<String> names = new ArrayList<>();
        // The title joins the ticked contacts' names in list order, for example "Name1, Name2".
        // Names come from contacts, so a ticked number whose contact is not in the current load
        // adds no name.
        for (ZangiContact contact : contacts) {
            if (isSelected(contact)) {
                names.add(contact.getName());
            }
        }
        group.setTitle(TextUtils.join(", ", names));
        getChatService().addConversation(c);
        activity.finish();
        // The picker's activity finishes and other screens close before the new chat opens in the
        // home screen's drawer layout.
        ConversationManager.INSTANCE.closeAllScreens();
        ConversationManager.INSTANCE.openConversation(c, HomeActivity.getInstance(), R.id.drawer_layout, null);
    }

    private static ZangiContact withNumbers(ZangiContact contact) {
        if (contact.getNumbers() == null || contact.getNumbers().isEmpty()) {
            // A contact loaded without numbers gets them read from the phone; if that returns
            // null, the contact is used as is.
            ZangiContact filled = ContactsHelper.fillNumbersFromPhone(ZangiApplication.getContext(), contact);
            return filled != null ? filled : contact;
        }
        return contact;
    }

    private ZangiNumber firstNotSelected(ZangiContact contact) {
        if (contact.getNumbers() == null) {
            return null;
        }
        for (ZangiNumber n : contact.getNumbers()) {
            if (!isSelected(n)) {
                return n;
            }
        }
        return null;
    }

    private boolean isSelected(ZangiNumber number) {
        // Numbers compare by getFullNumber only, so a number without one is never selected.
        if (selectedNumbers == null || number.getFullNumber() == null) {
            return false;
        }
        for (ZangiNumber s : selectedNumbers) {
            if (number.getFullNumber().equals(s.getFullNumber())) {
                return true;
            }
        }
        return false;
    }

    private boolean isSelected(ZangiContact contact) {
        if (selectedNumbers == null || contact.getNumbers() == null) {
            return false;
        }
        for (ZangiNumber n : contact.getNumbers()) {
            if (isSelected(n)) {
                return true;
            }
        }
        return false;
    }

    /** Back clears the search first. */
    public boolean canHandleBack() {
        return searchField != null && searchField.getText().length() > 0;
    }

    /**
     * Back is taken only while there is search text. With an empty field this returns false and
     * leaves Back to the host.
     */
    public boolean handleBack() {
        if (!canHandleBack()) {
            return false;
        }
        searchField.setText("");
        return true;
    }

    /** The picker is gone: stop loading and drop the callbacks. */
    public void release() {
        // The flag stops a pending load from being applied, and dropping the callbacks means later
        // taps reach no host.
        released = true;
        unregister();
        clickCallback = null;
        selectionListener = null;
    }

    private class ContactRows extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their two TextViews, name at index 0 and number at index 1, which
            // the lookups below depend on.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                Context c = parent.getContext();
                row = new LinearLayout(c);
                row.setOrientation(LinearLayout.VERTICAL);
                // 10 dp in pixels, doubled for the sides: on a 3.0-density screen that is 30 px
                // top and bottom and 60 px left and right.
                int pad = Math.round(10 * c.getResources().getDisplayMetrics().density);
                row.setPadding(pad * 2, pad, pad * 2, pad);
                TextView name = new TextView(c);
                name.setId(R.id.contact_name);
                name.setTextSize(17);
                TextView number = new TextView(c);
                number.setId(R.id.contact_number);
                row.addView(name);
                row.addView(number);
            }
            TextView name = (TextView) row.getChildAt(0);
            TextView number = (TextView) row.getChildAt(1);
            Object item = shown.get(position);
            if (item instanceof String) {
                name.setText((String) item);
                // A typed-number row shows the number as its title and a send-message label below
                // it.
                number.setText(R.string.send_message);
            } else {
                ZangiContact c = (ZangiContact) item;
                String title = c.getName();
                // Only GROUP_INFO marks selected contacts, with a check mark before the name.
                name.setText(mode == ContactsMode.GROUP_INFO && isSelected(c) ? "\u2713 " + title : title);
                List<ZangiNumber> numbers = c.getNumbers();
                String first = numbers != null && !numbers.isEmpty() ? numbers.get(0).getNumber() : null;
                number.setText(first != null ? first : "");
                // The second line shows the contact's first number and is hidden when there is
                // none.
                number.setVisibility(first != null ? View.VISIBLE : View.GONE);
            }
            return row;
        }
    }
}

/*
 * Shows the recent-call history in a RecyclerView backed by a RecentAdapter, with a toolbar search
 * box and a clear-all action. Every reload goes through loadRecents, which runs an AsyncTask on
 * the application's main executor service. That task reads all items from the recent service in
 * the background, optionally filters them against a query, and then on the UI thread updates the
 * adapter, the empty-state views and whether the clear item is enabled. Reloads come from typing
 * in the search view (debounced), from four broadcast receivers registered in onCreateView and
 * unregistered in onDestroy, and from the clear and delete dialogs. A tap opens contact info
 * through AvatarManager, and a long press offers to delete every entry of that row.
 */
package com.zalrebex.zangi.screens.recent;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.adapter.RecentAdapter;
import com.zalrebex.zangi.callbacks.ViewClickListener;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ListUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.Scorer;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.image.ContactAvatarLoader;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.simusamobi.voip.R;

import java.util.List;

/**
 * The adapter is built with this fragment as its ViewClickListener, so row taps and long presses
 * come back through onViewClick and onViewLongClick.
 */
public class RecentsFragment extends BaseScreenFragment implements
        ViewClickListener {
    private static final String LOG_TAG = RecentsFragment.class
            .getCanonicalName();
    private RecyclerView recyclerView;
    private LinearLayout progressLayout;
    private TextView noRecentTextView;
    private LinearLayout noRecentsLayout;
    private TextView noRecentTitleView;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private RecentAdapter adapter;

    private BroadcastReceiver updateRecentReceiver;
    private BroadcastReceiver contactListReceiver;
    private BroadcastReceiver imageCacheReceiver;
    private BroadcastReceiver avatarReceiver;

    private float textSizeDp;
    private float headerTextSizeDp;

    private MenuItem clearMenuItem;
    private MenuItem searchMenuItem;
    private SearchView searchView;

    /**
     * Kept apart from the menu item because onPrepareOptionsMenu re-inflates the menu and must
     * re-apply the last state that setClearEnabled stored.
     */
    private boolean clearEnabled = true;
    /**
     * Holds the last non-empty search text; the debounce timer reads this field when it fires, not
     * the text it was started with.
     */
    private String searchQuery = null;

    /**
     * The latest load task: a new load cancels it if it is still running, and onDestroy cancels it
     * too.
     */
    private AsyncTask<Void, Void, List<RecentCall>> recentsTask;
    private AsyncTask<Void, Void, List<RecentCall>> searchTask;
    private android.os.CountDownTimer searchTimer = null;

    public RecentsFragment() {
        super();
        setPendingNumber(LOG_TAG);
        setCurrentScreen(ScreenType.TAB_RECENT_T);
    }

    /**
     * Returns false until the menu has been prepared, because searchMenuItem is only assigned in
     * onPrepareOptionsMenu.
     */
    public boolean isSearchExpanded() {
        boolean ret = false;
        if (searchMenuItem != null) {
            ret = searchMenuItem.isActionViewExpanded();
        }
        return ret;
    }

    /**
     * Returns true only when a search item exists to collapse, so callers can tell whether the
     * menu has been prepared yet.
     */
    public boolean onMenuAnimationEnd() {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
            return true;
        }
        return false;
    }

    /**
     * The menu is cleared and inflated again on every call, so clearMenuItem, searchMenuItem and
     * searchView are replaced and their listeners attached anew each time. Nothing happens if the
     * menu is null or the fragment has no activity.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu != null && getActivity() != null) {
            menu.clear();
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.tab_recent_menu, menu);
            clearMenuItem = menu.findItem(R.id.clear_calls);
            // A freshly inflated item starts from its XML default, so the stored flag is applied
            // to keep it in step with the current list.
            clearMenuItem.setEnabled(clearEnabled);
            searchMenuItem = menu.findItem(R.id.search_calls);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView) searchMenuItem.getActionView();

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b == false) {
                        isSearchExpanded();
                    }
                }
            });
            // The edit frame's own LayoutParams object gets zero left and right margins and is
            // then also given to the text field, so both views share that single params instance.
            SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
            if (searchEditFrame != null) {
                LinearLayout.LayoutParams searchParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
                searchParams.setMargins(0, searchParams.topMargin, 0, searchParams.bottomMargin);
                searchTextView.setLayoutParams(searchParams);
            }
            searchTextView.setPadding(0, searchTextView.getPaddingTop(), 0, searchTextView.getPaddingBottom());
            searchTextView.setTextColor(getResources().getColor(R.color.color_white));
            searchTextView.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
            searchTextView.setHint(R.string.search);

            // Submitting does nothing here. Every text change, including clearing the box, goes to
            // scheduleSearch. Returning false leaves the SearchView's default handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    scheduleSearch(s);
                    return false;
                }
            });
            // The searchable configuration is looked up for the hosting activity's component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Non-empty text is stored in searchQuery and replaces any pending 300 ms timer. Empty or null
     * text cancels the timer and reloads the full list at once, with no progress view. Example:
     * typing "a", "ab" and "abc" less than 300 ms apart cancels two timers, and only one load
     * runs, with "abc".
     */
    private void scheduleSearch(String s) {
        if (!StringUtils.isNullOrEmpty(s)) {
            if (searchQuery == null || searchQuery != s) {
                searchQuery = s;
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
                // debounce typing: search only after 300 ms without changes
                searchTimer = new CountDownTimer(300, 300) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                       // Passing true asks for the progress view, but onPreExecute shows it only
                       // when the search box is empty.
                       loadRecents(true, searchQuery);
                    }
                };
                searchTimer.start();
            }
        } else {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            loadRecents(false, null);
        }
    }

    /**
     * For clear_calls, the confirmation dialog opens only if the list has rows. The event is still
     * passed to super in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.clear_calls) {
            onCreateContactRequested();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter is created here, once for each fragment instance, and attached to the
     * RecyclerView later in onActivityCreated. getDimension returns pixels, so dividing by density
     * gives dp; for example, 54 px at density 3.0 gives 18.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new RecentAdapter(this, getActivity(), getActivity());

        textSizeDp = getResources().getDimension(R.dimen.text_size_18sp)
                / getResources().getDisplayMetrics().density;

        headerTextSizeDp = getResources().getDimension(R.dimen.header_text_size_sp)
                / getResources().getDisplayMetrics().density;
    }

    /**
     * Registers four receivers on the activity, which stay active until onDestroy unregisters
     * them, and starts the first load without a progress view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.screen_tab_recent, container, false);
        noRecentTitleView = (TextView) view.findViewById(R.id.no_recent_title);
        noRecentTextView = (TextView) view.findViewById(R.id.no_recent_text);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_tab_recent);
        recyclerView.setHasFixedSize(true);

        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        noRecentsLayout = (LinearLayout) view.findViewById(R.id.no_recents_layout);

        setOnItemClickListener(itemClickListener);
        setOnItemLongClickListener(itemLongClickListener);

        // Reloads the whole list with no filter, whatever text the search box holds at that
        // moment.
        updateRecentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "recent update");
                loadRecents(false, null);
            }
        };

        getActivity().registerReceiver(updateRecentReceiver, new IntentFilter(
                "com.simusamobi.voip.UPDATE_RECENT_LIST_UI_KEY"));

        // Contact changes only redraw the rows already loaded; no data is read again.
        contactListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "contactListUpdateUIReceiver");
                onClose().notifyDataSetChanged();
            }
        };
        getActivity().registerReceiver(contactListReceiver, new IntentFilter("com.simusamobi.voip.updateContactListUI"));

        // The avatar cache is cleared before the reload so that rebuilt rows fetch their images
        // again.
        imageCacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(LOG_TAG, "contct change recent update");
                ContactAvatarLoader.getInstance().clearCache();
                loadRecents(false, null);
            }
        };
        getActivity().registerReceiver(imageCacheReceiver, new IntentFilter("com.simusamobi.voip.updateImageCache"));

        // Only a non-empty number starts AvatarUpdateTask, which refreshes just the rows for that
        // number instead of reloading the list.
        avatarReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("com.simusamobi.voip.PROFILE_PICTURE_USER_NUMBER");
                Logger.info(LOG_TAG, "singleContactAvatarUpdateReceiver");
                if (!TextUtils.isEmpty(id)) {
                    new AvatarUpdateTask().execute(adapter, id);
                }
            }
        };
        getActivity().registerReceiver(avatarReceiver, new IntentFilter("com.simusamobi.voip.UPDATE_SINGLE_CONTACT_AVATAR"));

        loadRecents(false, null);
        return view;
    }

    /**
     * The selected call and its contact's ext id (null when the number matches no contact) are
     * stored on the AvatarManager singleton before the contact-info activity starts. A null item
     * at that position is ignored.
     */
    private void openContactInfo(int pos) {
        RecentCall item;
        item = adapter.getItem(pos);
        if (item != null) {
            ZangiContact contact = NotificationEngine.getInstance().getContactService().getContactByNumber(item.getPhone());
            AvatarManager.INSTANCE.setExtId(contact != null ? contact.getExtId() : null);
            AvatarManager.INSTANCE.setRecentItem(item);
            AvatarManager.INSTANCE.setCachedAvatarFlag(true);
            AbstractZangiActivity.startContactInfoACtivity(getContext(), true);
        }
    }

    /**
     * Despite its name, this only opens the clear-history dialog, and only when the adapter holds
     * at least one row; an empty list does nothing.
     */
    public void onCreateContactRequested() {
        if (onClose().getItemCount() > 0) {
            showClearDialog();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setNestedScrollingEnabled is a View method only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView.setNestedScrollingEnabled(true);
        }
    }

    /**
     * The layout manager and adapter are attached here, after onCreateView has created
     * recyclerView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces all of the adapter's rows with the given list.
     */
    public void updateAdapter(List<RecentCall> list, boolean last) {
        onClose().setItems(list);
    }

    /**
     * Returns the fragment's single RecentAdapter; the other methods reach the adapter through it.
     */
    public RecentAdapter onClose() {
        return adapter;
    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(final AdapterView.OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * All four receivers registered in onCreateView are unregistered here. Cancelling with false
     * does not interrupt a worker thread. The load task polls isCancelled while filtering, and a
     * cancelled AsyncTask calls onCancelled instead of onPostExecute.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(updateRecentReceiver);
        getActivity().unregisterReceiver(contactListReceiver);
        getActivity().unregisterReceiver(imageCacheReceiver);
        getActivity().unregisterReceiver(avatarReceiver);
        Logger.d(LOG_TAG, "!!! onPause");
        if (recentsTask != null) {
            recentsTask.cancel(false);
        }
        if (searchTask != null) {
            searchTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stores the flag for the next menu rebuild and applies it to the current item when the menu
     * exists.
     */
    private void setClearEnabled(MenuItem clearMenu, boolean enabled) {
        this.clearEnabled = enabled;
        if (clearMenu != null) {
            clearMenu.setEnabled(enabled);
        }
    }

    /**
     * A running earlier task is cancelled with interruption before a new one starts, so its result
     * never reaches the UI. A null or empty query returns the full list; otherwise the list is
     * filtered in the background.
     */
    public void loadRecents(final boolean showProgress, final String query) {
        Logger.info(LOG_TAG, "UPDATE_ALL_RECENTS");
        if (recentsTask != null && recentsTask.getStatus() == AsyncTask.Status.RUNNING) {
            recentsTask.cancel(true);
        }

        recentsTask = new AsyncTask<Void, Void, List<RecentCall>>() {
            @Override
            protected void onPreExecute() {
                // The progress view appears only when the caller asks for it and the search box is
                // empty. The delete dialog's reload is one caller that asks for it.
                if (showProgress && searchView.getQuery().length() == 0) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }

            protected List<RecentCall> doInBackground(Void... arg0) {
                long now = System.currentTimeMillis();
                // The full list is always read first, and any filtering happens afterwards in
                // memory.
                List<RecentCall> list = getRecentService().getRecentItems(false);
                if (StringUtils.isNullOrEmpty(query)) {
                    return list;
                }
                final String lowerQuery = query.toLowerCase();
                // A null result tells onPostExecute to leave the list unchanged and only hide the
                // progress view.
                if (isRemoving() || isDetached() || isCancelled()) {
                    return null;
                }
                Logger.d(LOG_TAG, "search time db=" + (System.currentTimeMillis() - now));
                now = System.currentTimeMillis();
                // The score is 1 when the lower-cased query occurs in the phone number, then in
                // the contact name, then in the profile's first or last name, and 0 otherwise.
                // Example: the query "An" becomes "an". The phone "+3741" fails, but the contact
                // name "Anna" lowers to "anna", so the score is 1. Calls with a null phone score
                // 0.
                List<RecentCall> retList = ListUtils.filter(list, new Scorer<RecentCall>() {
                    @Override
                    public int score(RecentCall recentCall) {
                        // -1 stops filtering once the task is cancelled or the screen is gone
                        if (isRemoving() || isDetached() || isCancelled()) {
                            return -1;
                        }
                        if (recentCall.getPhone() != null) {
                            if (recentCall.getPhone().toLowerCase().contains(lowerQuery)) {
                                return 1;
                            } else {
                                ZangiContact contact = getContactImporter().getContactByNumber(recentCall.getPhone());
                                if (contact != null && contact.getName() != null && contact.getName().toLowerCase().contains(lowerQuery)) {
                                    return 1;
                                } else {
                                    Profile profile = getProfileService().getProfileByNumber(recentCall.getPhone());
                                    if (profile != null) {
                                        String firstName = profile.getFirstName();
                                        String lastName = profile.getLastName();
                                        if (firstName != null && firstName.toLowerCase().contains(lowerQuery) ||
                                                lastName != null && lastName.toLowerCase().contains(lowerQuery)) {
                                            return 1;
                                        }
                                    }
                                }
                            }
                        }
                        return 0;
                    }
                });
                Logger.d(LOG_TAG, "search time list=" + (System.currentTimeMillis() - now));
                return retList;
            }

            // If the fragment is leaving, the task was cancelled or the result is null, only the
            // progress view is hidden and the adapter keeps its rows.
            protected void onPostExecute(List<RecentCall> recents) {
                if (isRemoving() || isDetached() || isCancelled() || recents == null) {
                    if (progressLayout.getVisibility() == View.VISIBLE) {
                        progressLayout.setVisibility(View.GONE);
                    }
                    return;
                }
                // With no query, an empty result shows the no-recents title and body text; with a
                // query, it shows only the no-results title in a different color. The adapter is
                // still given the empty list so old rows disappear.
                if (recents.size() == 0) {
                    noRecentsLayout.setVisibility(View.VISIBLE);
                    if (StringUtils.isNullOrEmpty(query)) {
                        noRecentTextView.setVisibility(View.VISIBLE);
                        noRecentTextView.setText(R.string.no_recent_text);
                        showNoRecents();
                    } else {
                        noRecentTextView.setVisibility(View.GONE);
                        showNoSearchResults();
                    }
                } else {
                    noRecentsLayout.setVisibility(View.GONE);
                }

                updateAdapter(recents, true);
                // The clear item follows the shown result, so a search with no hits disables it
                // even when history exists.
                setClearEnabled(clearMenuItem, recents.size() > 0);
                progressLayout.setVisibility(View.GONE);
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);

    }

    private void showNoSearchResults() {
        noRecentTitleView.setText(R.string.no_found_results);
        noRecentTitleView.setTextColor(getResources().getColor(R.color.bef_text_color_trans_6));
    }

    private void showNoRecents() {
        noRecentTitleView.setText(R.string.no_recent_title);
        noRecentTitleView.setTextColor(getResources().getColor(R.color.color_black_text_color));
    }

    /**
     * Confirming clears all recents, reloads the list, sends the ScreenRecent.badge broadcast and
     * disables the clear item. Cancel has an empty handler, so the dialog just closes by default.
     * The width is set after show() once the window exists, and the dialog is recorded as
     * AlertDialogHelper's current dialog.
     */
    private void showClearDialog() {
        AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.createBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.delete_all);
        alertDialogBuilder.setMessage(R.string.clear_history)
                .setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         getRecentService().clearRecents();
                        loadRecents(false, null);
                        (ZangiApplication.getContext()).sendBroadcast(new Intent("com.simusamobi.voip.ScreenRecent.badge"));
                        setClearEnabled(clearMenuItem, false);
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        AlertDialogHelper.setCurrentDialog(alertDialog);
    }


    /**
     * The title is the contact's name when the number is in contacts, otherwise the profile
     * display name or a default built from the phone number. Confirming removes every entry of
     * this grouped row by its entry id as a string, then reloads with progress requested.
     */
    private void showDeleteDialog(final int pos) {
        RecentCall recentCall = onClose().getItem(pos);
        if (recentCall!= null) {
            String displayName = null;
            ZangiContact contact = NotificationEngine.getInstance().getContactService().getContactByNumber(recentCall.getPhone());
            if(contact != null){
                displayName = contact.getName();
            }else {
                Profile profile = NotificationEngine.getInstance().getProfileService().getProfileByNumber(recentCall.getPhone());
                displayName = ProfileServiceImpl.getDisplayNameOrDefault(profile, recentCall.getPhone());
            }
            AlertDialog.Builder builder = AlertDialogHelper.createBuilder(getActivity());
            builder.setTitle(displayName);
            builder.setMessage(R.string.delete_all_numbers);
            builder.setPositiveButton(R.string.delete, (dialog, which) -> {
                List<RecentCallEntry> entries = recentCall.getEntries();
                for(RecentCallEntry entry : entries){
                    getRecentService().removeRecent(String.valueOf(entry.getEntryId()));
                }
                loadRecents(true, null);
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            AlertDialogHelper.setCurrentDialog(alertDialog);
        }

    }

    @Override
    public void onViewClick(View view, int position) {
        openContactInfo(position);
    }

    @Override
    public void onViewLongClick(View view, int position) {
        showDeleteDialog(position);
    }

    /**
     * Static so it holds no reference to the fragment. execute takes the adapter as the first
     * argument and the number as the second. The adapter's positions for that number are looked up
     * off the UI thread, and each one is then redrawn with notifyItemChanged.
     */
    private static class AvatarUpdateTask extends AsyncTask<Object, List<Integer>, List<Integer>> {

        RecentAdapter adapter;
        String number;
        @Override
        protected List<Integer> doInBackground(Object... objects) {
            return findPositions(objects);
        }

        @Override
        protected void onPostExecute(List<Integer> positions) {
            notifyChanged(positions);
        }

        /**
         * The fields are assigned here in the background and read later in onPostExecute, which
         * AsyncTask runs after doInBackground has returned.
         */
        protected List<Integer> findPositions(Object... objects) {
            adapter = (RecentAdapter) objects[0];
            number = (String) objects[1];
            return adapter.getPositionsForNumber(number);
        }

        protected void notifyChanged(List<Integer> positions) {
            super.onPostExecute(positions);
            for (int pos : positions) {
                adapter.notifyItemChanged(pos);
            }
        }
    }
}

/*
 * Lists the MEDIA-type messages of one or more chats as a four-column thumbnail grid and lets the
 * user open them or select several. onCreateView reads the chat ids from the host activity's
 * intent, starts a MediaLoadTask and builds the adapter. The task queries storage on a worker
 * thread and hands the reversed, filtered list to the adapter on the main thread; onPostExecute
 * then shows or hides the empty-state layout. A tap opens the item unless SharedMediaActivity
 * reports selected items, in which case taps and long presses both toggle the message id in the
 * adapter's selection, which is then passed to the activity. Message ids returned by the gallery
 * browser through onActivityResult are removed from the adapter.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.callbacks.OpenCloseListener;
import com.zalrebex.zangi.callbacks.ViewClickListener;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.shared.media.adapter.MediaThumbnailAdapter;
import com.simusamobi.voip.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedMediaFragment extends BaseScreenFragment implements OpenCloseListener {
    private final String TAG = SharedMediaFragment.class.getCanonicalName();
    /**
     * Request code for the gallery browser launched in open; onActivityResult acts only on results
     * that carry it.
     */
    private static final int REQUEST_CODE = 123;
    private MediaThumbnailAdapter adapter;
    /**
     * Latest task started by startLoading; each call replaces the reference, and onDestroy cancels
     * only the one held here.
     */
    private MediaLoadTask loadTask;
    /**
     * Empty-state view, shown when a load yields no rows or when the gallery reports that the last
     * message was removed.
     */
    private LinearLayout noMediaLayout;
    private MediaType mediaType;
    /**
     * Chat ids read from the activity intent in onCreateView; every load queries each of them.
     */
    private String[] jids;

    public SharedMediaFragment() {
        super();
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
    }

    /**
     * Adds the message id to the list returned by adapter.getSelectedIds(); it neither redraws the
     * row nor tells the activity, which toggleSelection does.
     */
    public void addSelected(ZangiMessage message) {
        List<String> selectedList = adapter.getSelectedIds();
        selectedList.add(message.getMsgId());
    }

    public void removeSelected(ZangiMessage message) {
        List<String> selectedList = adapter.getSelectedIds();
        selectedList.remove(message.getMsgId());
    }

    /**
     * Long-press path: always toggles, whatever the current selection count.
     */
    public void toggleItem(int index) {
        ZangiMessage message = adapter.getMessage(index);
        toggleSelection(index, message);
    }

    /**
     * Tap path: with nothing selected in SharedMediaActivity the item opens; once any item is
     * selected, taps toggle selection instead. The cast assumes the fragment is hosted by
     * SharedMediaActivity.
     */
    public void openItem(int index) {

        ZangiMessage message = adapter.getMessage(index);
        if (((SharedMediaActivity) getActivity()).selectedItemsCount == 0) {
            open(message, this);
        } else {
            toggleSelection(index, message);
        }
    }

    /** Opens a photo or video in the media browser, a voice message or a file in an app for its type (a chat's row too). */
    public static void open(ZangiMessage message, Fragment from) {
        // Voice and file messages: incoming ones go to openFileInfo with the full file info,
        // outgoing ones go to openFile with only the file type.
        switch (message.getMsgType()) {

            case VOICE:
            case FILE:
                if (message.isIncoming()) {
                    ImageUtils.openFileInfo(message.getFilePath(), message.getZangiFileInfo(), from.getActivity());
                } else {
                    ImageUtils.openFile(message.getFilePath(), message.getZangiFileInfo().getFileType(), from.getActivity());
                }
                break;
            case VIDEO:
            case IMAGE:
                String jid = message.getChat();
                String msgId = message.getMsgId();

                // The gallery gets the chat id and message id to start from, with reverse_order
                // set; starting it from the passed fragment routes the result to that fragment's
                // onActivityResult. Other message types reach default and nothing opens.
                Intent intent = new Intent(from.getActivity(), ApplicationGalleryBrowser.class);
                intent.putExtra("message_jid", jid);
                intent.putExtra("message_id", msgId);
                intent.putExtra("reverse_order", true);
                from.startActivityForResult(intent, REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * Flips membership of the message id, redraws only that row, then passes the selection list to
     * the activity so it can update its selected state.
     */
    private void toggleSelection(int index, ZangiMessage message) {
        List<String> selectedList = adapter.getSelectedIds();
        if (selectedList.contains(message.getMsgId())) {
            removeSelected(message);
        } else {
            addSelected(message);
        }
        adapter.notifyItemChanged(index);
        ((SharedMediaActivity) getActivity()).setMediaList(adapter.getSelectedIds());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on return, for instance after the gallery or a file viewer closes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on RESULT_OK for REQUEST_CODE; a null data intent is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            if (data == null) {
                return;
            }
            // Message ids returned under "result" are removed from the grid; IS_LAST_MESSAGE set
            // to true shows the empty state.
            ArrayList<String> selected = data.getStringArrayListExtra("result");
            adapter.removeMessages(selected);
            boolean isLast = data.getBooleanExtra("IS_LAST_MESSAGE", false);
            if(isLast) {
                noMediaLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.shared_media_fragment, container, false);

        RecyclerView mRecyclerView = v.findViewById(R.id.items_tumbnails_recycle);

        // Nested scrolling is turned on only from Lollipop, where View offers it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRecyclerView.setNestedScrollingEnabled(true);
        }
        noMediaLayout = v.findViewById(R.id.no_media_layout);

        Activity activity = getActivity();
        Intent intent = activity.getIntent();

        // The intent carries an array of chat ids, so one screen can show media from several
        // chats.
        jids = intent.getStringArrayExtra(Constants.userPhoneNumberForMediaExtra);
        mediaType = MediaType.MEDIA;

        // With MEDIA, updateOptionsMenu switches the options menu off, since only FILE switches it
        // on; the search box therefore appears only for file lists.
        updateOptionsMenu(mediaType);
        // Loading starts before the adapter is created; the task checks adapter for null, and
        // results that arrive while it is still null are not handed to it.
        startLoading(mediaType, jids, null);

        adapter = new MediaThumbnailAdapter(ZangiMainApplication.getContext(), new ViewClickListener() {
            @Override
            public void onViewClick(View view, int index) {
                // If the stored path no longer exists, a copy in the auto-save folder named by
                // message id is tried instead; with no extension recorded, videos get .mp4 and
                // others .jpg, so video id "m1" resolves to the auto-save folder plus "m1.mp4".
                String path = adapter.getMessage(index).getFilePath();
                File file = new File(path);

                if(!file.exists()) {
                    String ext = adapter.getMessage(index).getExt();
                    if(TextUtils.isEmpty(ext)) {
                        if(adapter.getMessage(index).isVideoMessage()) {
                            ext = ".mp4";
                        } else {
                            ext = ".jpg";
                        }
                    }
                    path = ImageUtils.getAutoSaveFolder()+adapter.getMessage(index).getMsgId()+ ext;
                    file = new File(path);
                }

                // The item opens if the path decodes as a bitmap or the file exists at all;
                // decoding alone returns null for videos, which file.exists() covers. Otherwise an
                // alert says the image is not supported.
                Bitmap bitmap = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
                if(bitmap != null || file.exists()) {
                    openItem(index);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setMessage(getString(R.string.not_supported_image));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.autostart_ok_btn),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }

            @Override
            public void onViewLongClick(View view, int index) {
                toggleItem(index);
            }
        });
        adapter.activityReference = new WeakReference<>(getActivity());
        // Four thumbnails per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mRecyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // loadTask is null if no load ever started; the resulting exception, like any other thrown
        // by cancel, is caught and printed.
        try {
            loadTask.cancel(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.log(TAG, "onDestroy");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Builds the search box: inflates the menu, removes the horizontal margins and padding of
        // the text field, and sets white text and hint. This runs only while the options menu is
        // enabled.
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchView.SearchAutoComplete autoComplete
                = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        LinearLayout searchLayout = searchView.findViewById(R.id.search_edit_frame);
        if (null != searchLayout) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
            autoComplete.setLayoutParams(params);
        }
        autoComplete.setPadding(0, autoComplete.getPaddingTop(), 0, autoComplete.getPaddingBottom());
        autoComplete.setTextColor(getResources().getColor(R.color.color_white));
        autoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        autoComplete.setHint(R.string.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every text change starts a new load filtered by the query; submit returns false
                // so the SearchView's default handling still applies.
                startLoading(mediaType, jids, query);
                return false;
            }
        });

        // Searchable info is attached only when the search service is available.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A null type and every type other than FILE switch the options menu off.
     */
    private void updateOptionsMenu(MediaType mediaType) {
        if (mediaType == null) {
            this.setHasOptionsMenu(false);
            return;
        }
        switch (mediaType) {
            case FILE:
                this.setHasOptionsMenu(true);
                break;
            default:
                this.setHasOptionsMenu(false);
        }
    }

    /**
     * Runs on the thread pool executor rather than AsyncTask's default serial executor, so loads
     * can run in parallel.
     */
    private void startLoading(MediaType mediaType, String[] jids, String searchText) {
        loadTask = new MediaLoadTask(mediaType, jids, searchText);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the selection by swapping in a new empty list, then redraws each row whose id was
     * selected, looked up by id in the adapter.
     */
    @Override
    public void onCreateContactRequested() {
        List<String> selectedList = adapter.getSelectedIds();
        adapter.setSelectedIds(new ArrayList<String>());

        for (int i = 0; i < selectedList.size(); i++) {
            int index = adapter.indexOfMessage(selectedList.get(i));
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onClose() {
        startLoading(mediaType, jids, null);
        adapter.setSelectedIds(new ArrayList<String>());
    }

    /**
     * Loads messages for the type, chat ids and query captured at construction; later changes to
     * the fragment's fields do not affect a running task.
     */
    public class MediaLoadTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        private final MediaType mediaType;
        private final String[] jids;
        private final String query;

        MediaLoadTask(MediaType mediaType, String[] jids, String query) {
            this.mediaType = mediaType;
            this.jids = jids;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns a new list without the messages the check below drops; the input list is left as
         * it was.
         */
        private List<ZangiMessage> filterVisible(List<ZangiMessage> messageList) {

            ZangiMessage[] rowEntities = new ZangiMessage[messageList.size()];
            messageList.toArray(rowEntities);
            List<ZangiMessage> messages = new ArrayList<>();

            for (ZangiMessage message : rowEntities) {
                // skips the message type with ordinal 4
                if (message.getMsgType().ordinal() != 4) {
                    messages.add(message);
                }
            }
            return messages;
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... nothing) {
            List<ZangiMessage> messageList = new ArrayList<>();
            // Storage is queried once per chat id with the same query and type, and the results
            // are concatenated in chat-id order.
            for (String jid : jids) {
                boolean isGroup = jid.toLowerCase().startsWith("gid");
                List<ZangiMessage> list = NotificationEngine.getInstance().getStorageService().getMessagesByType(jid, query, mediaType);
                messageList.addAll(list);
            }

            // Each message's file info is requested here on the worker thread; the return value is
            // not used.
            for (ZangiMessage message : messageList) {
                message.getZangiFileInfo();
            }
            // A cancelled task returns null before touching the adapter.
            if (isCancelled()) {
                return null;
            }
            Log.i("ABCDER", "set Data " + messageList.size());

            // The combined list is reversed as a whole: for chats A returning [a1, a2] and B
            // returning [b1], the grid gets [b1, a2, a1].
            Collections.reverse(messageList);
            if (adapter != null) {
                final List<ZangiMessage> filteredList = filterVisible(messageList);
                // The filtered list reaches the adapter on the main thread; this runnable is
                // posted before doInBackground returns, so it is queued ahead of onPostExecute and
                // showResult sees the new item count.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setMessages(filteredList);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            // The unfiltered list is returned; showResult reads the adapter rather than this list.
            return messageList;
        }

        /**
         * Hides the empty state, then shows it again when the adapter holds no rows; a cancelled
         * task leaves the views unchanged.
         */
        protected void showResult(List<ZangiMessage> messageList) {
            super.onPostExecute(messageList);
            if (isCancelled()) {
                return;
            }
            noMediaLayout.setVisibility(View.GONE);

            if (adapter.getItemCount() > 0) {
                adapter.notifyDataSetChanged();
            } else {
                noMediaLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> messageList) {
            showResult(messageList);
        }
    }
}

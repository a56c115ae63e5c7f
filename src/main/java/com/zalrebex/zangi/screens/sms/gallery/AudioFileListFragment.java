/*
 * Lists the device's music tracks from MediaStore so that one can be picked and sent as a file
 * message in the current conversation. The view is built first. onClose then queries MediaStore on
 * a worker thread, shows a cancelable progress dialog on the main thread while it runs, and posts
 * the finished list into a new adapter. Tapping a row checks the file's size, turns the row into a
 * ZangiFileInfo, serializes it to JSON and hands a file message to the chat service before leaving
 * the screen. Cancelling the progress dialog also leaves the screen.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangi.adapter.AudioFileListAdapter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.items.StringRecord;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.utils.ProgressHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class AudioFileListFragment extends BaseScreenFragment {

    private final static String TAG = AudioFileListFragment.class.getCanonicalName();
    private AudioFileListAdapter adapter;
    private ListView listView;
    private GalleryCallback host;
    /**
     * Bound to the main looper, so the worker thread in onClose touches the dialog, the adapter
     * and the list view only on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cancelling the loading dialog leaves the screen, but the worker thread is not stopped and
     * still posts its results.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            goBack();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.audio_file_list_fragment, null);
        listView = (ListView) view.findViewById(R.id.audio_file_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                StringRecord item = (StringRecord) adapter.getItem(position);
                // onClose stored the SIZE column in the record's url field, so parsing it gives
                // the size in bytes; a non-numeric or null value throws NumberFormatException
                // here. The limit 209715200 is 200 × 1024 × 1024.
                Long fileLength = Long.valueOf(item.getUrl());
                // Files of 200 MB or more are not sent
                if (fileLength >= 209715200L) {
                    showToast("File is too big");
                } else {
                    // sendAudioFile can return without sending (JSON failure or no current
                    // conversation), but the screen is left in either case.
                    sendAudioFile(item);
                    goBack();
                }
            }
        });
        // Starts the asynchronous load; the list has no adapter, and so no rows to tap, until the
        // worker thread posts its results.
        onClose();

        // host is set only through setHost, so the title and bottom-bar calls are skipped when no
        // GalleryCallback was attached before the view was created.
        if (onCreateContactRequested() != null) {
            onCreateContactRequested().setActionBarTitle(R.string.audio_title);
            onCreateContactRequested().setBottomSelectionViewVisibility(false);
        }
        return view;
    }


    private void onClose() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressHelper.showProgressCancelable(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                // The order of these columns fixes the cursor indices 0 to 6 that are read below.
                String[] projection = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE
                };
                String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
                // managedQuery ties the cursor to the activity's lifecycle. Only rows whose
                // IS_MUSIC flag is non-zero are returned, and the null sort order leaves row order
                // to the provider.
                final Cursor cursor = getActivity().managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
                final List<StringRecord> items = new ArrayList<>();
                while (cursor.moveToNext()) {
                    StringRecord item = new StringRecord();
                    // Record fields carry audio columns by index: title holds _ID, subtitle the
                    // artist, note the track title, address the file path, phone the display name,
                    // email the duration and url the size. toFileInfo and the click handler read
                    // them back with these meanings.
                    item.setTitle(cursor.getString(0));
                    item.setSubtitle(cursor.getString(1));
                    item.setNote(cursor.getString(2));
                    item.setAddress(cursor.getString(3));
                    item.setPhone(cursor.getString(4));
                    item.setEmail(cursor.getString(5));
                    item.setUrl(cursor.getString(6));
                    items.add(item);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is created on the main thread only after every row has been
                        // read, so the list never shows a half-filled result.
                        adapter = new AudioFileListAdapter(getActivity(), items);
                        listView.setAdapter(adapter);
                        ProgressHelper.dismissProgress();
                    }
                });
            }
        }).start();
    }

    private void sendAudioFile(StringRecord stringRecord) {
        ZangiFileInfo fileInfo = toFileInfo(stringRecord);

        // The conversation is fetched before serializing but checked for null only afterwards, so
        // a serialization failure returns first.
        Conversation chatData = getChatService().getCurrentConversation();

        ObjectMapper mapper = new ObjectMapper();
        String json = null;
        try {
            // The JSON form of the file info travels with the path and name as the message's extra
            // payload; if it cannot be produced, nothing is sent.
            json = mapper.writeValueAsString(fileInfo);
        } catch (JsonProcessingException e) {
            Logger.error(TAG, "cant serialize fileInfo !!!!");
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            return;
        }

        if (chatData == null) {
            Logger.error(TAG, "chatData is null !!!!!!!!!!!!!!!!!");
            return;
        }
        ZangiMessage zangiMessage = MessagingService.createFileMessage(fileInfo.getFilePath(), fileInfo.getFullFileName(), chatData.getDestinationNumber(), chatData.isGroup(), json);
        getChatService().sendFileMessage(zangiMessage);
    }

    private ZangiFileInfo toFileInfo(StringRecord stringRecord) {

        ZangiFileInfo fileInfo = new ZangiFileInfo();
        String fileFullName = stringRecord.getPhone();
        // Splits on the last dot: "song.mp3" gives name "song" and type "mp3", and "a.b.mp3" gives
        // "a.b" and "mp3". An index of 0 (a leading dot, as in ".mp3") or -1 (no dot) takes the
        // else branch, which keeps the whole name and leaves the type empty.
        int index = fileFullName.lastIndexOf(".");

        if (index > 0) {
            String justFileName = fileFullName.substring(0, index);
            String fileType = fileFullName.substring(index + 1);

            fileInfo.setFileName(justFileName);
            fileInfo.setFilePath(stringRecord.getAddress());
            fileInfo.setFileSize(Long.valueOf(stringRecord.getUrl()));
            fileInfo.setFileType(fileType);
        } else {
            fileInfo.setFileName(fileFullName);
            fileInfo.setFilePath(stringRecord.getAddress());
            fileInfo.setFileSize(Long.valueOf(stringRecord.getUrl()));
            fileInfo.setFileType("");
        }
        return fileInfo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Returns the GalleryCallback given to setHost, or null if none was set.
     */
    public GalleryCallback onCreateContactRequested() {
        return host;
    }

    public void setHost(GalleryCallback host) {
        this.host = host;
    }
}

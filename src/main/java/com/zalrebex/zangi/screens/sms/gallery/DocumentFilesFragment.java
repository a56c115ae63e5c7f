/*
 * Lists document-like files found anywhere under external storage and sends the tapped one into
 * the current chat as a file message. The scan runs on a worker thread while a cancelable progress
 * dialog is shown, and both are driven through a main-looper handler. A tap checks the size limit,
 * serializes the file info to JSON, creates the message through the messaging service and leaves
 * the screen. Cancelling the dialog also leaves the screen.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangi.adapter.DocumentListAdapter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.utils.ProgressHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.simusamobi.voip.R;

import java.io.File;
import java.util.ArrayList;

public class DocumentFilesFragment extends BaseScreenFragment  {
    private static final String TAG = DocumentFilesFragment.class.getCanonicalName();

    private ListView listView;

    private DocumentListAdapter adapter;
    private GalleryCallback callback;

    /**
     * Scanning starts from this directory. It ends with a slash so it can be used as a plain path
     * prefix.
     */
    final String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";


    /**
     * Filled by addIfDocument during a scan and returned as the adapter's data, so the list shows
     * exactly what the scan appended.
     */
    private ArrayList<ZangiFileInfo> fileInfos = new ArrayList<>();

    /**
     * Matched with endsWith in array order. The first match adds the file and stops, so a file is
     * added at most once per scan.
     */
    private String[] documentExtensions = {
            ".docx",
            ".doc",
            ".rtf",
            ".pdf",
            ".csv",
            ".txt",
            ".pptx",
            ".ppt",
            ".xls",
            ".xlsx",
            ".apk",
            ".dmg",
            ".exe",
            ".zip",
            "rar"
    };

    /**
     * Bound to the main looper so background code can post dialog and list updates onto the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_contact_list_fragment, null);
        listView = (ListView) view.findViewById(R.id.blocked_contact_list);

        // 300 * 1024 * 1024 = 314,572,800 bytes, which still fits in an int. A file of exactly
        // that size is rejected with a toast and is not sent.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ZangiFileInfo item = (ZangiFileInfo) adapter.getItem(position);

                // files of 300 MB and more are not sent
                if (item.getFileSize() >= 300 * 1024 * 1024) {
                    showToast(getString(R.string.file_size_is_too_big));
                    return;
                }

                // The message is sent first and the screen closes straight after, whether sending
                // succeeded or returned early.
                sendFileInfo(item);
                goBack();
            }
        });

        onCreateContactRequested();
        if (getCallback() != null) {
            getCallback().setActionBarTitle(R.string.file_title);
            getCallback().setBottomSelectionViewVisibility(false);
        }
        return view;
    }

    /**
     * Shows the progress dialog, scans storage on a worker thread, then sets the adapter and
     * dismisses the dialog, with both UI steps posted to the main thread.
     */
    public void onCreateContactRequested() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressHelper.showProgressCancelable(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                // Blocking recursive file walk; it must stay on this worker thread.
                final ArrayList files = onClose();
                if (getActivity() == null) {
                    return;
                }
                if (DocumentFilesFragment.this == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(adapter = new DocumentListAdapter(getActivity(), files));
                        ProgressHelper.dismissProgress();
                    }
                });

            }
        }).start();
    }

    /**
     * Backing out of the loading dialog closes the whole screen instead of showing a partial list.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
           goBack();
        }
    };

    /**
     * Uses the current conversation as the target. It serializes the item with Jackson first, and
     * a serialization failure or a missing conversation only logs and sends nothing.
     */
    private void sendFileInfo(ZangiFileInfo item){
        Conversation chatData = getChatService().getCurrentConversation();

        ObjectMapper mapper = new ObjectMapper();
        String jsonImageInfo = null;
        try {
            jsonImageInfo = mapper.writeValueAsString(item);
        } catch (JsonProcessingException e) {
            Logger.error(TAG, "cant serialize fileInfo !!!!");
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            return;
        }
        if (chatData == null) {
            Logger.error(TAG,"chatData is null !!!!!!!!!!!!!!!!!");
            return;
        }

        // The JSON of the file info goes with the path, the full name, the conversation JID and
        // the group flag so the receiver can describe the file.
        ZangiMessage message = MessagingService.createFileMessage(
                item.getFilePath(), item.getFullFileName(), chatData.getConversationJid(),
                chatData.isGroup(), jsonImageInfo);
        getChatService().sendFileMessage(message);
    }

    /**
     * Walks only the storage root here. Subfolders whose names start with a dot are skipped at
     * this level only, because scanDirectory recurses into every subfolder. Plain files at the
     * root are checked directly.
     */
    public ArrayList<ZangiFileInfo> onClose() {
        System.out.println(rootPath);
        if ( rootPath != null) {
            File[] rootFiles = new File(rootPath).listFiles();
            if (rootFiles != null && rootFiles.length > 0) {
                for (File file : rootFiles) {
                    System.out.println(file.getAbsolutePath());
                    if (file.isDirectory()) {
                        // hidden folders in the storage root are skipped
                        if (!file.getName().startsWith(".")) {
                            scanDirectory(file);
                        }
                    }else{
                        addIfDocument(file);
                    }
                }
            }
        }

        return fileInfos;
    }

    /**
     * Depth-first recursion over every subfolder. A null or unreadable directory, where listFiles
     * returns null, is silently skipped.
     */
    private void scanDirectory(File directory){
        if (directory != null) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    }else{
                        addIfDocument(file);
                    }
                }
            }
        }
    }

    private void addIfDocument(File file){
        for (String docExt : documentExtensions) {
            if (file.getName().endsWith(docExt)) {
                final ZangiFileInfo fileInfo = new ZangiFileInfo();

                String tempName = file.getName();
                // Splits at the last dot, so "report.final.pdf" gives name "report.final" and type
                // "pdf". A name with no dot, or with its only dot first like ".txt", gives pos <=
                // 0, keeps the whole name and has an empty type.
                int pos = tempName.lastIndexOf(".");
                if (pos > 0) {
                    String fileName = tempName.substring(0, pos);
                    String fileType = tempName.substring(pos + 1);
                    fileInfo.setFileName(fileName);
                    fileInfo.setFilePath(file.getPath());
                    fileInfo.setFileSize(file.length());
                    fileInfo.setFileType(fileType);
                }else{
                    fileInfo.setFileName(tempName);
                    fileInfo.setFilePath(file.getPath());
                    fileInfo.setFileSize(file.length());
                    fileInfo.setFileType("");
                }
                fileInfos.add(fileInfo);
                return;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setCallback(GalleryCallback callback) {
        this.callback = callback;
    }

    public GalleryCallback getCallback() {
        return callback;
    }
}

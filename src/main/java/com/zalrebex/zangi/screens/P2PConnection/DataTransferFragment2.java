/*
 * Shows the progress of a peer-to-peer data import or export and ends it with a dialog. The
 * setters must run before the view is created, because onCreateView reads importing and deviceName
 * once to fill the labels. onCreateView then registers three callbacks on the shared
 * P2PTransferService instance. A timeout shows an interruption dialog, progress updates move the
 * text and bar, and a finish signal shows the completion dialog. Each dialog's OK button finishes
 * the activity. onDestroy closes any open session, stops the service and broadcasts the same
 * list-update action the dialogs send.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import connection.ContactKey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.P2PMessageUtils;
import com.simusamobi.voip.R;

public class DataTransferFragment2 extends BaseScreenFragment {

    private ProgressBar progressBar;
    private TextView mainText;
    private TextView exportImportText;
    private TextView progressText;

    /**
     * Shared instance taken from P2PTransferService.getInstance in onCreateView and stopped in
     * onDestroy.
     */
    private P2PTransferService transferManager;
    private ContactKey transferItem;

    /**
     * Total that every byte count is passed with to P2PMessageUtils.getPercent; it must be set
     * before progress callbacks arrive.
     */
    private int maxProgress;
    private String deviceName;
    private boolean importing;

    private Context context;

    /**
     * Percent computed by the previous onStateChanged call; it is only compared against in the
     * special-string branch.
     */
    private int lastProgress;

    /**
     * These setters are only read in onCreateView or later callbacks, so values set after the view
     * exists do not change the labels already shown.
     */
    public void setImporting(boolean importing) {
        this.importing = importing;
    }

    public void setTransferItem(ContactKey transferItem) {
        this.transferItem = transferItem;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.on_transfer_fragment, container, false);

        progressBar = view.findViewById(R.id.data_transfer_progress_bar);
        exportImportText = view.findViewById(R.id.exportImportDataTextView);
        progressText = view.findViewById(R.id.progressTextView);

        context = view.getContext();
        // The bar holds percentages rather than bytes, so its range is fixed to 0 through 100.
        progressBar.setMax(100);

        mainText = view.findViewById(R.id.mainTextViewOnTransferData);

        if(importing) {
            exportImportText.setText(getString(R.string.data_transfer_on_transfer_importing_data));
            mainText.setText(getString(R.string.data_transfer_on_transfer_text_download) + " " + deviceName);
        }else {
            exportImportText.setText(getString(R.string.data_transfer_on_transfer_exporting_data));
            mainText.setText(getString(R.string.data_transfer_on_transfer_text_upload) + " " + deviceName);
        }

        transferManager = P2PTransferService.getInstance();

        // On timeout this does nothing if the fragment is detached; otherwise it shows an
        // interruption dialog whose OK finishes the activity, then broadcasts the list-update
        // action.
        transferManager.setTimeoutListener(() -> {
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = AlertDialogHelper.createBuilder(context);
        builder.setTitle(getString(R.string.data_transfer_Wi_Fi_connection_iterapted));
        builder.setMessage(getString(R.string.data_transfer_Wi_Fi_connection_iterapted_text));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.autostart_ok_btn).toUpperCase(),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.setCurrentDialog(dialog);

        Intent intent = new Intent("P2P SERVICE LIST UPDATE");
        getActivity().sendBroadcast(intent);
    });

        // Starts the label at 0% of 100% so it reads correctly before the first callback.
        progressText.setText(String.valueOf(0) +"%"+ " " +getString(R.string.data_transfer_progress) + " " + String.valueOf(100) + "%");

        transferManager.setUploadProgressListener(new P2PStateListener() {

            @Override
            public void onStateChanged(int bytes) {
                if (getActivity() == null) {
                    return;
                }

                // When the localized progress word equals this exact string, the label gets an
                // extra suffix and shows the larger of lastProgress and the new percent. For
                // example, lastProgress 40 and a new percent of 35 display 40%; otherwise the new
                // percent is shown as is.
                if(getString(R.string.data_transfer_progress).equals("-\u0568")){
                    progressText.setText((lastProgress <  P2PMessageUtils.getPercent(bytes, maxProgress) ?
                            String.valueOf(P2PMessageUtils.getPercent(bytes, maxProgress)) :
                            String.valueOf(lastProgress)) + "% " + getString(R.string.data_transfer_progress) + " " + String.valueOf(100) + "%-\u056b\u0581"
                    );
                }else {
                    progressText.setText(String.valueOf(P2PMessageUtils.getPercent(bytes, maxProgress)) + "% " + getString(R.string.data_transfer_progress) + " " + String.valueOf(100) + "%");
                }

                // Stored after the label is set, so the comparison above always sees the previous
                // call's percent.
                lastProgress = P2PMessageUtils.getPercent(bytes, maxProgress);
                progressBar.setProgress(P2PMessageUtils.getPercent(bytes, maxProgress));
            }

            @Override
            public void onModeChanged(int bytes) {
                if (getActivity() == null) {
                    return;
                }

                if(getString(R.string.data_transfer_progress).equals("-\u0568")){
                    progressText.setText(String.valueOf(P2PMessageUtils.getPercent(bytes, maxProgress)) + "% " + getString(R.string.data_transfer_progress) + " " + String.valueOf(100) + "%-\u056b\u0581"
                    );
                }else {
                    progressText.setText(String.valueOf(P2PMessageUtils.getPercent(bytes, maxProgress)) + "% " + getString(R.string.data_transfer_progress) + " " + String.valueOf(100) + "%");
                }

                progressBar.setProgress(P2PMessageUtils.getPercent(bytes, maxProgress));

                // Completion is only detected in this callback. With a transferItem, the peer is
                // sent a "finish" payload before the completion dialog; without one, this only
                // logs.
                if(P2PMessageUtils.getPercent(bytes, maxProgress) == 100){
                    if(transferItem != null){
                        transferManager.sendPayload(transferItem, "finish", false);
                        Logger.d("P2PLog", "Sending Finish");

                        onClose();
                    }

                    Logger.d("P2PLog", "onDownload Listener " + P2PMessageUtils.getPercent(bytes, maxProgress));
                }
            }
        });

        // The finish signal shows the completion dialog directly and sends no payload.
        transferManager.setFinishListener( new P2PTransferService.FinishCallback() {
            @Override
            public void onFinished() {
                onClose();

                Logger.d("P2PLog", "onDownload Complete");
            }
        });

        return view;
    }

    /**
     * Does nothing once detached, so late callbacks cannot show a dialog. Otherwise it shows the
     * completion dialog, whose OK finishes the activity, and broadcasts the list-update action.
     */
    private void onClose(){
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = AlertDialogHelper.createBuilder(context);
        builder.setTitle(getString(R.string.data_transfer_title));
        builder.setMessage(getString(R.string.data_transfer_complete_text));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.autostart_ok_btn).toUpperCase(),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.setCurrentDialog(dialog);

        Intent intent = new Intent("P2P SERVICE LIST UPDATE");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A session is closed only if one is open; the service is stopped either way.
        if(transferManager.currentSession != null) {
            transferManager.currentSession.close();
        }

        transferManager.stop();

        // This is sent on every teardown, so it repeats the broadcast if onClose or the timeout
        // dialog already sent one.
        Intent intent = new Intent("P2P SERVICE LIST UPDATE");
        getActivity().sendBroadcast(intent);
    }
}

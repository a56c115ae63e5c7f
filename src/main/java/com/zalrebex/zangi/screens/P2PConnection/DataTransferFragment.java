/*
 * Screen for peer-to-peer data transfer. It hands the activity to the shared transfer service,
 * starts the service, attaches the shared adapter to a RecyclerView and registers UI callbacks
 * through which the service drives the screen. Peer updates replace the adapter's items. An
 * incoming request opens a confirmation dialog that answers the peer with "1" or "0". A
 * too-many-peers report opens a dialog that links to the store listing. The activity finishes when
 * the permission check fails, when the Wi-Fi dialog is answered either way, or when the
 * too-many-peers dialog's negative button is pressed. Destroying the fragment stops the service.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.DimenUtils;

import connection.ContactKey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.simusamobi.voip.R;

import java.util.ArrayList;

public class DataTransferFragment extends BaseScreenFragment {

    private RecyclerView recyclerView;
    public DataTransferAdapter adapter;
    private P2PTransferService transferService;
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.data_transfer_layout, container, false);
        context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewForSearch);
        transferService = P2PTransferService.getInstance();
        // Given to the service before start2 runs below.
        transferService.setActivity(getActivity());

        // If checkPermission returns false, the activity finishes at once. If the callback later
        // reports a denial, it finishes then. finish() does not end this method, so the rest of
        // setup still runs in both cases.
        if (!PermissionHelper.checkPermission(context, 1013, true, (permissions, granted) -> {
            if (!granted) {
                getActivity().finish();
            }
        })) {
            getActivity().finish();
        }

        // The context must be set before the RecyclerView asks the adapter to inflate rows.
        adapter = DataTransferAdapter.getInstance();
        adapter.setContext(context);

        transferService.start2();


        // When Wi-Fi is off, a non-cancelable dialog offers Wi-Fi settings or cancel. Both buttons
        // finish the activity, so the screen must be reopened after Wi-Fi is turned on.
        if (!DimenUtils.isWifiEnabled(context)) {
            AlertDialog.Builder builder = AlertDialogHelper.createBuilder(context);
            builder.setTitle(getString(R.string.data_transfer_wifi_is_off));
            builder.setMessage(getString(R.string.data_transfer_wifi_is_off_text));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.data_transfer_settings).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    getActivity().finish();
                }
            });

            builder.setNegativeButton(getString(R.string.data_transfer_cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Resized after show() to the app-wide dialog width, then recorded as the helper's
            // current dialog. The other two dialogs repeat this pattern.
            alertDialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
            AlertDialogHelper.setCurrentDialog(alertDialog);
        }

        // These callbacks build dialogs from the context captured above and call getString, so
        // they depend on the fragment still being attached.
        this.transferService.setUiListener(new P2PTransferService.UiCallback() {
            @Override
            public void onPeersUpdated(ArrayList<TransferItem> peers) {
                // The adapter keeps this list itself and dedupes and sorts it in place.
                adapter.setItems(peers);
            }

            @Override
            public void onTransferRequested(final ContactKey peer, String name) {
                AlertDialog.Builder builder = AlertDialogHelper.createBuilder(context);
                builder.setTitle(getString(R.string.data_transfer_alert_title));

                // When the localized alert text equals this exact string, the suffix "-ից" goes
                // after the peer's name. Any other text gets just the name appended after a space.
                if (getString(R.string.data_transfer_alert_text).equals("Խնդրում ենք հաստատել տվյալների փոխանցումը")) {
                    builder.setMessage(getString(R.string.data_transfer_alert_text) + " " + name + "-ից");
                } else {
                    builder.setMessage(getString(R.string.data_transfer_alert_text) + " " + name);
                }

                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.data_transfer_alert_Confirmation).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm answers the requesting peer with "1". Cancel below answers "0".
                        transferService.sendPayload(peer, "1", false);
                    }
                });

                builder.setNegativeButton(getString(R.string.data_transfer_cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        transferService.sendPayload(peer, "0", false);
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
                AlertDialogHelper.setCurrentDialog(alertDialog);

            }

            // Unlike the other two dialogs, this one is cancelable. The positive button opens the
            // store page and leaves this screen open, while the negative button finishes the
            // activity.
            @Override
            public void onTooManyPeers() {
                AlertDialog.Builder builder = AlertDialogHelper.createBuilder(context);
                builder.setTitle(getString(R.string.data_transfer_older_version_alert_title));
                builder.setMessage(getString(R.string.data_transfer_older_version_alert_text));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.data_transfer_older_version_alert_button_text).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zalrebex.zangi")));
                    }
                });

                builder.setNegativeButton(getString(R.string.autostart_ok_btn).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                alertDialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
                AlertDialogHelper.setCurrentDialog(alertDialog);

            }

        });


        // Fixed size is declared because the list's own size does not depend on its items.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service and drops this fragment's reference. The adapter still holds its own
        // reference to the service, along with its items.
        transferService.stop();
        transferService = null;
    }


}

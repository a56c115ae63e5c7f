/*
 * Builds a vertical panel with the registered number, a log-out button that asks for confirmation,
 * and a button for the data-transfer screen. Confirming the log-out queues a LogoutRunnable on the
 * app's main executor instead of running it in the click handler. The static getPreferences and
 * logTag expose the shared preferences and this class's tag under this class's name.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.impl.SettingsStorageImpl;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.P2PConnection.DataTransferFragment;

/** My account: the registered number, logging out (LogoutRunnable resets the app to the registration), and
 *  moving the chat history to another device (DataTransferFragment). */
public class MyAccountFragment extends BaseScreenFragment {
    /**
     * The canonical class name, returned by logTag.
     */
    private static final String TAG = MyAccountFragment.class.getCanonicalName();

    // Kotlin callers (LogoutRunnable) reach these through this class's name
    public static SettingsStorageImpl getPreferences() {
        // Delegates to BaseScreenFragment's static accessor. A static method with the same
        // signature in this class hides that one for callers that name this class.
        return BaseScreenFragment.getPreferences();
    }

    public static String logTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.my_account);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView number = new TextView(getActivity());
        number.setTextSize(20);
        // The number is stored without a leading plus, which is added here. When the key is
        // missing, only "+" is shown.
        number.setText("+" + getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        root.addView(number);

        Button logout = new Button(getActivity());
        logout.setText(R.string.log_out);
        // Only the positive button queues the logout. The negative button has a null listener, so
        // it just closes the dialog.
        logout.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setTitle(R.string.my_account)
                .setMessage(R.string.log_out_confirm)
                .setPositiveButton(R.string.log_out, (dialog, which) ->
                        ZangiApplication.getMainExecutorService().execute(new LogoutRunnable(getActivity())))
                .setNegativeButton(R.string.cancel, null)
                .show());
        root.addView(logout);

        Button transfer = new Button(getActivity());
        transfer.setText(R.string.data_transfer_title);
        transfer.setOnClickListener(v -> BaseScreenFragment.getNavigator().isActivityVisible(DataTransferFragment.class));
        root.addView(transfer);
        return root;
    }
}

/*
 * Builds the general settings screen: rows that open other settings screens, two switches for the
 * quick chat dialog and the left/right layout, a hidden VoIP-bypass row, a language row gated by
 * Constants.isLanguage, and a font-scale dialog. Switch states are read from the contact manager,
 * falling back to preferences and then to false, and are written back as the strings "true" or
 * "false". The bypass flag is read once in the constructor into a field, and onCreateView may
 * reset it through setBypassVoipBlocking, which keeps the stored value and the field equal.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class MoreSettingsFragment extends BaseScreenFragment {

    private static final String TAG = MoreSettingsFragment.class.getCanonicalName();

    private SwitchCompat quickDialogSwitch;
    private SwitchCompat leftRightSwitch;

    /**
     * Found in onCreateView but given no listener here; only its checked state is set.
     */
    private SwitchCompat bypassVoipSwitch;

    /**
     * Cached copy of the stored voipBlockingUri value, read in the constructor and changed only
     * through setBypassVoipBlocking.
     */
    private boolean bypassVoipBlocking;

    /**
     * Fixed to false, so onCreateView always takes the branch that hides the bypass row.
     */
    private boolean bypassVoipSupported = false;

    public MoreSettingsFragment() {
        setPendingNumber(TAG);
        this.setCurrentScreen(ScreenType.MORE_T);

        // Read before any view exists, so onCreateView sees the value that was stored when this
        // fragment was constructed.
        bypassVoipBlocking = getContactManager().getBoolean(Constants.voipBlockingUri, false);
    }

    /**
     * Opens the background picker with the userIndividualBackgroundAction extra set. It is reached
     * only through the permission check on the chat background row.
     */
    private void onClose() {
        Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
        intent.putExtra(Constants.userIndividualBackgroundAction, "");
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        RelativeLayout privacySettingsLayout = v.findViewById(R.id.privace_settings_layout);
        RelativeLayout lowBandwchLayout = v.findViewById(R.id.low_bandwidch_container);
        RelativeLayout bypassVoipBlockingLayout = v.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = v.findViewById(R.id.bypass_voip_blocking_switch);
        if (bypassVoipSupported) {
            bypassVoipSwitch.setChecked(onCreateContactRequested());
            bypassVoipBlockingLayout.setVisibility(View.VISIBLE);
        } else {
            // If the stored value is true while bypass is unsupported, it is written back as
            // false, so the field and the stored string both say the feature is off.
            if (onCreateContactRequested()) {
                setBypassVoipBlocking(false);
            }
            bypassVoipBlockingLayout.setVisibility(View.GONE);
        }
        lowBandwchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().isActivityVisible(LowDataUsageFragment.class);
            }
        });
        privacySettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().isActivityVisible(PrivacySettingsFragment.class);
            }
        });

        RelativeLayout changeBg = v.findViewById(R.id.chat_background);
        RelativeLayout changeQuickDialog = v.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout changeLeftRightLog = v.findViewById(R.id.switch_left_right);

        quickDialogSwitch = v.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = v.findViewById(R.id.check_switch_left_right);

        // checkPermissions is called with 1007. The picker opens on one of two paths: at once when
        // the call returns true, or later when the callback reports isPermissionOk.
        changeBg.setOnClickListener(view -> {
            Boolean result = PermissionHelper.checkPermissions(getActivity(), 1007, true, new PermissionHelper.PermissionCallback() {
                @Override
                public void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean isPermissionOk) {
                    if (isPermissionOk) {
                        onClose();
                    }
                }
            });
            if (result) {
                onClose();
            }
        });

        // Initial state comes from the contact manager, with the preferences value as the default
        // and false after that. These calls run before the change listeners are set below, so they
        // store nothing.
        leftRightSwitch.setChecked(getContactManager().getBoolean(Constants.switchToLeftKey, getPreferences().getBoolean(Constants.switchToLeftKey, false)));
        quickDialogSwitch.setChecked(getContactManager().getBoolean(Constants.quickChatEnableKey, getPreferences().getBoolean(Constants.quickChatEnableKey, false)));
        changeQuickDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row flips the switch and stores the new value. setChecked also fires
                // the change listener set below, which writes the same string again. Only this row
                // path calls updateQuickChat.
                if (quickDialogSwitch.isChecked()) {
                    quickDialogSwitch.setChecked(false);
                    getContactManager().putString(Constants.quickChatEnableKey, String.valueOf(false));
                    NotificationEngine.getInstance().getChatService().updateQuickChat();
                } else {
                    quickDialogSwitch.setChecked(true);
                    getContactManager().putString(Constants.quickChatEnableKey, String.valueOf(true));
                    NotificationEngine.getInstance().getChatService().updateQuickChat();
                }
            }
        });

        changeLeftRightLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftRightSwitch.isChecked()) {
                    leftRightSwitch.setChecked(false);
                    getContactManager().putString(Constants.switchToLeftKey, String.valueOf(false));
                } else {
                    leftRightSwitch.setChecked(true);
                    getContactManager().putString(Constants.switchToLeftKey, String.valueOf(true));
                }
            }
        });


        // Toggling a switch directly stores the value only, without calling updateQuickChat.
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getContactManager().putString(Constants.quickChatEnableKey,
                        String.valueOf(isChecked));
            }
        });
        leftRightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getContactManager().putString(Constants.switchToLeftKey,
                        String.valueOf(isChecked));
            }
        });

        View lang = v.findViewById(R.id.language_layout);
        if (Constants.isLanguage) {
            lang.setVisibility(View.VISIBLE);
            lang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNavigator().isActivityVisible(ChooseLanguageFragment.class);
                }
            });
        } else {
            lang.setVisibility(View.GONE);
        }

        v.findViewById(R.id.font_scale_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontScaleDialog();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the cached bypass flag rather than reading storage again.
     */
    public boolean onCreateContactRequested() {
        return bypassVoipBlocking;
    }

    /**
     * Writes storage first and then the field, so later reads through onCreateContactRequested
     * match what was stored.
     */
    public void setBypassVoipBlocking(final boolean bypassVoipBlocking) {
        getContactManager().putString(Constants.voipBlockingUri, String.valueOf(bypassVoipBlocking));
        this.bypassVoipBlocking = bypassVoipBlocking;
    }
}

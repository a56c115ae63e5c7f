/*
 * Builds the "More" settings screen. It inflates one layout, shows or hides each row according to
 * `Constants` flags, and sends taps to the navigator or to new activities. It shows the local
 * number, the profile name and avatar, and a credit balance that a background thread fetches and
 * posts back through a main-looper handler. Two switches, low bandwidth and bypass VoIP blocking,
 * are stored through the contact manager, read again on each resume, and kept mutually exclusive.
 * The balance receiver is registered in `onResume` and unregistered in `onPause`. The
 * profile-picture receiver and the static weak instance are set up in `onCreateView` and released
 * in `onDestroyView`.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.WhyZangiFragmentActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.P2PConnection.P2PTransferService;
import com.zalrebex.zangi.screens.image.ContactAvatarLoader;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.settings.roaming.RoamingNumbersScreen;
import com.zalrebex.zangi.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class MoreFragment extends BaseScreenFragment {

    /**
     * Used both as the log tag and as the pending number passed to the base class;
     * `ServerListFragment` passes the same canonical name as its parent tag.
     */
    private final String tag = MoreFragment.class.getCanonicalName();
    /**
     * Bound to the main looper so the balance thread in `loadBalance` can post view updates back
     * to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it is shared by every instance; it stays -1 until a balance fetch succeeds and is
     * written only in `loadBalance`.
     */
    private static double lastBalance = -1;
    private TextView accountText;
    private TextView balanceText;
    private ProgressBar balanceLoader;
    private TextView serverText;
    private TextView accountIdText;
    private RelativeLayout profileLayout;

    private RelativeLayout personalLayout;
    private BroadcastReceiver balanceReceiver;
    private BroadcastReceiver profilePictureReceiver;

    /**
     * The two visibility flags are fixed in the constructor; `updateSwitches` uses them to decide
     * whether a row is shown or its stored value is cleared.
     */
    private boolean lowBandwidthVisible;
    private boolean bypassVoipVisible;
    /**
     * These mirror the persisted values and are reloaded in the constructor and again in every
     * `onResume`.
     */
    private boolean bypassVoipEnabled;
    private boolean lowBandwidthEnabled;

    private ImageView accountIcon;
    private ContactAvatarLoader avatarLoader = null;
    private RelativeLayout lowBandwidthContainer;
    private RelativeLayout bypassVoipContainer;
    private SwitchCompat lowBandwidthSwitch;
    private SwitchCompat bypassVoipSwitch;

    /**
     * Written by the P2P transfer stop callback registered in `onCreateView`, together with the
     * personal row's clickability.
     */
    private boolean personalEnabled = true;

    /**
     * Kept in a field so `onLowBandwidthChanged` can detach and reattach this same instance around
     * its own `setChecked` call.
     */
    private CompoundButton.OnCheckedChangeListener lowBandwidthListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onLowBandwidthChanged(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener bypassVoipListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onBypassVoipChanged(isChecked);
        }
    };

    public boolean isBypassVoipEnabled() {
        return this.bypassVoipEnabled;
    }

    /**
     * Persists `String.valueOf(enabled)`, that is "true" or "false", under `voipBlockingUri`; the
     * constructor and `onResume` read it back with `getBoolean`.
     */
    public void setBypassVoipEnabled(boolean enabled) {
        getContactManager().putString(Constants.voipBlockingUri, String.valueOf(enabled));
        this.bypassVoipEnabled = enabled;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidthEnabled;
    }

    /**
     * Same storage pattern as the bypass setter, but under `lowBandwidthModeUri`.
     */
    public void setLowBandwidthEnabled(boolean enabled) {
        getContactManager().putString(Constants.lowBandwidthModeUri, String.valueOf(enabled));
        this.lowBandwidthEnabled = enabled;
    }

    /**
     * Opens the sticker store only while the sync service is connected; otherwise it shows the
     * not-connected message.
     */
    private View.OnClickListener stickersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (NotificationEngine.getInstance().getSyncService().isConnected()) {
                boolean isReward = NotificationEngine.getInstance().getSettingsStorage().getBoolean(Constants.facebookShareCompleteForStickerAction, false);
                // A pending sticker-share reward flag is reset to false before the store opens.
                if (isReward) {
                    NotificationEngine.getInstance().getSettingsStorage().putBooleanAndCommit(Constants.facebookShareCompleteForStickerAction, false, true);
                }
                // Request code 1007. If `checkPermission` returns true, the store opens at once;
                // otherwise the callback opens it later, and only when the permission is granted.
                if(PermissionHelper.checkPermission(getActivity(), 1007, true,
                        (requstCode, granted) -> {
                    if (granted) {
                        openStickers();
                    }
                })) {
                    openStickers();
                }

            } else {
                showMessageRes(R.string.not_connected);
            }

        }
    };

    private View.OnClickListener webClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseScreenFragment.getNavigator().isActivityVisible(WebDeskFragment.class);
        }
    };

    Uri avatarUri;

    /**
     * A weak reference, so the static field does not keep a destroyed fragment alive; it holds
     * null until `onCreateView`'s posted runnable sets it.
     */
    private static WeakReference<MoreFragment> instance = new WeakReference<>(null);

    /**
     * Synchronized with the setter on the class monitor; callers must expect null before the view
     * is created or after it is destroyed.
     */
    public static synchronized MoreFragment getInstance() {
        return instance.get();
    }

    public static synchronized void setInstance(MoreFragment fragment) {
        instance = new WeakReference<>(fragment);
    }

    /**
     * Runs before any view exists, so it loads only the persisted switch states. Bypass is fixed
     * as hidden, which makes `updateSwitches` clear a stored true.
     */
    public MoreFragment() {
        setPendingNumber(tag);
        setCurrentScreen(ScreenType.MORE_T);
        // Refreshed again in `onResume`; until then, `updateProfile` and the picture receiver use
        // this value.
        currentNumber = PhoneNumbers.getLocalNumber("");

        this.lowBandwidthVisible = Constants.SHOW_LOW_BANDWIDTH;
        this.bypassVoipVisible = false;
        this.bypassVoipEnabled = getContactManager().getBoolean(Constants.voipBlockingUri, false);
        this.lowBandwidthEnabled = getContactManager().getBoolean(Constants.lowBandwidthModeUri, false);
    }

    private String currentNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view fields found below must all be assigned before `updateSwitches`,
        // `updateProfile` and the receivers use them.
        View rootView = inflater.inflate(R.layout.screen_tab_more, container, false);
        this.avatarLoader = new ContactAvatarLoader(getActivity(), R.drawable.chat_default_avatar);
        accountIcon = (ImageView) rootView.findViewById(R.id.account_icon_id);
        setHasOptionsMenu(true);
        accountText = (TextView) rootView.findViewById(R.id.account);

        this.lowBandwidthContainer = (RelativeLayout) rootView.findViewById(R.id.low_bandwidch_container);
        this.lowBandwidthSwitch = (SwitchCompat) rootView.findViewById(R.id.low_bandwidch_switch);

        this.bypassVoipContainer = (RelativeLayout) rootView.findViewById(R.id.bypass_voip_blocking_container);
        this.bypassVoipSwitch = (SwitchCompat) rootView.findViewById(R.id.bypass_voip_blocking_switch);

        this.personalLayout = (RelativeLayout) rootView.findViewById(R.id.personal_layout);
        // When shown, tapping the personal row opens a conversation with the profile's own number,
        // and does nothing if there is no profile yet.
        if (Constants.SHOW_PERSONAL_LAYOUT) {
            this.personalLayout.setVisibility(View.VISIBLE);
            this.personalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Profile profile = NotificationEngine.getInstance().getProfileService().getProfile();
                    if (profile == null) {
                        return;
                    }

                    startConversation(profile.getNumber(), null, null, false);
                    // Finishes the host only when it is a `BaseFragmentActivity`, leaving the
                    // conversation screen on top.
                    if (getActivity() instanceof BaseFragmentActivity) {
                        getActivity().finish();
                    }
                }
            });
        } else {
            this.personalLayout.setVisibility(View.GONE);
        }

        // Called before the check listeners are attached, so the `setChecked` calls here cannot
        // trigger `onLowBandwidthChanged` or `onBypassVoipChanged`.
        updateSwitches();

        // Tapping the low-bandwidth row opens its own settings screen rather than toggling; only
        // the switch itself toggles the mode.
        this.lowBandwidthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getNavigator().isActivityVisible(LowDataUsageFragment.class);
            }
        });

        this.bypassVoipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the bypass row flips the stored state through the same path the switch
                // uses, so the switch and storage stay in step.
                onBypassVoipChanged(!isBypassVoipEnabled());
            }
        });

        this.lowBandwidthSwitch.setOnCheckedChangeListener(this.lowBandwidthListener);
        this.bypassVoipSwitch.setOnCheckedChangeListener(this.bypassVoipListener);

        RelativeLayout serverLayout = (RelativeLayout) rootView.findViewById(R.id.server_layout);
        RelativeLayout sendLogLayout = (RelativeLayout) rootView.findViewById(R.id.send_log_layout);

        View appFunctionalitySwitch = rootView.findViewById(R.id.app_functionality_switch);
        View dividerLineAppFunc = rootView.findViewById(R.id.divider_line_app_func);

        balanceText = (TextView) rootView.findViewById(R.id.balance_count);
        balanceLoader = (ProgressBar) rootView.findViewById(R.id.balance_loader);
        TextView addCreditButton = (TextView) rootView.findViewById(R.id.add_credit_button);

        // The add-credit button is hidden in both branches; only the balance text and loader
        // depend on `SHOW_BALANCE`.
        if (Constants.SHOW_BALANCE) {
            balanceText.setVisibility(View.VISIBLE);
            balanceLoader.setVisibility(View.VISIBLE);
            addCreditButton.setVisibility(View.GONE);
        } else {
            balanceText.setVisibility(View.GONE);
            balanceLoader.setVisibility(View.GONE);
            addCreditButton.setVisibility(View.GONE);
        }
        TextView whyAppTextView = (TextView) rootView.findViewById(R.id.why_app_text_view);

        // These four rows are hidden regardless of any flag.
        appFunctionalitySwitch.setVisibility(View.GONE);
        dividerLineAppFunc.setVisibility(View.GONE);
        serverLayout.setVisibility(View.GONE);
        sendLogLayout.setVisibility(View.GONE);
        serverText = (TextView) rootView.findViewById(R.id.server_text_view);

        RelativeLayout myAccountLayout = (RelativeLayout) rootView.findViewById(R.id.my_accaunt);
        accountIdText = (TextView) rootView.findViewById(R.id.account_id);

        View stickersLayout = rootView.findViewById(R.id.stickers_store);
        if (Constants.SHOW_STICKERS_STORE) {
            stickersLayout.setVisibility(View.VISIBLE);
            stickersLayout.setOnClickListener(stickersClickListener);
        } else {
            stickersLayout.setVisibility(View.GONE);
        }

        View webLayout = rootView.findViewById(R.id.web_desc);
        if (Constants.SHOW_WEB_DESK) {
            webLayout.setVisibility(View.VISIBLE);
        } else {
            webLayout.setVisibility(View.GONE);
        }

        // Attached even when the row is `GONE`; a `GONE` view takes no touches, so the listener
        // only acts when `SHOW_WEB_DESK` is set.
        webLayout.setOnClickListener(webClickListener);

        RelativeLayout aboutZangiLayout = (RelativeLayout) rootView.findViewById(R.id.about_zangi_fild);
        // `SHOW_WHY_ZANGI` takes priority over `SHOW_ABOUT`; if neither flag is set, the whole row
        // is hidden.
        if (Constants.SHOW_WHY_ZANGI) {
            whyAppTextView.setText(R.string.why_zangi_title);
            aboutZangiLayout.setOnClickListener(v -> startActivity(new Intent(getActivity(), WhyZangiFragmentActivity.class)));
        } else if (Constants.SHOW_ABOUT) {
            whyAppTextView.setText(R.string.about_zangi);
            aboutZangiLayout.setOnClickListener(v -> openWebPage(getString(R.string.application_link)));
        } else {
            aboutZangiLayout.setVisibility(View.GONE);
        }

        RelativeLayout inviteToZangi = (RelativeLayout) rootView.findViewById(R.id.invite_to_zangi);
        inviteToZangi.setVisibility(View.GONE);
        View divider = rootView.findViewById(R.id.invite_to_zangi_divider);
        divider.setVisibility(View.GONE);

        RelativeLayout balanceLayout = (RelativeLayout) rootView.findViewById(R.id.balance_layout);
        if (Constants.SHOW_BALANCE_LAYOUT) {
            balanceLayout.setVisibility(View.VISIBLE);
        } else {
            balanceLayout.setVisibility(View.GONE);
        }

        // Tapping the balance row always opens `BuyCreditActivity`, whether or not the row's flag
        // hides it.
        balanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), BuyCreditActivity.class);
                getActivity().startActivity(intent);
            }
        });

        addCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.BUY_CREDIT_ENABLED) {
                    Intent intent = new Intent(getContext(), BuyCreditActivity.class);
                    getActivity().startActivity(intent);

                } else {
                    Intent intent = new Intent(getContext(), BuyCreditActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });

        // The stored host is read under this preference key, falling back to the wrapper's server
        // URL; `ServerListFragment` writes the same key, and `onResume` repeats this read.
        String SERVER_ADDRESS = "RTMP_HOST_v330.com.beint.zangi.core.c.b";
        serverText.setText(getPreferences().getString(SERVER_ADDRESS, ZangiWrapper.getUrlByType(ApiMethod.SERVER.ordinal())));

        serverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getNavigator().isActivityVisible(ServerListFragment.class);
            }
        });

        sendLogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a send intent with the log file attached; the subject carries the current
                // time and the device model/SDK string.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@mail.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "ZANGI LOG_" + Calendar.getInstance().getTime() + " " + ZangiApplication.getModelSDKString());
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("zangi log"));
                Uri uri;
                if (Build.VERSION.SDK_INT <= 23) {
                    uri = Uri.parse("file://" + Logger.getLogPath());
                } else {
                    uri = FileProvider.getUriForFile(getActivity(), "com.simusamobi.voip.provider", new File(Logger.getLogPath()));
                }
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(sendIntent);
            }
        });

        myAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getNavigator().isActivityVisible(MyAccountFragment.class);
            }
        });

        // Created here but registered only in `onResume`; each `GET_BALANCE_REQUEST` broadcast
        // triggers a fresh balance fetch.
        balanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadBalance(balanceText, balanceLoader);
            }
        };

        updateProfile();

        // Acts only when the broadcast's number equals `currentNumber` in no-plus form and the
        // broadcast carries a picture URI.
        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String numberWithoutPlus = intent.getStringExtra("com.simusamobi.voip.PROFILE_PICTURE_USER_NUMBER");
                if (numberWithoutPlus != null && numberWithoutPlus.equals(PhoneNumbers.toNumberWithoutPlus(currentNumber, PhoneNumbers.getZipCode(), false))) {
                    if (intent.hasExtra("com.simusamobi.voip.PROFILE_PICTURE_URI")) {
                        String avatarPath = intent.getStringExtra("com.simusamobi.voip.PROFILE_PICTURE_URI");
                        // The old avatar is evicted from the image cache under the key
                        // `String.valueOf(avatarUri)` before the new URI replaces it, so the
                        // loader cannot return the stale bitmap.
                        ImageLoader.getInstance().removeBitmapFromCache(String.valueOf(avatarUri));
                        avatarUri = Uri.parse(avatarPath);
                        avatarLoader.loadImage(avatarUri, accountIcon, R.drawable.default_contact_avatar_big);
                    }
                }
            }
        };

        // Registered for the view's lifetime; `onDestroyView` unregisters it.
        getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.simusamobi.voip.PROFILE_PICTURE_INTENT"));

        RelativeLayout faqLayout = (RelativeLayout) rootView.findViewById(R.id.faq_fild);
        faqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebPage(getString(R.string.application_link));
            }
        });

        View callForwardingBtn = rootView.findViewById(R.id.call_forwarding);
        if (Constants.SHOW_CALL_FORWARDING) {
            callForwardingBtn.setVisibility(View.VISIBLE);
            callForwardingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseScreenFragment.getNavigator().startActivityOfIf(RoamingNumbersScreen.class,
                            new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), getActivity(), true);
                }
            });
        } else {
            callForwardingBtn.setVisibility(View.GONE);
        }

        // While a P2P transfer is not stopped, the personal row stops taking clicks; the callback
        // restores clicks when `isStopped` is true.
        P2PTransferService.getInstance().setStateListener(new P2PTransferService.StopCallback() {
            @Override
            public void onStopped(boolean isStopped) {
                personalLayout.setClickable(isStopped);
                personalEnabled = isStopped;
            }
        });

        View chatSettingsContainer = rootView.findViewById(R.id.chat_settings_container);
        View dataStorageSettingsContainer = rootView.findViewById(R.id.data_storage_settings);
        chatSettingsContainer.setVisibility(View.GONE);
        dataStorageSettingsContainer.setVisibility(View.GONE);

        View privacyContainer = rootView.findViewById(R.id.privacy_container);
        privacyContainer.setOnClickListener(view -> getNavigator().isActivityVisible(PrivacySettingsFragment.class));

        View notificationSettingsContainer = rootView.findViewById(R.id.notification_container);
        notificationSettingsContainer.setOnClickListener(view -> getNavigator().isActivityVisible(NotificationSettingsFragment.class));

        View fontScaleView = rootView.findViewById(R.id.font_scale_size);
        fontScaleView.setOnClickListener(view -> showFontScaleDialog());

        View changeLanguageView = rootView.findViewById(R.id.change_language);
        if (Constants.SHOW_CHANGE_LANGUAGE) {
            changeLanguageView.setVisibility(View.VISIBLE);
            changeLanguageView.setOnClickListener(view -> getNavigator().isActivityVisible(ChooseLanguageFragment.class));
        } else {
            changeLanguageView.setVisibility(View.GONE);
        }

        // Posting defers `setInstance` until after `onCreateView` returns, so `getInstance` yields
        // this fragment only once its view exists.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                setInstance(MoreFragment.this);
            }
        });

        return rootView;
    }

    /**
     * Any failure to start the view intent, for example when no app handles the URL, is caught and
     * only logged.
     */
    private void openWebPage(String url) {
        try {
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        } catch (Exception ex) {
            Logger.debug(tag, "openWebPage error = " + ex.getMessage());
        }
    }

    /**
     * A visible row shows the stored value. A hidden row whose stored value is true is reset to
     * false and persisted, so a feature that cannot be seen stays off.
     */
    private void updateSwitches(){
        if (this.bypassVoipVisible) {
            this.bypassVoipSwitch.setChecked(isBypassVoipEnabled());
            this.bypassVoipContainer.setVisibility(View.VISIBLE);
        } else {
            if (isBypassVoipEnabled()) {
                setBypassVoipEnabled(false);
            }
            this.bypassVoipContainer.setVisibility(View.GONE);
        }

        if (this.lowBandwidthVisible) {
            this.lowBandwidthContainer.setVisibility(View.VISIBLE);
            this.lowBandwidthSwitch.setChecked(isLowBandwidthEnabled());
        } else {
            if (isLowBandwidthEnabled()) {
                setLowBandwidthEnabled(false);
            }
            this.lowBandwidthContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The display name falls back to the `your_name` string. The avatar file path is the profile
     * picture directory plus `currentNumber` plus "/avatar.png"; for number 123 it is DIR +
     * "123/avatar.png".
     */
    private void updateProfile() {
        Profile profile = getProfileService().getProfile();

        if (profile != null) {
            accountIdText.setText(ProfileServiceImpl.getDisplayNameOrDefault(profile, getString(R.string.your_name)));

            String avatarPath = ZangiServiceImpl.PROFILE_PICTURE_DIR + currentNumber + "/avatar.png";

            // A null or empty image field shows the default avatar without touching the service.
            if (profile.getImg() == null || profile.getImg().isEmpty()) {
                accountIcon.setImageResource(R.drawable.default_contact_avatar_big);
            } else {

                // When `setOnline(currentNumber, true)` returns true, the local file is loaded.
                // Otherwise, only for profile states 1, 2 or 5, an "avatar" profile update is
                // requested.
                if (getProfileService().setOnline(currentNumber, true)) {
                    avatarUri = Uri.parse(avatarPath);
                    avatarLoader.loadImage(avatarUri, accountIcon, R.drawable.default_contact_avatar_big);
                } else if (profile.getState() == 1 ||
                        profile.getState() == 5 ||
                        profile.getState() == 2) {
                    getProfileService().updateProfile(profile, currentNumber, "avatar");
                }
            }
        } else {
            accountIcon.setImageResource(R.drawable.default_contact_avatar_big);
        }
    }

    /**
     * Every failure and every in-progress state blanks the balance and shows the loader; only
     * `REGISTRATION_OK` starts a new fetch, and other event types are ignored.
     */
    public void onRegistrationEvent(ZangiRegistrationEventArgs eventArgs) {
        switch (eventArgs.getEventType()) {
            case CONNECTION_NOK:
            case REGISTRATION_NOK:
            case UNREGISTRATION_INPROGRESS:
            case UNREGISTRATION_OK:
            case UNREGISTRATION_NOK:
            case REGISTRATION_INPROGRESS:
                resetBalance(balanceText, balanceLoader);
                break;
            case REGISTRATION_OK:
                loadBalance(balanceText, balanceLoader);
                break;
            default:
                break;
        }

    }

    private void openStickers() {
        Intent intent = new Intent(getActivity(), StickersTabActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onPause() {
        Logger.debug(tag, "!!! onPause");
        super.onPause();
        // Pairs with the registration at the end of `onResume`; each resume registers once and
        // each pause unregisters once.
        getActivity().unregisterReceiver(balanceReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateProfile();
        // Reloads both switch states so that changes made on other screens appear before
        // `updateSwitches` runs.
        this.bypassVoipEnabled = getContactManager().getBoolean(Constants.voipBlockingUri, false);
        this.lowBandwidthEnabled = getContactManager().getBoolean(Constants.lowBandwidthModeUri, false);
        updateSwitches();

        loadBalance(balanceText, balanceLoader);

        // Refreshes the local number; for example, "123" is passed through
        // `DimenUtils.formatNumber` and shown with a leading "+".
        currentNumber = PhoneNumbers.getLocalNumber("");
        String formatedNumber = "+" + DimenUtils.formatNumber(currentNumber);

        accountText.setText(formatedNumber);
        String SERVER_ADDRESS = "RTMP_HOST_v330.com.beint.zangi.core.c.b";
        serverText.setText(getPreferences().getString(SERVER_ADDRESS, ZangiWrapper.getUrlByType(ApiMethod.SERVER.ordinal())));
        getActivity().registerReceiver(balanceReceiver, new IntentFilter("com.simusamobi.voip.GET_BALANCE_REQUEST"));
    }

    /**
     * Does nothing when balance display is off; when not connected, it clears the text. Otherwise
     * a new thread makes the HTTP call off the main thread, with view updates posted to the
     * handler before and after.
     */
    private void loadBalance(final TextView balanceText,final View balance_loader) {
        if (!Constants.SHOW_BALANCE) {
            return;
        }
        if (NotificationEngine.getInstance().getSyncService().isConnected()) {
            new Thread("get balance thread") {
                @Override
                public void run() {
                    super.run();
                    Logger.debug(tag, "Balance request!!!!!!!!!!");

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                balanceText.setText("");
                                if(balance_loader.getVisibility()!= View.VISIBLE){
                                    balance_loader.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                    ServiceResult<ZangiUserBalance> balance = null;
                    String balanceString= null;
                    try {
                        // Any exception is logged and treated like a failed request, leaving
                        // `balance` null.
                        balance = ZangiHttpService.getInstance().getUserBalance(true);
                    } catch (Exception ex) {
                        Logger.error(tag, "Error" + ex.getMessage());
                    }
                    // Only a successful result with a non-null body and balance updates
                    // `lastBalance`; on failure the text stays empty and the loader stays visible.
                    if (balance != null  && balance.isOk() && balance.getBody() != null && balance.getBody().getBalance() != null) {
                        lastBalance = balance.getBody().getBalance().doubleValue();
                        // The currency code is stored only while none is saved yet, so the first
                        // successful response fixes it.
                        if (getContactManager().getString(Constants.currencyCodeValueExtra, "").length() < 1){
                            getContactManager().putString(Constants.currencyCodeValueExtra, balance.getBody().getCurrencyCode());
                        }
                        // Two decimals in the default locale: 12.5 with "USD" gives "12.50 USD",
                        // or "12,50 USD" where the locale uses a decimal comma.
                        balanceString =  String.format(Locale.getDefault(), "%.2f %s", lastBalance, balance.getBody().getCurrencyCode());
                    }
                    if (handler != null) {
                        // A final copy, because the anonymous `Runnable` can capture only
                        // effectively final locals.
                        final String balBash= balanceString;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info(tag, "BALANCE = " + balBash);
                                if (balBash != null) {
                                    balanceText.setText(balBash);
                                    balance_loader.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }


                }
            }.start();
        } else {
            balanceText.setText("");
        }
    }

    /**
     * Works on the fields, not its arguments; the null check covers a registration event that
     * arrives before `onCreateView` has found the views.
     */
    private void resetBalance(TextView balanceText,View balanceLoader) {
        if (!Constants.SHOW_BALANCE) {
            return;
        }
        if (this.balanceText != null && this.balanceLoader != null) {
            this.balanceText.setText("");
            if (this.balanceLoader.getVisibility() != View.VISIBLE) {
                this.balanceLoader.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * The listener is detached around `setChecked` so this call does not fire itself again. The
     * new state is persisted, and the wrapper is given the current reachability code so the mode
     * takes effect.
     */
    private void onLowBandwidthChanged(boolean isChecked) {
        lowBandwidthSwitch.setOnCheckedChangeListener(null);
        lowBandwidthSwitch.setChecked(isChecked);
        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
        setLowBandwidthEnabled(isChecked);
        ZangiWrapper.onNetChange(NetworkReachability.getReachability().getCode());
        // Turning low bandwidth on switches bypass off. The nested call passes false, so it cannot
        // call back here, and the recursion stops after one step.
        if (isChecked && isBypassVoipEnabled()) {
            onBypassVoipChanged(false);
        }
    }

    /**
     * Mirrors `onLowBandwidthChanged`. For example, with low bandwidth on, enabling bypass saves
     * bypass as true, then calls `onLowBandwidthChanged(false)`, which saves low bandwidth as
     * false and stops.
     */
    private void onBypassVoipChanged(boolean isChecked) {
        bypassVoipSwitch.setOnCheckedChangeListener(null);
        bypassVoipSwitch.setChecked(isChecked);
        bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);
        setBypassVoipEnabled(isChecked);
        if (isChecked && isLowBandwidthEnabled()) {
            onLowBandwidthChanged(false);
        }
    }

    @Override
    public void onDestroyView() {

        // Cleared before the view goes away, so `getInstance` never returns a fragment without
        // views; the profile-picture receiver registered in `onCreateView` is released below.
        setInstance(null);
        super.onDestroyView();
        getActivity().unregisterReceiver(profilePictureReceiver);
    }
}

/*
 * Runs the outgoing-call screen: it picks a layout by the video flag, fills the remote party's
 * name, number and avatar from the current call session, and shows call progress on a CallTimer
 * label. Session events arrive in processUIEvent, audio-route callbacks update the speaker button,
 * and no-credit events open dialogs that can end the call and open the buy-credit screen. Several
 * fields link these paths: bluetoothConnected and headsetConnected, ringing, and avSession.
 * onAttach registers the audio listeners and reads the device state before onCreateView uses it,
 * and onDetach removes the same three registrations.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.audio.AudioDeviceListener;
import com.zalrebex.zangi.core.media.audio.AudioRouteListener;
import com.zalrebex.zangi.core.media.audio.AudioSessionListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ProximityBaseScreen;
import com.zalrebex.zangi.screens.phone.listeners.CallScreenListener;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

public class OutgoingCallScreen extends ProximityBaseScreen implements
        AudioSessionListener, AudioRouteListener, AudioDeviceListener, CallScreenListener {

    protected static final String TAG = OutgoingCallScreen.class.getCanonicalName();

    private RelativeLayout optionsLayout;
    private ImageView hangupButton;
    private ImageView avatar;
    private TextView displayName;
    private TextView displayNumber;
    private Drawable defaultAvatar;
    /**
     * Holds the most recent no-credit dialog, so the cancel buttons and onDestroy act on the
     * dialog that is currently shown.
     */
    private AlertDialog dialog;
    Intent unregisterIntent;
    /**
     * Status label for the call; it shows calling, ringing, busy, ended or failed text.
     */
    private CallTimer callTimer;
    private TextView speakerText;
    private ImageView speakerButton;
    private NamedTimer timer = null;
    /**
     * Set in onAttach and by the audio callbacks; the speaker button reads this flag to decide
     * which route comes next.
     */
    private boolean bluetoothConnected;
    private boolean headsetConnected;
    /**
     * Set to true by the RINGING event and never cleared here, so a later refreshCallScreen (for
     * example from onResume) keeps the ringing label instead of going back to calling.
     */
    private boolean ringing = false;
    private boolean videoEnabled;
    /**
     * Updated by processUIEvent whenever an event carries a session; showNoCreditDialog reads it
     * to tell internal calls from others.
     */
    private ZangiAVSessionUI avSession;
    /**
     * Result of the avatar load in refreshCallScreen; when true, the number line is hidden because
     * the contact name already identifies the callee.
     */
    private boolean contactFound;
    private String contactNumber;
    private ImageView background;

    public void setAvSession(ZangiAVSessionUI avSession) {
        this.avSession = avSession;
    }

    public OutgoingCallScreen() {
        setPendingNumber(TAG);
        setCurrentScreen(BaseScreenFragment.ScreenType.OUTGOING_CALL);
        // The video flag is read once, at construction, so onCreateView always inflates the layout
        // that matches the value at that moment.
        videoEnabled = Constants.videoCallEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent carrying the proximity-sensor unregister action; it is only built here and kept
        // in the package-visible field.
        unregisterIntent = new Intent("com.simusamobi.voip.PROXIMITY_SENSOR_UNREGISTER");
        AvSession currentCallSession = getCurrentCallSession();
        Logger.d(TAG, "OnCreate session=!!!!!" + currentCallSession);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        // The video layout has a camera button, which is dimmed to 0.25 alpha because it is not
        // active while the call is being placed.
        if(videoEnabled){
            view = inflater.inflate(R.layout.screen_outgoing_call, container, false);
            ImageView cameraButton = (ImageView) view.findViewById(R.id.video_phone_camera);
            cameraButton.setAlpha(0.25f);
        } else {
            view = inflater.inflate(R.layout.screen_outgoing_call_when_video_disabled, container, false);
        }

        View lowBandwidth = view.findViewById(R.id.low_bandwidth_info);
        boolean lowBandwidthWifiEnabled = getContactManager().getBoolean(Constants.lowBandwidthModeWifiUri, false);
        boolean lowBandwidthCellularEnabled = getContactManager().getBoolean(Constants.lowBandwidthModeCellularUri, false);
        int type = ZangiEngine.getInstance().getNetworkService().getNetworkType();
        // Wi-Fi shows the low-bandwidth notice only when the Wi-Fi setting is on. Because && binds
        // tighter than ||, the second test reads as (cellular setting and mobile) or ethernet, so
        // an ethernet network shows the notice whatever the cellular setting is.
        if (lowBandwidthWifiEnabled && type == ConnectivityManager.TYPE_WIFI) {
            lowBandwidth.setVisibility(View.VISIBLE);
        } else if (lowBandwidthCellularEnabled && type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_ETHERNET) {
            lowBandwidth.setVisibility(View.VISIBLE);
        } else {
            lowBandwidth.setVisibility(View.GONE);
        }
        optionsLayout = (RelativeLayout) view.findViewById(R.id.layout_options);
        hangupButton = (ImageView) view.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        displayName = (TextView) view.findViewById(R.id.dial_display_name);
        displayNumber = (TextView) view.findViewById(R.id.dial_display_number);

        speakerButton = (ImageView) view.findViewById(R.id.video_phone_speaker);
        speakerText = (TextView) view.findViewById(R.id.video_phone_speaker_text);

        avatar = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        callTimer = (CallTimer) view.findViewById(R.id.view_call_trying_textView_info);

        background = (ImageView)view.findViewById(R.id.calling_screen_bg);

        ViewUtils.setupTextView(displayName);

        // Message, mute, keypad and hold are dimmed to 0.25 alpha and get no click listener in
        // this screen.
        ImageView callMessage = (ImageView) view.findViewById(R.id.video_phone_call_message);
        callMessage.setAlpha(0.25f);

        ImageView muteButton = (ImageView) view.findViewById(R.id.video_phone_mute);
        muteButton.setAlpha(0.25f);

        ImageView keypadButton = (ImageView) view.findViewById(R.id.video_phone_keypad);
        keypadButton.setAlpha(0.25f);

        ImageView holdButton = (ImageView) view.findViewById(R.id.video_phone_hold);
        holdButton.setAlpha(0.25f);

        // Device flags come from onAttach, which runs before this method. Headset is checked
        // second, so when both devices are present the headset icon and label win.
        if (bluetoothConnected) {
            speakerButton.setImageResource(R.drawable.bluetooth_select);
            speakerText.setText(getString(R.string.calling_label_bluetooth));
        }
        if(headsetConnected){
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
        }

        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first blocks repeated taps while the hang-up runs; the button is
                // re-enabled only when hangUpCall reports failure, so the user can try again.
                hangupButton.setEnabled(false);
                if (callTimer != null) {
                    callTimer.setCallText(getString(R.string.call_end));
                }
                if(!hangUpCall()){
                    hangupButton.setEnabled(true);
                }
            }
        });

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each branch unmutes the mic before switching. Earpiece goes to speaker; speaker
                // without Bluetooth goes back to earpiece, with a headset or plain icon; speaker
                // with Bluetooth goes to Bluetooth. Any other current route leaves the click
                // without effect.
                AvSession currentCallSession = getCurrentCallSession();
                if(getZangiApp().getAudioRouteManager().isEarpieceRoute()){
                    if(currentCallSession != null) {
                        currentCallSession.setMicMuted(false);
                    }
                    getZangiApp().getAudioRouteManager().switchToSpeaker();
                    speakerButton.setImageResource(R.drawable.speaker_select);
                    speakerText.setText(getString(R.string.calling_label_speaker));
                } else if(getZangiApp().getAudioRouteManager().isSpeakerRoute() && !bluetoothConnected) {
                    if(currentCallSession != null) {
                        currentCallSession.setMicMuted(false);
                    }
                    getZangiApp().getAudioRouteManager().switchToEarpiece();
                    if (headsetConnected) {
                        speakerButton.setImageResource(R.drawable.headset_select);
                        speakerText.setText(getString(R.string.calling_label_headset));
                    } else {
                        speakerButton.setImageResource(R.drawable.speaker);
                        speakerText.setText(getString(R.string.calling_label_speaker));
                    }
                } else if(getZangiApp().getAudioRouteManager().isSpeakerRoute()){
                    if(bluetoothConnected) {
                        if(currentCallSession != null) {
                            currentCallSession.setMicMuted(false);
                        }
                        getZangiApp().getAudioRouteManager().switchToBluetooth();
                        speakerButton.setImageResource(R.drawable.bluetooth_select);
                        speakerText.setText(getString(R.string.calling_label_bluetooth));
                    } else {
                        getZangiApp().getAudioRouteManager().switchToEarpiece();
                        if (headsetConnected) {
                            speakerButton.setImageResource(R.drawable.headset_select);
                            speakerText.setText(getString(R.string.calling_label_headset));
                        } else {
                            speakerButton.setImageResource(R.drawable.speaker);
                            speakerText.setText(getString(R.string.calling_label_speaker));
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onConnectionStatusChanged(boolean status, Boolean statusCode) {

        // Forwards connection changes to the status label; it is skipped when the view has not
        // been created.
        if (callTimer != null) {
            callTimer.connectionStatusChanged(status, statusCode);
        }
    }

    @Override
    public void onCreateContactRequested() {}

    @Override
    public void onClose() {}

    /**
     * Redraws caller details and the status label from the current session, and runs from
     * onResume.
     */
    public void refreshCallScreen() {
        AvSession currentCallSession = getCurrentCallSession();
        // With no session the screen shows busy text and turns on the proximity lock, then stops
        // before any session data is read.
        if (currentCallSession == null) {
            Logger.d(TAG, "AVSESSION NULL!!!!!");
            if (callTimer != null) {
                callTimer.setCallText(getString(R.string.user_busy));
            }
            setProximityLock(true);
            return;
        }
        contactNumber = currentCallSession.getRemotePartyNumber();
        String zipCode = PhoneNumbers.getZipCode();
        ZangiContact contact = getContactService().findContactByNumber(contactNumber);
        displayNumber.setText(contactNumber);
        // The number is normalised without the plus sign using the device's zip code;
        // loadContactAvatar fills the avatar, background and name, and returns whether a contact
        // was found.
        String number = PhoneNumbers.toNumberWithoutPlus(contactNumber, zipCode, true);
        contactFound = loadContactAvatar(contact, avatar, background, null, displayName, number, 0, false);

        // Posted so the text fit runs after displayName has been laid out; the isAdded check skips
        // it if the fragment has been detached by then.
        displayName.post(new Runnable() {
            @Override
            public void run() {
                if(isAdded()){
                    fitTextSize(displayName, displayName
                            .getTextSize());
                }
            }
        });

        // the call-out label is shown only for audio calls to regular numbers
        boolean visibility = false;
        // Short codes never get the call-out suffix; otherwise audio-only calls get it and video
        // calls do not.
        if (PhoneNumbers.isShortCode(contactNumber)) {
            visibility = false;
        } else if (getCurrentCallSession().isAudioOnly()) {
            visibility = true;
        }
        // The four combinations of ringing and visibility are exclusive, so exactly one label is
        // set. Example: an audio call to a regular number before ringing gives the calling text, a
        // space, then the call-out text; after ringing it gives the ringing text plus the same
        // suffix.
        if(!ringing && visibility) {
            if(contactFound) {
                displayNumber.setVisibility(View.GONE);
            }
            callTimer.setCallText(getText(R.string.calling).toString() + " " + getText(R.string.call_out).toString());
        } else if(ringing && visibility){
            if(contactFound) {
                displayNumber.setVisibility(View.GONE);
            }
            if(callTimer != null) {
                callTimer.setCallText(getText(R.string.ringing_txt).toString() + " " + getText(R.string.call_out).toString());
            }
        }
        if(!ringing && !visibility) {
            if(contactFound) {
                displayNumber.setVisibility(View.GONE);
            }
            callTimer.setCallText(getString(R.string.calling));
        } else if(ringing && !visibility){
            if(contactFound) {
                displayNumber.setVisibility(View.GONE);
            }
            if(callTimer != null) {
                callTimer.setCallText(getString(R.string.ringing_txt));
            }
        }
    }

    /**
     * Needs an attached activity and returns silently without one. The dialog cannot be cancelled
     * by back or an outside tap, so the user must pick a button.
     */
    protected void showAlertDialog(int msgid, int titleid, final Class<?> targetClass) {
        if (getActivity() == null) {
            return;
        }
        dialog = AlertDialogHelper.createBuilder(getActivity()).create();
        dialog.setTitle(titleid);
        dialog.setCancelable(false);

        dialog.setMessage(getString(msgid));

        // Cancel dismisses the dialog and ends the call only when a target class is given; every
        // call in this screen passes HomeActivity, so cancel always ends the call here.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OutgoingCallScreen.this.dialog.cancel();
                if (targetClass != null) {
                    closeCall();
                }
            }
        });
        // Learn-how ends the call first, then opens the buy-credit screen.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeCall();
                openBuyCredit();
            }
        });
        dialog.show();
        // The width is applied after show(), once the dialog window exists; the height wraps the
        // content.
        dialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showNoCreditDialog() {
        // Further calls are turned off through CallHelper before any dialog is chosen.
        CallHelper.setCallsEnabled(false);
        if (avSession != null) {
            // For internal calls the CALL_OUT_ACTION preference picks the call-out text. The flag
            // is reset to false when read, so that text appears once for each time the flag is
            // set; later no-credit events get the timeout dialog.
            if (avSession.getCallInfo() != null && avSession.getCallInfo().isInternal()) {
                if (getPreferences().getBoolean("CALL_OUT_ACTION", false)) {
                    getPreferences().putBoolean("CALL_OUT_ACTION", false);
                    showAlertDialog(R.string.call_out_text, R.string.call_out_add_credit, HomeActivity.class);
                } else {
                    showAlertDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
                }
            } else {
                // Calls that are not internal get the add-credit dialog with the invitation
                // message instead.
                showAddCreditDialog(R.string.send_invitation);
            }
        }else {
            showAlertDialog(R.string.not_balnce_in_call, R.string.titel_call_timeout, HomeActivity.class);
        }
    }

    /**
     * Unlike showAlertDialog, both buttons end the call. The neutral learn-how button also opens
     * buy credit, and the positive button serves as cancel.
     */
    private void showAddCreditDialog(int msgid) {
        dialog = AlertDialogHelper.createBuilder(getActivity()).create();
        dialog.setTitle(R.string.call_out_add_credit);
        dialog.setMessage(getString(msgid));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeCall();
                openBuyCredit();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OutgoingCallScreen.this.dialog.cancel();
                closeCall();
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up session changes that happened while the screen was
        // paused.
        refreshCallScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any open dialog so it does not outlive the fragment.
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    @Override
    public void processUIEvent(ZangiUIEventArgs args) {

        // Events without a session keep the previously stored one.
        ZangiAVSessionUI avSession = args.getSession();
        if (avSession != null) {
            this.avSession = avSession;
        }

        switch ((args.getEventType())) {
            case TERMWAIT:
            case TERMINATED:
                Logger.d(TAG, "!!!!!TERMINATED");
                Logger.d(TAG, "PING-PONG processUIEvent TERMINATED");
                disableCallButtons();
                // The context check guards the resource lookup when the fragment is no longer
                // attached.
                if (getContext() != null) {
                    callTimer.setCallText(getContext().getResources().getString(R.string.call_end));
                }
                break;
            case UNAVAILABLE:
            case REQUEST_TIME_OUT:
                Logger.d(TAG, "UNAVAILABLE");
                if (callTimer != null) {
                    callTimer.setCallText(getString(R.string.call_end));
                }
                disableCallButtons();
                break;
            case INFO:
                Logger.d(TAG, "INFO");
                break;
            case NOCREDIT:
                // With call-out enabled, short codes get a single OK dialog that ends the call,
                // and regular numbers get the no-credit dialogs. With call-out disabled the call
                // is closed at once, without a prompt.
                if (Constants.callOutEnabled) {
                    if (PhoneNumbers.isShortCode(contactNumber)) {
                        AlertDialogHelper.showPositiveDialog(getActivity(), 0, R.string.not_zangi_user, R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeCall();
                            }
                        }, false);
                    } else {
                        showNoCreditDialog();
                    }
                } else {
                    CallHelper.setCallsEnabled(false);
                    closeCall();
                }

                break;
            case CLOSE_CALL_RESULT:
                Logger.d(TAG, "!!!!!TERMINATED");
                Logger.d(TAG, "PING-PONG processUIEvent TERMINATED");
                // isAdded guards getString, which needs an attached fragment.
                if (isAdded()) {
                    callTimer.setCallText(getString(R.string.call_failed));
                }
                disableCallButtons();
                break;
            case INCOMING:
                // An incoming call turns off outgoing calls through CallHelper; the label is left
                // as it is.
                CallHelper.setCallsEnabled(false);
                break;
            case RINGING:
                if (getCurrentCallSession() != null){
                    if(callTimer!=null){
                        if (getCurrentCallSession() != null && getCurrentCallSession().isAudioOnly()) {
                            // For a short code the suffix is an empty string, so the label becomes
                            // the ringing text followed by a single trailing space.
                            callTimer.setCallText(new StringBuilder().append(getText(R.string.ringing_txt).toString()).append(" ").append((!PhoneNumbers.isShortCode(contactNumber))?getText(R.string.call_out).toString():"").toString());
                        }else {
                            callTimer.setCallText(getString(R.string.ringing_txt));
                        }
                    }
                    ringing = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Null checks allow this to run before the view exists; the dimmed buttons have no listeners,
     * so only hang-up and speaker need disabling.
     */
    private void disableCallButtons() {
        if (hangupButton != null) {
            hangupButton.setEnabled(false);
        }
        if (speakerButton != null) {
            speakerButton.setEnabled(false);
        }
    }

    @Override
    public void onAudioDevicesReset() {
        // Both device flags are cleared, so the next speaker tap can only toggle between speaker
        // and earpiece; the icon shows selected only while speaker is active.
        bluetoothConnected = false;
        headsetConnected = false;
        if(getZangiApp().getAudioRouteManager().isSpeakerRoute()) {
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
        } else {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    @Override
    public void onBluetoothSelected() {
        bluetoothConnected = true;
    }

    @Override
    public void onHeadsetDisconnected() {
        headsetConnected = false;
        // The headset icon is shown only on the earpiece route, so the plain speaker icon is
        // restored only there.
        if(getZangiApp().getAudioRouteManager().isEarpieceRoute()) {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    @Override
    public void onHeadsetConnected() {
        headsetConnected = true;
        // On the speaker route the icon stays as it is; the flag alone makes a later switch to
        // earpiece show the headset icon.
        if(getZangiApp().getAudioRouteManager().isEarpieceRoute()) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
            return;
        }
    }

    @Override
    public void onBluetoothDisconnected() {
        speakerButton.setImageResource(R.drawable.bluetooth_select);
        speakerText.setText(getString(R.string.calling_label_bluetooth));
    }

    @Override
    public void onSpeakerSelected() {
        // Acts only when Bluetooth is marked connected: the icon goes to headset if one is plugged
        // in, otherwise to the unselected speaker icon.
        if(bluetoothConnected) {
            if(headsetConnected) {
                speakerButton.setImageResource(R.drawable.headset_select);
                speakerText.setText(getString(R.string.calling_label_headset));
            } else if(!headsetConnected) {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerText.setText(getString(R.string.calling_label_speaker));
            }
            return;
        }
    }

    @Override
    public void onSpeakerRouted() {
        speakerButton.setImageResource(R.drawable.speaker_select);
        speakerText.setText(getString(R.string.calling_label_speaker));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment registers as a listener with both codecs and the device list; onDetach
        // undoes these same three registrations, so each attach must be paired with a detach.
        getZangiApp().getAudioRouteManager().getAudioCodec().register(this);
        getZangiApp().getAudioRouteManager().getVideoCodec().register(this);
        getZangiApp().getAudioRouteManager().getDeviceListeners().add(this);
        // The initial device state is read here, so onCreateView can pick the right speaker icon
        // before any callback arrives.
        bluetoothConnected = getZangiApp().getAudioRouteManager().getAudioCodec().isBluetoothAvailable();
        headsetConnected = getZangiApp().getAudioRouteManager().getVideoCodec().isHardwareHeadsetConnected();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getZangiApp().getAudioRouteManager().getAudioCodec().unregister(this);
        getZangiApp().getAudioRouteManager().getVideoCodec().unregister(this);
        getZangiApp().getAudioRouteManager().getDeviceListeners().remove(this);
        Logger.log(TAG, "!!!!!onDetach!!!");
    }

    // Opens the buy-credit screen (from the no-credit dialogs).
    private void openBuyCredit() {
        if (getActivity() != null) {
            getActivity().startActivity(new Intent(getActivity(), com.zalrebex.zangi.BuyCreditActivity.class));
        }
    }
}

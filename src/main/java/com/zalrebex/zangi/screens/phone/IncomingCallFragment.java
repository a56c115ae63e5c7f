/*
 * Drives the incoming-call screen. CallController reports accept, decline and message gestures to
 * callListener, which acts on the current AvSession and then locks the controls. Three flags act
 * as one-way gates: they are cleared when an action is taken or when processUiEvent reports that
 * the call ended or failed, and after that later gestures are ignored. showCallInfo runs on every
 * resume and fills the caller's name, number and avatar from the session's remote id and a contact
 * lookup. The message action opens a chat with the caller through ConversationManager and then
 * hangs up the call.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.types.ChatItem;
import com.zalrebex.zangi.callbacks.ItemCallback;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.listeners.CallScreenListener;
import com.zalrebex.zangi.screens.phone.listeners.OpenChatHost;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.simusamobi.voip.R;

public class IncomingCallFragment extends BaseScreenFragment implements CallScreenListener {

    private static final String TAG = IncomingCallFragment.class.getCanonicalName();

    public IncomingCallFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.INCOMING_CALL);
    }

    /**
     * Created in onCreateView around the container view and released in onDestroyView or
     * onDestroy, whichever runs first; it is null afterwards.
     */
    CallController callController;

    /**
     * Each flag starts true and is only ever set to false in this class, so once an action is
     * disabled it stays disabled for this fragment instance.
     */
    boolean acceptEnabled = true;
    boolean declineEnabled = true;
    boolean messageEnabled = true;

    private TextView nameText;
    private TextView numberText;
    private ImageView avatarImage;
    private ImageView backgroundImage;
    /**
     * Filled by showCallInfo and read by startConversation to link the chat to a known contact;
     * null for an unknown caller.
     */
    private ZangiContact contact;
    private CallTimer callTimer;
    private RelativeLayout optionsLayout;
    private View backgroundLayer;

    /**
     * Receives the gesture chosen on the CallController. Accept and decline first mark the host
     * CallingFragmentActivity as interacted with; a failing cast or a missing activity is caught
     * and printed, so the action still goes on.
     */
    ItemCallback callListener = new ItemCallback() {
        @Override
        public void onItem(ChatItem point) {
            Log.d("callback", "PointEnum = " + point.name());
            switch (point) {
                case ACCEPT:
                    try {
                        if (!((CallingFragmentActivity) getActivity()).userIntaracted) {
                            ((CallingFragmentActivity) getActivity()).setUserInterated();
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    // The interaction is recorded even when accept is already disabled; only the
                    // ringtone stop and the accept itself are gated.
                    if (!acceptEnabled) return;
                    NotificationEngine.getInstance().getAudioRouteManager().stopRingtone();
                    // Passing false means the local video is not turned on when the call is
                    // answered.
                    storeAcceptResult(false);

                    break;
                case DECLINE:
                    try {
                        if (!((CallingFragmentActivity) getActivity()).userIntaracted) {
                            ((CallingFragmentActivity) getActivity()).setUserInterated();
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    if (!declineEnabled) return;
                    // Decline uses the same teardown as message: the call-end text, all three
                    // gates closed, then hangUpCall.
                    onCreateContactRequested();
                    if(callTimer!=null) {
                        callTimer.setVisibility(View.VISIBLE);
                    }
                    break;

                case MESSAGE:
                    if (!messageEnabled) return;
                    callTimer.setVisibility(View.VISIBLE);
                   AvSession avSession = getCurrentCallSession();
                    // The host activity must implement OpenChatHost; its open-chat flag is set
                    // before the conversation is opened.
                    if (getActivity()!= null) {
                        ((OpenChatHost) getActivity()).setOpenChat(true);
                    }
                    // With no current session, the chat is not opened and the call is not hung up,
                    // and the message gate stays open for another tap.
                    if(avSession == null) return;
                    startConversation(avSession.getRemoteId(), nameText.getText().toString());
                    // Without a HomeActivity instance, the hang-up is delayed by 1000 ms on the
                    // main handler; with one, it runs at once.
                    if(HomeActivity.getInstance()==null){
                        ZangiMainApplication.getMainHandler().postDelayed(() -> {
                            onCreateContactRequested();
                        }, 1000);
                         }else {
                        onCreateContactRequested();
                    }
                    break;
            }

        }
    };

    /**
     * Builds a visible Conversation for the caller, linked to the found contact or, for an unknown
     * caller, to the bare number. It then marks a call as active in ConversationManager and opens
     * the conversation. With no HomeActivity instance the conversation is opened without a host;
     * otherwise every open screen is closed first and the chat is placed in the home
     * drawer_layout. A null remoteId shows invalid_number and opens nothing.
     */
    void startConversation(String remoteId, String name) {
        if(remoteId == null) {
            showMessageRes(R.string.invalid_number);
            return;
        }
        Logger.debug(TAG, "!!!!!Start conversation with " + remoteId);

        Conversation cnv = new Conversation();
        cnv.setDisplayName(name);
        cnv.setHidden(false);
        if (contact != null) {
            cnv.setContact(contact, remoteId);
            cnv.setZangiContact(contact);
        } else {
            cnv.setNumber(remoteId);
        }
        cnv.setDisplayName(name);

        ConversationManager.INSTANCE.setCallActive(true);

        HomeActivity homeActivity = HomeActivity.getInstance();

        if (homeActivity == null) {
            ConversationManager.INSTANCE.openConversation(cnv, null, null, null);
        } else {
            ConversationManager.INSTANCE.closeAllScreens();
            ConversationManager.INSTANCE.openConversation(cnv, homeActivity, R.id.drawer_layout, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_incoming_call, container, false);
        View containerView = view.findViewById(R.id.container_view);
        // Gestures on the container view reach callListener through this controller, which is
        // activated in onResume.
        callController = new CallController(containerView, callListener);
        optionsLayout = (RelativeLayout) view.findViewById(R.id.layout_options);
        avatarImage = (ImageView) view.findViewById(R.id.view_call_trying_imageView_avatar);
        backgroundImage = (ImageView) view.findViewById(R.id.calling_screen_bg);
        backgroundLayer = view.findViewById(R.id.bg_layer_view);
        nameText = (TextView) view.findViewById(R.id.incoming_display_name);
        numberText = (TextView) view.findViewById(R.id.incoming_display_number);
        callTimer = (CallTimer) view.findViewById(R.id.view_incall_textView_info);
        ViewUtils.configureTextView(nameText);
        hideKeyboard(view);
        return view;
    }

    /**
     * Ends the call from this screen. It shows call_end on the timer when a context is still
     * available, closes all three gates so no gesture can follow, then calls hangUpCall.
     */
    private void onCreateContactRequested() {
        if (callTimer != null && getContext() != null) {
            callTimer.setCallText(getContext().getString(R.string.call_end));
        }
        messageEnabled = false;
        declineEnabled = false;
        acceptEnabled = false;
        hangUpCall();
    }

    /**
     * Closes only the accept gate and records the video choice in the activity arguments under
     * Constants.turnOnLocalVideoAction. It then hands the current session to onClose.
     */
    private void storeAcceptResult(boolean turnOnLocalVideo) {
        acceptEnabled = false;
        getActivityArguments().putBoolean(Constants.turnOnLocalVideoAction, turnOnLocalVideo);

        onClose();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        hideKeyboard(optionsLayout);
        super.onResume();
        // Refreshes the caller display on every resume, from whatever session
        // getCurrentCallSession returns at that moment.
        showCallInfo((String) null);
        callController.activate();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (callController != null) {
                callController.finalize();
                callController = null;
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (callController != null) {
                callController.finalize();
                callController = null;
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.info(TAG, "!!!!!onDetach!!!");
    }


    /**
     * Passes the connection state to the CallTimer unchanged; isConnecting is a boxed Boolean and
     * is handed over as is.
     */
    public void onConnectionStatusChanged(boolean isConnected ,Boolean isConnecting) {
        callTimer.connectionStatusChanged(isConnected,isConnecting);
    }

    /**
     * Returns at once when there is no current session. The number line and the name both start as
     * the formatted remote id. An unknown caller on a video call gets its display text from the
     * alt id when that is non-empty, and from getDisplayInfo otherwise. A known contact or an
     * unknown voice call keeps the normalized number.
     */
    public void showCallInfo(String callId) {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent showCallInfo");
        AvSession session = getCurrentCallSession();
        if (session == null)
            return;
        String remoteId = session.getRemoteId();

        contact = getContactImporter().findContactByNumber(remoteId);

        numberText.setText(DimenUtils.formatDisplayNumber(remoteId));
        nameText.setText(DimenUtils.formatDisplayNumber(remoteId));
        String zipCode = PhoneNumbers.getZipCode();
        String number = PhoneNumbers.toNumberWithoutPlus(session.getRemoteId(), zipCode, true);
        String displayText = number;
        // an unknown video caller shown by alt id keeps the number visible
        boolean hasAltId = false;
        if (contact == null) {
            if (session.isVideoCall()) {
                if (session.getAltId().length() != 0) {
                    displayText = session.getAltId();
                    hasAltId = true;
                } else {
                    displayText = session.getDisplayInfo();
                }
            } else {
                numberText.setVisibility(View.GONE);
            }
        }


        boolean hasAvatar;

        hasAvatar = loadContactAvatar(contact, avatarImage, backgroundImage, backgroundLayer, nameText, displayText, 0, false);

        nameText.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    fitTextSize(nameText, nameText.getTextSize());
            }
        });

        // This check sets the number line's final visibility, whatever was set above: hidden only
        // when loadContactAvatar returned true and no alt id was used, visible otherwise.
        if (hasAvatar && !hasAltId) {
            numberText.setVisibility(View.GONE);
        } else {
            numberText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the current session to redial and returns true when redial() reports success; returns
     * false when there is no session or when redial() returns false.
     */
    private boolean onClose() {
        AvSession ses = getCurrentCallSession();
        if (ses != null) {
            if (ses.redial()) {
                return true;
            }
        }
        Logger.debug(TAG, "!!!!!AVSession is=" + ses);
        return false;
    }

    @Override
    public void processUiEvent(ZangiUIEventArgs evt) {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent processUIEvent");
        switch (evt.getType()) {
            // BUSY has no break, so it runs the TERMINATED and TERMWAIT handling: accept and
            // decline are disabled and call_end is shown, while the message gate stays open.
            case BUSY: {
            }
            case TERMINATED:
            case TERMWAIT: {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent processUIEvent BUSY Session ID= " + evt.getSessionId());
                declineEnabled = false;
                acceptEnabled = false;
                if (callTimer != null) {
                    callTimer.setCallText(getContext().getString(R.string.call_end));
                }
                break;
            }
            case FAILED: {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent processUIEvent FAILED Session ID= " + evt.getSessionId());
                declineEnabled = false;
                acceptEnabled = false;
                // On failure the timer text becomes call_failed, and endCallIfNoSessions is then
                // asked to end the call.
                callTimer.setCallText(getContext().getString(R.string.call_failed));
                endCallIfNoSessions();
                break;
            }
            case INCOMING: {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent processUIEvent INCOMING Session ID= " + evt.getSessionId());
                // INCOMING only logs; the screen is filled from onResume instead.
                break;
            }
        }
    }
}

/*
 * Static entry points for placing outgoing calls and related contact actions. startCall/dialNumber
 * and callContact/openCall first check the network, the signaling registration and the block list,
 * then go through callWithPermission. callWithPermission starts a call only when the permission
 * check passes. startOutgoingCall creates the AvSession under AvSession.sessionLock and hands its
 * id to the call screen. A shared-preferences flag under Constants.callVideoAction, written by
 * applyCallsEnabled, is read back by dialNumber to decide how short codes are handled.
 */
package com.zalrebex.zangi.calls;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.AlertUtils;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class CallHelper {
    private static String logTag = CallHelper.class.getCanonicalName();

    /**
     * Returns false without calling when there is no activity, when the network is offline (after
     * a toast), or when signaling is neither registered nor registering (after a connection
     * alert). Otherwise it returns the result of dialNumber.
     */
    public static boolean startCall(Activity activity, String number) {
        if (activity == null) {
            return false;
        }
        if (!ZangiEngine.getInstance().getNetworkService().isOnline()) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
            return false;
        }
        if (ZangiEngine.getInstance().getSignalingService().isRegistered() || ZangiEngine.getInstance().getSignalingService().isRegistering()) {
            return CallHelper.dialNumber(activity, number);
        }
        AlertUtils.showConnectionAlert(true);
        return false;
    }

    /**
     * Returns true only when a session was created. The number is converted to internal form
     * without a leading plus, using the current zip code. That form is used for the block lookup,
     * the own-number check and the call itself, while the raw input travels on as origNumber.
     */
    public static boolean dialNumber(Activity activity, String number) {
        if (StringUtils.isNullOrEmpty(number)) {
            return false;
        }
        String origNumber = number;
        number = PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), true);


        if (getCore().getBlockContactService().getBlockedNumber(number) != null) {//is blacklisted
            CallHelper.showBlockContactDialog(activity, number, null);
            return false;
        }
        if (!ZangiEngine.getInstance().getNetworkService().isOnline()) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
            return false;
        }
        if (number == null) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.invalid_number);
            return false;
        }

        if (number.equals(PhoneNumbers.getDisplayName())) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.same_number_as_registred);
            return false;
        }
        boolean streaming = false;
        // Short codes always go out as streaming calls, but only while the stored
        // Constants.callVideoExtra flag is false; while it is true, a short code is rejected as
        // invalid. Other numbers keep streaming false and become a regular audio-video session.
        if (PhoneNumbers.isShortCode(number)) {
            SharedPreferences callVideoSharedPreferences = activity.getSharedPreferences(Constants.callVideoAction, 0);
            streaming = callVideoSharedPreferences.getBoolean(Constants.callVideoExtra, false);
            if (streaming) {
                BaseScreenFragment.showCustomToastRes(activity, R.string.invalid_number);
                return false;
            }
            streaming = true;
        }

        AvSession session = null;
        // The session count is checked here for a quick message and again under the lock in
        // startOutgoingCall, since a session may appear between the two checks.
        if (AvSession.getSessionCount() <= 0) {
            session = callWithPermission(activity, origNumber, number, streaming);
        } else {
            BaseScreenFragment.showCustomToastRes(activity, R.string.is_on_anoter_call);
            return false;
        }
        // A null session covers both a refused permission and a refused session creation. In
        // either case the user sees the calling message and false is returned.
        if (session == null) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.calling);
            return false;
        } else {
            return true;
        }
    }

    /**
     * For callers that already hold the internal number: it skips normalization and the own-number
     * and short-code checks. It posts its toast and alert through runOnUiThread so they run on the
     * main thread whatever thread calls it. Returns the new session or null.
     */
    public static AvSession openCall(final Activity activity, String origNumber, String numberInternalFormat, boolean streaming) {
        if (activity == null) return null;

        if (getCore().getBlockContactService().getBlockedNumber(numberInternalFormat) != null) {//is blacklisted
            CallHelper.showBlockContactDialog(activity, numberInternalFormat, null);
            return null;
        }
        if (!ZangiEngine.getInstance().getNetworkService().isOnline()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
                }
            });
            return null;
        }
        if (!ZangiEngine.getInstance().getSignalingService().isRegistered() && !ZangiEngine.getInstance().getSignalingService().isRegistering()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertUtils.showConnectionAlert(true);
                }
            });
            return null;
        }
        return callWithPermission(activity, origNumber, numberInternalFormat, streaming);
    }

    private static AvSession startOutgoingCall(Activity activity, String origNumber, String numberInternalFormat, boolean streaming) {
        // The streaming flag is stored before the session exists, so it is written even when the
        // call is refused below.
        ZangiEngine.getInstance().getConfigurationService().putBoolean("CALL_OUT_ACTION", streaming);
        Logger.d(logTag, "!!!!!Calling to " + numberInternalFormat);
        boolean isShort = PhoneNumbers.isShortCode(numberInternalFormat);
        AvSession session = null;

        // The count check and session creation share sessionLock, so two callers cannot both see
        // zero sessions and each create one.
        synchronized (AvSession.sessionLock) {
            if (AvSession.getSessionCount() > 0) {
                BaseScreenFragment.showCustomToastRes(activity, R.string.is_on_anoter_call);
                return null;
            }

            long when = ZangiEngine.getInstance().getSignalingService().getSecondCheckPhaseActualDuration();
            // Streaming calls become fake outgoing sessions addressed as "#" plus the code for
            // short codes, or as DimenUtils.toCallNumber of the number otherwise. All other calls
            // use a real AudioVideo session. The value of when is passed to either factory
            // unchanged.
            if (streaming) {
                if (isShort) {
                    session = AvSession.createFakeOutgoing("#" + numberInternalFormat, when);
                } else {
                    session = AvSession.createFakeOutgoing(DimenUtils.toCallNumber(numberInternalFormat), when);
                }
            } else {
                session = AvSession.createOutgoing(MediaType.AudioVideo, numberInternalFormat, when);
            }
        }

        if (session == null) {
            return null;
        }

        // The plus is restored for display unless the number is a short code; for example,
        // internal 123456789 shows as +123456789, while a short code stays unchanged.
        if (!isShort) {
            session.setDisplayNumber("+" + numberInternalFormat);
        } else {
            session.setDisplayNumber(numberInternalFormat);
        }

        session.setOriginalNumber(origNumber);
        session.setRequestedNumber(origNumber);

        openCallScreen(session);

        return session;
    }

    /**
     * Request code 1001 identifies this check. When the check returns false, no session is created
     * and null is returned.
     */
    private static AvSession callWithPermission(final Activity activity, final String origNumber, final String numberInternalFormat, final boolean streaming) {
        boolean isEnable = PermissionHelper.checkPermission(
                activity,
                1001,
               true,
                null
        );
        AvSession session = null;
        if (isEnable) {
            session = startOutgoingCall(activity, origNumber, numberInternalFormat, streaming);
        }
        return session;
    }

    /**
     * Puts the session id into MainZangiActivity's shared arguments and marks the call-screen
     * action. It then asks the backend to show the call screen with a bundle holding the same id
     * under the same key, and always returns true.
     */
    private static boolean openCallScreen(AvSession session) {
        MainZangiActivity.getArguments().putString("com.simusamobi.voip.AV_SESSION_ID", session.getId());
        synchronized (AvSession.sessionLock) {
            MainZangiActivity.getArguments().putInt(Constants.callScreenAction, 1);
            Intent intent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
            Bundle args = new Bundle();
            args.putString("com.simusamobi.voip.AV_SESSION_ID", session.getId());
            intent.putExtras(args);
            getCore().getBackend().showCallScreen(args);
        }
        return true;
    }

    public static void callContact(Activity activity, String phone) {
        callContactWithListener(activity, phone, (ConversationFragment.VisibilityListener)null);
    }

    /**
     * Requires full registration, unlike startCall, which also accepts the registering state. The
     * block list is checked before openCall so that the unblock dialog can report back through the
     * listener. These calls are always streaming. Once a session starts, the raw number is saved
     * to configuration and committed.
     */
    public static void callContactWithListener(final Activity activity, String origNumber, final ConversationFragment.VisibilityListener listener) {
        if (activity == null) {
            return;
        }
        String numberInternalFormat = PhoneNumbers.toNumberWithoutPlus(origNumber, PhoneNumbers.getZipCode(), true);
        if (numberInternalFormat != null) {
            if (!ZangiEngine.getInstance().getSignalingService().isRegistered()) {
                BaseScreenFragment.showCustomToastRes(activity, R.string.not_connected_system_error);
                return;
            }
            if (ZangiEngine.getInstance().getBlockContactService().getBlockedNumber(numberInternalFormat) != null) {//is blacklisted
                CallHelper.showBlockContactDialog(activity, numberInternalFormat, listener);
                return;
            }

            AvSession session = openCall(activity, origNumber, numberInternalFormat, true);

            if (session != null) {
                ZangiEngine.getInstance().getConfigurationService().putStringAndCommit("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", origNumber,true);
            }
        } else {
            BaseScreenFragment.showCustomToastRes(activity, R.string.invalid_number);
        }
    }

    public static boolean setCallsEnabled(boolean enabled) {
        return applyCallsEnabled(enabled, true);
    }

    /**
     * Permission is checked only when enabling, with request code 1009 and the current activity;
     * disabling always succeeds. The flag is saved with apply, which writes to disk
     * asynchronously. dialNumber reads it back to reject short codes while it is true.
     */
    public static boolean applyCallsEnabled(boolean enabled, boolean checkPermission) {

        if (enabled) {
            boolean isEnable = PermissionHelper.checkPermission(
                    NotificationEngine.getInstance().getCurrentActivity(),
                    1009,
                    checkPermission,
                    null
            );
            if (!isEnable) {
                return false;
            }
        }
        SharedPreferences statusSharedPreferences = ZangiMainApplication.getContext().getSharedPreferences(Constants.callVideoAction,
                0);
        SharedPreferences.Editor statusSharedPreferencesEdit = statusSharedPreferences.edit();
        statusSharedPreferencesEdit.putBoolean(Constants.callVideoExtra, enabled);
        statusSharedPreferencesEdit.apply();
        return true;
    }

    private static NotificationEngine getCore() {
        return (NotificationEngine) NotificationEngine.getInstance();
    }

     /**
      * The unblock button removes this single number from the block list using the current zip
      * code, then calls onStateChanged(true) if a listener was given. The cancel button does
      * nothing.
      */
     public static void showBlockContactDialog(final Activity activity, final String number, final ConversationFragment.VisibilityListener listener) {
        AlertDialogHelper.showTwoButtonDialog(activity,
                R.string.titel_zangi,
                R.string.block_contact_call_or_send_message_text,
                R.string.unbloc_button,
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> numberInternalFormats = new ArrayList<>();
                        numberInternalFormats.add(number);
                        NotificationEngine.getInstance().getBlockContactService().unblockNumbers(numberInternalFormats, PhoneNumbers.getZipCode());
                        if (listener != null) {
                            listener.onStateChanged(true);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, false);
    }

    public static void copyToClipboard(Activity activity, String label, String text) {
        ClipboardManager clipboard = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE));
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    public static void openChatScreen(Activity activity, String number) {
        ConversationManager.INSTANCE.openConversationByJid(number, (FragmentActivity)activity, false, null, null, null);
    }

    public static void handleCallAction(Activity activity, String phoneNumber, String receiverAction, String eventAction, boolean started) {
        handleCallAction(activity, phoneNumber, receiverAction, eventAction, started, true);
    }

    public static void handleCallAction(Activity activity, String phoneNumber, String receiverAction, String eventAction, boolean started, boolean checkPermission) {
        // While CallingFragmentActivity.chatScreenButtonsState is set, every action is refused
        // with a toast.
        if (CallingFragmentActivity.chatScreenButtonsState) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.in_another_cll);
            return;
        }

        // For a video call event, started is stored as the calls flag through applyCallsEnabled,
        // and the call starts only if that succeeds. For example, started true with a refused
        // permission stops here.
        if ("com.simusamobi.voip.VIDEO_CALL".equals(eventAction)) {
            if (!CallHelper.applyCallsEnabled(started, checkPermission)) {
                return;
            }

            CallHelper.startCall(activity, phoneNumber);
        }
        else if (Constants.callBackCallOutEventAction.equals(eventAction)) {
            // For call-back events, a not-started action calls the contact directly. A started one
            // broadcasts the number and the event flag to receiverAction, first telling
            // ConversationManager about the number when the receiver is the call-back receiver.
            if (!started) {
                CallHelper.callContact(activity, phoneNumber);
            } else {
                if (receiverAction.equals(Constants.callBackCallOutReceiverAction)) {
                    ConversationManager.INSTANCE.onNumberChanged(phoneNumber);
                }

                Intent intent = new Intent(receiverAction);
                intent.putExtra("com.simusamobi.voip.CALL_PHONE_NUMBER", phoneNumber);
                intent.putExtra(eventAction, true);
                activity.sendBroadcast(intent);
            }
        }
    }

    /**
     * Passes started as false with the call-back actions, so the call goes straight to callContact
     * and nothing is broadcast; chatScreenButtonsState can still refuse it.
     */
    public static void broadcastCall(Activity activity, String phoneNumber) {
        handleCallAction(activity, phoneNumber, Constants.callBackCallOutReceiverAction, Constants.callBackCallOutEventAction, false);
    }
}

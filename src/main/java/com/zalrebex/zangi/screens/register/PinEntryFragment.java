/*
 * Drives the registration screen where the user enters a four-digit verification pin. On creation
 * it either asks the server for a code (existing user) or starts the 90-second SMS countdown
 * directly (new user). Each countdown finish moves the UI through PinStep states, ending on an
 * offer of an audio-call pin. A pin typed manually, or one detected from a login broadcast, an SMS
 * broadcast or the call log, goes to verifyPin. On success, verifyPin stores the returned token
 * and tells the host activity which screen to show next. Auto-detection runs only after a failed
 * or unreachable verification and stops when the next verification begins or the fragment is
 * destroyed.
 */
package com.zalrebex.zangi.screens.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.TaggedCountDownTimer;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.callback.ServiceListener;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ProgressHelper;
import com.simusamobi.voip.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PinEntryFragment extends BaseScreenFragment {

    private static final String TAG = PinEntryFragment.class.getCanonicalName();
    private View rootView;

    private TextView infoTextView;
    private EditText pinEditText;
    private TextView changeNumberTextView;
    private TextView timerTextView;
    private LinearLayout timerTextBackground;
    private Button sendEmailButton;
    private Button sendAudioPinButton;
    private CountDownTimer verifyCountDownTimer;
    private TextView tooManyAttemptsTextView;

    private String sendPinMessage;
    private String checkPhoneMessage;
    private String userId;
    private String deviceUdid;
    private String deviceModel;
    private String osVersion;
    private String appVersion;
    private String engineVersionUrl;
    private String encodedDeviceName;
    private String clientType;
    private String sdkModel;
    private String savedPreferenceValue;
    private String extraToken;

    private BroadcastReceiver incomingCallReceiver = null;
    private BroadcastReceiver smsReceiver = null;
    private CountDownTimer phoneNumberTimer = null;
    /**
     * initialTimeout is the full 90 s window for polling the call log; remainingTime carries the
     * countdown across stop and start, so a timer stopped at 60000 ms restarts with 60 s left;
     * timerInterval is the 5 s gap between polls.
     */
    private final long initialTimeout = 90000L;
    private long remainingTime = initialTimeout;
    private int timerInterval = 5 * 1000;

    /**
     * Holds each call-log number already tried, so the same number is verified at most once;
     * nothing in this class clears it.
     */
    private List<String> seenNumbers = new ArrayList<String>();
    /**
     * Records the state last applied by updateForStep, so a configuration change can replay it
     * after the views are bound again.
     */
    private PinStep lastStep = PinStep.PIN_SMS;

    /**
     * Casts the host activity, so this fragment must be hosted by RegistrationActivity; it returns
     * null while the fragment is detached, which the countdown finish handler checks for.
     */
    public RegistrationHost getRegistrationHost() {
        return (RegistrationActivity) getActivity();
    }

    /**
     * PIN_SMS waits 90 s for an SMS code, PIN_AUDIO_TIME waits 20 s after an audio code is
     * requested, PIN_AUDIO_INFO offers the audio button, PIN_LIMIT_REACHED hides the controls, and
     * PIN_AUDIO_CALL issues a new audio request.
     */
    public static enum PinStep {
        PIN_SMS,
        PIN_AUDIO_INFO,
        PIN_LIMIT_REACHED,
        PIN_AUDIO_TIME,
        PIN_AUDIO_CALL
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.enter_pin, container, false);

        // userId must be read before initViews, because the info messages are formatted with it.
        userId = getRegistrationHost().getUserID();
        initViews();
        // For an existing user, the countdown starts only when the server replies to the request;
        // a new user gets the SMS countdown immediately, with no request.
        if (!getRegistrationHost().isNewUser()) {
            requestVerificationCode(PinStep.PIN_SMS, false);
        } else {
            startCountdown(PinStep.PIN_SMS);
        }
        return rootView;
    }

    private void initViews() {
        getRegistrationHost().setTitle(R.string.title_enter_pin);
        getRegistrationHost().setToolbarVisibility(true);
        getRegistrationHost().setBackIconVisibility(true);

        // The device id is generated once and committed to preferences, so every later
        // verification sends the same id.
        deviceUdid = getPreferences().getString("PHONE_UDID.com.beint.zangi.core.c.b", null);
        if (deviceUdid == null) {
            deviceUdid = UUID.randomUUID().toString();
            getPreferences().putStringAndCommit("PHONE_UDID.com.beint.zangi.core.c.b", deviceUdid, true);
        }
        // Only URLEncoder.encode can throw here; if it does, encodedDeviceName, clientType,
        // sdkModel and savedPreferenceValue stay null and are sent that way by verifyPin.
        try {
            deviceModel = Build.MANUFACTURER + " " + Build.DEVICE;
            osVersion = Build.VERSION.RELEASE;
            appVersion = "1.0.5";
            engineVersionUrl = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal());
            encodedDeviceName = URLEncoder.encode(getUsername(), "UTF-8");
            clientType = "2";
            sdkModel = ZangiApplication.getModelSDKString();
            savedPreferenceValue = ZangiEngine.getInstance().getConfigurationService()
                    .getString(PreferenceKeys.REGISTRATION_ID_KEY, "");
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, e.toString());
        }

        sendPinMessage = String.format(getResources().getString(R.string.send_pin_code_reg), userId);
        checkPhoneMessage = String.format(getResources().getString(R.string.check_phone_number), userId);

        pinEditText = (EditText) rootView.findViewById(R.id.pin_code);
        // Removing the watcher before adding it keeps initViews repeatable on configuration
        // change; two watchers would send two verifications when the fourth digit is typed.
        pinEditText.removeTextChangedListener(pinTextWatcher);
        pinEditText.addTextChangedListener(pinTextWatcher);
        // setLetterSpacing exists only from API 21, so older devices get no spacing between the
        // pin digits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pinEditText.setLetterSpacing(0.5f);
        }
        pinEditText.setHint("----");
        infoTextView = (TextView) rootView.findViewById(R.id.info_text);
        timerTextView = (TextView) rootView.findViewById(R.id.timer_text);
        changeNumberTextView = (TextView) rootView.findViewById(R.id.change_number_textview);
        timerTextBackground = (LinearLayout) rootView.findViewById(R.id.timer_text_bg);
        sendEmailButton = (Button) rootView.findViewById(R.id.send_email_btn);
        sendAudioPinButton = (Button) rootView.findViewById(R.id.send_audio_pin_btn);
        tooManyAttemptsTextView = (TextView) rootView.findViewById(R.id.to_manyAttemps_textView);

        sendEmailButton.setOnClickListener(emailClickListener);
        sendAudioPinButton.setOnClickListener(audioPinClickListener);
        changeNumberTextView.setOnClickListener(changeNumberListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Replays the last state with time 0, so the timer text reads 0 until the running
        // countdown writes to it again.
        initViews();
        updateForStep(lastStep, 0);
    }

    /**
     * Converts milliseconds to whole seconds for display, e.g. 90000 gives "90". If the activity
     * is gone or finishing, the method returns before lastStep is changed.
     */
    private void updateForStep(PinStep step, long time) {
        long timeSeconds = time / 1000;
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        lastStep = step;
        switch (step) {
            case PIN_SMS: {
                sendPinMessage = String.format(getResources().getString(R.string.send_pin_code_reg), userId);;
                // The enlarged span starts at the '+' and covers userId.length() + 1 characters,
                // the plus sign and the id; for id "12345" it covers indexes i to i+6. The string
                // resource must contain a '+', or the start would be -1 and setSpan would throw.
                int indexOfPlus = sendPinMessage.indexOf('+');
                infoTextView.setText(makeSizedSpan( sendPinMessage , indexOfPlus, indexOfPlus + userId.length() + 1));
                timerTextView.setText(String.valueOf(timeSeconds));
                infoTextView.setVisibility(View.VISIBLE);
                timerTextBackground.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                sendAudioPinButton.setVisibility(View.GONE);
            } break;
            case PIN_AUDIO_TIME: {
                sendPinMessage = String.format(getResources().getString(R.string.send_pin_code_reg_call), userId);;
                int indexOfPlus = sendPinMessage.indexOf('+');
                infoTextView.setText(makeSizedSpan( sendPinMessage , indexOfPlus, indexOfPlus + userId.length() + 1));
                timerTextView.setText(String.valueOf(timeSeconds));
                timerTextBackground.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                sendAudioPinButton.setVisibility(View.GONE);
            } break;
            case PIN_AUDIO_CALL: {
                timerTextView.setText(String.valueOf(timeSeconds));
                timerTextBackground.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                // Requests an audio code with progress shown; when the reply arrives, the
                // countdown restarts as PIN_AUDIO_TIME.
                requestVerificationCode(PinStep.PIN_AUDIO_TIME, true);
            } break;
            case PIN_AUDIO_INFO: {
                timerTextView.setText("");
                infoTextView.setVisibility(View.GONE);
                timerTextBackground.setVisibility(View.GONE);
                sendAudioPinButton.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                checkPhoneMessage = String.format(getResources().getString(R.string.check_phone_number_auto_call), userId);
                int indexOfPlus = checkPhoneMessage.indexOf('+');
                infoTextView.setText(makeSizedSpan(checkPhoneMessage, indexOfPlus, indexOfPlus + userId.length() + 1));
            } break;
            case PIN_LIMIT_REACHED: {
                infoTextView.setVisibility(View.GONE);
                timerTextBackground.setVisibility(View.GONE);
                sendEmailButton.setVisibility(View.GONE);
                sendAudioPinButton.setVisibility(View.GONE);
                // Even the change-number link is hidden here; the caller then shows the
                // too-many-attempts text.
                changeNumberTextView.setVisibility(View.GONE);
            } break;
            default:
                break;
        }
        Logger.d(TAG, "TIMER_TEXT = " + timerTextView.getText().toString());
    }

    /**
     * The 24 dp size is converted to pixels, so the enlarged id has the same physical size on
     * every screen density.
     */
    private SpannableString makeSizedSpan(String text, int startIndex, int endIndex) {
        SpannableString mString = new SpannableString(text);

        mString.setSpan(new AbsoluteSizeSpan((int) DimenUtils.dpToPx(getResources(), 24)),
                startIndex, endIndex,
                0);

        return mString;
    }

    /**
     * Any step other than PIN_SMS asks the server for an audio code. getData is the hook logged as
     * onPreExecute: it shows progress if asked and cancels the running countdown, so an old timer
     * cannot finish into the new step. handleResult starts the countdown for the step on success,
     * shows a retry dialog when there is no result, and switches to the limit state on a daily or
     * attempt limit. Any other failure shows nothing and leaves the countdown cancelled.
     */
    private void requestVerificationCode(final PinStep step, final boolean showProgress) {

        final boolean isAudio = (step != PinStep.PIN_SMS);

        getCallbackService().sendFileMessage(getRegistrationHost().getUserNumber(), getRegistrationHost().getCountryCode(), Locale.getDefault().getLanguage(), getRegistrationHost().getCountryIso(),
                isAudio, new ServiceListener() {
                    @Override
                    public Object getData() {
                        String message = "";

                        try {
                            // getResources throws IllegalStateException when the fragment is
                            // detached; the catch leaves the progress message empty instead.
                            message = getResources().getString(R.string.progress_text_get_verify);

                        } catch (IllegalStateException | Resources.NotFoundException ex) {
                            Logger.e(TAG, ex.getMessage());
                        }
                        if (showProgress) {
                            ProgressHelper.showProgress(getActivity(), "",  message, true);
                        }
                        cancelCountdown();
                        Logger.d(TAG,"REGISTRATION getVerify() onPreExecute");
                        return null;
                    }

                    @Override
                    public Object handleResult(ServiceResult<?> result) {
                        Logger.d(TAG,"REGISTRATION getVerify() onPostExecute");

                        if (showProgress) {
                            ProgressHelper.dismissProgress();
                        }

                        if (result != null) {
                            if (result.isOk()) {
                                // A successful reply whose body is "INVALID" means the number was
                                // rejected, so no countdown is started.
                                if (result.getBody() != null && result.getBody().equals("INVALID")) {
                                    showInvalidNumberDialog();
                                } else {
                                    startCountdown(step);
                                }
                            } else if (result.getMessage() != null
                                    && (result.getMessage().equalsIgnoreCase("daily limit reached") || result.getMessage().equalsIgnoreCase("Attempt limit reached"))) {
                                updateForStep(PinStep.PIN_LIMIT_REACHED, 0L);
                                tooManyAttemptsTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            DialogInterface.OnClickListener listener;
                            listener = new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry repeats the same step with progress shown, so an audio
                                    // request stays audio.
                                    requestVerificationCode(step, true);
                                }
                            };
                            AlertDialogHelper.showPositiveDialog(getActivity(), R.string.titel_zangi,
                                    R.string.not_connected, R.string.button_try_again, listener, true);
                        }
                        return null;
                    }
                });
    }

    /**
     * Falls back to the application context when the fragment is detached. The dialog cannot be
     * cancelled, so its only exit is OK, which calls goBack.
     */
    private void showInvalidNumberDialog() {
        Context ctx = getContext();
        if (ctx == null) {
            ctx = ZangiMainApplication.getContext();
        }
        AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.createBuilder(ctx);
        alertDialogBuilder.setTitle(R.string.titel_zangi);
        alertDialogBuilder.setMessage(ctx.getResources().getString(R.string.not_valid_number_message));
        alertDialogBuilder.setCancelable(false);
        String okButton = ctx.getResources().getString(R.string.ok);
        okButton.toUpperCase();
        alertDialogBuilder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBack();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        AlertDialogHelper.setCurrentDialog(alertDialog);
        alertDialog.show();
        // The width is set after show(), so it applies to the window the dialog has created.
        alertDialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Auto-detection stops first, so no broadcast or call-log match can start a second
     * verification while this one is in flight. The device details collected in initViews are sent
     * with the pin, so initViews must run first. isAutoPin chooses the success screen, and
     * isAutoAudio is passed to the server.
     */
    private void verifyPin(final String pin, boolean showProgress, final boolean isAutoPin, final boolean isAutoAudio) {

        stopListening();
        Logger.d(TAG, "Checking pin isAutoPin " + isAutoPin + " isAutoAudio " + isAutoAudio);
        getCallbackService().sendMessageDetailed(getRegistrationHost().getUserID(), pin, deviceUdid, deviceModel, osVersion, appVersion, engineVersionUrl, encodedDeviceName, clientType,
                sdkModel, savedPreferenceValue, isAutoAudio, extraToken, getRegistrationHost().getCountryCode(), false,
                new ServiceListener() {
            @Override
            public Object getData() {
                // The pin field is disabled until the reply arrives, so edits cannot start a
                // second verification.
                pinEditText.setEnabled(false);
                String message = "";
                try {
                    message = getResources().getString(R.string.progress_text_set_verify);

                } catch (IllegalStateException | Resources.NotFoundException ex) {
                    Logger.e(TAG, ex.getMessage());
                }
                ProgressHelper.showProgress(getActivity(), "",  message, true);
                return null;
            }

            @Override
            public Object handleResult(ServiceResult<?> result) {
                pinEditText.setEnabled(true);
                ProgressHelper.dismissProgress();

                if (result != null) {
                    if (result.isOk()) {
                        // A reply can be OK at the transport level and still carry this message
                        // for a wrong code; it is then treated as a failure, not as registration.
                        if (result.getMessage() != null && result.getMessage().equals("ERROR: invalide verifycode")) {
                            AlertDialogHelper.showPositiveDialog(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true);
                        } else {
                            Logger.d(TAG, "x_access_token received");
                            // The response body is stored as the access token, and the registered
                            // flag is committed before navigating, so both are saved even if the
                            // activity is gone.
                            ZangiEngine.getInstance().getConfigurationService().putString("x_access_token", result.getBody().toString());
                            getPreferences().putBooleanAndCommit("isRegistred", true, true);

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getRegistrationHost().setIsAutoPinSuccessful(isAutoPin);
                                // A manually entered pin, or password-manual mode, leads to the
                                // normal registration-ok screen; only an automatically detected
                                // pin shows the auto-pin success screen.
                                if (!isAutoPin || getRegistrationHost().isPasswordManuallyMode()) {
                                    getRegistrationHost().show(RegistrationActivity.RegistrationAction.HTTP_REGISTRATION_OK);
                                } else {
                                    getRegistrationHost().show(RegistrationActivity.RegistrationAction.AUTO_PIN_SUCCESS_SCREEN);
                                }
                            }
                        }
                    } else {
                        if (result.getMessage() != null && result.getMessage().equals("Pin code is not valid")) {

                            AlertDialogHelper.showPositiveDialog(getActivity(), R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true);
                        }
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error);
                }

                // Auto-detection restarts after every unreachable or non-OK reply; after an OK
                // reply, including one with the wrong-code message, it stays stopped.
                if (result == null || !(result != null && result.isOk())) {
                    startListening();
                }
                return null;
            }
        });

    }

    /**
     * PIN_SMS gets 90 s; every other step gets the 20 s default. updateForStep runs first with the
     * full duration, so the display shows "90" or "20" at once. The step is the timer's tag, which
     * the finish handler uses to pick the next state.
     */
    private void startCountdown(final PinStep step) {
        cancelCountdown();

        long l = 20 * 1000;
        switch (step) {
            case PIN_SMS: {
                l = 90 * 1000;
            } break;
            case PIN_AUDIO_TIME: {
                l = 20 * 1000;
            } break;
        }

        updateForStep(step, l);

        verifyCountDownTimer = new TaggedCountDownTimer(step, l, 1000, timerTextView, "") {
            @Override
            public void onTimerFinished(Object tag) {
                cancel();

                // Every step except PIN_LIMIT_REACHED moves to PIN_AUDIO_INFO when its countdown
                // ends, which reveals the audio-pin button. The handler returns early if the
                // fragment has lost its host.
                if (tag instanceof PinStep) {
                    if (getRegistrationHost() == null) {
                        return;
                    }

                    PinStep curStep = (PinStep) tag;
                    switch (curStep) {
                        case PIN_SMS: {
                            updateForStep(PinStep.PIN_AUDIO_INFO, 0);
                        } break;
                        case PIN_AUDIO_INFO:
                        case PIN_AUDIO_TIME:
                            updateForStep(PinStep.PIN_AUDIO_INFO, 0);
                            break;
                        case PIN_AUDIO_CALL:
                            updateForStep(PinStep.PIN_AUDIO_INFO, 0);
                            break;
                        case PIN_LIMIT_REACHED:
                            break;
                        default:
                            break;
                    }
                }
                Logger.d(TAG,"REGISTRATION verifyCountDownTimer finalDialog()");
            }
        };
        verifyCountDownTimer.start();
        showKeyboard(pinEditText);
    }

    /**
     * The null check covers calls made before any countdown has been created; the cancelled timer
     * stays in the field until startCountdown replaces it.
     */
    private void cancelCountdown() {
        if (verifyCountDownTimer != null) {
            verifyCountDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receivers and cancels call-log polling, so none of them call back into a
        // destroyed fragment.
        stopListening();
    }

    ClickableSpan goBackSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            Logger.d(TAG,"REGISTRATION spanCallback onClick()");
            getRegistrationHost().goBackTo(RegistrationActivity.RegistrationAction.ENTER_USER_ID);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Keeps the default link styling from super but removes the underline.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    };

    private View.OnClickListener changeNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getRegistrationHost().goBackTo(RegistrationActivity.RegistrationAction.ENTER_USER_ID);
        }
    };

    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openEmailDraft();
        }
    };

    /**
     * Asks for an audio code with progress shown; a successful reply starts the 20 s
     * PIN_AUDIO_TIME countdown.
     */
    private View.OnClickListener audioPinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestVerificationCode(PinStep.PIN_AUDIO_TIME, true);
        }
    };

    private TextWatcher pinTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Verification runs only when the length becomes exactly 4; a fifth character does not
            // trigger it, but deleting a digit and retyping it does.
            if (editable.length() == 4) {
                verifyPin(editable.toString(), true, false, false);
            }
        }
    };

    // Listens for the pin arriving by call, SMS or in the call log.
    private void startListening() {
        // The same flag gates stopListening, so when auto-verify is off, nothing is registered and
        // nothing needs unregistering.
        if (!Constants.autoVerifyEnabled) {
            return;
        }
        registerCallReceiver();
        registerSmsReceiver();
        startPhoneNumberTimer();
    }

    private void stopListening() {
        if (!Constants.autoVerifyEnabled) {
            return;
        }
        unregisterCallReceiver();
        unregisterSmsReceiver();
        stopPhoneNumberTimer();
    }

    /**
     * Being synchronized with a null check makes registration idempotent: a repeated
     * startListening keeps the existing receiver.
     */
    private synchronized void registerCallReceiver() {
        if (incomingCallReceiver != null) {
            return;
        }

        incomingCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.simusamobi.voip.PHONE_NUMBER_FOR_LOGIN");
                Logger.d("CALL_RECEIVER", "INCOMING_CALL_NUMBER_FROM_RECEIVER ==== " + number);
                // The number sent with the login broadcast is used as the pin only if it has more
                // than 4 characters, and it is marked as both auto and audio.
                if (number != null && number.length() > 4) {
                    verifyPin(number, false, true, true);
                }
            }
        };


        if (getActivity() != null){
            registerAppReceiver(incomingCallReceiver, new IntentFilter("com.simusamobi.voip.CALLING_PHONE_NUMBER_FOR_LOGIN"));
        }

        Logger.d(TAG, "CALL Receiver registered");
    }

    private synchronized void registerSmsReceiver() {
        if (smsReceiver != null) {
            return;
        }

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String smsMessage = intent.getStringExtra("com.simusamobi.voip.generic_sms_text");
                // The pin is the text after the first colon, trimmed; for example "code: 1234"
                // gives "1234". A message ending in a colon is ignored, because it would leave an
                // empty pin.
                if ((smsMessage != null) && (smsMessage.toLowerCase().contains(":")) && !smsMessage.endsWith(":")) {
                    int idx = smsMessage.indexOf(":");
                    String pinCode = smsMessage.substring(idx + 1);
                    pinCode = pinCode.trim();
                    verifyPin(pinCode, false, true, false);
                }
            }
        };

        if (getActivity() != null) {
            registerAppReceiver(smsReceiver, new IntentFilter("com.simusamobi.voip.generic_sms_receiver"));
        }

        Logger.d(TAG, "SMS Receiver registered");
    }

    /** Registers a receiver for the app's own broadcasts only (not exported, where Android offers it), as CallingFragmentActivity does. */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * The field is cleared after unregistering, so the next startListening registers a new
     * receiver.
     */
    private synchronized void unregisterCallReceiver() {
        if (null == incomingCallReceiver) {
            return;
        }
        if (getActivity() != null) {
            getActivity().unregisterReceiver(incomingCallReceiver);
        }
        incomingCallReceiver = null;
    }

    private synchronized void unregisterSmsReceiver() {
        if (null == smsReceiver) {
            return;
        }
        if (getActivity() != null) {
            getActivity().unregisterReceiver(smsReceiver);
        }
        smsReceiver = null;
    }

    /**
     * Resumes from remainingTime instead of the full 90 s. Each tick, every 5 s, checks the newest
     * call-log entry, accepting calls no older than the time elapsed since polling began.
     */
    private synchronized void startPhoneNumberTimer() {
        if (phoneNumberTimer != null) {
            return;
        }
        phoneNumberTimer = new CountDownTimer(remainingTime, timerInterval) {
            @Override
            public void onTick(long l) {
                Logger.d(TAG, "Read phone number timer tick " + (l / 1000));
                // Saving the tick value lets a stopped timer resume where it left off.
                remainingTime = l;
                // Try the number of the latest call as the pin, if present.
                if (this != null) {
                    // The accepted age is initialTimeout - l; at tick l = 75000 it is 15000 ms, so
                    // a call from 10 s ago is tried and one from 20 s ago is not. A null context
                    // from a detached fragment makes readLastCallNumber fail inside its try and
                    // return null.
                    String lastCallNumber = readLastCallNumber(getContext(), initialTimeout - l);
                    if (lastCallNumber != null && !seenNumbers.contains(lastCallNumber)) {
                        seenNumbers.add(lastCallNumber);
                        verifyPin(lastCallNumber, false, true, true);
                    }
                }
            }
            @Override
            public void onFinish() {
                Logger.d(TAG, "Read phone number timer Finish");
            }
        }.start();
    }

    /**
     * The field is cleared, so the null guard in startPhoneNumberTimer lets a later start create a
     * new timer.
     */
    private synchronized void stopPhoneNumberTimer() {
        if (phoneNumberTimer == null) {
            return;
        }
        phoneNumberTimer.cancel();
        phoneNumberTimer = null;
    }

    // Returns the number of the latest non-outgoing call if it is not older than timerDue ms.
    private static String readLastCallNumber(Context context, long timerDue) {
        String number = null;
        try {
            String[] callLogReqCols = { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NORMALIZED_NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE };
            // Sorting by date descending with LIMIT 1 returns only the newest call, so an older
            // incoming call is never seen if a newer call exists.
            Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, callLogReqCols, null, null, "date DESC LIMIT 1");
            int numberPos = c.getColumnIndex(CallLog.Calls.NUMBER);
            int callTypePos = c.getColumnIndex(CallLog.Calls.TYPE);
            int datePos = c.getColumnIndex(CallLog.Calls.DATE);

            if (c.moveToNext()) {
                number = c.getString(numberPos);
                String cType = c.getString(callTypePos);
                String date = c.getString(datePos);

                // The type column is read as a string and parsed; an outgoing call never counts as
                // a pin call.
                if (Integer.parseInt(cType) == CallLog.Calls.OUTGOING_TYPE) {
                    number = null;
                } else {
                    Long callDate = Long.valueOf(date);
                    Long currentTime = System.currentTimeMillis();
                    Long callTimeDelta = currentTime - callDate;

                    Logger.d(TAG, "Read phone number last number delta " + callTimeDelta + " timerDue " + timerDue);
                    // The age is the current time minus the call date; for example, with timerDue
                    // 15000, a call 10 s old is kept and one 20 s old is discarded.
                    if (callTimeDelta > timerDue) {
                        number = null;
                    }
                }
            }
            c.close();
            return number;
        } catch (SecurityException ex) {
            Logger.e(TAG, ex.getMessage());
            return null;
        } catch (Exception ex) {
            Logger.e(TAG, ex.getMessage());
            return null;
        }
    }

    private void openEmailDraft() {
        if (getActivity() != null) {
            PackageManager packageManager = getActivity().getPackageManager();

            // The draft body is formatted with the user id, including its plus sign, so the
            // message shows the number being registered.
            String emailBody = String.format(
                    getResources().getString(R.string.zangi_draft_email_text),
                    String.format(getResources().getString(R.string.user_id_with_plus), userId));

            Intent mailIntent = new Intent(Intent.ACTION_VIEW);
            String uriText =
                    "mailto:" + "https://app.example" +
                            "?subject=" + getResources().getString(R.string.zangi_draft_email_subject) +
                            "&body=" + emailBody;
            mailIntent.setData(Uri.parse(uriText));

            // resolveActivity checks that some app can handle the mailto intent; without one,
            // startActivity would throw, so a dialog is shown instead.
            if (mailIntent.resolveActivity(packageManager) != null) {
                startActivity(mailIntent);
            } else {
                Logger.d(TAG, "No Intent available to handle action");
                showNoEmailAccountDialog(R.string.no_email_account_title, R.string.no_email_account_text);
            }
        }
    }
    private void showNoEmailAccountDialog(int titleId, int textId) {

        // The only button just dismisses the dialog and leaves the screen unchanged.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        };

        AlertDialogHelper.showPositiveDialog(getActivity(), titleId, textId, R.string.ok, positiveListener, true);
    }
}

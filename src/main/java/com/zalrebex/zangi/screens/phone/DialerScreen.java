/*
 * Runs a phone dialer screen: keypad taps edit a number field, and every text change resizes the
 * text to fit and starts a background search that fills a name label from contacts or profiles.
 * The call button opens a call straight away for short codes after a block-list check. Otherwise
 * it starts an async status lookup and shows a call-type dialog whose chosen row is mapped to an
 * action code for onActionSelected. numberStatus, pendingCall, lastNumber and zangiContactFound
 * carry state between the lookup callback, the name search and the dialog actions. A preference
 * key holds the last called number, which is used to refill the field.
 */
package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.BottomSheetAdapter;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.CallTypeDialog;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ViewClickBinder;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DialerScreen extends BaseScreenFragment {
    /**
     * Set in onCreateView; being weak, it lets other code reach the live dialer without keeping a
     * destroyed fragment in memory.
     */
    public static WeakReference<DialerScreen> instance;
    private final String logTag4 = DialerScreen.class.getCanonicalName();
    private InputMode inputMode;
    private EditText numberField;
    /**
     * Null until the lookup callback in callNumber delivers a status, and reset to null on each
     * callNumber; handleLookupStatus treats null as nothing to report.
     */
    private PhoneNumbers.ZangiStatus numberStatus;
    /**
     * Set by callFromMessage while the status is still unknown, so that the lookup callback opens
     * the conversation once the result arrives; cleared at the start of callNumber.
     */
    private boolean pendingCall;
    private TextView nameLabel;
    /**
     * Latest name-search thread; searchContactName interrupts it through cancelSearch before
     * replacing it.
     */
    private Thread searchThread;
    /**
     * Written by the keypad listener and callOrOpenChat, and overwritten with its E.164 form by
     * the NOT_ZANGI background thread in handleLookupStatus.
     */
    private String enteredNumber;
    private FragmentActivity activity;
    private FrameLayout addButton;
    private FrameLayout deleteLayout;
    private CallTypeDialog contactPicker;
    /**
     * Snapshot of the field taken in callNumber; the dialog actions and the lookup callback use
     * this value even if the field changes afterwards.
     */
    private String lastNumber;
    private View callButton;
    private View checkProgress;
    /**
     * Written on the search thread when the matched contact reports isZangi; lookupNumber then
     * answers ZANGI without a network check. Each new search resets it.
     */
    private boolean zangiContactFound = false;
    private View dialerLayout;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;

    public DialerScreen() {
        setPendingNumber(logTag4);
        setCurrentScreen(ScreenType.DIALER_T);
        inputMode = InputMode.Numbers;
    }

    /**
     * The view tag is parsed as an int key code: 0-9 are digits, 10 is star, 11 is hash, 15 is
     * delete, and 12 replaces a non-blank field with the default number when signed in.
     */
    private final View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int key = Integer.parseInt(v.getTag().toString());
            enteredNumber = numberField.getText().toString();
            if (key == 12) {
                if (getSignInService().isRegistered()) {
                    if (!StringUtils.isBlank(enteredNumber)) {
                        setNumberText(StringUtils.getDefaultNumber());
                    }
                }
            } else if (key == 15) {
                // Deletes the character before the caret. A caret at 0 falls back to the end, so
                // with "123" and the caret at 0, curPost becomes 3, index 2 is removed to give
                // "12", and the caret lands at 2.
                int curPost = numberField.getSelectionStart();
                if (curPost == 0) {
                    curPost = numberField.length();
                }
                getZangiApp().getSoundService().setRotation(R.raw.delete);
                getZangiApp().getSoundService().resetRotation();
                getZangiApp().getSoundService().vibrate();
                // An empty field leaves curPost at 0, so the delete tone still plays but no text
                // changes.
                if (curPost > 0) {
                    StringBuffer buffer = new StringBuffer(enteredNumber);
                    buffer.delete(curPost - 1, curPost);
                    setNumberText(buffer.toString());
                    numberField.setSelection(curPost - 1);
                }
            } else {
                getZangiApp().getSoundService().playKeyTone(key);

                // Example: key 10 gives "*", 11 gives "#", 7 gives "7"; the string is then
                // normalized before it is inserted at the caret.
                String keyString = key == 10 ? "*" : key == 11 ? "#" : Integer.toString(key);
                keyString = DimenUtils.normalizeDigits(keyString);
                insertDigit(keyString);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        instance = new WeakReference<>(this);
        View view = inflater.inflate(R.layout.screen_tab_dialer, container, false);
        numberField = view.findViewById(R.id.screen_tab_dialer_editText_number);
        nameLabel = view.findViewById(R.id.find_contact_name);
        // API level 16 and above gets the light sans-serif face.
        if (Build.VERSION.SDK_INT > 15) {
            numberField.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }

        // The trailing integers match the key codes keypadListener handles: 0-9 for digits, 10 for
        // star, 11 for hash, 15 for delete.
        ViewClickBinder.setTagAndClickForId(view, R.id.button0, "0", "+", 0, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button1, "1", "", 1, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button2, "2", "ABC", 2, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button3, "3", "DEF", 3, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button4, "4", "GHI", 4, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button5, "5", "JKL", 5, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button6, "6", "MNO", 6, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button7, "7", "PQRS", 7, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button8, "8", "TUV", 8, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button9, "9", "WXYZ", 9, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button_shape, "#", "", 11, keypadListener);
        ViewClickBinder.setTagAndClickForId(view, R.id.button_star, "*", "", 10, keypadListener);
        ViewClickBinder.setIntTagAndClickForId(view, R.id.screen_tab_dialer_button_del_layout, 15, keypadListener);
        // The call button uses a separate listener, so code 13 never reaches keypadListener.
        ViewClickBinder.setIntTagAndClickForId(view, R.id.dialler_button, 13, callClickListener);

        addButton = view.findViewById(R.id.screen_tab_dialer_button_add);
        deleteLayout = view.findViewById(R.id.screen_tab_dialer_button_del_layout);
        dialerLayout = view.findViewById(R.id.main_dialer_layout);
        callButton = view.findViewById(R.id.dialler_button);
        checkProgress = view.findViewById(R.id.progress_bar_check_number);
        progressLayout = view.findViewById(R.id.progress_layout);
        progressBar = view.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        // The field starts unfocusable; in Numbers mode the text watcher switches focusability on
        // or off with each edit.
        numberField.setFocusable(false);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            numberField.setOnClickListener(v -> hideKeyboard(numberField));
        }

        numberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters this edit inserted, so visibility follows the
                // latest edit: typing shows the add and delete buttons, while a deletion or clear
                // hides them.
                if (count > 0) {
                    addButton.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.INVISIBLE);
                    deleteLayout.setVisibility(View.INVISIBLE);
                }
                boolean textFieldVisible = false;
                if (inputMode == InputMode.Numbers) {
                    if (count > 0) {
                        textFieldVisible = true;
                    } else {
                        textFieldVisible = false;
                    }
                    numberField.setFocusableInTouchMode(textFieldVisible);
                    numberField.setFocusable(textFieldVisible);
                }

                // detach while resizing so the size change does not re-trigger this watcher
                numberField.removeTextChangedListener(this);
                // The grow flag is true when the edit made the text longer, e.g. typing one digit
                // gives count 1 and before 0, which runs the shrink pass; deletions run the grow
                // pass.
                adjustTextSize(s.toString(), count - before > 0 ? true : false);
                numberField.addTextChangedListener(this);
                // Each change restarts the name search with the full current text.
                searchContactName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Long-pressing 0 inserts "+" at the caret; returning true stops the normal click from
        // also adding "0".
        view.findViewById(R.id.button0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                insertDigit("+");
                return true;
            }
        });
        // Long-pressing delete clears the whole field.
        deleteLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setNumberText("");
                return true;
            }
        });
        addButton.setOnClickListener(v -> {
            if (numberField.length() > 0) {
                AbstractZangiActivity.startAddContactActivity(getActivity(), numberField.getText().toString(), "");
            }
        });

        // When coming back from a call screen, the field is prefilled with the stored last-called
        // number.
        if (getPreferences().getBoolean("FROM_CALL_ACTIVITY", false)) {
            setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }
        // Until this line defaultTextSize is 0, so adjustTextSize returns early for any prefill
        // above; afterwards the text never grows beyond this size.
        defaultTextSize = numberField.getTextSize();
        activity = getActivity();
        // Which rows exist depends on the video and callback flags, so positions shift; the
        // selection listener therefore maps rows by text resource, not by index.
        List<BottomSheetAdapter.SheetItem> items = new ArrayList<>();
        items.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_call, R.string.call_from_message));

        if (Constants.videoCallEnabled) items.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_video, R.string.video_call));

        items.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_out_call, R.string.call_out));
        if (Constants.callBackEnabled) items.add(new BottomSheetAdapter.SheetItem(R.drawable.ic_action_callback, R.string.call_back_from_message));
        BottomSheetAdapter adapter = new BottomSheetAdapter(getContext(), items);

        contactPicker = new CallTypeDialog();
        contactPicker.setItemSelectionListener(integer -> {
            int row = items.get(integer).getTextRes();
            // Mapping: call_out gives 1, video_call gives 3, call_back_from_message gives 4, and
            // any other row, including call_from_message, gives 0, which callZangi handles.
            onActionSelected(row == R.string.call_out ? 1 : row == R.string.video_call ? 3 : row == R.string.call_back_from_message ? 4 : 0, lastNumber);
        });
        contactPicker.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard(numberField);
        // The flag is consumed once. The field is cleared when it holds more than one character,
        // and the stored number is set again 10 ms later through a Handler on the current looper.
        if (getPreferences().getBoolean("FROM_CALL_ACTIVITY", false)) {
            getPreferences().putBoolean("FROM_CALL_ACTIVITY", false);
            if (numberField.getText().length() > 1) {
                numberField.getText().clear();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                }
            }, 10);

        }
    }

    @Override
    public void onPause() {
        Logger.d(logTag4, "!!! onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // end lifecycle methods

    private final View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty field does not dial; it is refilled with the last called number and the
            // caret is moved to the end.
            String number = numberField.getText().toString();
            if (number.length() > 0) {
                // Short codes skip the status lookup and the dialog. The number is normalized
                // without its plus sign and checked against the block list, and a blocked number
                // shows the block dialog instead of calling.
                if (PhoneNumbers.isShortCode(number)) {
                    String newNumber = PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), true);
                    if (ZangiEngine.getInstance().getBlockContactService().getBlockedNumber(newNumber) == null) {
                        CallHelper.openCall(getActivity(), number, newNumber, true);
                    } else
                        CallHelper.showBlockContactDialog(getActivity(), newNumber, null);
                } else {
                    callNumber(number, getActivity());
                }
            } else {
                setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                numberField.setSelection(numberField.length());
            }
        }
    };

    /**
     * Swaps the call button for a spinner while callFromMessage waits for the lookup status;
     * hideCheckProgress undoes this in the lookup callback.
     */
    private void showCheckProgress() {
        callButton.setVisibility(View.GONE);
        checkProgress.setVisibility(View.VISIBLE);
    }

    private void hideCheckProgress() {
        callButton.setVisibility(View.VISIBLE);
        checkProgress.setVisibility(View.GONE);
    }

    /**
     * Text size in pixels captured in onCreateView; adjustTextSize never grows the text beyond it.
     */
    private float defaultTextSize = 0;

    /**
     * Measures the text with a Paint at the field's current size against a limit of seven eighths
     * of the measured width. Shrink mode steps down 2 px and recurses until the text fits or the
     * size reaches 2. Grow mode steps up 2 px while below the default and while the text fits.
     * Example: an 800 px field gives a limit of 700; text 750 px wide at size 60 drops to 58 and
     * is measured again.
     */
    private void adjustTextSize(String text, boolean isSingle) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(numberField.getTextSize());
        paint.getTextBounds(text, 0, text.length(), bounds);
        int width = Math.abs(bounds.left + bounds.right);
        int max = (int) (numberField.getMeasuredWidth() - numberField.getMeasuredWidth() / 8);
        if (max < 0) return;
        float s = numberField.getTextSize();

        // Sizes below 2 or above the default stop any resizing, which also covers defaultTextSize
        // still being 0.
        if (s < 2 || s > defaultTextSize) {
            return;
        }
        if (isSingle) {
            if (width > max && s > 2) {
                numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, s - 2);
                adjustTextSize(text, true);
            }
        } else if (numberField.getTextSize() < defaultTextSize && width < max) {
            numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, s + 2);
            adjustTextSize(text, false);
        }
    }

    /**
     * Only Numbers is assigned here; the text watcher toggles focusability only in this mode.
     */
    enum InputMode {
        Numbers,
        Text;
    }

    /**
     * The normalized form is only logged; the field receives number as given.
     */
    private void setNumberText(String number) {
        String temp_number = DimenUtils.normalizeDigits(number);
        Logger.log(logTag4, "LOCALE_ number = " + number + " temp_number = " + temp_number);
        numberField.setText(number);
    }

    /**
     * Inserts at the caret and moves the caret one place right. Once the field holds 23
     * characters, further input is dropped. Example: "12" with the caret at 1 and digit "5" gives
     * "152" with the caret at 2.
     */
    private void insertDigit(String digit) {
        int curPos = numberField.getSelectionStart();
        StringBuilder builder = new StringBuilder(numberField.getText().toString());
        if (numberField.length() < 23) {
            builder.insert(curPos, digit);
            setNumberText(builder.toString());
            numberField.setSelection(curPos + 1);
        }
    }

    /**
     * Returns true when it has handled the status itself, for example by showing a message, in
     * which case callers must not start the call; ZANGI, null and unlisted values return false and
     * let the call go ahead.
     */
    private boolean handleLookupStatus() {
        if (numberStatus == null) {
            return false;
        }

        switch (numberStatus) {
            case INVALID:
                showMessageRes(R.string.invalid_number);
                return true;
            case NOT_CONNECTED:
                showMessageRes(R.string.not_connected_system_error);
                return true;
            case ZANGI:
                return false;
            case NOT_ZANGI:
                // Runs off the UI thread because isZangiUser makes a blocking HTTP call. The
                // result is posted back to the UI thread only while the fragment is still
                // attached: contact_offline when the number is registered, not_zangi_user
                // otherwise.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        enteredNumber = PhoneNumbers.toE164Number(enteredNumber, PhoneNumbers.getZipCode(), false);

                        final boolean isZangi = isZangiUser(enteredNumber);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (isZangi) {
                                    showMessageRes(R.string.contact_offline);
                                } else {
                                    showMessageRes(R.string.not_zangi_user);
                                }
                            });
                        }
                    }
                }).start();
                return true;
            default:
                return false;
        }
    }

    /**
     * Blocking request; a null response or null body counts as not registered.
     */
    private boolean isZangiUser(String phoneNumber) {
        ServiceResult<Boolean> response = ZangiHttpService.getInstance().isUserRegistered(phoneNumber, false);
        return response != null && response.getBody() != null && response.getBody();
    }

    /**
     * Resets pendingCall and numberStatus, snapshots the field into lastNumber, starts the status
     * lookup and shows the call-type dialog. The callback stores the status, opens the
     * conversation only if callFromMessage asked for it and the status does not block, and always
     * restores the call button.
     */
    public void callNumber(String phoneNumber, Context context) {
        pendingCall = false;
        numberStatus = null;
        lastNumber = numberField.getText().toString();
        lookupNumber(lastNumber, new PhoneNumbers.ZangiCheckCallback() {
            @Override
            public void onResult(PhoneNumbers.ZangiStatus zangiStatus) {
                numberStatus = zangiStatus;
                if (pendingCall && !handleLookupStatus()) {
                    startConversation(lastNumber, lastNumber, null, false);
                }
                hideCheckProgress();
            }
        });
        // If the dialog is already showing, a new lookup still runs, but the dialog is not shown
        // again.
        if (contactPicker.isAdded()) return;
        // Any exception thrown while setting the title or showing the dialog is printed and
        // swallowed, leaving the lookup running.
        try {
            contactPicker.setTitle(DimenUtils.normalizeDigits(lastNumber));
            contactPicker.show(activity.getSupportFragmentManager(), "asd");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * A Zangi contact found by the name search answers ZANGI synchronously. Because the search
     * runs on its own thread, the result depends on whether that search has finished by the time
     * this is called.
     */
    void lookupNumber(String lastNumber, PhoneNumbers.ZangiCheckCallback callback) {
        if (zangiContactFound) {
            callback.onResult(PhoneNumbers.ZangiStatus.ZANGI);
        } else {
            PhoneNumbers.checkZangiStatusAsync(lastNumber, callback, getActivity());
        }
    }

    private void cancelSearch() {
        if (searchThread != null && !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }
    }

    /**
     * Search order: empty text gives an empty name. Short codes try the profile name first, then
     * the contact importer, then the contact service. Other numbers try the importer, then the
     * contact service, marking Zangi contacts, and fall back to the profile name. The label is
     * updated through nameLabel.post on the UI thread.
     */
    public void searchContactName(final String number) {
        cancelSearch();
        zangiContactFound = false;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String foundName;
                ZangiContact c;
                if (TextUtils.isEmpty(number)) {
                    foundName = "";
                } else if (PhoneNumbers.isShortCode(number)) {
                    foundName = findProfileName(number);
                    if (TextUtils.isEmpty(foundName)) {
                        c = getContactImporter().findContactByNumber(number);
                        if (c == null) {
                            c = NotificationEngine.getInstance().getContactService().getContactByNumber(number);
                        }
                        foundName = c != null ? c.getName() : "";
                    }
                } else {
                    c = getContactImporter().findContactByNumber(number);
                    if (c == null) {
                        c = NotificationEngine.getInstance().getContactService().getContactByNumber(number);
                    }
                    if (c != null) {
                        foundName = c.getName();
                        if (c.isZangi()) {
                            zangiContactFound = true;
                        }
                    } else {
                        foundName = findProfileName(number);
                    }
                }
                final String finalName = foundName;
                nameLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        nameLabel.setText(finalName);
                    }
                });
            }
        });
        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.setName("SearchContactThread");
        searchThread.start();
    }

    /**
     * Uses only the first stored profile's display name; a null or empty list gives "".
     */
    private String findProfileName(String number) {
        List<Profile> profiles = getStorageService().getProfilesFor(number);
        if (profiles != null && !profiles.isEmpty()) {
            return ProfileServiceImpl.getDisplayName(profiles.get(0), "");
        }
        return "";
    }

    /**
     * Codes 0-4 select Zangi call, call-out, message, video or callback; any other code does
     * nothing.
     */
    public void onActionSelected(int code, String number) {
        switch (code) {
            case 0:
                callZangi();
                break;
            case 1:
                requestCallOut();
                break;
            case 2:
                callFromMessage();
                break;
            case 3:
                startVideoCall();
                break;
            case 4:
                requestCallback();
                break;
        }
    }

    /**
     * Continues right away when checkPermissions returns true, and otherwise through the callback
     * once permission is granted with request code 1001. Both paths first let handleLookupStatus
     * block the call.
     */
    private void callZangi() {
        if (PermissionHelper.checkPermissions(getActivity(), 1001, true,
                (perm, granted) -> {
                    if (granted) {
                        if (!handleLookupStatus()) {
                            startZangiCall(lastNumber);
                        }
                    }
                })) {
            if (!handleLookupStatus()) {
                startZangiCall(lastNumber);
            }
        }
    }

    /**
     * Starts the call with setCallsEnabled(false) and saves the number under the key that later
     * refills the dialer.
     */
    private void startZangiCall(String number) {
        CallHelper.setCallsEnabled(false);
        CallHelper.startCall(getActivity(), number);
        getPreferences().putStringAndCommit("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    private void startVideoCall() {
        if (PermissionHelper.checkPermissions(getActivity(), 1001, true,
                (perm, granted) -> {
                    if (granted) {
                        if (!handleLookupStatus()) {
                            placeVideoCall(lastNumber);
                        }
                    }
                })) {
            if (!handleLookupStatus()) {
                placeVideoCall(lastNumber);
            }
        }
    }

    /**
     * Aborts without saving the number when setCallsEnabled(true) returns false.
     */
    private void placeVideoCall(String number) {
        if (!CallHelper.setCallsEnabled(true)) {
            return;
        }
        CallHelper.startCall(getActivity(), number);
        getPreferences().putStringAndCommit("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
    }

    /**
     * With no status yet, it shows the spinner and leaves the callback in callNumber to open the
     * conversation using lastNumber as the name. Otherwise it opens the conversation now, using
     * the name label text when that is non-empty.
     */
    private void callFromMessage() {
        pendingCall = true;
        if (numberStatus == null) {
            showCheckProgress();
        } else if (!handleLookupStatus()) {
            if (nameLabel.getText() != null && !nameLabel.getText().equals("")) {
                CharSequence text = nameLabel.getText();
                startConversation(lastNumber, text.toString(), null, false);
            } else {
                startConversation(lastNumber, null, null, false);
            }
        }
    }

    /**
     * Same permission pattern as callZangi, but the lookup status is not consulted before calling
     * out.
     */
    private void requestCallOut() {
        if (PermissionHelper.checkPermissions(getActivity(), 1001, true,
                (perm, granted) -> {
                    if (granted) {
                        callOutNumber();
                    }
                })) {
            callOutNumber();
        }
    }

    /**
     * Reads the field itself, not lastNumber. A number that cannot be converted is rejected as
     * invalid. A valid number is saved before the block check, so even a blocked number becomes
     * the stored last-called number. An empty field is refilled from that stored number, or the
     * user is asked to enter one.
     */
    private void callOutNumber() {
        String phoneNumber = numberField.getText().toString();
        if (phoneNumber.length() > 0) {
            if (PhoneNumbers.toNumberWithoutPlus(phoneNumber, PhoneNumbers.getZipCode(), true) == null) {
                showMessageRes(R.string.invalid_number);
                return;
            }
            getPreferences().putStringAndCommit("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);
            String newNumber = PhoneNumbers.toNumberWithoutPlus(phoneNumber, PhoneNumbers.getZipCode(), true);
            if (ZangiEngine.getInstance().getBlockContactService().getBlockedNumber(newNumber) == null) {
                CallHelper.openCall(getActivity(), phoneNumber, newNumber, true);
            } else
                CallHelper.showBlockContactDialog(getActivity(), newNumber, null);
        } else {
            if (getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else {
                showMessageRes(R.string.please_enter_calling_number);
            }
        }
    }

    /**
     * Same permission pattern, leading to callOrOpenChat.
     */
    private void requestCallback() {
        if (PermissionHelper.checkPermissions(getActivity(), 1001, true,
                (perm, granted) -> {
                    if (granted) {
                        callOrOpenChat();
                    }
                })) {
            callOrOpenChat();
        }
    }

    /**
     * For a non-empty, unblocked number, the progress layout replaces the dialer, and it is hidden
     * again when makeCallBack returns false. With an empty field, the stored last-called number is
     * put back, or the user is asked to enter a number.
     */
    private void callOrOpenChat() {
        enteredNumber = numberField.getText().toString();

        if (enteredNumber.length() > 0) {
            if (NotificationEngine.getInstance().getBlockContactService().getBlockedNumber(enteredNumber) == null) {
                startCallBackProgress(progressLayout, dialerLayout, progressBar);
                if (!makeCallBack(enteredNumber, progressLayout, dialerLayout)) {
                    hideCallBackLayout(progressLayout, dialerLayout);
                }
            } else
                CallHelper.showBlockContactDialog(getActivity(), enteredNumber, null);
        } else {
            if (numberField.length() <= 0) {
                if (getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                    setNumberText(getPreferences().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                } else {
                    showMessageRes(R.string.please_enter_calling_number);
                    return;
                }
            } else if (PhoneNumbers.toNumberWithoutPlus(numberField.getText().toString(), PhoneNumbers.getZipCode(), false) == null) {
                showMessageRes(R.string.invalid_number);
                return;
            } else {
                getPreferences().putStringAndCommit("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberField.getText().toString(), true);
                if (!getSignInService().isRegistered()) {
                    showMessageRes(R.string.not_connected_system_error);
                    return;
                }
            }

        }
    }
}

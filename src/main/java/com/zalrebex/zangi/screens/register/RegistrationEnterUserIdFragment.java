/*
 * Runs the registration screen where the user picks a country and types a phone number, then
 * confirms the number in a dialog before the host activity moves to the next step. The country can
 * come from three sources: a location lookup through the callback service while autoDetectCountry
 * is still set, the country picker returned through onActivityResult, or digits typed into the
 * code field, which a background task looks up in common storage. All three end in applyCountry,
 * which fills the name and code views and sets countryValid. The user-id watcher sets
 * userIdNotEmpty, and getCount2 enables Continue only when both flags hold. registerUser parses
 * and checks the entered values before confirmPhoneNumber hands them to the host.
 */
package com.zalrebex.zangi.screens.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.callback.ServiceListener;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.image.CountryPickerFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.util.List;
import java.util.Map;

public class RegistrationEnterUserIdFragment extends BaseScreenFragment {
    private final String logTag5 = RegistrationEnterUserIdFragment.class.getCanonicalName();
    private EditText countryCodeInput, userIdInput;
    private TextView countryNameView;
    private AppCompatButton continueButton;
    /**
     * ISO of the last non-null country given to applyCountry; it stays as it was when applyCountry
     * gets null.
     */
    private String countryIso;

    /**
     * Casts the hosting activity to RegistrationActivity, so this fragment must only be attached
     * to that activity; every host call in this class goes through here.
     */
    public RegistrationHost onCreateContactRequested() {
        return (RegistrationActivity) getActivity();
    }

    View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the country picker inside a generic fragment activity; request code 1915 is
            // the one onActivityResult matches to read back the chosen country.
            startActivityForFragment(CountryPickerFragment.class, BaseFragmentActivity.class,
                    new Intent(Constants.countryItemClickAction).putExtra(Constants.afterCountryItemClickAction, 0), 1915);
        }
    };

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.enter_user_id, container, false);

        onCreateContactRequested().setTitle(R.string.title_enter_user_id);
        onCreateContactRequested().setToolbarVisibility(true);
        onCreateContactRequested().setBackIconVisibility(false);

        countryNameView = (TextView) root.findViewById(R.id.country_name);
        ViewUtils.applyTextStyle(countryNameView);
        countryNameView.setOnClickListener(countryClickListener);

        // The host's stored country name is shown only when it is non-empty; otherwise the
        // layout's default text stays.
        if ((onCreateContactRequested().getCountryName() != null) && (!onCreateContactRequested().getCountryName().isEmpty())) {
            countryNameView.setText(onCreateContactRequested().getCountryName());
        }

        countryCodeInput = (EditText) root.findViewById(R.id.country_code);
        countryCodeInput.addTextChangedListener(countryCodeWatcher);

        userIdInput = (EditText) root.findViewById(R.id.user_id);
        countryCodeInput.setOnEditorActionListener(editorActionListener);
        userIdInput.setOnEditorActionListener(editorActionListener);
        userIdInput.addTextChangedListener(userIdWatcher);
        userIdInput.requestFocus();

        continueButton = (AppCompatButton) root.findViewById(R.id.continue_btn);
        ViewUtils.setButtonBackgroundColors(continueButton, getActivity(), R.color.app_main_color, R.color.app_main_color_transparent_50);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerUser(countryCodeInput.getText().toString(), userIdInput.getText().toString(), countryNameView.getText().toString(),
                        countryIso);
            }
        });

        // When the dummy-user preference is set, the number is prefilled once from the activity's
        // shared arguments and then cleared there, so a later rebuild of this view does not fill
        // it again.
        if (getPreferences().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)) {
            String userNumber = MainZangiActivity.getArguments().getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null);
            if (userNumber != null) {
                userIdInput.setText(userNumber);

                MainZangiActivity.getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null);
            }
        }

        // The location lookup starts only while autoDetectCountry is still true, that is, before
        // the user has typed a code or picked a country.
        if (autoDetectCountry) {
            onClose();
        }

        // Track the largest soft keyboard height seen, saved in onDestroy
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout callbacks can still arrive after the fragment is detached, when
                // getResources would throw, so they are ignored then.
                if (!RegistrationEnterUserIdFragment.this.isAdded()) {
                    return;
                }
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                // Height hidden from the window: a 1920 px root with a visible frame from 72 to
                // 1100 gives 1920 - 1028 = 892 px, and subtracting a 72 px status bar leaves 820.
                int heightDiff = root.getRootView().getHeight() - (r.bottom - r.top);

                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDiff -= getResources().getDimensionPixelSize(resourceId);
                }

                // A difference of 100 px or less counts as no keyboard, and keyboardHeight only
                // ever grows, so it ends up as the largest keyboard seen.
                if (heightDiff > 100) {
                    if (RegistrationEnterUserIdFragment.this.keyboardHeight < heightDiff) {
                        RegistrationEnterUserIdFragment.this.keyboardHeight = heightDiff;
                        Logger.i(logTag5, "KEYBOARD HEIGHT = " + heightDiff);
                    }
                }
            }
        });

        // Resets the isPassedAllRegistrationPages flag to false each time this view is built.
        getPreferences().putBooleanAndCommit("isPassedAllRegistrationPages", false, true);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        showKeyboard(userIdInput);
    }

    /**
     * Reapplies the localized texts; the country name goes back to the choose-country prompt even
     * if a country was chosen, and the location lookup runs again only if no country was set by
     * hand.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        onCreateContactRequested().setTitle(R.string.title_enter_user_id);
        countryNameView.setText(R.string.choose_country);
        countryCodeInput.setHint(getString(R.string.code));
        userIdInput.setHint(getString(R.string.enter_phone_number));
        continueButton.setText(getString(R.string.continue_txt));

        if (autoDetectCountry) {
            onClose();
        }
    }

    /**
     * Handles the Next action: from the country-code field it moves the keyboard to the number
     * field, and any other field is ignored.
     */
    private void onCountryCodeEditorAction(int id) {
        switch (id) {
            case R.id.country_code:
                showKeyboard(userIdInput);
                break;
        }
    }

    /**
     * Handles the Done action from the number field. It does nothing while either field is empty.
     * Otherwise it registers at once when permission 1008 is already granted, or later from the
     * callback once the user grants it.
     */
    private void onUserIdEditorAction(int id) {
        switch (id) {
            case R.id.user_id:
                if (countryCodeInput.getText().toString().isEmpty() || userIdInput.getText().toString().isEmpty()) {
                    return;
                }

                boolean result = PermissionHelper.checkPermission(getActivity(), 1008, true,
                        (list, isResult) -> {
                            if (isResult) {
                                registerUser(countryCodeInput.getText().toString(), userIdInput.getText().toString(),
                                        countryNameView.getText().toString(), countryIso);
                            }
                        });
                if (result) {
                    registerUser(countryCodeInput.getText().toString(), userIdInput.getText().toString(), countryNameView.getText().toString(),
                            countryIso);
                }
        }
    }

    private TextWatcher userIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Records whether any number has been typed and then re-evaluates the Continue button.
            userIdNotEmpty = s.length() > 0;
            getCount2();
        }
    };

    /**
     * True until the user edits the code field or picks a country; while it is true, the location
     * result handled in onClose may overwrite the country.
     */
    private boolean autoDetectCountry = true;
    /**
     * Set only by applyCountry: true when the last lookup resolved a country.
     */
    private boolean countryValid = false;
    private boolean userIdNotEmpty = false;
    private TextWatcher countryCodeWatcher = new TextWatcher() {
        // Last lookup task, kept so that a newer keystroke can cancel the previous lookup.
        private AsyncTask searchTask;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Any user edit turns auto-detection off; applyCountry detaches this watcher before it
            // writes the field, so its own writes do not count.
            autoDetectCountry = false;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            searchCountry(s);
        }

        private void searchCountry(Editable countryCode) {
            if(searchTask != null && !searchTask.isCancelled()) {
                // cancel(false) lets a running query finish but makes AsyncTask skip its
                // onPostExecute, so only the newest code's result reaches the views.
                searchTask.cancel(false);
            }

            searchTask = new AsyncTask<Editable, Void, Country>() {
                private boolean found;

                @Override
                protected Country doInBackground(Editable... params) {
                    return findCountry(params);
                }

                @Override
                protected void onPostExecute(Country country) {
                    onCountryFound(country);
                }

                protected Country findCountry(Editable[] params) {
                    Country result = null;

                    // The typed code is parsed with -1 as the fallback. An empty or non-numeric
                    // field sets found to false and skips the query: "37a" gives -1, while "374"
                    // queries storage with 374 and takes the first match.
                    int code = StringUtils.toInt(params[0].toString(), -1);
                    found = (params[0].length() <= 0) || (code == -1) ? false : true;

                    if (found) {
                        List<Country> country = ZangiApplication.getInstance().getZangiCommonStorageService()
                                .getConversationsByType(Integer.valueOf(params[0].toString()));
                        if ((country != null) && (!country.isEmpty())) {
                            result = country.get(0);
                        }
                    }

                    return result;
                }

                protected void onCountryFound(Country country) {
                    super.onPostExecute(country);

                    if (country != null) {
                        onCreateContactRequested().setCountryIso(country.getIso());
                    }

                    // found is passed as dontSetCountryCode. For a numeric code the user's text is
                    // kept whether or not a country matched. For empty or non-numeric input the
                    // code field is cleared.
                    applyCountry(country, found);
                }
            }.executeOnExecutor(ZangiApplication.getMainTaskExecutor(), countryCode);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;

            // Returning true consumes the Next and Done actions; any other action returns false,
            // so the default handling applies.
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    onCountryCodeEditorAction(v.getId());
                    result = true;
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    onUserIdEditorAction(v.getId());
                    result = true;
                    break;
            }

            return result;
        }
    };

    /**
     * Registers a callback with the callback service whose result body is read as a map. The map's
     * countryCode entry is stored on the host as the country ISO and looked up in storage.
     */
    private void onClose() {
        getCallbackService().setCallback(new ServiceListener() {
            @Override
            public Object getData() {
                Logger.d(logTag5, "REGISTRATION getLocation() onPreExecute");
                return null;
            }

            @Override
            public Object handleResult(ServiceResult<?> result) {
                Logger.d(logTag5, "REGISTRATION getLocation() onPostExecute");

                // Checked again here because the user may have typed or picked a country while the
                // lookup was pending; any result, even an empty one, ends auto-detection.
                if (autoDetectCountry) {
                    if ((result != null) && (result.getBody() != null)) {
                        String countryCode = (String) ((Map) result.getBody()).get("countryCode");

                        if(countryCode != null) {
                            onCreateContactRequested().setCountryIso(countryCode);

                            Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getConversation(countryCode);
                            // false lets applyCountry write the country's phone code into the code
                            // field.
                            applyCountry(country, false);
                        }
                    }

                    autoDetectCountry = false;
                }

                return null;
            }
        });
    }

    /**
     * Every resolved or missing country reaches the views through this method. The watcher is
     * detached around the writes so that setting the code field neither starts another search nor
     * turns off auto-detection. With dontSetCountryCode false, a found country writes its
     * formatted phone code and moves focus to the number field, while a missing country clears the
     * code field.
     */
    private void applyCountry(Country country, boolean dontSetCountryCode) {
        countryCodeInput.removeTextChangedListener(countryCodeWatcher);

        if (country != null) {
            countryIso = country.getIso();
            countryNameView.setText(country.getName());

            if(!dontSetCountryCode) {
                String countryCode = DimenUtils.formatCountryCode(String.valueOf(country.getPhoneCode()));
                countryCodeInput.setText(String.format("%s", countryCode));

                showKeyboard(userIdInput);
            }
        } else {
            countryNameView.setText(R.string.choose_country);

            if(!dontSetCountryCode) {
                countryCodeInput.setText("");
            }
        }
        countryCodeInput.addTextChangedListener(countryCodeWatcher);

        countryValid = country != null;
        getCount2();
    }

    /**
     * Continue is enabled only when a country resolved and the number field is non-empty; a valid
     * country with an empty number leaves the button disabled.
     */
    private void getCount2() {
        boolean activate = countryValid && userIdNotEmpty;

        continueButton.setEnabled(activate);
    }

    /**
     * Parsing through Long drops leading zeros and rejects non-digits, so "0098" becomes "98". A
     * failure in either parse nulls countryCode, which leads to the choose-country message.
     */
    private void registerUser(String countryCodeStr, String userIdStr, String countryName, String countryISO) {
        String countryCode = null, userId = null;

        try {
            countryCode = Long.valueOf(countryCodeStr).toString();
            userId = Long.valueOf(userIdStr).toString();
        } catch (NumberFormatException ex) {
            countryCode = null;
        }

        // The checks run in order and the first one that fails shows its message. Only when all of
        // them pass is the keyboard hidden and the confirm dialog shown. A null result from
        // toNumberWithoutPlus counts as an invalid number.
        if ((countryCode == null) || (countryCode.isEmpty())) {
            showMessageRes(R.string.choose_country_to_join);
        } else if ((userId == null) || (userId.isEmpty())) {
            showMessageRes(R.string.invalid_number_new);
        } else if (!DimenUtils.isValidPhoneNumber(userId)) {
            showMessageRes(R.string.invalid_number_new);
        } else if (!isNetworkAvailable()) {
            showMessageRes(R.string.not_connected);
        } else if (countryCode.length() == 0) {
            showMessageRes(R.string.choose_country_to_join);
        } else if (PhoneNumbers.toNumberWithoutPlus(userId, countryCode, false) == null) {
            showMessageRes(R.string.invalid_number_new);
        } else {
            hideKeyboard(userIdInput);
            confirmPhoneNumber(countryCode, userId, onCreateContactRequested().getSignInWithPassword());
        }
    }

    /**
     * The number is shown as the code followed by the digits, so "12" and "345" appear as "12345"
     * inside the send_pin_code text.
     */
    private void confirmPhoneNumber(final String code, final String userNumber, final boolean useSignInWithPass) {
        String message = String.format(getResources().getString(R.string.send_pin_code), code + userNumber);

        DialogInterface.OnClickListener clickListener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirm goes to ENTER_PASSWORD_SCREEN when the host reports sign-in with
                // password, and to GENERATE_PASSWORD otherwise.
                RegistrationActivity.RegistrationAction nextScreen = (useSignInWithPass) ?
                        RegistrationActivity.RegistrationAction.ENTER_PASSWORD_SCREEN :
                        RegistrationActivity.RegistrationAction.GENERATE_PASSWORD;
                openRegistrationStep(nextScreen, code, userNumber);
            }
        };

        DialogInterface.OnClickListener clickListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Edit only reopens the keyboard, leaving both fields as they were.
                showKeyboard(userIdInput);
            }
        };

        AlertDialogHelper.showTitledTwoButtonDialog(getActivity(), R.string.approve_number, message, R.string.confirm, R.string.edit_number, clickListener1, clickListener2, false);
    }

    /**
     * Stores the validated code and number on the host before switching screens, so the next step
     * reads them from the host.
     */
    private void openRegistrationStep(RegistrationActivity.RegistrationAction nextScreen, String countryCode, String userID) {
        onCreateContactRequested().setCountryCode(countryCode);
        onCreateContactRequested().setUserNumber(userID);

        onCreateContactRequested().show(nextScreen);
    }

    /**
     * Only OK results for request 1915 are handled, and any such result counts as a manual choice
     * that stops auto-detection. If the intent carries no country, the ACTIVE_COUNTRY_ISO
     * preference is looked up instead. A null from both still goes to applyCountry, which resets
     * the name and clears the code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.i(logTag5, "onActivityResult");
        switch (requestCode) {
            case 1915:
                if (resultCode == Activity.RESULT_OK) {
                    autoDetectCountry = false;
                    Country country = (Country) data.getSerializableExtra("com.simusamobi.voip.active_country_new");

                    if(country == null) {
                        String activeCIso = getPreferences().getString("ACTIVE_COUNTRY_ISO", "");
                        country = ZangiApplication.getInstance().getZangiCommonStorageService().getConversation(activeCIso);
                    }

                    if(country != null) {
                        onCreateContactRequested().setCountryIso(country.getIso());
                    }

                    applyCountry(country, false);
                }
                break;
        }
    }

    /**
     * Largest keyboard height in pixels seen by the layout listener; it stays 0 if no difference
     * exceeded 100 px.
     */
    private int keyboardHeight = 0;

    /**
     * Saves keyboardHeight under keyboardHeightKey when the fragment is destroyed, writing 0 if no
     * keyboard was measured.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        getPreferences().putInt(Constants.keyboardHeightKey, keyboardHeight);
    }
}

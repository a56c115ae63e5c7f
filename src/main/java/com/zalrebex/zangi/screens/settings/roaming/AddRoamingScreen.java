/*
 * Collects a roaming phone number as a country plus a local number, registers it with the server,
 * and then activates roaming for that country. Three sources set the country, and all of them go
 * through updateCountry: a server callback handled once when the screen starts, a background
 * lookup each time the country code field changes, and the result of the country picker.
 * shouldLoadCountry stops a late server answer from overwriting a country the user already typed
 * or picked. Submitting runs two chained background requests, first to edit the number and then to
 * activate roaming. Once the first request starts, every outcome ends in goBack.
 */
package com.zalrebex.zangi.screens.settings.roaming;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.callback.ServiceListener;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.image.CountryPickerFragment;
import com.zalrebex.zangi.screens.register.RegistrationEnterUserIdFragment;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class AddRoamingScreen extends BaseScreenFragment {

    /**
     * Log tag built from the registration fragment's class name, so this screen's log entries
     * appear under that name.
     */
    private final String logTag6 = RegistrationEnterUserIdFragment.class.getCanonicalName();
    private EditText countryCodeField;
    private TextView countryNameView;
    private EditText userIdField;
    private Button continueButton;
    /**
     * Written only by updateCountry. It can be null when no country matches, and
     * submitRoamingNumber then rejects the submission.
     */
    private Country selectedCountry;

    // opens the country picker
    View.OnClickListener countryClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Request code 1915 must match the check in onActivityResult, or the picked country is
            // ignored.
            startActivityForFragment(
                    CountryPickerFragment.class,
                    BaseFragmentActivity.class,

                    new Intent(Constants.countryItemClickAction).putExtra(Constants.afterCountryItemClickAction, 0),
                    1915);
        }
    };

    private TextWatcher userIdWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // This flag tracks whether the user id field is non-empty, not the country code field.
            // onClose combines it with hasCountry to enable the continue button.
            hasCountryCode = s.length() > 0;
            onClose();
        }
    };
    private TextWatcher countryCodeWatcher = new TextWatcher() {
        // Holds the latest lookup so that the next keystroke can cancel it before starting a new
        // one.
        private AsyncTask searchTask;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Any user edit of the code field cancels the pending server auto-fill. Programmatic
            // edits in updateCountry do not reach this line because the watcher is removed first.
            shouldLoadCountry = false;
        }

        @Override
        public void afterTextChanged(Editable s) {
            searchCountry(s);
        }

        private void searchCountry(Editable s) {
            // cancel(false) does not interrupt a running lookup. AsyncTask then calls onCancelled
            // instead of onPostExecute, so a stale result never reaches updateCountry.
            if (searchTask != null && !searchTask.isCancelled()) {
                searchTask.cancel(false);
            }
            searchTask = new AsyncTask<Editable, Integer, Country>() {
                // Per-task flag, true only when the text parsed as a number. It is passed to
                // updateCountry as the code flag so the user's own digits are kept.
                boolean found;

                @Override
                protected Country doInBackground(Editable... searchText) {
                    return lookupCountry(searchText);
                }

                @Override
                protected void onPostExecute(Country country) {
                    handleCountry(country);
                }

                protected Country lookupCountry(Editable... searchText) {
                    // -1 is the fallback for text that does not parse. For "44", code is 44 and
                    // length is 2, so storage is queried. For "" or non-numeric text, found stays
                    // false, and updateCountry(null, false) clears the field and shows the
                    // choose-country label.
                    int code = StringUtils.parseInt(searchText[0].toString(), -1);
                    Country country = null;
                    int type = searchText[0].length();
                    if (type > 0 && code != -1) {
                        found = true;
                        List<Country> searchedCountries = ZangiApplication.getInstance().getZangiCommonStorageService()
                                .getConversationsByType(Integer.valueOf(searchText[0].toString()));        //searchCountry
                        if (searchedCountries != null && !searchedCountries.isEmpty()) {
                            // When several countries share a calling code, the first one in the
                            // stored list is used.
                            country = searchedCountries.get(0);
                        }
                    }
                    return country;
                }

                protected void handleCountry(Country country) {
                    super.onPostExecute(country);
                    updateCountry(country, found);
                }

                ;
            }.executeOnExecutor(ZangiApplication.getMainExecutorService(), s);
        }
    };
    /**
     * Shared by both fields. Each handler checks the view id, so Done acts only on the user id
     * field and Next acts only on the country code field.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int action, KeyEvent event) {
            switch (action) {
                case EditorInfo.IME_ACTION_DONE: {
                    onUserIdAction(view.getId());
                    // Returning true consumes the action so the default IME behaviour does not
                    // also run.
                    return true;
                }
                case EditorInfo.IME_ACTION_NEXT: {
                    onCountryCodeAction(view.getId());
                    return true;
                }
            }
            return false;
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_add_roaming, container, false);
        countryNameView = (TextView) view.findViewById(R.id.country_name);
        ViewUtils.styleTextView(countryNameView);
        countryNameView.setOnClickListener(countryClickListener);
        countryCodeField = (EditText) view.findViewById(R.id.country_code);
        countryCodeField.addTextChangedListener(countryCodeWatcher);
        userIdField = (EditText) view.findViewById(R.id.user_id);
        countryCodeField.setOnEditorActionListener(editorActionListener);
        userIdField.setOnEditorActionListener(editorActionListener);
        userIdField.addTextChangedListener(userIdWatcher);
        continueButton = (Button)view.findViewById(R.id.continue_btn);
        ViewUtils.setButtonColors(continueButton, getActivity(), R.color.app_main_color, R.color.app_main_color_transparent_50);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRoamingNumber(selectedCountry, countryCodeField.getText().toString(), userIdField.getText().toString());
            }
        });
        // Registers the server callback only while no country has been typed or picked. After a
        // picker result, a recreated view skips it.
        if (shouldLoadCountry) {
            onCreateContactRequested();
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    private void onCountryCodeAction(int id) {
        switch(id) {
            case R.id.country_code:
                showKeyboard(userIdField);
                break;
        }
    }

    private void onUserIdAction(int id) {
        switch(id) {
            case R.id.user_id: {
                submitRoamingNumber(selectedCountry, countryCodeField.getText().toString(), userIdField.getText().toString());
                break;
            }
        }
    }

    private void onCreateContactRequested() {
        // The callback receives a result whose body is read as a map. Its "countryCode" entry is
        // an ISO code that is looked up in storage.
        getCallbackService().setCallback(new ServiceListener() {
            @Override
            public Object handleResult(ServiceResult<?> result) {
                // Checked again here because the user may have typed or picked a country between
                // registration and the server's answer.
                if (shouldLoadCountry) {
                    if (result != null && result.getBody() != null) {
                        // update country and country prefix from the country code returned by server
                        String countryIso = ((Map<String, String>) result.getBody()).get("countryCode");
                        if (countryIso != null) {
                            Country country = ZangiApplication.getInstance().getZangiCommonStorageService()
                                    .getConversation(countryIso);
                            updateCountry(country, false);
                        }
                    }
                    // Cleared so the callback fills the country at most once, even if the result
                    // had no usable body.
                    shouldLoadCountry = false;
                }
                return null;
            }

            @Override
            public Object getData() {
                return null;
            }
        });
    }

    private boolean shouldLoadCountry = true;

    /**
     * Central setter for the country. code is true when the country came from the user's own typed
     * digits. In that case the code field text is left untouched; otherwise the field is rewritten
     * from the country, or cleared when there is none.
     */
    private void updateCountry(Country country, boolean code) {
        // The watcher is detached while setText runs. Without this, setText would start
        // searchCountry again and each lookup would trigger the next.
        countryCodeField.removeTextChangedListener(countryCodeWatcher);
        if (country != null) {
            countryNameView.setText(country.getName());
            if (!code) {
                String prefix = DimenUtils.formatCountryCode(String.valueOf(country.getCode()));
                countryCodeField.setText(String.format("%s", prefix));
                // After a country is filled in, focus moves straight to the number field.
                showKeyboard(userIdField);
            }
        }
        else {
            countryNameView.setText(R.string.choose_country);
            if (!code) {
                countryCodeField.setText("");
            }
        }
        countryCodeField.addTextChangedListener(countryCodeWatcher);
        // hasCountry and selectedCountry are updated together, then the button state is
        // recomputed.
        hasCountry = country != null;
        selectedCountry = country;
        onClose();
    }

    private boolean hasCountry = false;
    private boolean hasCountryCode = false;

    /**
     * Enables continue only when a country is selected and the user id field has text.
     */
    private void onClose() {
        boolean ok = hasCountry && hasCountryCode;
        continueButton.setEnabled(ok);
    }

    /**
     * Checks run in this order: number format, network, non-empty code field, then phone
     * normalisation plus a non-null country. Each failure shows a message and returns without any
     * request.
     */
    private void submitRoamingNumber(final Country country, String coCode, String number) {
        if (DimenUtils.isValidNumber(number)) {
            if (isNetworkAvailable()) {
                final String countryCode = coCode;
                if (countryCode.length() == 0) {
                    showMessageRes(R.string.choose_country);
                } else if (PhoneNumbers.toNumberWithoutPlus(number, countryCode, false) != null && country != null) {
                    hideKeyboard(userIdField);
                    // The code field text is concatenated with the number without a separator. For
                    // example, code "44" and number "7700900" give "447700900".
                    final String roamingNumber = countryCode + number;
                    final ZangiRoamingNumber zangiRoamingNumber = new ZangiRoamingNumber();
                    zangiRoamingNumber.setRoamingNumber(roamingNumber);
                    // The ISO code is stored in the country name slot. Later it is read back as
                    // the country for setRoamingActive.
                    zangiRoamingNumber.setCountryName(country.getIso());
                    new AsyncTask<Void, Integer, ServiceResult<String>>() {

                        @Override
                        protected ServiceResult<String> doInBackground(Void... param) {
                            return sendRoamingNumber(param);
                        }

                        @Override
                        protected void onPostExecute(ServiceResult<String> result) {
                            handleResult(result);
                        }

                        protected ServiceResult<String> sendRoamingNumber(Void... param) {
                            try {
                                return ZangiHttpService.getInstance().editRoamingNumber(zangiRoamingNumber, false);
                            } catch (IOException e) {
                                Logger.error(logTag6, e.getMessage(), e);
                            }
                            return null;
                        }

                        protected void handleResult(ServiceResult<String> result) {
                            super.onPostExecute(result);
                            if (result != null) {
                                // Only a body equal to "OK", ignoring case, continues to
                                // activation. Any other body or a null result ends with the error
                                // alert.
                                if ("OK".equalsIgnoreCase(result.getBody())) {
                                    new AsyncTask<Void, Integer, Boolean>() {

                                        @Override
                                        protected Boolean doInBackground(Void... param) {
                                            return checkActivation(param);
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            handleActivation(result);
                                        }

                                        protected Boolean checkActivation(Void... param) {
                                            try {
                                                // Second request, made only after a successful edit.
                                                // It activates roaming for the same country ISO.
                                                ServiceResult<String> res = ZangiHttpService.getInstance().setRoamingActive(zangiRoamingNumber.getCountryName(), false);
                                                if (res != null) {
                                                    return res.isOk();
                                                }
                                            } catch (IOException e) {
                                                Logger.error(logTag6, e.getMessage(), e);
                                            }
                                            // Null covers both an IOException and a null response,
                                            // and handleActivation treats it like a false result.
                                            return null;
                                        }

                                        protected void handleActivation(Boolean result) {
                                            super.onPostExecute(result);
                                            if (result != null) {
                                                if(result) {
                                                    hideKeyboard(countryCodeField);
                                                    showMessageRes(R.string.successfully_activated_roaming);
                                                    // On success the full roaming number is saved under
                                                    // "ACTIV_ROAMING_NUMBER" before leaving the screen.
                                                    getContactManager().putString("ACTIV_ROAMING_NUMBER", zangiRoamingNumber.getRoamingNumber());
                                                    goBack();
                                                } else {
                                                    hideKeyboard(countryCodeField);
                                                    showAlertDialog(R.string.wrong_adding_roaming);
                                                    goBack();
                                                }
                                            } else {
                                                hideKeyboard(countryCodeField);
                                                showAlertDialog(R.string.wrong_adding_roaming);
                                                goBack();
                                            }
                                        }
                                    }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
                                } else {
                                    hideKeyboard(countryCodeField);
                                    showAlertDialog(R.string.wrong_adding_roaming);
                                    goBack();
                                }
                            } else {
                                hideKeyboard(countryCodeField);
                                showAlertDialog(R.string.wrong_adding_roaming);
                                goBack();
                            }
                        }
                    }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
                } else {
                    showMessageRes(R.string.invalid_number_new);
                }
            } else {
                showMessageRes(R.string.not_connected);
            }
        } else {
            showMessageRes(R.string.invalid_number_new);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(logTag6, "onActivityResult");
        if (requestCode == 1915 && resultCode == Activity.RESULT_OK) {
            // A picked country wins over the server auto-fill, so the pending callback is
            // disabled.
            shouldLoadCountry = false;
            // If the picker returned no country object, the country is looked up from the ISO
            // saved in preferences under "ACTIVE_COUNTRY_ISO".
            Country country = (Country) data.getSerializableExtra("com.simusamobi.voip.active_country_new");
            if (country == null) {
                String countryISO = getPreferences().getString("ACTIVE_COUNTRY_ISO", "");
                country = ZangiApplication.getInstance().getZangiCommonStorageService().getConversation(countryISO);
            }
            // code is false, so the code field is rewritten from the chosen country.
            updateCountry(country, false);
        }
    }
}

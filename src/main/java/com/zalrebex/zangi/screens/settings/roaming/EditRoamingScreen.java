/*
 * Lets the user change an existing roaming number while the country stays fixed. Each time the
 * screen resumes, onResume fills the country name, calling code and number from the preference
 * keys putCountry, putZipCode and putNumber, which replaces any text typed before the screen was
 * paused. The continue button validates the input and sends the concatenated number with the
 * stored country ISO to the server in the background. On an OK reply the screen goes back; any
 * other reply shows an error dialog. No activation request is made here.
 */
package com.zalrebex.zangi.screens.settings.roaming;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.io.IOException;

public class EditRoamingScreen extends BaseScreenFragment {

    private static final String TAG = EditRoamingScreen.class.getCanonicalName();

    private TextView countryNameView;
    private EditText countryCodeView;
    private EditText userIdView;
    private AppCompatButton continueButton;

    /**
     * Passes this screen's tag and its EDITROAMING screen type to the base fragment at
     * construction time.
     */
    public EditRoamingScreen() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.EDITROAMING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_edit_roaming, container, false);
        countryNameView = (TextView) view.findViewById(R.id.country_name);
        countryCodeView = (EditText) view.findViewById(R.id.country_code);
        ViewUtils.styleTextView(countryNameView);
        userIdView = (EditText) view.findViewById(R.id.user_id);
        // Enables continue only while the number field has at least one character.
        userIdView.addTextChangedListener(inputWatcher);
        continueButton = (AppCompatButton)view.findViewById(R.id.continue_btn);
        ViewUtils.setButtonColors(continueButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
        userIdView.addTextChangedListener(inputWatcher);
        // Posted so the keyboard is requested after the field is attached and laid out.
        userIdView.post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(userIdView);
            }
        });
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    private void onClose() {
        // Hides the soft keyboard before validation, so dialogs are not covered by it.
        getCount2();
        if (userIdView.getText().length() == 0) {
            showAlertDialog(R.string.enter_phone_number);
            return;
        } else {
            String number = userIdView.getText().toString();
            String coCode = countryCodeView.getText().toString();
            // The country ISO is read from preferences, not from the screen. A fixed default is
            // used when the key is absent.
            String countryFromRoaming = getPreferences().getString("putCountry", "222222");
            String countryCode = coCode;
            String phoneNumber = "+" + countryCode + number;
            String coNumber = PhoneNumbers.toNumberWithoutPlus(phoneNumber, countryCode, false);
            // Rejects a number that fails the format check, a number that cannot be normalised, or
            // a code plus number of nine characters or fewer. For example, "1" with "12345678" is
            // 9 characters and is rejected, while "44" with "12345678" is 10 characters and passes
            // this length test.
            if (!DimenUtils.isValidNumber(number) || coNumber == null || (countryCode + number).length() <= 9) {
                showErrorDialog(R.string.invalid_number, null);
            } else {
                final String roamingNumber = countryCode + number;
                final ZangiRoamingNumber zangiRoamingNumber = new ZangiRoamingNumber();
                zangiRoamingNumber.setRoamingNumber(roamingNumber);
                zangiRoamingNumber.setCountryName(countryFromRoaming);
                new AsyncTask<Void, Integer, ServiceResult<String>>() {
                    @Override
                    protected ServiceResult<String> doInBackground(Void... voids) {
                        return sendRoamingNumber(voids);
                    }

                    @Override
                    protected void onPostExecute(ServiceResult<String> result) {
                        handleResult(result);
                    }

                    protected ServiceResult<String> sendRoamingNumber(Void... voids) {
                        try {
                            return ZangiHttpService.getInstance().editRoamingNumber(zangiRoamingNumber, false);
                        } catch (IOException e) {
                            Logger.error(TAG, e.getMessage(), e);
                        }
                        return null;
                    }

                    protected void handleResult(ServiceResult<String> result) {
                        super.onPostExecute(result);
                        // The request can finish after the fragment is detached. Showing a dialog
                        // or calling goBack then would need an activity that is gone.
                        if (getActivity() == null) { // the user has left the screen
                            return;
                        }
                        if (result != null) {
                            if ("OK".equalsIgnoreCase(result.getBody())) {
                                goBack();
                            } else {
                                // Passing a screen class makes the dialog's OK button call goBack.
                                showErrorDialog(R.string.wrong_adding_roaming, RoamingNumbersScreen.class);
                            }
                        } else {
                            showErrorDialog(R.string.wrong_adding_roaming, RoamingNumbersScreen.class);
                        }
                    }

                    ;
                }.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
            }
        }
    }

    /**
     * Non-cancelable alert. Its OK button calls goBack only when targetScreen is non-null; the
     * class itself is used only as that flag, and with null the dialog just closes.
     */
    protected void showErrorDialog(int msgId, final Class<?> targetScreen) {
        AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.createBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.titel_zangi);
        alertDialogBuilder.setMessage(msgId);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (targetScreen != null) {
                    goBack();
                }
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The width is applied after show(), once the dialog window exists.
        alertDialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String username = userIdView.getText().toString();
            continueButton.setEnabled(username.length() >= 1);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each key falls back to a fixed default string when it is missing from preferences.
        String number = getPreferences().getString("putNumber", "11111");
        String countryIso2 = getPreferences().getString("putCountry", "222222");
        String zipCode = getPreferences().getString("putZipCode", "333333");
        Country country = ZangiApplication.getInstance().getZangiCommonStorageService().getConversation(countryIso2);
        String countryName = country.getName();
        countryNameView.setText(countryName);
        // The stored code is formatted for display, and onClose reads this formatted text back as
        // the country code.
        String formattedCode = DimenUtils.formatCountryCode(zipCode);
        String coCode = formattedCode;
        countryCodeView.setText(coCode);
        userIdView.setText(number);
    }

    /**
     * Hides the soft keyboard attached to the number field's window.
     */
    private void getCount2() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean i = imm.isFullscreenMode();
        imm.hideSoftInputFromWindow(userIdView.getWindowToken(), 0);
        boolean ii = imm.isFullscreenMode();
    }
}

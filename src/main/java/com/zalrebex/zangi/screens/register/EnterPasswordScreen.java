/*
 * Collects the user's password during registration, checks it locally and hands it to the hosting
 * registration activity, which then shows the next step. Typing enables the continue button once
 * six characters are entered. Both the button and the keyboard's done action lead to
 * submitPassword, which stores the password on the host and advances on success. The
 * forgot-password link and the invalid-password dialog both lead to onClose, which picks a reset
 * step from the host's manual-password mode.
 */
package com.zalrebex.zangi.screens.register;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

public class EnterPasswordScreen extends BaseScreenFragment {
    private final String TAG = EnterPasswordScreen.class.getCanonicalName();
    /**
     * Every host call in this fragment goes through here. The cast fails if the fragment sits in
     * any other activity, and getActivity() is null while the fragment is detached.
     */
    public RegistrationHost onCreateContactRequested() {
        return (RegistrationActivity) getActivity();
    }

    public EnterPasswordScreen() {
        Logger.d(this.TAG, "Constructor");
    }

    private EditText passwordEditText;
    private View forgotPasswordButton;
    private AppCompatButton continueButton;
    /**
     * Enables continue only while the text has at least six characters: five characters disable
     * it, a sixth enables it. It uses continueButton, which onCreateView assigns before
     * registering this watcher.
     */
    TextWatcher passwordWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            boolean isEnable = false;
            if(s.length() >= 6) {
                isEnable = true;
            }
            continueButton.setEnabled(isEnable);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(this.TAG, "onCreateView");
        View view = inflater.inflate(R.layout.enter_password_screen,container,false);

        this.onCreateContactRequested().setTitle(R.string.title_enter_password);
        this.onCreateContactRequested().setToolbarVisibility(true);
        this.onCreateContactRequested().setBackIconVisibility(true);

        this.passwordEditText = (EditText)view.findViewById(R.id.password_edit_text);
        ViewUtils.styleEditText(this.passwordEditText);
        ViewUtils.configureEditText(this.passwordEditText);

        this.passwordEditText.setOnEditorActionListener(this.editorActionListener);

        this.continueButton = (AppCompatButton)view.findViewById(R.id.continue_btn);

        ViewUtils.setButtonColors((View)this.continueButton, this.getActivity(),R.color.app_main_color, R.color.app_main_color_transparent_50);
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.show_password_checkbox);

        // Starts the field masked. The checkbox listener below then shows or hides the text as the
        // box is checked or unchecked.
        ViewUtils.setPasswordVisible(this.passwordEditText, false);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewUtils.setPasswordVisible(passwordEditText, isChecked);
            }
        });

        this.passwordEditText.addTextChangedListener(passwordWatcher);
        forgotPasswordButton = (TextView)view.findViewById(R.id.forgot_password_btn);

        // Continue and the IME done action both end in submitPassword, so validation lives in one
        // place.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEditText.getText().toString();
                submitPassword(password);
            }
        });

        // The forgot link skips all validation and goes straight to the reset routing in onClose.
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this step focuses the password field with the
        // keyboard open again.
        this.showKeyboard(this.passwordEditText);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the title, hint and button text from resources so they match the new
        // configuration.
        super.onConfigurationChanged(newConfig);
        this.onCreateContactRequested().setTitle(R.string.title_enter_password);
        this.passwordEditText.setHint(this.getString(R.string.enter_your_password));
        this.continueButton.setText(this.getString(R.string.continue_txt));
    }

    private void onEditorDone(int actionResId) {
        // Acts only when the done action came from the password field itself. Done actions from
        // other views are ignored.
        if(actionResId == R.id.password_edit_text) {
            String password = this.passwordEditText.getText().toString();
            this.submitPassword(password);
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // 6 is the IME "done" action
            if(actionId == 6) {
                onEditorDone(v.getId());
                return true;
            } else {
                return false;
            }
        }
    };

    private final void submitPassword(String password) {
        // Checks run in this order, and the first failure wins. Without a network, even an empty
        // password gets the not-connected alert. A password containing a space gets a message
        // rather than a dialog. Passing all the checks stores the password and advances.
        if(!this.isNetworkAvailable()) {
            this.showAlertDialog(R.string.not_connected);
        } else if(password.isEmpty()) {
            this.showAlertDialog(R.string.please_enter_your_password);
        } else if(!DimenUtils.hasNoSpaces(password)) {
            this.showMessageRes(R.string.space_in_password);
        } else if(password.length() < 6) {
            DialogInterface.OnClickListener forgotPasswordListener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    EnterPasswordScreen screen = EnterPasswordScreen.this;
                    screen.onClose();
                }
            };

            DialogInterface.OnClickListener tryAgainListener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    EnterPasswordScreen screen = EnterPasswordScreen.this;
                    screen.showKeyboard((EditText)screen.passwordEditText);
                }
            };

            AlertDialogHelper.showTwoButtonDialog(this.getActivity(), R.string.invalid_passweord, R.string.password_not_correct, R.string.button_try_again, R.string.forgot_pass_btn, tryAgainListener, forgotPasswordListener, false);
        } else {
            // On success the password is stored and marked as user-entered. The next step is
            // CHECK_ID_AND_PASSWORD in manual-password mode and LOGIN_USER otherwise.
            this.hideKeyboard(this.passwordEditText);
            this.onCreateContactRequested().setPassword(password);
            this.onCreateContactRequested().setIsGeneratedPassword(false);
            RegistrationActivity.RegistrationStep id = this.onCreateContactRequested().isPasswordManuallyMode() ? RegistrationActivity.RegistrationStep.CHECK_ID_AND_PASSWORD: RegistrationActivity.RegistrationStep.LOGIN_USER;
            this.onCreateContactRequested().show(id);
        }
    }
    /**
     * Reset routing: manual-password mode goes to RESET_PASSWORD, otherwise to
     * CONFIRM_FORGOTTEN_PASSWORD. The switch itself is done by the host's show method.
     */
    private final void onClose() {
        if(this.onCreateContactRequested().isPasswordManuallyMode()) {
            this.onCreateContactRequested().show(RegistrationActivity.RegistrationStep.RESET_PASSWORD);
        } else {
            this.onCreateContactRequested().show(RegistrationActivity.RegistrationStep.CONFIRM_FORGOTTEN_PASSWORD);
        }

    }
}

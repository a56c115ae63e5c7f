/*
 * Runs the registration flow in one activity. Fragments call show() with a screen or step, and the
 * set* methods to store what the user entered. Number and pin screens go on the back stack under
 * their action's name, so goBackTo can return to them. A typed password is checked with the server
 * before the pin. A verified number saves the identity and leads to the permission screens and
 * then the profile screen. finishRegistration starts the engine and hands over to the home screen.
 * All entered values survive re-creation through the saved state.
 */
package com.zalrebex.zangi.screens.register;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.model.address.ContactAddress;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * The first screen a new user sees: hosts the registration screens (getting started, number, password, pin,
 * permissions) one after another, keeps what they enter, and once the number is verified saves the identity
 * and goes on to the home screen.
 */
public class RegistrationActivity extends AppCompatActivity implements RegistrationHost {

    /**
     * The canonical class name is used as the log tag.
     */
    private static final String TAG = RegistrationActivity.class.getCanonicalName();

    /** The screens and the steps that the registration screens ask for by show(). */
    public enum RegistrationAction {
        GETTING_STARTED,
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        GENERATE_PASSWORD,
        ENTER_PIN_SCREEN,
        HTTP_REGISTRATION_OK,
        AUTO_PIN_SUCCESS_SCREEN,
        STORAGE_PERMISSION_SCREEN,
        CONTACTS_PERMISSION_SCREEN,
        ADD_PROFILE_SCREEN
    }

    /** What the password screen asks for once a password is typed, or forgotten. */
    public enum RegistrationStep {
        CHECK_ID_AND_PASSWORD,
        LOGIN_USER,
        RESET_PASSWORD,
        CONFIRM_FORGOTTEN_PASSWORD
    }

    private Toolbar toolbar;
    /**
     * getUserID joins countryCode and userNumber, so both start empty rather than null.
     */
    private String countryCode = "";
    private String userNumber = "";
    private String countryIso = "";
    private String password = "";
    private boolean generatedPassword;
    private boolean autoPinSuccessful;
    // the pin screen shows again for a number whose pin it asked for already: it then only counts down
    private boolean newUser;
    /**
     * The user id the pin screen was last shown for; it sets newUser when the pin screen is shown
     * again.
     */
    private String pinRequestedFor = "";
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);
        toolbar = (Toolbar) findViewById(R.id.registration_toolbar);
        setSupportActionBar(toolbar);
        if (savedInstanceState != null) {
            countryCode = savedInstanceState.getString("countryCode", "");
            userNumber = savedInstanceState.getString("userNumber", "");
            countryIso = savedInstanceState.getString("countryIso", "");
            password = savedInstanceState.getString("password", "");
            generatedPassword = savedInstanceState.getBoolean("generatedPassword");
            newUser = savedInstanceState.getBoolean("newUser");
            pinRequestedFor = savedInstanceState.getString("pinRequestedFor", "");
            // On re-creation the fragment manager restores the shown screen, so it returns before
            // showing a first screen again.
            return;
        }
        boolean gettingStartedEnded = ZangiEngine.getInstance().getPreferencesService().getBoolean("GETTING_STARTED_IS_ENDED", false);
        // The getting-started screen is shown only while it is switched on in Constants and has
        // not yet been marked ended in the preferences.
        show(Constants.isGettingStartedEnabled && !gettingStartedEnded ? RegistrationAction.GETTING_STARTED : RegistrationAction.ENTER_USER_ID);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("countryCode", countryCode);
        outState.putString("userNumber", userNumber);
        outState.putString("countryIso", countryIso);
        outState.putString("password", password);
        outState.putBoolean("generatedPassword", generatedPassword);
        outState.putBoolean("newUser", newUser);
        outState.putString("pinRequestedFor", pinRequestedFor);
    }

    @Override
    public void show(RegistrationAction nextScreen) {
        Logger.d(TAG, "show " + nextScreen);
        switch (nextScreen) {
            case GETTING_STARTED:
                replace(new GettingStartedFragment(), null, false);
                break;
            case ENTER_USER_ID:
                // Clears every back stack entry so the number screen is the root and back from it
                // leaves the activity.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                replace(new RegistrationEnterUserIdFragment(), null, false);
                break;
            case ENTER_PASSWORD_SCREEN:
                // Named after the action so goBackTo(ENTER_PASSWORD_SCREEN) can pop back to this
                // entry.
                replace(new EnterPasswordScreen(), nextScreen, true);
                break;
            case GENERATE_PASSWORD:
                // A generated password skips the server check and goes straight to the pin screen.
                password = generatePassword();
                generatedPassword = true;
                show(RegistrationAction.ENTER_PIN_SCREEN);
                break;
            case ENTER_PIN_SCREEN:
                // Read before the update below: it is true only when the pin screen was already
                // shown for this same user id.
                newUser = getUserID().equals(pinRequestedFor);
                pinRequestedFor = getUserID();
                replace(new PinEntryFragment(), nextScreen, true);
                break;
            case HTTP_REGISTRATION_OK:
                saveIdentity();
                // After the identity is saved, the flow skips the contacts permission screen when
                // the permission is already granted.
                show(hasContactsPermission() ? RegistrationAction.ADD_PROFILE_SCREEN : RegistrationAction.CONTACTS_PERMISSION_SCREEN);
                break;
            case AUTO_PIN_SUCCESS_SCREEN:
                saveIdentity();
                showPermissionScreen(nextScreen);
                break;
            case STORAGE_PERMISSION_SCREEN:
            case CONTACTS_PERMISSION_SCREEN:
                showPermissionScreen(nextScreen);
                break;
            case ADD_PROFILE_SCREEN:
                replace(new AddProfileFragment(), null, false);
                break;
        }
    }

    /** The password screen's steps: a typed password is checked with the server, a forgotten one is replaced. */
    @Override
    public void show(RegistrationStep step) {
        Logger.d(TAG, "show " + step);
        switch (step) {
            case CHECK_ID_AND_PASSWORD:
            case LOGIN_USER:
                checkPassword();
                break;
            case RESET_PASSWORD:
            case CONFIRM_FORGOTTEN_PASSWORD:
                // Only OK replaces the password with a generated one; Cancel leaves the password
                // screen as it is.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.titel_zangi)
                        .setMessage(R.string.forgot_pass_btn)
                        .setPositiveButton(R.string.ok, (dialog, which) -> show(RegistrationAction.GENERATE_PASSWORD))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
        }
    }

    private void showPermissionScreen(RegistrationAction screen) {
        // the number is verified now: no way back to the number or the pin (onBackPressed). Popping them would
        // bring the number screen back for a moment and start its country lookup.
        RegistrationPermissionsFragment fragment = new RegistrationPermissionsFragment();
        Bundle args = new Bundle();
        args.putSerializable("reg_permisison_id", screen);
        fragment.setArguments(args);
        replace(fragment, null, false);
    }

    /**
     * Skipped once the activity is finishing, so late async callbacks do not commit to a dying
     * activity.
     */
    private void replace(Fragment fragment, RegistrationAction name, boolean addToBackStack) {
        if (isFinishing()) {
            return;
        }
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.registration_container, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(name == null ? null : name.name());
        }
        // State loss is allowed because show() can run from the checkPassword callback after
        // onSaveInstanceState.
        transaction.commitAllowingStateLoss();
    }

    private void checkPassword() {
        showProgress();
        // The id and password are read on the main thread before the worker starts, so later edits
        // do not change this request.
        final String userId = getUserID();
        final String typed = password;
        ZangiApplication.getMainExecutorService().execute(() -> {
            ServiceResult<LoginResultItem> result = ZangiHttpService.getInstance().registerUser(userId, typed,
                    ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal()));
            runOnUiThread(() -> {
                // The dialog is dismissed even when the activity is finishing, so it is not left
                // behind.
                hideProgress();
                if (isFinishing()) {
                    return;
                }
                // A null result counts as no connection; a failure shows the server's message, or
                // the wrong-password text when it has none.
                if (result == null) {
                    showMessage(getString(R.string.not_connected));
                } else if (!result.isOk()) {
                    showMessage(result.getMessage() != null ? result.getMessage() : getString(R.string.password_not_correct));
                } else {
                    show(RegistrationAction.ENTER_PIN_SCREEN);
                }
            });
        });
    }

    private void saveIdentity() {
        ContactAddress address = new ContactAddress();
        address.setAddress(getUserID());
        // Passes the user id, country code, country name and password to the messenger.
        ZangiEngine.getInstance().getMessenger().sendMessage(address, getUserID(), countryCode, getCountryName(), true, password);
        // The home screen reads this flag to know it was opened straight after a login.
        MainZangiActivity.getArguments().putBoolean("com.simusamobi.voip.fromLogin", true);
    }

    void finishRegistration() {
        ZangiEngine engine = ZangiEngine.getInstance();
        if (!engine.isStarted()) {
            engine.start();
        } else {
            // the engine started before there was an identity: the signalling logs in now, and the sticker
            // service puts its built-in pack in the user's storage, which exists now
            engine.getSignalingService().isActive();
            engine.getStickerService().isActive();
        }
        Intent intent = new Intent(this, MainZangiActivity.class);
        // CLEAR_TOP together with finish() keeps registration out of the task, so back from home
        // does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private boolean hasContactsPermission() {
        // Below Android 6 (API 23) permissions are granted at install, so the check counts as
        // passed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private static String generatePassword() {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        // SecureRandom makes the 12 characters unpredictable; 56 choices for each gives about 69
        // bits.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.titel_zangi).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    private void showProgress() {
        // Dismisses any earlier dialog first, so repeated checks never stack two dialogs.
        hideProgress();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_text_get_verify), true);
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.registration_container);
        // The password and pin entries stay under the permission screen, so the back stack is not
        // empty there; the type check closes the activity instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && !(shown instanceof RegistrationPermissionsFragment)) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void setTitle(int title) {
        toolbar.setTitle(title);
    }

    @Override
    public void setBackIconVisibility(boolean visible) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        }
    }

    @Override
    public void setToolbarVisibility(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean getSignInWithPassword() {
        // Both this and isPasswordManuallyMode return the same Constants flag.
        return Constants.isPasswordEnableInRegistration;
    }

    @Override
    public boolean isPasswordManuallyMode() {
        return Constants.isPasswordEnableInRegistration;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setIsGeneratedPassword(boolean isGeneratedPassword) {
        this.generatedPassword = isGeneratedPassword;
    }

    @Override
    public void setIsAutoPinSuccessful(boolean bool) {
        this.autoPinSuccessful = bool;
    }

    @Override
    public void setCountryIso(String iso) {
        // A null iso is stored as "", which getCountryName treats as no country.
        this.countryIso = iso == null ? "" : iso;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getUserNumber() {
        return userNumber;
    }

    @Override
    public String getCountryIso() {
        return countryIso;
    }

    @Override
    public String getCountryName() {
        // Names the country in the device's language, for example "FR" gives "France" on an
        // English device.
        return countryIso.isEmpty() ? "" : new Locale("", countryIso).getDisplayCountry();
    }

    @Override
    public String getUserID() {
        // Plain concatenation with no separator: code "33" and number "612345678" give
        // "33612345678".
        return countryCode + userNumber;
    }

    @Override
    public boolean isNewUser() {
        return newUser;
    }

    @Override
    public boolean goBackTo(RegistrationAction state) {
        FragmentManager fm = getSupportFragmentManager();
        if (state == RegistrationAction.ENTER_USER_ID) {
            // The number screen is never on the back stack, so going back to it pops every entry.
            return fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Flag 0 keeps the named entry and pops only those above it; this returns false when no
        // entry has that name.
        return fm.popBackStackImmediate(state.name(), 0);
    }

    @Override
    public void gettingStartedEnded() {
        // Saved before moving on, so onCreate goes straight to the number screen next time.
        ZangiEngine.getInstance().getPreferencesService().putBooleanAndCommit("GETTING_STARTED_IS_ENDED", true, true);
        show(RegistrationAction.ENTER_USER_ID);
    }
}

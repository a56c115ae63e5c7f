/*
 * Declares what registration screens need from their host activity: toolbar and title control,
 * navigation by action or by step, and getters and setters for the country, number, password and
 * flags collected across steps, which fragments reach by casting their activity.
 */
package com.zalrebex.zangi.screens.register;

public interface RegistrationHost {
    void setTitle(int title);
    void show(RegistrationActivity.RegistrationAction nextScreen);
    void show(RegistrationActivity.RegistrationStep step);
    void setBackIconVisibility(boolean visible);
    void setToolbarVisibility(boolean visible);
    boolean getSignInWithPassword();
    boolean isPasswordManuallyMode();

    void setCountryCode(String countryCode);
    void setUserNumber(String userNumber);
    void setPassword(String password);
    void setIsGeneratedPassword(boolean isGeneratedPassword);
    void setIsAutoPinSuccessful(boolean bool);
    void setCountryIso(String String);

    String getCountryCode();
    String getUserNumber();
    String getCountryIso();
    String getCountryName();
    String getUserID();
    boolean isNewUser();

    boolean goBackTo(RegistrationActivity.RegistrationAction state);

    void gettingStartedEnded();
}

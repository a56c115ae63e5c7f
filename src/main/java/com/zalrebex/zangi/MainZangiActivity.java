package com.zalrebex.zangi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.zangi.core.events.AppEventType;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;

import java.lang.ref.WeakReference;

/**
 * The launcher: opens the home screen when this device is registered ("isRegistred", kept by the registration
 * and cleared by logout), else the registration. It also keeps the arguments the screens share while the app runs.
 */
public class MainZangiActivity extends AppCompatActivity {

    // named, not linked: the two screens are started by their manifest names
    static final String HOME_ACTIVITY = "com.zalrebex.zangi.screens.HomeActivity";
    static final String REGISTRATION_ACTIVITY = "com.zalrebex.zangi.screens.register.RegistrationActivity";

    private static final Bundle arguments = new Bundle();
    private static WeakReference<MainZangiActivity> instance;

    public static boolean firstLogin = true;
    public static boolean actionHandled = false;

    public static Bundle getArguments() {
        return arguments;
    }

    public static MainZangiActivity getInstance() {
        return instance == null ? null : instance.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = new WeakReference<>(this);
        route();
    }

    private void route() {
        boolean registered = ZangiEngine.getInstance().getPreferencesService().getBoolean("isRegistred", false);
        Intent intent = new Intent().setClassName(this, registered ? HOME_ACTIVITY : REGISTRATION_ACTIVITY);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        if (registered) {
            // as the navigator opens it: a home screen that is up gets the extras (e.g. a chat to show) as a new intent
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        finish();
    }

    /** A registration that succeeds while the launcher is up goes on to the home screen. */
    public void actionRegistrationEvent(ZangiRegistrationEventArgs args) {
        if (args != null && args.getEventType() == AppEventType.REGISTRATION_OK && !actionHandled) {
            actionHandled = true;
            firstLogin = false;
            startActivity(new Intent().setClassName(this, HOME_ACTIVITY));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (getInstance() == this) {
            instance = null;
        }
        super.onDestroy();
    }
}

package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.AbstractZangiActivity;
import android.view.KeyEvent;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.PreferencesService;

/**
 * Base of the app's own screens. The foreground tracker counts these activities (by this class name) to tell
 * whether the app is in front. Keys go to processKeyDown, which the screens override. Its screens are the app's
 * AbstractZangiActivity (the fragments they host cast to it).
 */
public abstract class AppModeNotifierActivity extends AbstractZangiActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return processKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /** Back by default: the screen goes back; other keys are left to the framework. */
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    protected PreferencesService getConfigurationService() {
        return ZangiEngine.getInstance().getConfigurationService();
    }

    protected DatabaseService getStorageService() {
        return ZangiEngine.getInstance().getStorageService();
    }

    protected com.zalrebex.zangi.navigation.ScreenNavigator getScreenService() {
        return ZangiEngine.getInstance().getScreenService();
    }

    protected com.zalrebex.zangi.core.services.impl.RegistrationService getSignalingService() {
        return ZangiEngine.getInstance().getSignalingService();
    }

    protected com.zalrebex.zangi.core.services.impl.ContactsServiceImpl getContactService() {
        return ZangiEngine.getInstance().getContactService();
    }

    protected com.zalrebex.zangi.NotificationEngine getEngine() {
        return com.zalrebex.zangi.NotificationEngine.getInstance();
    }
}

package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.ContactsServiceImpl;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.MuteManager;
import com.zalrebex.zangi.core.services.impl.RecentCallService;
import com.zalrebex.zangi.core.services.impl.RegistrationServiceImpl;
import com.zalrebex.zangi.core.services.impl.SettingsStorageImpl;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;

/** Base of the app's screens: which screen it is, the services the screens use, toasts and the keyboard. */
public abstract class BaseScreenFragment extends Fragment {

    public enum ScreenType {
        ABOUT_CREDIT, ABOUT_T, BALANCE_FRAGMENT, DIALER_T, EDITROAMING, FREE_MINUTES_LIST, INCOMING_CALL, IN_CALL,
        MORE_T, MULTISELECT_LIST, OUTGOING_CALL, RATES_FRAGMENT, RATE_GET_FRAGMENT, ROAMING, R_SH_IN_INVITE,
        R_SH_IN_RATE, R_SH_IN_SHARE, SCREEN_BUSY, SHARED_MEDIA_FRAGMENT, SMILE_GRID, STICKERS_LIST, STICKERS_PREVIEW,
        STICKER_SHARE, TAB_CONTACTS, TAB_INFO_T, TAB_RECENT_T, THUMBNAIL_GALLERRY_FRAGMENT, USER_PROMOTIONS, VIDEO_CALL,
        VIDEO_THUMBNAIL_GALLERRY_FRAGMENT, ZNAGI_MESSAGE_DIALOG
    }

    private ScreenType screenType;
    private String screenTag;

    public void setCurrentScreen(ScreenType screenType) {
        this.screenType = screenType;
    }

    public ScreenType getCurrentScreen() {
        return screenType;
    }

    /** The screen's log tag (the screens pass their TAG here). */
    public void setPendingNumber(String tag) {
        this.screenTag = tag;
    }

    /** r7's Fragment has no getContext(): the screen's context is its activity. */
    public Context getContext() {
        return getActivity();
    }

    /** r7's Fragment has no child manager: nested screens go to the activity's manager, into views of this one. */
    public FragmentManager getChildFragmentManager() {
        return getFragmentManager();
    }

    /** The arguments the app's screens share (kept by the launcher). */
    public Bundle getActivityArguments() {
        return MainZangiActivity.getArguments();
    }

    public void hideKeyboard(View view) {
        Activity activity = getActivity();
        if (view == null || activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        Activity activity = getActivity();
        if (view == null || activity == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showCustomToastRes(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showCustomToast(Context context, String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static SettingsStorageImpl getPreferences() {
        return ZangiEngine.getInstance().getPreferencesService();
    }

    public static SettingsStorageImpl getSettings() {
        return getPreferences();
    }

    public static SettingsStorageImpl getContactManager() {
        return getPreferences();
    }

    public static ZangiServiceImpl getStorageService() {
        return ZangiEngine.getInstance().getStorageService();
    }

    public static MessagingService getChatService() {
        return ZangiEngine.getInstance().getMessagingService();
    }

    public ContactsServiceImpl getContactService() {
        return ZangiEngine.getInstance().getContactService();
    }

    public ContactsServiceImpl getContactImporter() {
        return getContactService();
    }

    public RecentCallService getRecentService() {
        return ZangiEngine.getInstance().getRecentService();
    }

    public MuteManager getConversationSettingsService() {
        return ZangiEngine.getInstance().getMuteService();
    }

    /** The asynchronous form of the HTTP service's calls: each runs off the main thread and answers a ServiceListener on it. */
    public RegistrationServiceImpl getCallbackService() {
        return ZangiEngine.getInstance().getMessenger();
    }

    public void showMessageRes(int resId) {
        showCustomToastRes(getActivity(), resId);
    }

    public void showAlertDialog(int resId) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.titel_zangi).setMessage(resId)
                .setPositiveButton(R.string.ok, null).show();
    }

    public boolean isNetworkAvailable() {
        Context context = getActivity() != null ? getActivity() : ZangiApplication.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Opens activityClass showing the screen fragmentClass (with the intent's extras), for a result to this screen. */
    public void startActivityForFragment(Class<? extends Fragment> fragmentClass, Class<? extends Activity> activityClass,
                                         Intent intent, int requestCode) {
        if (getActivity() == null) {
            return;
        }
        intent.setClass(getActivity(), activityClass);
        intent.putExtra(BaseFragmentActivity.FRAGMENT_NAME_EXTRA, fragmentClass);
        startActivityForResult(intent, requestCode);
    }

    /** The signed-in user's username (number), empty before registration. */
    public String getUsername() {
        return getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
    }

    public void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}

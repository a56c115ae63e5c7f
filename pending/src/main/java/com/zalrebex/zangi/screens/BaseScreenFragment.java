package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.ContactsServiceImpl;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.MuteManager;
import com.zalrebex.zangi.core.services.impl.RecentCallService;
import com.zalrebex.zangi.core.services.impl.SettingsStorageImpl;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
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

    public ZangiHttpService getCallbackService() {
        return ZangiHttpService.getInstance();
    }

    public com.zalrebex.zangi.core.services.impl.ProfileServiceImpl getProfileService() {
        return ZangiEngine.getInstance().getProfileService();
    }

    public void showMessageRes(int resId) {
        showCustomToastRes(getActivity(), resId);
    }

    public static com.zalrebex.zangi.navigation.ScreenNavigator getNavigator() {
        return ZangiEngine.getInstance().getNavigator();
    }

    public static com.zalrebex.zangi.navigation.ScreenNavigator getScreenService() {
        return ZangiEngine.getInstance().getScreenService();
    }

    /** Opens the chat with this number on the home screen (it reads the chat to open from the intent). */
    public void startConversation(String number, String displayName, com.zalrebex.zangi.core.model.contact.ZangiContact contact, boolean sms) {
        Context context = getActivity() != null ? getActivity() : com.zalrebex.zangi.ZangiApplication.getContext();
        android.content.Intent intent = new android.content.Intent();
        intent.setClassName(context, "com.zalrebex.zangi.screens.HomeActivity");
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.simusamobi.voip.NAVIGATION_TYPE", com.zalrebex.zangi.types.ActivityNavigation.SHOW_CHAT);
        intent.putExtra("com.simusamobi.voip.c_jid", number);
        context.startActivity(intent);
    }

    private static final String FONT_SCALE_KEY = "font_scale_size";
    private static final float[] FONT_SCALES = {0.85f, 1f, 1.15f, 1.3f};

    /** Lets the user pick the text size: kept in the settings and applied to the app's resources. */
    public void showFontScaleDialog() {
        final Activity activity = getActivity();
        if (activity == null) return;
        int selected = getSettings().getInt(FONT_SCALE_KEY, 1);
        java.util.List<com.zalrebex.zangi.items.LevelSettings> levels = new java.util.ArrayList<>();
        for (int i = 0; i < FONT_SCALES.length; i++) {
            levels.add(new com.zalrebex.zangi.items.LevelSettings(FONT_SCALES[i], i == selected));
        }
        new android.app.AlertDialog.Builder(activity)
                .setAdapter(new com.zalrebex.zangi.adapter.FontScaleSizeAdapter(levels, activity), (dialog, which) -> {
                    getSettings().putInt(FONT_SCALE_KEY, which);
                    android.content.res.Configuration configuration =
                            new android.content.res.Configuration(activity.getResources().getConfiguration());
                    configuration.fontScale = FONT_SCALES[which];
                    activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
                    activity.recreate();
                })
                .show();
    }

    // Shows the progress overlay while a call-back request is on its way
    public void startCallBackProgress(View progressLayout, View rootView, android.widget.ProgressBar progressBar) {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // Asks the server to call the user and the number back; false when it can't be asked (the caller then hides the
    // progress itself), else the progress hides when the answer comes
    public boolean makeCallBack(final String number, final View progressLayout, View rootView) {
        final Activity activity = getActivity();
        if (activity == null || number == null) {
            return false;
        }
        com.zalrebex.zangi.ZangiApplication.getMainExecutorService().execute(() -> {
            boolean ok;
            try {
                com.zalrebex.zangi.core.model.http.ServiceResult<String> result = getCallbackService().requestCallback(number, false);
                ok = result != null && result.isOk();
            } catch (java.io.IOException e) {
                ok = false;
            }
            final boolean requested = ok;
            com.zalrebex.zangi.ZangiApplication.getMainHandler().post(() -> {
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.GONE);
                }
                if (!requested) {
                    showCustomToastRes(activity, com.simusamobi.voip.R.string.not_connected_server_error);
                }
            });
        });
        return true;
    }
}

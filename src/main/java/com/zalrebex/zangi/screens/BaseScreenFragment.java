package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ChildFragments;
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

    /**
     * Created on first use. It is null before that and again after onDestroy.
     */
    private FragmentManager childFragmentManager;

    /** r7's Fragment has no child manager: the stand-in's, moved through this screen's states below. */
    public FragmentManager getChildFragmentManager() {
        if (childFragmentManager == null) {
            childFragmentManager = ChildFragments.create(this);
        }
        return childFragmentManager;
    }

    /** state: Fragment.ACTIVITY_CREATED 2, STOPPED 3, STARTED 4, RESUMED 5; 0 destroys them. */
    private void moveChildren(int state) {
        if (childFragmentManager != null) {
            ChildFragments.moveTo(childFragmentManager, state);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Children move only after this screen has reached the state itself.
        moveChildren(2);
    }

    @Override
    public void onStart() {
        super.onStart();
        moveChildren(4);
    }

    @Override
    public void onResume() {
        super.onResume();
        moveChildren(5);
    }

    @Override
    public void onPause() {
        // On the way down, children leave a state before this screen does, so they are never ahead
        // of it.
        moveChildren(4);
        super.onPause();
    }

    @Override
    public void onStop() {
        moveChildren(3);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        moveChildren(0);
        // Cleared so that a later getChildFragmentManager builds a fresh manager instead of
        // reusing a destroyed one.
        childFragmentManager = null;
        super.onDestroy();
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

    /** The settings kept in the database (quick chat, left-handed send, VoIP bypass, referral code, low bandwidth). */
    public static ZangiServiceImpl getContactManager() {
        return getStorageService();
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
        // A dialog shown on a finishing activity can fail to attach its window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.titel_zangi).setMessage(resId)
                .setPositiveButton(R.string.ok, null).show();
    }

    public boolean isNetworkAvailable() {
        // Falls back to the application context while the screen is detached.
        Context context = getActivity() != null ? getActivity() : ZangiApplication.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Requires a connected network, not just one that exists.
        return info != null && info.isConnected();
    }

    /** Opens activityClass showing the screen fragmentClass (with the intent's extras), for a result to this screen. */
    public void startActivityForFragment(Class<? extends Fragment> fragmentClass, Class<? extends Activity> activityClass,
                                         Intent intent, int requestCode) {
        if (getActivity() == null) {
            return;
        }
        // Changes the caller's intent in place: its target class and the fragment extra are set on
        // it. The intent must not be null.
        intent.setClass(getActivity(), activityClass);
        intent.putExtra(BaseFragmentActivity.FRAGMENT_NAME_EXTRA, fragmentClass);
        startActivityForResult(intent, requestCode);
    }

    /** The signed-in user's username (number), empty before registration. */
    public String getUsername() {
        // Must stay equal to Constants.IDENTITY_USERNAME.
        return getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
    }

    public void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public com.zalrebex.zangi.core.services.impl.ProfileServiceImpl getProfileService() {
        return ZangiEngine.getInstance().getProfileService();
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
        // SINGLE_TOP with CLEAR_TOP reuses a running home screen and gives it the intent through
        // onNewIntent. NEW_TASK is needed when starting from the application context.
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
        // The stored value is an index into FONT_SCALES, not a scale. The default 1 means 1f.
        int selected = getSettings().getInt(FONT_SCALE_KEY, 1);
        java.util.List<com.zalrebex.zangi.items.LevelSettings> levels = new java.util.ArrayList<>();
        for (int i = 0; i < FONT_SCALES.length; i++) {
            // Only the row at the stored index is marked. An index outside 0..3 marks none.
            levels.add(new com.zalrebex.zangi.items.LevelSettings(FONT_SCALES[i], i == selected));
        }
        new android.app.AlertDialog.Builder(activity)
                .setAdapter(new com.zalrebex.zangi.adapter.FontScaleSizeAdapter(levels, activity), (dialog, which) -> {
                    // which is the adapter position, so it indexes FONT_SCALES directly.
                    getSettings().putInt(FONT_SCALE_KEY, which);
                    android.content.res.Configuration configuration =
                            new android.content.res.Configuration(activity.getResources().getConfiguration());
                    configuration.fontScale = FONT_SCALES[which];
                    // the screens opened from now on are laid out with it (recreating Home would lose its tab title)
                    activity.getApplicationContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
                    activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
                })
                .show();
    }

    // ---- call screens ----

    public com.zalrebex.zangi.NotificationEngine getZangiApp() {
        return com.zalrebex.zangi.NotificationEngine.getInstance();
    }

    /** The signalling service (signed in, reconnect, ping). */
    public static com.zalrebex.zangi.core.services.impl.RegistrationService getSignInService() {
        return ZangiEngine.getInstance().getSignalingService();
    }

    public static com.zalrebex.zangi.core.services.impl.RegistrationService getSignallingService() {
        return getSignInService();
    }

    /** The call this screen shows: the one named in the activity's arguments, else the live one. */
    public com.zalrebex.zangi.core.signal.AvSession getCurrentCallSession() {
        Bundle args = getActivityArguments();
        String id = args != null ? args.getString("com.simusamobi.voip.AV_SESSION_ID") : null;
        // An id whose session is no longer found falls back to the live call.
        com.zalrebex.zangi.core.signal.AvSession session = id != null ? com.zalrebex.zangi.core.signal.AvSession.findSession(id) : null;
        return session != null ? session : com.zalrebex.zangi.core.signal.AvSession.getLiveSession();
    }

    /** Hangs up the call shown (true if it did); with none, the call screen closes. */
    public boolean hangUpCall() {
        com.zalrebex.zangi.core.signal.AvSession session = getCurrentCallSession();
        if (session != null) {
            return session.hangUp();
        }
        closeCall();
        return false;
    }

    /** The call screen closes when no call is left. */
    public void endCallIfNoSessions() {
        if (!com.zalrebex.zangi.core.signal.AvSession.hasLiveSession()) {
            closeCall();
        }
    }

    /** Ends the call and closes the call screen. */
    public void closeCall() {
        // The call activity's own closeCall is preferred. Without one, only the hosting activity
        // is finished.
        CallingFragmentActivity activity = CallingFragmentActivity.getInstance();
        if (activity != null) {
            activity.closeCall();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** Shrinks the text from the given size (px) until it fits the view's width on one line. */
    public void fitTextSize(android.widget.TextView view, float size) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // Before layout the width is 0, and the text size is left unchanged.
        if (width <= 0 || view.getText() == null) {
            return;
        }
        android.graphics.Paint paint = new android.graphics.Paint(view.getPaint());
        float textSize = size;
        paint.setTextSize(textSize);
        // Steps down 1 px at a time and stops at 8 px, even if the text is still too wide. For
        // example, 20 px text that fits at 15 px ends at 15 px. A start size of 8 or less is kept
        // as given.
        while (textSize > 8 && paint.measureText(view.getText().toString()) > width) {
            textSize -= 1;
            paint.setTextSize(textSize);
        }
        // Pixels, because size and measureText both work in px. setTextSize(float) alone would
        // read the number as sp.
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Shows the contact's (or number's) avatar, its photo behind the call screen and its name; size 0 takes a
     * default size. True when the number belongs to a known contact (its name is not the number).
     */
    public boolean loadContactAvatar(com.zalrebex.zangi.core.model.contact.ZangiContact contact, android.widget.ImageView avatar,
                                     android.widget.ImageView background, View backgroundLayer, android.widget.TextView nameView,
                                     String number, int size, boolean keepName) {
        // 0 or a negative size asks the loader for a 256 x 256 avatar.
        int side = size > 0 ? size : 256;
        kotlin.Triple<android.graphics.Bitmap, Boolean, String> result =
                com.zalrebex.zangi.AvatarManager.loadAvatar(contact, number, side, side, getContext());
        if (avatar != null) {
            avatar.setImageBitmap(result.getFirst());
        }
        // When the second value is false, the background keeps its previous image and only the
        // layer is hidden.
        if (background != null && result.getSecond()) {
            background.setImageBitmap(result.getFirst());
        }
        if (backgroundLayer != null) {
            backgroundLayer.setVisibility(result.getSecond() ? View.VISIBLE : View.GONE);
        }
        if (nameView != null && !keepName && result.getThird() != null) {
            nameView.setText(result.getThird());
        }
        // A null name counts as unknown unless a contact was passed.
        return contact != null || (result.getThird() != null && !result.getThird().equals(number));
    }

    /** Shows a short toast over this screen. */
    public void showToast(String text) {
        showCustomToast(getActivity(), text);
    }

    /**
     * One instance for the whole app. It is built on the application context so it outlives any
     * screen.
     */
    private static com.zalrebex.zangi.navigation.VoiceMessageManagerImpl recordService;

    /** The app's one voice-message recorder and player (the chat screen and its adapter share it). */
    public static synchronized com.zalrebex.zangi.navigation.VoiceMessageManagerImpl getRecordService() {
        // The getter is synchronized, so two first calls at once still create a single instance.
        if (recordService == null) {
            recordService = new com.zalrebex.zangi.navigation.VoiceMessageManagerImpl(com.zalrebex.zangi.ZangiApplication.getContext());
        }
        return recordService;
    }

    /** Closes this screen once its work is done. */
    public void closeScreen() {
        goBack();
    }

    /** Invites the given numbers (comma separated) by SMS, through the SMS invite screen. */
    public void inviteByNumbers(String numbers) {
        final Activity activity = getActivity();
        if (activity == null) return;
        // Only leading commas are removed. For example, ",,123,456" becomes "123,456", and null
        // becomes "".
        String list = numbers == null ? "" : numbers.replaceAll("^,+", "");
        android.content.Intent intent = new android.content.Intent(activity, SendSmsActivity.class);
        intent.putExtra("com.simusamobi.voip.NUMBERS_LIST_INVITE", list);
        activity.startActivity(intent);
    }

    // ---- call-back (the server calls the user and connects the number) ----

    /** Covers the screen with the progress while the call-back is asked for. */
    public void startCallBackProgress(View progressLayout, View screen, View progressBar) {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (screen != null) {
            screen.setEnabled(false);
        }
    }

    /** The progress goes and the screen takes touches again. */
    public void hideCallBackLayout(View progressLayout, View screen) {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
        if (screen != null) {
            screen.setEnabled(true);
        }
    }

    /** Asks the server for a call-back to the number; false if it cannot be asked (offline). */
    public boolean makeCallBack(final String number, final View progressLayout, final View screen) {
        // A null number gets the same offline message and sends no request.
        if (number == null || !ZangiEngine.getInstance().getNetworkService().isOnline()) {
            showMessageRes(com.simusamobi.voip.R.string.not_connected_system_error);
            return false;
        }
        // The HTTP request runs on the executor, not on the main thread.
        com.zalrebex.zangi.ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                com.zalrebex.zangi.core.model.http.ServiceResult<String> result = null;
                try {
                    result = com.zalrebex.zangi.core.services.impl.ZangiHttpService.getInstance().requestCallback(number, false);
                } catch (java.io.IOException e) {
                    com.zalrebex.zangi.core.util.Logger.error("BaseScreenFragment", "call-back request failed: " + e);
                }
                // An IOException leaves result null, which counts as failure.
                final boolean ok = result != null && result.isOk();
                Activity activity = getActivity();
                // If the screen is detached by the time the answer comes, the progress stays up
                // and no message is shown.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideCallBackLayout(progressLayout, screen);
                            if (!ok) {
                                showMessageRes(com.simusamobi.voip.R.string.not_connected_system_error);
                            }
                        }
                    });
                }
            }
        });
        // True means the request was started, not that it succeeded.
        return true;
    }

    /** Shows a full-size photo: a user's profile picture (key = the number it is stored under), or with isFile the
     *  file at that path; a profile without a full picture shows the contact's avatar. */
    public void loadUserFullPhoto(com.zalrebex.zangi.core.model.contact.ZangiContact contact, android.widget.ImageView view,
                                  String key, boolean isFile) {
        if (view == null || key == null) {
            return;
        }
        // For example, key "12345" gives PROFILE_PICTURE_DIR + "12345/image.png". With isFile the
        // key is the path itself.
        String path = isFile ? key : ZangiServiceImpl.PROFILE_PICTURE_DIR + key + "/image.png";
        try {
            if (new java.io.File(path).exists()) {
                view.setImageBitmap(com.zalrebex.zangi.core.util.ImageUtils.loadBitmapForDisplay(path, 0));
                return;
            }
        } catch (java.io.IOException e) {
            com.zalrebex.zangi.core.util.Logger.error("BaseScreenFragment", "full photo: " + e);
        }
        // Reached when the file is missing or could not be read. The avatar is used only when a
        // contact is given, and it leaves any name untouched.
        if (contact != null) {
            loadContactAvatar(contact, view, null, null, null, key, 0, true);
        }
    }

    /** Shares the invitation text and app link through a chooser (mail and the like); source names the screen. */
    public void sendInvitationEmail(Context context, String source) {
        if (context == null) return;
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite))
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sticker_invite_message_text)
                        + " " + context.getString(R.string.application_link));
        Intent chooser = Intent.createChooser(share, context.getString(R.string.invite));
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (android.content.ActivityNotFoundException e) {
            com.zalrebex.zangi.core.util.Logger.w(source, "no app to share the invitation with");
        }
    }
}

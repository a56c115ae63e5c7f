/*
 * Moves the app between screens. Each requested class is mapped to a host activity (HomeActivity,
 * EmptyActivity, ForwardMessageActivity, BaseFragmentActivity or CallingFragmentActivity) and
 * started from the application context with FLAG_ACTIVITY_NEW_TASK, and the class travels in the
 * "com.simusamobi.voip.FragmentName" extra. After the start, startActivityOfIf and startActivityOf
 * record the class name in a four-slot ring buffer. getString(i) reads the entry i steps back, and
 * back() uses it to reopen the earlier screen. The methods that open the gallery and the image
 * editor first go through PermissionHelper with request code 1007.
 */
package com.zalrebex.zangi.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TimingLogger;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.services.impl.BaseService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.voice.VoiceActivityHost;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.a.DestinationType;

public class ScreenNavigator extends BaseService implements VoiceActivityHost {
    private static final String TAG = ScreenNavigator.class.getCanonicalName();
    /**
     * The ring buffer holds four slots, and a null slot means that no screen has been recorded
     * there yet.
     */
    private String[] history = new String[]{null, null, null, null};
    /**
     * Holds -1 until the first screen is recorded, then the slot of the newest entry, always
     * within 0 to 3.
     */
    private int currentIndex = -1;

    @Override
    public boolean isActive() {
    	Logger.info(TAG, "starting...");
    	// Resets the history to its empty state, so getString returns "" for any index until a
    	// screen is recorded.
    	currentIndex = -1;
    	history = new String[]{null, null, null, null};
        return true;
    }

    @Override
    public boolean isConnected() {
    	Logger.info(TAG, "stopping...");
        return true;
    }

    @Override
    public boolean hasPermission() {
        // Delegates to restoreState with no bundle, so the call screen opens without extras.
        return restoreState(null);
    }

    @Override
    public boolean restoreState(Bundle savedInstanceState) {
        Intent intent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);

        try {
            // NEW_TASK is needed because the activity is started from the application context
            // rather than an Activity; CLEAR_TOP removes any activities stacked above an existing
            // call screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Logger.d(TAG, "!!!!!showCallScreen ");
            if (savedInstanceState != null) {
                intent.putExtras(savedInstanceState);
            }
            ZangiApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            // Any failure while starting the activity is logged and reported as false instead of
            // being thrown.
            Logger.error(TAG, e.getMessage(), e);
            return false;
        }

        return true;
    }

    @Override
    public boolean isActivityVisible(Class<?> clazz) {
        Intent intent = new Intent(ZangiApplication.getContext(), BaseFragmentActivity.class);
        // This intent has no extras, so startActivityOfIf passes on only the class name and the
        // default flags.
        return startActivityOfIf(clazz, intent, null, false);
    }

    @Override
    public boolean hasExtra(String FRAGMENT_NAME_EXTRA) {
        Intent intent = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
        try {
            // The string is resolved as a fully qualified class name; a name that resolves to no
            // class is logged and gives false.
            Class<?> fragmentClass = Class.forName(FRAGMENT_NAME_EXTRA);
            return startActivityOfIf(fragmentClass, intent, null, false);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }

    @Override
    public boolean startActivityWithBundle(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class);
        intent.putExtras(bundle);
        return startActivityOfIf(clazz, intent, null, false);
    }

    @Override
    public boolean startActivityOfIf(Class<?> clazz, Intent intent, Activity oldActivity, Boolean addDisallowKillFlag) {
        // TimingLogger writes its splits only when its tag is enabled for VERBOSE logging, so
        // dumpToLog is usually silent.
        TimingLogger logger = new TimingLogger("AAA", "pf -> showFragment");
        logger.addSplit("A");
        Logger.d(TAG, "!!!!! Showing " + clazz);
        Logger.d(TAG, "Current Screen!!!!!" + getString(0));
        Intent intent1;
        Context context = ZangiApplication.getContext();
        if (clazz.equals(HomeActivity.class)) {
            intent1 = new Intent(context, HomeActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (BaseFragmentActivity.sInstance != null && HomeActivity.getInstance() != null) {
                Logger.d(TAG, "BaseActivity finished!!!!!");
            }
        } else {
            // A conversation opens in EmptyActivity as SINGLE_TOP, which reuses an instance
            // already on top; PREVIOUS_IS_TOP is added only while a CallingFragmentActivity
            // instance exists.
            if (clazz.equals(ConversationFragment.class)) {
                logger.addSplit("B");
                intent1 = new Intent(context, EmptyActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (CallingFragmentActivity.getInstance() != null) {
                    intent1.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                }
            } else if (clazz.equals(MessageForwardFragment.class)) {
                intent1 = new Intent(context, ForwardMessageActivity.class);
            } else {
                intent1 = new Intent(context, BaseFragmentActivity.class);
            }
        }
        // The caller's extras and flags carry over only when extras exist.
        if (intent.getExtras() != null) {
            intent1.putExtras(intent.getExtras());
            intent1.addFlags(intent.getFlags());
            // Bundle.getInt gives 0 when zangiActionExtra is absent, so the new intent always
            // carries an int value for that key, even when the caller set none.
            intent1.putExtra(Constants.zangiActionExtra, intent.getExtras().getInt(Constants.zangiActionExtra));
        }

        Logger.d(TAG, "Show fragment!!!!!" + clazz.getCanonicalName());
        intent1.putExtra("com.simusamobi.voip.FragmentName", clazz);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ZangiApplication.getContext().startActivity(intent1);
        // The screen is recorded as soon as the start is requested, before the activity actually
        // appears.
        recordScreen(clazz.getCanonicalName());
        logger.dumpToLog();
        return true;
    }

    @Override
    public boolean startActivityOf(Class<?> clazz, Intent intent, Activity oldActivity) {
        Intent intent1;
        Context context = ZangiApplication.getContext();
        if (clazz.equals(HomeActivity.class)) {
            intent1 = new Intent(context, HomeActivity.class);
        } else if (clazz.equals(ConversationFragment.class)) {
            // Conversations are opened through ConversationManager instead of an activity started
            // here, but they are still recorded in the history.
            ConversationManager.INSTANCE.openFromIntent(intent, null, null);
            recordScreen(clazz.getCanonicalName());
            return true;
        } else {
            intent1 = new Intent(context, BaseFragmentActivity.class);
        }

        if (intent.getExtras() != null) {
            intent1.putExtras(intent.getExtras());
            intent1.addFlags(intent.getFlags());
        }
        // Unlike startActivityOfIf, this path adds no SINGLE_TOP or CLEAR_TOP flags, so
        // HomeActivity and BaseFragmentActivity are launched with only the caller's flags and
        // NEW_TASK.
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.putExtra("com.simusamobi.voip.FragmentName", clazz);

        Logger.d(TAG, "Show fragment!!!!!" + clazz.getCanonicalName());
        ZangiApplication.getContext().startActivity(intent1);

        recordScreen(clazz.getCanonicalName());
        return true;
    }

    @Override
    public void runWhenReady(Runnable action) {
        if (NotificationEngine.getInstance().getMainActivity() != null) {
            // The action runs on the main activity's UI thread; without a main activity it is
            // logged and dropped.
            NotificationEngine.getInstance().getMainActivity().runOnUiThread(action);
        } else {
            Logger.error(this.getClass().getCanonicalName(), "No Main activity");
        }
    }

    // Keeps the last few screen names in a ring buffer, skipping repeats of the current one.
    public void recordScreen(String currentName) {
        // A name equal to the current entry is not stored again, so opening the same screen twice
        // in a row takes one slot.
        if (!getString(0).equals(currentName)) {
            // Worked example: from -1, the first name goes to slot 0. After four names the index
            // is 3, and the fifth pre-increments it to 4, is stored at 4 % 4 = 0 over the oldest
            // entry, and leaves the index at 0.
            history[(++currentIndex) % history.length] = currentName;
            currentIndex %= history.length;
        }
    }

    @Override
    public String getString(int i) {
    	if (i > 0) {
    		if (currentIndex >= 0) {
                // Adding the length before the second modulo wraps negative values: with the index
                // at 0 and i = 1, (-1 % 4 + 4) % 4 = 3, which is the slot written just before slot
                // 0.
                String entry = history[((currentIndex - i) % history.length + history.length) % history.length];
                return entry != null ? entry : "";
            } else {
                return "";
            }
    	}
    	
        if (currentIndex < 0)
            return "";
        // For i = 0 this returns the newest entry, which recordScreen compares against before it
        // stores a name.
        return history[currentIndex - i];
    }

    @Override
    public void openGalleryWithOptions(final Activity activity, final DestinationType destinationType, final Bundle options) {
        // When checkPermission returns true, the gallery starts at once; the callback starts it
        // later only if it reports that access was granted.
        if (PermissionHelper.checkPermission(NotificationEngine.getInstance().getMainActivity(), 1007, true, (permissions, granted) -> {
            if (granted) {
                activity.startActivity(buildGalleryIntent(activity, destinationType, options));
            }
        })) {
            activity.startActivity(buildGalleryIntent(activity, destinationType, options));
        }
    }

    @Override
    public void startActivity2(final Activity activity, final Bundle bundle) {
        if (PermissionHelper.checkPermission(NotificationEngine.getInstance().getMainActivity(), 1007, true, (permissions, granted) -> {
            if (granted) {
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                activity.startActivity(intent);
            }
        })) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            activity.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(final Activity activity, final int requestCode, final Bundle bundle) {
        // Uses the same permission gate as startActivity2, but starts the editor for a result so
        // that requestCode comes back to the calling activity.
        if (PermissionHelper.checkPermission(NotificationEngine.getInstance().getMainActivity(), 1007, true, (permissions, granted) -> {
            if (granted) {
                Intent intent = new Intent(activity, ZangiImageEditActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }

                activity.startActivityForResult(intent, requestCode);
            }
        })) {
            Intent intent = new Intent(activity, ZangiImageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void openGallery(Activity activity, DestinationType type, int requestCode, Bundle options) {
        Intent intent = buildGalleryIntent(activity, type, options);
        // A null intent means the permission check failed, and nothing is started.
        if (intent == null) return;
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void openGalleryFromFragment(Fragment fragmen, DestinationType type, int requestCode, Bundle options) {
        Activity activity = fragmen.getActivity();
        Intent intent = buildGalleryIntent(activity, type, options);
        if (intent == null) return;
        // Starting from the fragment delivers the result to that fragment's onActivityResult
        // rather than to its activity's.
        fragmen.startActivityForResult(intent, requestCode);
    }

    private Intent buildGalleryIntent(Activity activity, DestinationType type, Bundle options) {
        // The check passes no callback, so when permission is missing it simply returns null.
        if (PermissionHelper.checkPermission(NotificationEngine.getInstance().getMainActivity(), 1007, true, null)) {
            Intent intent = new Intent(activity, ZangiFileGalleryActivity.class);
            intent.putExtra("DESTINATION_ENUM_KEY", type);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (options != null) {
                // The options are merged after the destination key, so a DESTINATION_ENUM_KEY
                // entry in the options replaces the type argument.
                intent.putExtras(options);
            }
            return intent;
        }
        return null;
    }

    /** Goes back to the call in progress when one runs (HomeActivity's callers), else to the screen shown before the current one. */
    public boolean back() {
        if (AvSession.hasLiveSession()) return showCallScreen();
        // An empty string means that no earlier screen is recorded, and nothing is opened.
        String previous = getString(1);
        // Reopening the earlier screen records it again as a new entry instead of rewinding the
        // buffer. With [A, B] and B current, back opens A and gives [A, B, A], so the next back
        // returns to B.
        return previous != null && !previous.isEmpty() && hasExtra(previous);
    }

    /** Opens the call screen (CallingFragmentActivity), with the session's arguments when given. */
    public boolean showCallScreen() {
        // Goes through hasPermission to restoreState(null), so the call screen opens without
        // arguments.
        return hasPermission();
    }

    public boolean showCallScreen(Bundle args) {
        return restoreState(args);
    }
}

package com.zalrebex.zangi.core.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions by the app's request codes: 1001 calls (microphone, phone), 1009 video calls (and the camera), 1002 and 1011 camera,
 * 1006 contacts, 1007 storage (media), 1008 phone state, 1010 writing contacts, 1012 voice recording,
 * 1013 nearby Wi-Fi peers. The check methods answer whether all are granted now; when asked to request and an
 * Activity is at hand, they ask the user and give the answer to the callback (through a headless fragment).
 */
public final class PermissionHelper {
    private static final String TAG = PermissionHelper.class.getSimpleName();
    private static final String FRAGMENT_TAG = "com.zalrebex.zangi.permissions";

    /** The answer: each permission with whether it is granted, and whether all are. */
    public interface PermissionCallback {
        void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean isAllGranted);
    }

    private PermissionHelper() {
    }

    /**
     * Permission set of each request code. An unknown code gets an empty array, which granted()
     * passes, so checkPermission answers true without asking.
     */
    static String[] permissionsFor(int code) {
        switch (code) {
            case 1001:
                return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
            case 1009:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
            case 1002:
            case 1011:
                return new String[]{Manifest.permission.CAMERA};
            case 1006:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case 1007:
                // From API 33 on, media reads need the three per-type permissions. Older systems
                // ask for external storage read and write instead.
                if (Build.VERSION.SDK_INT >= 33) {
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
                }
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 1008:
                return new String[]{Manifest.permission.READ_PHONE_STATE};
            case 1010:
                return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            case 1012:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case 1013:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            default:
                Logger.w(TAG, "unknown permission request code ", code);
                return new String[0];
        }
    }

    /**
     * All of the permissions must be granted. A single one missing makes the answer false.
     */
    private static boolean granted(Context context, String[] permissions) {
        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. An application or service context
     * gives null, and then no request is made.
     */
    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Whether the permissions of code are granted; if not and request is set, asks the user (answer to callback). */
    public static boolean checkPermission(Context context, int code, boolean request, PermissionCallback callback) {
        if (context == null) return false;
        String[] permissions = permissionsFor(code);
        if (granted(context, permissions)) return true;
        Activity activity = activityOf(context);
        if (request && activity != null && !activity.isFinishing()) {
            // a worker thread (ImageUtils.ensureDirectories) asks too: the request is made on the main thread
            activity.runOnUiThread(() -> RequestFragment.request(activity, code, permissions, callback));
        }
        // Still false when a request was sent. The user's answer arrives only through the
        // callback.
        return false;
    }

    public static boolean checkPermissions(Context context, int code, boolean request, PermissionCallback callback) {
        return checkPermission(context, code, request, callback);
    }

    public static boolean hasPermission(Context context, int code, boolean request, PermissionCallback callback) {
        return checkPermission(context, code, request, callback);
    }

    public static boolean requestPermission(Context context, int code, boolean request, PermissionCallback callback) {
        return checkPermission(context, code, request, callback);
    }

    public static boolean requestPermissions(Context context, int code, boolean request, PermissionCallback callback) {
        return checkPermission(context, code, request, callback);
    }

    public static boolean checkPermissionOrRequest(Context context, int code, PermissionCallback callback) {
        return checkPermission(context, code, true, callback);
    }

    /** A headless fragment that asks for permissions and hands the answer to the waiting callbacks. */
    public static class RequestFragment extends Fragment {
        private final List<Integer> codes = new ArrayList<>();
        private final List<PermissionCallback> callbacks = new ArrayList<>();

        static void request(Activity activity, int code, String[] permissions, PermissionCallback callback) {
            FragmentManager fm = activity.getFragmentManager();
            // One fragment per activity is shared by every pending request.
            // executePendingTransactions attaches a new one before requestPermissions is called on
            // it.
            RequestFragment f = (RequestFragment) fm.findFragmentByTag(FRAGMENT_TAG);
            if (f == null) {
                f = new RequestFragment();
                fm.beginTransaction().add(f, FRAGMENT_TAG).commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
            // codes and callbacks are parallel lists. Index i of one belongs to index i of the
            // other.
            f.codes.add(code);
            f.callbacks.add(callback);
            f.requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            ArrayList<Pair<String, Boolean>> answer = new ArrayList<>();
            // An empty permissions array, as after a cancelled request, counts as not all granted.
            // A missing grant result counts as denied.
            boolean all = permissions.length > 0;
            for (int i = 0; i < permissions.length; i++) {
                boolean ok = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                answer.add(new Pair<>(permissions[i], ok));
                all &= ok;
            }
            // Walks backwards so removing an entry does not shift entries not yet visited. Every
            // callback waiting on this code gets the same answer.
            for (int i = codes.size() - 1; i >= 0; i--) {
                if (codes.get(i) != requestCode) continue;
                codes.remove(i);
                PermissionCallback cb = callbacks.remove(i);
                if (cb != null) cb.onResult(answer, all);
            }
        }
    }
}

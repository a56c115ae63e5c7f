package com.zalrebex.zangi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import backend.Backend;
import com.zalrebex.zangi.ZangiApplication;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device the run command and the tests drive the app on: starts it from its launcher in Robolectric, keeps its
 * activity stack as the system would (starting what the app starts, dropping what it finishes), and does what a user
 * does on it: tap, type, answer a permission request, open a notification, let time pass. It does the host's part
 * only: the app's own classes do the rest.
 */
public class Device {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final PrintStream out = System.out;
    private Intent permissionRequest;

    static {
        System.setProperty("java.vm.name", "Dalvik"); // as on a device: Retrofit answers on the main thread
    }

    /** Starts the app from its launcher. */
    public Device() {
        // the device plays every sound the app gives it (tones, ringtones) for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        try {
            start(Class.forName(found.get(0).activityInfo.name), launch);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new user goes through registration with this national number (country +1) and the PIN the backend texts. */
    public Device register(Backend backend, String number) {
        for (int i = 0; i < 4; i++) tap("next_button_id");
        type("user_id", number);
        tap("continue_btn");
        tap("button1");
        pass(2000);
        type("pin_code", backend.lastPin("1" + number));
        pass(3000);
        tap("continue_btn");
        allow();
        pass(3000);
        return this;
    }

    /** A touch goes to the innermost clickable view under the finger, or to the list row it is in. */
    public void tap(String key) {
        View v = find(key);
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        settle();
    }

    public void type(String id, String text) {
        ((TextView) find(id)).setText(text);
        settle();
    }

    public void back() {
        current().onBackPressed();
        settle();
    }

    /** Taps the home screen's n-th tab. */
    public void tab(int n) {
        ((ViewGroup) ((ViewGroup) find("tab_layout")).getChildAt(0)).getChildAt(n).performClick();
        settle();
    }

    /** Waits (real time, the looper's clock stands) until the app's other threads have made it true, or 10 s. */
    public boolean until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            settle();
        }
        return condition.getAsBoolean();
    }

    /** The text the view with that id shows. */
    public String text(String id) {
        return label(find(id));
    }

    /** Whether a visible view has that id or text. */
    public boolean shows(String key) {
        return find(root(), key) != null;
    }

    public Activity current() {
        return stack.peek().get();
    }

    private void start(Class<?> cls, Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) cls;
        stack.push(Robolectric.buildActivity(c, intent).setup());
        settle();
    }

    /** The intent as the system hands it to the activity it starts: through a Parcel, so its extras are copies. */
    private static Intent delivered(Intent intent) {
        Parcel p = Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(p);
            copy.setExtrasClassLoader(Device.class.getClassLoader());
            return copy;
        } finally {
            p.recycle();
        }
    }

    /** Runs what is due on the main looper, starts what the app started and drops what it finished. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            awaitBackground();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent sent = next == null ? null : delivered(next); // before the screen that sent it goes
            while (!stack.isEmpty() && (current().isFinishing() || current().isDestroyed())) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                permissionRequest = next;
                continue;
            }
            if (next == null || next.getComponent() == null) return;
            if (reuse(next)) continue;
            try {
                if (!stack.isEmpty()) stack.peek().pause().stop();
                start(Class.forName(next.getComponent().getClassName()), sent);
            } catch (ClassNotFoundException e) {
                out.println("! no activity " + next.getComponent());
            }
        }
    }

    /** CLEAR_TOP with SINGLE_TOP: the activities above one of that class go and it gets the intent. */
    private boolean reuse(Intent next) {
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        if ((next.getFlags() & top) != top) return false;
        boolean found = stack.stream().anyMatch(c -> c.get().getClass().getName().equals(next.getComponent().getClassName()));
        if (!found) return false;
        boolean covered = false;
        while (!current().getClass().getName().equals(next.getComponent().getClassName())) {
            stack.pop().pause().stop().destroy();
            covered = true;
        }
        stack.peek().newIntent(next);
        if (covered) stack.peek().restart().resume();
        return true;
    }

    /** Lets that much time pass, on the looper's clock and the real one (the app's timers and threads run meanwhile). */
    public void pass(long millis) {
        // in 100 ms steps, so that what the app's threads start on the way runs in that time too; the real time is
        // capped at 3 s, enough for the app's timers (2 s)
        long steps = Math.max(1, millis / 100);
        long realPerStep = Math.min(millis, 3000) / steps;
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / steps));
            try {
                Thread.sleep(realPerStep);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            awaitBackground(200);
        }
        settle();
    }

    /**
     * Runs the main looper until the app's background work (its executor, AsyncTasks) is done and handed back, as
     * on a device where the user is slower than it.
     */
    private static void awaitBackground() {
        awaitBackground(10_000);
    }

    private static void awaitBackground(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy(ZangiApplication.getMainTaskExecutor()) && !busy(AsyncTask.THREAD_POOL_EXECUTOR) && !httpCallsRunning()) break;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OkHttp names its dispatcher thread after the URL while a call runs (Retrofit's calls: the rates). */
    private static boolean httpCallsRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"));
    }

    private static boolean busy(Executor executor) {
        return executor instanceof ThreadPoolExecutor && ((ThreadPoolExecutor) executor).getActiveCount() > 0;
    }

    /** The user answers the last permission request with "Allow". */
    public void allow() {
        if (permissionRequest == null) throw new IllegalStateException("no permission was asked for");
        String[] names = permissionRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]);
        shadowOf(current()).receiveResult(permissionRequest, Activity.RESULT_OK, answer);
        permissionRequest = null;
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return current().getWindow().getDecorView();
    }

    private View find(String key) {
        until(() -> find(root(), key) != null); // what the app's threads are still bringing up
        View v = find(root(), key);
        if (v == null) throw new IllegalArgumentException("no view " + key);
        return v;
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(v)) || (!label(v).isEmpty() && key.equals(label(v)))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    public void dump() {
        out.println("=== " + current().getClass().getSimpleName());
        if (permissionRequest != null) {
            out.println("(asks for " + String.join(", ", permissionRequest.getStringArrayExtra(
                    "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + ": type allow)");
        }
        dump(root(), 0);
        List<Notification> notes = notifications();
        for (int i = 0; i < notes.size(); i++) {
            out.println("notification " + i + ": " + notes.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notes.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        out.println("---");
        out.flush();
    }

    /** The user taps a notification. */
    public void openNotification(int index) {
        try {
            notifications().get(index).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    public List<Notification> notifications() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getAllNotifications();
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = label(v);
        if (id != null || !text.isEmpty()) {
            out.println("  ".repeat(depth) + (id == null ? "-" : id) + " " + v.getClass().getSimpleName()
                    + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    /** What the user reads on a view: its text, or for an icon (a toolbar action) its description. */
    private static String label(View v) {
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (text == null || text.length() == 0) text = v.getContentDescription();
        return text == null ? "" : text.toString();
    }

    private static String idName(View v) {
        int pkg = v.getId() >>> 24;
        if (v.getId() == View.NO_ID || (pkg != 0x7f && pkg != 0x01)) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}

package com.zalrebex.zangi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import backend.Backend;
import com.zalrebex.zangi.ZangiApplication;
import device.MediaLibrary;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
    /** The intents started for a result, and the activity each started one will answer. */
    private final Set<Intent> forResult = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Activity, Intent> answers = new IdentityHashMap<>();
    /** What the app handed to other apps, the last one last; and the screen that waits for its answer. */
    private final List<Intent> outside = new ArrayList<>();
    private Activity outsideCaller;
    private View pressed;
    private long pressedAt;
    private float slid;
    private int toastsSeen;

    static {
        System.setProperty("java.vm.name", "Dalvik"); // as on a device: Retrofit answers on the main thread
    }

    /** Starts the app from its launcher. */
    public Device() {
        // the device plays each file the app gives it (voice messages) for a second, and its tones and ringtones (app
        // resources, the system's ringtone) for ten minutes: Robolectric's player doubles its events on each loop
        // (a recording made on its microphone lasts as long as it was recorded)
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            Integer recorded = device.ShadowMicrophone.lasts(path);
            return new ShadowMediaPlayer.MediaInfo(recorded != null ? recorded : path.contains("://") ? 600_000 : 1000, 0);
        });
        // it has 2 GB of memory, 1 GB free (the app decodes a picture only when it fits)
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = 2L << 30;
        memory.availMem = 1L << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class)).setMemoryInfo(memory);
        // its camera app takes photos and videos (the file command answers it)
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new android.content.pm.ActivityInfo();
            camera.activityInfo.packageName = "com.android.camera";
            camera.activityInfo.name = "com.android.camera.Camera";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        // and a camera of its own (device.CameraHardware) that apps may open
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // its microphone hears silence, a buffer's worth of 16-bit sound in the time it takes to speak
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 500L / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        launch();
    }

    /** The user taps the app's icon on the launcher. */
    public void launch() {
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
        until(() -> !text("country_code").isEmpty()); // the country the backend's location gives
        type("user_id", number);
        tap("continue_btn");
        tap("button1");
        pass(2000);
        type("pin_code", backend.lastPin("1" + number));
        pass(3000);
        tap("continue_btn");
        allow();
        tap("continue_btn"); // the profile step, without a name
        pass(3000);
        return this;
    }

    /** A touch goes to the innermost clickable view under the finger, or to the list row it is in. */
    public void tap(String key) {
        if (stack.isEmpty()) launch(); // the app is in the background: the user brings it back first
        View v = taker(find(key), View::isClickable);
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else if (v.isEnabled()) { // a disabled button takes no touch
            v.performClick();
        }
        settle();
    }

    /** A long press goes to the innermost long-clickable view under the finger, or to the list row it is in. */
    public void hold(String key) {
        View v = taker(find(key), View::isLongClickable);
        if (!v.isLongClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
            }
        } else {
            v.performLongClick();
        }
        settle();
    }

    /** A long press on a view, moved onto another and let go: Android hands the drag the app started to the views under the finger. */
    public void drag(String key, String onto) {
        hold(key);
        View screen = current().getWindow().getDecorView();
        Object carried = ReflectionHelpers.getField(screen.getViewRootImpl(), "mLocalDragState");
        View target = find(onto);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            screen.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(carried)
                    .setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() / 2f).build());
        }
        settle();
    }

    /** The innermost view under the finger that takes the touch, or the list row it is in. */
    private static View taker(View v, java.util.function.Predicate<View> takes) {
        while (!takes.test(v) && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A finger goes down on a view and stays there (until release). */
    public void press(String key) {
        pressed = find(key);
        pressedAt = SystemClock.uptimeMillis();
        slid = 0;
        touch(MotionEvent.ACTION_DOWN);
    }

    /** The finger that press put down moves dx pixels sideways from where it went down (left when negative). */
    public void slide(float dx) {
        if (pressed == null) throw new IllegalStateException("no finger is down");
        slid = dx - pressed.getTranslationX(); // the view may follow the finger: from its place at rest
        touch(MotionEvent.ACTION_MOVE);
    }

    /** Two fingers on a view move apart (factor over 1) or together, in small steps: a pinch. */
    public void pinch(String key, float factor) {
        View v = find(key);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // the fingers stay wider apart than the least span a scale gesture takes
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f, d = v.getWidth() * 0.3f * Math.max(1f, 1f / factor);
        long t = SystemClock.uptimeMillis();
        fingers(v, t, t, MotionEvent.ACTION_DOWN, x, y, d, 1);
        fingers(v, t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d, 2);
        for (int i = 1; i <= 20; i++) fingers(v, t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, d * (1 + (factor - 1) * i / 20), 2);
        fingers(v, t, t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, d * factor, 2);
        fingers(v, t, t + 230, MotionEvent.ACTION_UP, x, y, d * factor, 1);
        settle();
    }

    private static void fingers(View v, long down, long time, int action, float x, float y, float d, int count) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = i == 0 ? x - d * 0.7f : x + d * 0.7f; // on a diagonal, both inside the view
            c[i].y = i == 0 ? y - d * 0.7f : y + d * 0.7f;
        }
        MotionEvent e = MotionEvent.obtain(down, time, action, count, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** The finger that press put down is lifted. */
    public void release() {
        if (pressed == null) throw new IllegalStateException("no finger is down");
        touch(MotionEvent.ACTION_UP);
        pressed = null;
    }

    private void touch(int action) {
        // through the window at the view's middle, as a finger: the groups around it may take the touch first
        int[] at = new int[2];
        pressed.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(pressedAt, SystemClock.uptimeMillis(), action,
                at[0] + pressed.getWidth() / 2f + slid, at[1] + pressed.getHeight() / 2f, 0);
        pressed.getRootView().dispatchTouchEvent(e);
        e.recycle();
        settle();
    }

    public void type(String id, String text) {
        TextView field = (TextView) find(id);
        field.setText(text);
        if (field instanceof android.widget.EditText) ((android.widget.EditText) field).setSelection(field.length()); // the cursor after the typed text
        settle();
    }

    /** The back key goes to what is on top: an open dialog or popup closes first, else the screen goes back. */
    public void back() {
        List<View> shown = windows();
        if (shown.size() > 1) {
            View top = shown.get(shown.size() - 1);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (!stack.isEmpty()) {
            current().onBackPressed();
        }
        settle();
    }

    /** The user turns the phone on its side: Android makes the screen on top anew, from its saved state. */
    public void rotate() {
        android.content.res.Configuration was = current().getResources().getConfiguration();
        android.content.res.Configuration turned = new android.content.res.Configuration(was);
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = was.screenHeightDp;
        turned.screenHeightDp = was.screenWidthDp;
        stack.peek().configurationChange(turned).visible();
        settle();
    }

    /** Taps the home screen's n-th tab. */
    public void tab(int n) {
        ((ViewGroup) ((ViewGroup) find("tab_layout")).getChildAt(0)).getChildAt(n).performClick();
        settle();
    }

    /** Waits (real time, the looper's clock stands) until the app's other threads have made it true, or 30 s (a loaded machine is slow). */
    public boolean until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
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

    /**
     * The user waits that long (real time) while the app's threads go on: after a call the app's signalling checks its
     * connection again (up to 8 s), and a call placed meanwhile gives up.
     */
    public void waitOut(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() <= end) until(() -> System.currentTimeMillis() > end); // until gives up after 30 s
    }

    /** Whether a picture on the screen shown is a bitmap that passes the test (decoded from a file, of a colour). */
    public boolean showsPicture(java.util.function.Predicate<android.graphics.Bitmap> test) {
        return showsPicture(current().getWindow().getDecorView(), test);
    }

    private static boolean showsPicture(View v, java.util.function.Predicate<android.graphics.Bitmap> test) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && test.test(((android.graphics.drawable.BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (showsPicture(((ViewGroup) v).getChildAt(i), test)) return true;
        }
        return false;
    }

    /** The text the view with that id shows. */
    public String text(String id) {
        return label(find(id));
    }

    /** Whether a visible view has that id or text. */
    public boolean shows(String key) {
        return findShown(key) != null;
    }

    /** The app's activity on top, or null when none of its activities is showing (the app is in the background). */
    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** What the app handed to other apps (a browser, the mail app, the camera...), the last one last. */
    public List<Intent> outside() {
        return outside;
    }

    /**
     * Another app shares with the app (ACTION_SEND, or ACTION_SEND_MULTIPLE for several files): a text, or files on
     * the device; the app's activity that takes it starts.
     */
    public void share(String mimeType, String... textOrFiles) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(textOrFiles.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType(mimeType);
        if (mimeType.startsWith("text/")) {
            intent.putExtra(Intent.EXTRA_TEXT, textOrFiles[0]).setClipData(android.content.ClipData.newPlainText("", textOrFiles[0]));
        } else if (textOrFiles.length == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new java.io.File(textOrFiles[0])));
        } else {
            ArrayList<android.net.Uri> uris = new ArrayList<>();
            for (String f : textOrFiles) uris.add(android.net.Uri.fromFile(new java.io.File(f)));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(new Intent(intent).setPackage(app.getPackageName()), 0);
        try {
            if (!stack.isEmpty()) stack.peek().pause().stop();
            start(Class.forName(found.get(0).activityInfo.name), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The other app that got the last of those intents answers it, as that app would (a picked file, a photo). */
    public void answerOutside(int resultCode, Intent data) {
        Intent request = outside.get(outside.size() - 1);
        if (outsideCaller == null || !forResult.remove(request)) throw new IllegalStateException("no screen waits for " + request);
        shadowOf(outsideCaller).receiveResult(request, resultCode, data);
        outsideCaller = null;
        settle();
    }

    /**
     * The user makes a file on the device (a photo, video, recording or document, by its name's extension). When
     * the camera or a file picker waits to answer the app, it answers as that app would: the camera writes where it
     * was asked to, the picker hands over the file's uri.
     */
    public Uri file(MediaLibrary media, String name) {
        Intent request = outside.isEmpty() || !forResult.contains(outside.get(outside.size() - 1)) ? null : outside.get(outside.size() - 1);
        Uri output = request == null ? null : request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try {
                boolean other = "content".equals(output.getScheme()) && !MediaStore.AUTHORITY.equals(output.getAuthority());
                File target = "file".equals(output.getScheme()) ? new File(output.getPath()) : other ? File.createTempFile("camera", name) : media.file(output);
                MediaLibrary.write(target, MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction()) ? "jpg" : null);
                // the app's own provider (a FileProvider) takes what the camera writes through the resolver
                if (other) try (android.os.ParcelFileDescriptor fd = current().getContentResolver().openFileDescriptor(output, "w");
                        java.io.OutputStream out = new java.io.FileOutputStream(fd.getFileDescriptor())) {
                    java.nio.file.Files.copy(target.toPath(), out);
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            answerOutside(Activity.RESULT_OK, null);
            return output;
        }
        Uri uri = media.add(name);
        if (request != null) answerOutside(Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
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
            showTask();
            awaitBackground();
            if (!stack.isEmpty()) frame(current().getWindow().getDecorView());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent sent = next == null ? null : delivered(next); // before the screen that sent it goes
            if (!stack.isEmpty()) {
                ShadowActivity shadow = shadowOf(current());
                for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
                    forResult.add(r.intent);
                }
            }
            Activity caller = current();
            while (!stack.isEmpty() && (current().isFinishing() || current().isDestroyed())) {
                ActivityController<? extends Activity> finished = stack.pop();
                Activity done = finished.get();
                finished.pause().stop().destroy();
                if (stack.isEmpty()) continue;
                stack.peek().restart();
                Intent request = answers.remove(done);
                if (request != null) {
                    ShadowActivity shadow = shadowOf(done);
                    shadowOf(current()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
                }
                stack.peek().resume();
            }
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                permissionRequest = next;
                continue;
            }
            if (next == null) {
                showTask();
                return;
            }
            if (next.getComponent() == null && !ownActivity(next)) {
                handedOutside(next, caller);
                continue;
            }
            if (reuse(next)) continue;
            try {
                if (!stack.isEmpty()) stack.peek().pause().stop();
                start(Class.forName(next.getComponent().getClassName()), sent);
                if (forResult.remove(next) && caller != null) answers.put(current(), next);
            } catch (ClassNotFoundException e) {
                handedOutside(next, caller);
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

    /** An implicit intent that one of the app's own activities takes (shares go to a chooser of other apps). */
    private boolean ownActivity(Intent next) {
        String action = next.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)
                || Intent.ACTION_CHOOSER.equals(action)) return false;
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(next, PackageManager.MATCH_DEFAULT_ONLY);
        if (found.isEmpty() || !app.getPackageName().equals(found.get(0).activityInfo.packageName)) return false;
        next.setClassName(app, found.get(0).activityInfo.name);
        return true;
    }

    /** No activity of the app takes it: another app gets it, shown as that app would get it. */
    private void handedOutside(Intent intent, Activity caller) {
        outside.add(intent);
        outsideCaller = caller;
        out.println("-> to another app: " + describe(intent));
    }

    private static String describe(Intent intent) {
        StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) b.append(" ").append(intent.getComponent().flattenToShortString());
        if (intent.getData() != null) b.append(" data=").append(intent.getData());
        if (intent.getType() != null) b.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Intent) value = "{" + describe((Intent) value) + "}";
                if (value instanceof Object[]) value = java.util.Arrays.toString((Object[]) value);
                b.append(" ").append(key).append("=").append(value);
            }
        }
        return b.toString();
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
            if (!stack.isEmpty()) frame(current().getWindow().getDecorView());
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
        answerPermissions(true);
    }

    /** The user answers the last permission request with "Deny". */
    public void deny() {
        answerPermissions(false);
    }

    private void answerPermissions(boolean granted) {
        if (permissionRequest == null) throw new IllegalStateException("no permission was asked for");
        String[] names = permissionRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        forResult.remove(permissionRequest);
        shadowOf(current()).receiveResult(permissionRequest, Activity.RESULT_OK, answer);
        permissionRequest = null;
        settle();
    }

    /** The windows the user sees, the top one last: the app's screen, then the dialogs, menus and popups over it. */
    public List<View> windows() {
        List<View> shown = new ArrayList<>();
        if (stack.isEmpty()) return shown;
        View screen = current().getWindow().getDecorView();
        shown.add(screen);
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        boolean above = false;
        for (String name : wm.getViewRootNames()) {
            View v = wm.getRootView(name);
            if (v == screen) above = true;
            else if (above && v.isShown() && activityOf(v.getContext()) == current()) shown.add(v);
        }
        return shown;
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private View find(String key) {
        until(() -> { // what the app's threads are still bringing up, or a row scrolled out of its strip
            if (findShown(key) != null) return true;
            List<View> shown = windows();
            if (!shown.isEmpty()) scrollOn(shown.get(shown.size() - 1));
            return false;
        });
        View v = findShown(key);
        if (v == null) throw new IllegalArgumentException("no view " + key);
        return v;
    }

    /**
     * The view with that id or text in the top window that has one; a dialog or menu that takes the focus hides what
     * is under it from the finger until it closes.
     */
    private View findShown(String key) {
        List<View> shown = windows();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = find(shown.get(i), key);
            if (v != null) return v;
            int flags = ((WindowManager.LayoutParams) shown.get(i).getLayoutParams()).flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return null;
        }
        return null;
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(v)) || (!label(v).isEmpty() && key.equals(label(v))) || key.equals(picture(v))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // a frame's children lie on each other: the finger reaches the top one first (a chat over the home tabs)
            boolean stacked = g.getClass() == android.widget.FrameLayout.class;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(stacked ? g.getChildCount() - 1 - i : i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A strip or list (a RecyclerView binds only the rows it shows) the finger can scroll on: it scrolls it a screen on. */
    private boolean scrollOn(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof android.support.v7.widget.RecyclerView && v.canScrollHorizontally(1)) {
            v.scrollBy(v.getWidth(), 0);
            return true;
        }
        if (v instanceof android.support.v7.widget.RecyclerView && v.canScrollVertically(1)) { // a list longer than its room
            v.scrollBy(0, v.getHeight());
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (scrollOn(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    public void dump() {
        if (stack.isEmpty()) {
            out.println("=== (the app is in the background: none of its screens shows; tap, note or launch brings it back)");
        } else {
            out.println("=== " + current().getClass().getSimpleName());
        }
        if (permissionRequest != null) {
            out.println("(asks for " + String.join(", ", permissionRequest.getStringArrayExtra(
                    "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + ": type allow or deny)");
        }
        List<View> shown = windows();
        for (int i = 0; i < shown.size(); i++) {
            if (i > 0) {
                out.println(shown.get(i).getClass().getName().contains("Popup") ? "--- over it, a popup:" : "--- over it, a dialog:");
            }
            dump(shown.get(i), 0);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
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

    /** A push reaches the device: Firebase hands it to the app's messaging service (its MESSAGING_EVENT service). */
    public void push(String status, String from) {
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("status_zangi", status);
        if (from != null) data.put("from_zangi", from);
        ((com.google.firebase.messaging.FirebaseMessagingService) firebaseService("com.google.firebase.MESSAGING_EVENT"))
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage("zangi", data));
        settle();
    }

    /** Firebase gives the device a new push token and tells the app's INSTANCE_ID_EVENT service. */
    public void pushToken(String token) {
        com.google.firebase.iid.FirebaseInstanceId.getInstance().setToken(token);
        ((com.google.firebase.iid.FirebaseInstanceIdService) firebaseService("com.google.firebase.INSTANCE_ID_EVENT")).onTokenRefresh();
        settle();
    }

    private android.app.Service firebaseService(String action) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo found = app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), 0);
        try {
            return Robolectric.buildService(Class.forName(found.serviceInfo.name).asSubclass(android.app.Service.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's network goes away or comes back (Wi-Fi), and the system says so (CONNECTIVITY_ACTION). */
    public void network(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** The camera sees a QR code that holds text (null: a picture with no code); the app's preview gets the frame. */
    public void qr(String text) {
        int[] size = device.CameraHardware.previewSize();
        if (size == null) throw new IllegalStateException("no camera is open");
        com.google.zxing.common.BitMatrix picture;
        try {
            picture = text == null ? new com.google.zxing.common.BitMatrix(size[0], size[1])
                    : new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size[0], size[1]);
        } catch (com.google.zxing.WriterException e) {
            throw new IllegalStateException(e);
        }
        if (!device.CameraHardware.see(picture)) throw new IllegalStateException("the camera shows no preview");
        settle();
    }

    /**
     * Another user sends a file from their phone (made by its extension, as for file): their app puts it behind the
     * backend's signed URL under the message's id, as this app's upload does, and the message (IMAGE with a thumbnail,
     * VIDEO, VOICE for .m4a, else FILE with its name) arrives.
     */
    public String receive(Backend backend, String from, String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1), type = ext.matches("jpg|png") ? "IMAGE" : ext.equals("mp4") ? "VIDEO" : ext.equals("m4a") ? "VOICE" : "FILE";
        String id = "msgId" + java.util.UUID.randomUUID().toString().replace("-", ""), dir = System.getProperty("java.io.tmpdir") + "/" + id + "/";
        try {
            byte[] data = java.nio.file.Files.readAllBytes(MediaLibrary.write(new File(dir + name), type.equals("IMAGE") ? ext : null).toPath());
            byte[] thumb = java.nio.file.Files.readAllBytes(MediaLibrary.write(new File(dir + "thumb.jpg"), "jpg").toPath());
            backend.putFile(id, new com.zalrebex.zangi.core.model.sms.ZangiMessage().getPictureBucket(false) + "/" + from.replaceAll("\\D", ""), data);
            String info = type.equals("FILE") ? new org.json.JSONObject().put("fileName", name.substring(0, name.lastIndexOf('.'))).put("fileType", ext).put("fileSize", data.length).toString()
                    : type.equals("VOICE") ? "" : android.util.Base64.encodeToString(thumb, android.util.Base64.DEFAULT);
            String msgId = voip.ShadowZangiWrapper.incomingMessage(id, from, type.equals("FILE") ? name : "", type, info, data.length);
            settle();
            return msgId;
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = label(v);
        if (id != null || !text.isEmpty() || v instanceof Checkable || picture(v) != null) {
            out.println("  ".repeat(depth) + (id == null ? "-" : id) + " " + v.getClass().getSimpleName()
                    + (text.isEmpty() ? "" : " \"" + text + "\"")
                    + (v instanceof Checkable ? (((Checkable) v).isChecked() ? " [on]" : " [off]") : ""));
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

    /** A picture the finger can tap that has no id or text (a photo to change): named by its class. */
    private static String picture(View v) {
        return v instanceof ImageView && v.isClickable() && idName(v) == null && label(v).isEmpty() ? v.getClass().getSimpleName() : null;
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

    /** The task on top as ActivityManager tells it: the app's while one of its screens shows, else the launcher's. */
    private void showTask() {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.baseActivity = stack.isEmpty() ? new android.content.ComponentName("com.android.launcher", "Launcher") : current().getComponentName();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class)).setTasks(List.of(task));
    }

    /** What the display's next frame does that Robolectric doesn't draw: each view computes its scroll (a pager settles). */
    private static void frame(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) frame(((ViewGroup) v).getChildAt(i));
    }
}

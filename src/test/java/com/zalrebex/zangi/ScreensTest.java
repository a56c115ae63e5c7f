/*
 * Walks a freshly launched app through registration, the four home tabs, the new-chat screen,
 * eight settings rows and the balance screens, calling look at each stop. look lets the screen
 * settle, hands every window to check, and can save a PNG of all windows drawn at their screen
 * offsets. check recurses through each window's views, skipping hidden and fully covered ones. It
 * appends to the shared faults list each app control or text that has no size, lies off screen
 * outside any scroller, or is not pressed by a touch at its visible centre. One assertion at the
 * end reports every entry at once.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import backend.Backend;
import com.zalrebex.zangi.host.Device;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The screens on a phone of 360 by 740 dp: every control on the way in has room, shows and takes a touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreensTest {
    /**
     * Each test instance starts its own backend here, and stop() shuts it down after the test.
     */
    private final Backend backend = Backend.start(0);
    /**
     * Filled by check across every screen instead of failing at the first problem, so one run
     * lists them all.
     */
    private final List<String> faults = new ArrayList<>();
    private Device device;

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * The Device constructor launches the app from its launcher, so the first look sees the
     * opening screen.
     */
    @Test
    public void everyControlFromTheStartHasRoomOnTheScreenAndTakesATouch() throws Exception {
        device = new Device();
        look("getting started");
        // The same next button is tapped four times before the phone number screen is checked.
        for (int i = 0; i < 4; i++) device.tap("next_button_id");
        look("phone number");
        device.type("user_id", "2015550123");
        device.tap("continue_btn");
        look("approve the number");
        device.tap("button1");
        device.pass(2000);
        look("PIN");
        // The backend keys the PIN by the full number, the country code 1 in front of the typed
        // national number.
        device.type("pin_code", backend.lastPin("12015550123"));
        device.pass(3000);
        look("permission");
        device.tap("continue_btn");
        // allow answers the permission request that the continue tap started; it throws when none
        // is pending.
        device.allow();
        look("profile");
        device.tap("continue_btn");
        device.pass(3000);
        // Tab indices 0 to 3 follow this array's order; the names only label fault messages and
        // pictures.
        String[] tabs = {"recents", "contacts", "more", "chats"};
        for (int i = 0; i < tabs.length; i++) {
            device.tab(i);
            look(tabs[i]);
        }
        device.tap("fabButton");
        look("new chat");
        device.back();
        // Index 2 is the "more" tab, where the settings rows below are found.
        device.tab(2);
        // Each row id also serves as the screen name, so it prefixes that screen's faults and
        // names its picture file.
        for (String row : new String[]{"my_accaunt", "web_desc", "font_scale_size", "notification_container",
                "privacy_container", "change_language", "stickers_store", "call_forwarding"}) {
            device.tap(row);
            look(row);
            device.back();
        }
        device.tap("balance_layout");
        look("balance");
        for (String row : new String[]{"see_our_rates", "promo_code"}) {
            device.tap(row);
            look(row);
            device.back();
        }
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** Checks each control of the windows shown (and keeps a picture of them where -Dzangi.pictures names a folder). */
    private void look(String screen) throws Exception {
        // The 500 ms pass on both the looper's and the real clock, then settle runs.
        device.pass(500); // a page that slides in has settled
        // The activity's decor view comes first, then the dialogs and popups above it.
        List<View> windows = device.windows();
        for (View window : windows) check(screen, window, window);
        String folder = System.getProperty("zangi.pictures");
        if (folder == null) return;
        // The first window is the full-screen decor view, so the bitmap is sized to it.
        View decor = windows.get(0);
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        for (View window : windows) {
            int[] at = new int[2];
            // Each window is drawn at its own screen offset, so a dialog lands where it shows on
            // the decor.
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        // One PNG per screen name in that folder; a file from an earlier run with the same name is
        // replaced.
        try (FileOutputStream out = new FileOutputStream(folder + "/" + screen + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void check(String screen, View window, View v) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // The top byte of an app resource id is 0x7f, so framework views with ids such as
        // 0x01xxxxxx fail this test; scrolling containers are excluded even when clickable, while
        // their rows are still checked.
        boolean control = (v.isClickable() || v instanceof EditText) && (v.getId() >>> 24) == 0x7f
                && !(v instanceof ViewGroup && scrolls(v));
        // Non-empty app texts are checked for size and position but never touched.
        boolean text = v instanceof TextView && (v.getId() >>> 24) == 0x7f && ((TextView) v).length() > 0;
        if (control || text) {
            String name = screen + ": " + v.getResources().getResourceEntryName(v.getId());
            Rect shown = new Rect();
            // A zero width or height is reported before any visibility or touch check.
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                faults.add(name + " is " + v.getWidth() + "x" + v.getHeight() + " px");
            } else if (!v.getGlobalVisibleRect(shown)) {
                if (!scrolledAway(v)) faults.add(name + " is off the screen");
            } else if (control && v.isEnabled() && !touched(window, v, shown.centerX(), shown.centerY())) {
                faults.add(name + " does not take a touch at " + shown.centerX() + "," + shown.centerY());
            }
        }
        // Children are visited even when their parent was reported; a child hidden by a later
        // sibling is skipped.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (!covered((ViewGroup) v, i)) check(screen, window, ((ViewGroup) v).getChildAt(i));
        }
    }

    /** A screen opened over another in the same frame (a chat over the tabs) hides it whole. */
    private static boolean covered(ViewGroup group, int child) {
        Rect under = new Rect();
        Rect over = new Rect();
        // A group with no visible part hides none of its children.
        if (!group.getGlobalVisibleRect(under)) return false;
        // Later children draw over earlier ones: a visible later sibling whose visible rectangle
        // holds the group's whole visible rectangle hides child, e.g. a chat page filling a
        // 360x740 frame hides the tabs added before it.
        for (int i = child + 1; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(over) && over.contains(under)) return true;
        }
        return false;
    }

    /**
     * These types count both as non-controls in check and as the ancestors that excuse an
     * off-screen view.
     */
    private static boolean scrolls(View v) {
        return v instanceof ScrollView || v instanceof AbsListView || v instanceof android.support.v7.widget.RecyclerView
                || v instanceof android.support.v4.view.ViewPager || v instanceof android.support.v4.widget.NestedScrollView;
    }

    /** Out of sight in a list, a scrolling page or a pager's other page: the finger scrolls to it. */
    private static boolean scrolledAway(View v) {
        // Any scrolling ancestor up to the view root excuses the view, however far up it is.
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) if (scrolls((View) p)) return true;
        return false;
    }

    /** A finger put down there presses the view, a view in it or the row it is in. */
    private static boolean touched(View window, View v, int x, int y) {
        // dispatchTouchEvent takes window coordinates, so the window's screen position is
        // subtracted from the screen point.
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
        // A view inside a scrolling parent shows as pressed only after the tap timeout, so the
        // looper is advanced just past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
        boolean pressed = false;
        // Pressed counts for the view itself or any ancestor, such as the list row holding it.
        for (Object p = v; p instanceof View && !pressed; p = ((View) p).getParent()) pressed = ((View) p).isPressed();
        pressed |= pressedInside(v);
        // CANCEL instead of UP lifts the finger without a click, so the screen stays the same for
        // the next checks.
        window.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x - at[0], y - at[1], 0));
        return pressed;
    }

    /**
     * Depth-first search of v's subtree for any pressed view.
     */
    private static boolean pressedInside(View v) {
        if (v.isPressed()) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (pressedInside(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }
}

package com.zalrebex.zangi.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import backend.Backend;
import com.zalrebex.zangi.ZangiEngine;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A new user registers a number: the backend texts a PIN, the user types it, the app keeps the account's token. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() {
        backend = Backend.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void theRightPinRegistersTheNumberAndAWrongOneDoesNot() {
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        for (int page = 0; page < 4 && find(activity, "user_id") == null; page++) {
            tap(activity, "next_button_id");
        }
        ((TextView) find(activity, "user_id")).setText("2015550123");
        tap(activity, "continue_btn");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.lastPin("12015550123") != null && find(activity, "pin_code") != null);

        String pin = backend.lastPin("12015550123");
        String wrong = pin.equals("0000") ? "1111" : "0000";
        ((TextView) find(activity, "pin_code")).setText(wrong);
        settle(1500);
        assertFalse(backend.registered("12015550123"));
        assertNotNull(find(activity, "pin_code"));

        ((TextView) find(activity, "pin_code")).setText(pin);
        waitFor(() -> find(activity, "pin_code") == null);
        assertTrue(backend.registered("12015550123"));
        assertEquals(backend.token("12015550123"),
                ZangiEngine.getInstance().getConfigurationService().getString("x_access_token", ""));
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = activity.findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    private static void tap(Activity activity, String idName) {
        find(activity, idName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's requests run on its own threads: let real time pass while the main looper runs. */
    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            settle(50);
        }
    }
}

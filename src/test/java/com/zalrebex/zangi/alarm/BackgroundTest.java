package com.zalrebex.zangi.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import backend.Backend;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.host.Device;
import device.AddressBook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** What runs in the background: server settings fetched, the push token sent, pushes woken on, the network lost and back. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * One backend for the whole class; the app keeps the settings it fetched from this backend.
     */
    private static Backend backend;

    /** The server is up before the app starts, as it is for a phone. */
    @BeforeClass
    public static void start() {
        backend = Backend.start(0);
    }

    @AfterClass
    public static void stop() {
        backend.stop();
    }

    @Test
    public void aNewPushTokenIsSentAPushWakesTheAppAndALostNetworkShowsUntilItIsBack() {
        AddressBook.install().add("Bob Brown", "+12015550777");
        Device device = new Device().register(backend, "2015550123");
        // the hosts and ports the backend's SETTINGS gives are stored for the signalling
        assertEquals(1935, ZangiEngine.getInstance().getPreferencesService().getInt(Constants.RTMP_PORT, 0));
        device.pushToken("token-1");
        assertTrue(device.until(() -> "token-1".equals(backend.pushToken("12015550123"))));

        // No wake lock exists until a push arrives.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        device.push("Message", null);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        // a missed call's push is notified and counted on the recents badge
        device.push("Missed", "12015550888");
        assertTrue(device.notifications().stream().anyMatch(
                n -> "Missed call".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        // One missed-call push gives a count of 1.
        assertEquals(1, ZangiEngine.getInstance().getPreferencesService().getInt(Constants.MISSED_CALL_COUNT, 0));
        // a saved contact who joins Zangi is told by his name; a number that is no contact tells nothing
        int shown = device.notifications().size();
        // 12015550444 is in neither the address book nor the app, so no notification is added.
        device.push("NewUser", "12015550444");
        assertEquals(shown, device.notifications().size());
        device.push("NewUser", "12015550777");
        assertTrue(device.notifications().stream().anyMatch(
                n -> "Bob Brown".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));

        device.network(false);
        // pass caps real time at 3 s per call. These two calls give 11 s on the looper's clock but
        // only 3 + 3 s of real time for the app's threads.
        device.pass(3000);
        device.pass(8000);
        assertTrue(device.shows("Waiting network"));
        device.network(true);
        // Three seconds after the network returns, the waiting notice is gone.
        device.pass(3000);
        assertFalse(device.shows("Waiting network"));
    }
}

package com.zalrebex.zangi.alarm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** What runs in the background: the push token sent to the backend, a push woken on, the network lost and back. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aNewPushTokenIsSentAPushWakesTheAppAndALostNetworkShowsUntilItIsBack() {
        Device device = new Device().register(backend, "2015550123");
        device.pushToken("token-1");
        assertTrue(device.until(() -> "token-1".equals(backend.pushToken("12015550123"))));

        assertNull(ShadowPowerManager.getLatestWakeLock());
        device.push("Message", null);
        assertNotNull(ShadowPowerManager.getLatestWakeLock());

        device.network(false);
        device.pass(3000);
        device.pass(8000);
        assertTrue(device.shows("Waiting network"));
        device.network(true);
        device.pass(3000);
        assertFalse(device.shows("Waiting network"));
    }
}

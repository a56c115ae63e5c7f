/*
 * Logs a web session in by scanning its QR code from the web desk screen reached through tab 2. A
 * frame with no code leaves the camera open and the session unowned, and an unknown code brings up
 * an error dialog. The backend's own session id binds the session to the registered number and
 * closes the camera screen.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.screens.CaptureCameraActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the web app's session is logged in by scanning its QR code from More's web desk. */
@RunWith(RobolectricTestRunner.class)
public class WebDeskTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void theWebAppsCodeLogsItInAnotherIsRefusedAndAFrameWithNoCodeReadsNothing() {
        Device device = new Device().register(backend, "2015550123");
        String session = backend.newWebSession();
        device.tab(2);
        device.tap("web_desc");
        device.tap("scan_code_container");
        device.allow();

        device.qr(null);
        device.pass(2500);
        assertTrue(device.current() instanceof CaptureCameraActivity);
        assertNull(backend.webSessionUser(session));

        // A code the backend never issued is refused with an error dialog, dismissed with OK.
        device.qr("web0123");
        assertTrue(device.until(() -> device.shows("Web desk qr scan err title")));
        device.tap("OK");

        device.tap("scan_code_container");
        device.qr(session);
        assertTrue(device.until(() -> "12015550123".equals(backend.webSessionUser(session))));
        assertTrue(device.until(() -> !(device.current() instanceof CaptureCameraActivity)));
    }
}

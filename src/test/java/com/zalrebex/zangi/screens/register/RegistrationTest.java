/*
 * Drives one phone number through sign-up on a simulated device against a local backend. A wrong
 * PIN is refused and leaves the number unregistered, the PIN the backend issued completes
 * registration and the profile step, and logging out returns to registration. The backend keys the
 * number with a leading 1 that the typed number lacks, so 2015550123 is looked up as 12015550123.
 */
package com.zalrebex.zangi.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.screens.HomeActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own backend,
     * stopped in stop().
     */
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aWrongPinRegistersNothingTheTextedPinOpensHomeWithTheAccountsTokenAndLogOutForgetsIt() {
        Device device = new Device();
        for (int i = 0; i < 4; i++) device.tap("next_button_id");
        device.type("user_id", "2015550123");
        device.tap("continue_btn");
        device.tap("button1");
        device.pass(2000);
        String pin = backend.lastPin("12015550123");
        // Types a PIN sure to differ from the issued one: 1111, unless the real PIN is 1111, in
        // which case 2222.
        device.type("pin_code", pin.equals("1111") ? "2222" : "1111");
        device.pass(3000);
        assertTrue(device.current() instanceof RegistrationActivity);
        assertFalse(backend.registered("12015550123"));
        assertTrue(device.shows("message"));
        device.tap("button1");

        device.type("pin_code", pin);
        device.pass(3000);
        device.tap("continue_btn");
        device.allow();
        device.type("display_name", "Ann Lee");
        device.tap("continue_btn");
        device.pass(3000);

        assertTrue(device.current() instanceof HomeActivity);
        assertTrue(backend.registered("12015550123"));
        // The token the app stored in its configuration must equal the one the backend holds for
        // the account.
        assertEquals(backend.token("12015550123"),
                ZangiEngine.getInstance().getConfigurationService().getString("x_access_token", ""));
        assertEquals("+1 201-555-0123", device.text("account"));
        assertEquals("0.00 USD", device.text("balance_count"));
        assertEquals("Ann Lee", device.text("account_id")); // the profile step's name, from the backend

        device.tab(2);
        device.tap("my_accaunt");
        device.tap("Log out");
        device.tap("button1");
        device.pass(2000);
        assertTrue(device.current() instanceof RegistrationActivity);
        // After logout the stored token reads as the empty default, whether it was cleared or
        // removed.
        assertEquals("", ZangiEngine.getInstance().getConfigurationService().getString("x_access_token", ""));
    }
}

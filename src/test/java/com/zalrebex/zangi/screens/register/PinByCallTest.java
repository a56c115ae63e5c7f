/*
 * Registers an Armenian number starting from the first screens. The country is found by search,
 * and a too-short number is rejected with a toast. After the SMS PIN times out, PINs come by call
 * until the backend's daily limit is reached. Registration then finishes with the contacts
 * permission denied.
 */
package com.zalrebex.zangi.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.screens.HomeActivity;
import device.AddressBook;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinByCallTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aPickedCountrysNumberGetsItsPinByCallUntilTheLimitAndRegistersWithContactsDenied() {
        AddressBook.install().add("Bob Brown", "+37477123457");
        Device device = new Device();
        for (int i = 0; i < 4; i++) device.tap("next_button_id");
        device.tap("country_name");
        device.type("search", "arm");
        assertFalse(device.shows("Albania"));
        device.tap("Armenia");
        assertEquals("+374", device.text("country_code"));
        device.type("user_id", "7712"); // too short
        device.tap("continue_btn");
        assertEquals("Invalid number new", ShadowToast.getTextOfLatestToast());
        device.type("user_id", "77123456");
        device.tap("continue_btn");
        // Confirming the number makes the backend issue the SMS PIN that is read next.
        device.tap("button1");
        device.pass(2000);
        String smsPin = backend.lastPin("37477123456");

        // the SMS countdown ends: the PIN comes by a call instead, and the texted one no longer works
        device.pass(90_000);
        device.tap("send_audio_pin_btn");
        String callPin = backend.lastPin("37477123456");
        // If the call PIN happens to equal the texted one, "0000" is typed instead, so the PIN
        // entered is always stale and registration must not happen.
        device.type("pin_code", smsPin.equals(callPin) ? "0000" : smsPin);
        device.pass(2000);
        assertFalse(backend.registered("37477123456"));
        device.tap("button1");

        // four more calls: the fifth request of the day is the last the backend answers
        for (int i = 0; i < 4; i++) {
            device.pass(25_000);
            device.tap("send_audio_pin_btn");
        }
        assertTrue(device.until(() -> device.shows("to_manyAttemps_textView")));
        // The last PIN issued still registers the number, even with the limit notice shown.
        device.type("pin_code", backend.lastPin("37477123456"));
        device.pass(3000);

        // contacts denied: registration goes on, with nothing imported; no name given
        device.tap("continue_btn");
        device.deny();
        device.tap("continue_btn");
        device.pass(3000);
        assertTrue(device.current() instanceof HomeActivity);
        assertTrue(backend.registered("37477123456"));
        // Bob Brown is in the address book, but because contacts were denied, nothing was
        // imported.
        assertEquals(0, backend.contactCount("37477123456"));
    }
}

/*
 * Checks that phone contacts added after registration reach the backend and the contacts tab, and
 * that blocking one from its info screen reaches the backend.
 */
package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import device.AddressBook;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void contactsAddedToThePhoneAreImportedListedAndOneIsBlockedFromItsInfo() {
        AddressBook addressBook = AddressBook.install();
        // Bob is a user of the backend before the device registers, while Carol never is.
        backend.addUser("12015550777", null, "Bob", "");
        Device device = new Device().register(backend, "2015550123");
        addressBook.add("Bob Brown", "+12015550777");
        addressBook.add("Carol White", "+12015550888");
        // The pause gives the app time to notice the new contacts and upload them.
        device.pass(2500);

        // Both contacts are uploaded, the user and the non-user alike.
        assertEquals(2, backend.contactCount("12015550123"));
        device.tab(1);
        assertTrue(device.shows("Bob Brown"));
        assertTrue(device.shows("Carol White"));

        device.tap("Bob Brown");
        assertEquals("zangi", device.text("info_number_item_internal_text_view"));
        device.tap("Block contact");
        assertTrue(device.until(() -> backend.blocked("12015550123").contains("12015550777")));
        assertTrue(device.shows("Unblock contact"));
    }
}

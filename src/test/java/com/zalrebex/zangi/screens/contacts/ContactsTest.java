package com.zalrebex.zangi.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import backend.Backend;
import com.zalrebex.zangi.host.Device;
import device.AddressBook;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void phoneContactsFromBeforeRegisteringAreSearchedAddedFavouritedAndCalledFromAChat() {
        AddressBook addressBook = AddressBook.install();
        backend.addUser("12015550777", null, "Bob", "");
        addressBook.add("Bob Brown", "+12015550777");
        addressBook.add("Carol White", "+12015550888");
        Device device = new Device().register(backend, "2015550123");

        device.tab(1);
        device.type("contacts_search_et", "car");
        assertTrue(device.shows("Carol White"));
        assertFalse(device.shows("Bob Brown"));
        device.type("contacts_search_et", "zzz");
        assertTrue(device.shows("No results"));
        device.type("contacts_search_et", "");

        // the contacts app is asked for a new contact, and saves one
        device.tap("fabButton");
        List<Intent> outside = device.outside();
        assertEquals(ContactsContract.Intents.Insert.ACTION, outside.get(outside.size() - 1).getAction());
        addressBook.add("Dan Green", "+12015550555");
        assertTrue(device.until(() -> backend.contactCount("12015550123") == 3)); // with the two from before
        assertTrue(device.shows("Dan Green"));

        // a favourite from his info is kept: his info from the chat no longer offers it
        device.tap("Bob Brown");
        assertTrue(device.shows("info_number_item_internal_text_view")); // his number is on Zangi
        assertFalse(device.shows("info_number_item_favorite_image_view"));
        device.tap("Add to favorites");
        assertFalse(device.shows("Add to favorites"));
        assertTrue(device.shows("info_number_item_favorite_image_view"));
        device.back();
        device.tap("Carol White"); // not on Zangi
        assertFalse(device.shows("info_number_item_internal_text_view"));
        device.back();

        // the title of a chat with a Zangi user who is no contact opens her info, with her number and name
        backend.addUser("12015550999", null, "Eve", "Stone");
        ShadowZangiWrapper.incomingMessage("12015550999", "hello");
        device.pass(1000);
        device.openNotification(0);
        device.tap("Tab for info contact");
        assertTrue(device.shows("1 201-555-0999"));
        assertTrue(device.shows("Eve Stone")); // her profile's name
        device.back();
        device.back();
        device.tab(3);
        assertTrue(device.shows("Eve Stone")); // the chats list names her chat by her profile

        // from his chat's title: still a favourite, a saved contact (Edit), and Free call calls him
        ShadowZangiWrapper.incomingMessage("12015550777", "hi");
        device.pass(1000);
        device.openNotification(0);
        device.tap("Tab for info contact");
        assertFalse(device.shows("Add to favorites"));
        device.tap("More options");
        assertTrue(device.shows("Edit"));
        assertFalse(device.shows("Add contact"));
        device.back();
        device.tap("Free call");
        device.allow();
        assertTrue(device.until(() -> ShadowZangiWrapper.activeCalls().size() == 1));
    }
}

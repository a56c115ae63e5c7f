/*
 * Drives the More tab's settings rows end to end on a Robolectric device against a backend owned
 * by the test instance and stopped after each test. The single test seeds two backend users with
 * matching address-book contacts, registers a device and then walks through privacy,
 * notifications, low data, the about pages, FAQ, language, font size and call forwarding in that
 * order. Each step checks its result in the backend, preferences, config service, resources or
 * views. Order matters: several sections end with back() so that the next row is tapped from the
 * More tab again.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import backend.Backend;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.DataSaver;
import com.zalrebex.zangi.core.util.PreferenceUtils;
import com.zalrebex.zangi.host.Device;
import device.AddressBook;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import voip.ShadowZangiWrapper;

/** The More tab's settings rows, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own backend, which
     * stop() shuts down.
     */
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void eachRowOpensItsScreenAndTheChoicesAreKeptWhereTheAppReadsThem() {
        backend.addUser("12015550777", null, "Bob", "");
        backend.addUser("12015550555", null, "Dina", "");
        AddressBook addressBook = AddressBook.install();
        addressBook.add("Bob Brown", "+12015550777");
        addressBook.add("Dina Park", "+12015550555");
        Device device = new Device().register(backend, "2015550123");
        device.pass(2500);
        device.tab(2);
        // privacy: a contact blocked there (her own number) is listed, nothing of hers arrives, and a tap on it unblocks it
        device.tap("privacy_container");
        device.tap("Block a contact");
        device.tap("Dina Park");
        device.tap("multi_select_functional_button");
        // The blocked set must equal exactly that one number, so an extra or missing entry keeps
        // until() from succeeding.
        assertTrue(device.until(() -> backend.blocked("12015550123").equals(Set.of("12015550555"))));
        ShadowZangiWrapper.incomingMessage("12015550555", "from Dina");
        // No call object is expected back while the number is blocked.
        assertNull(ShadowZangiWrapper.incomingCall("12015550555", null, false));
        device.pass(1000);
        assertTrue(device.notifications().isEmpty());
        device.tap("12015550555");
        assertTrue(device.until(() -> backend.blocked("12015550123").isEmpty()));
        ShadowZangiWrapper.incomingMessage("12015550555", "again");
        // Exactly one notification is expected after unblocking, which shows the earlier message
        // raised none.
        assertTrue(device.until(() -> device.notifications().size() == 1));
        device.back();
        // notifications: the call vibration is kept where the ringing reads it
        device.tap("notification_container");
        device.tap("Vibrate on incoming calls");
        // The default is true, so this passes only if false was actually stored under that key.
        assertFalse(PreferenceUtils.getBoolean("com.simusamobi.voip.CALL_VIBRATE", true));
        device.back();
        // low data: the More tab's switch turns it on for both networks; its screen turns it off again
        device.tap("low_bandwidch_switch");
        assertTrue(DataSaver.isEnabled());
        device.tap("low_bandwidch_container");
        device.tap("Use less data on Wi-Fi");
        device.tap("Use less data on mobile networks");
        // Turning off both networks' options leaves the data saver disabled.
        assertFalse(DataSaver.isEnabled());
        device.back();
        // why Zangi: its pages, and the first one's link
        device.tap("about_zangi_fild");
        device.tap("learn_more_button");
        // The last entry of outside() is the most recent intent the app sent out.
        assertEquals("https://app.example//advantages", device.outside().get(device.outside().size() - 1).getDataString());
        device.rotate(); // the pages, made anew, keep their own words
        assertTrue(device.shows("Call phones worldwide at low rates, and use your own number when roaming."));
        // Three taps reach the last page, where the next button is no longer shown.
        for (int i = 0; i < 3; i++) device.tap("next_button_id");
        assertFalse(device.shows("next_button_id"));
        device.tap("close_button");
        device.tap("personal_layout"); // the chat with oneself
        assertTrue(device.until(() -> device.shows("message_input")));
        device.back();

        device.tap("faq_fild");
        Intent faq = device.outside().get(device.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://app.example/", faq.getDataString());

        device.tap("change_language");
        device.tap("Español");
        // The empty default makes the assertion fail if no language code was stored.
        assertEquals("es", ZangiEngine.getInstance().getConfigService().getString(Constants.languageCodeAction, ""));

        device.tap("font_scale_size");
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, sizes.getCount());
        // Position 3 is the fourth and last of the four sizes, which should give a font scale of
        // 1.3.
        sizes.performItemClick(sizes.getChildAt(3), 3, 3);
        // Lets the configuration change apply before the font scale is read.
        device.settle();
        assertEquals(1.3f, RuntimeEnvironment.getApplication().getResources().getConfiguration().fontScale, 0.001f);
        assertTrue(device.shows("Indicator settings"));

        device.tap("call_forwarding");
        device.tap("new_number_layout");
        // Continue stays disabled until a number is typed.
        assertFalse(device.current().findViewById(com.simusamobi.voip.R.id.continue_btn).isEnabled()); // no number yet
        device.type("user_id", "2025550111");
        device.tap("continue_btn");
        // The typed digits come back formatted with country code 1.
        assertTrue(device.until(() -> device.shows("1 202-555-0111")));
        device.tap("United States");
        device.tap("Edit");
        device.type("user_id", "2025550222");
        device.tap("continue_btn");
        assertTrue(device.until(() -> device.shows("1 202-555-0222")));
        device.tap("United States");
        device.tap("Delete");
        // After deletion, both the country row and the number are gone.
        assertTrue(device.until(() -> !device.shows("United States")));
        assertFalse(device.shows("1 202-555-0222"));
    }
}

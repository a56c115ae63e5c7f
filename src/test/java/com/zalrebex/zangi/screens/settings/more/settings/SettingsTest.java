package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import backend.Backend;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.host.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab's settings rows, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void faqOpensTheSiteAndLanguageFontSizeAndCallForwardingNumbersAreKept() {
        Device device = new Device().register(backend, "2015550123");
        device.tab(2);
        device.tap("faq_fild");
        Intent faq = device.outside().get(device.outside().size() - 1);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://app.example/", faq.getDataString());

        device.tap("change_language");
        device.tap("Español");
        assertEquals("es", ZangiEngine.getInstance().getConfigService().getString(Constants.languageCodeAction, ""));

        device.tap("font_scale_size");
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, sizes.getCount());
        sizes.performItemClick(sizes.getChildAt(3), 3, 3);
        device.settle();
        assertEquals(1.3f, RuntimeEnvironment.getApplication().getResources().getConfiguration().fontScale, 0.001f);
        assertTrue(device.shows("Indicator settings"));

        device.tap("call_forwarding");
        device.tap("new_number_layout");
        device.tap("continue_btn");
        assertEquals("Invalid number new", ShadowToast.getTextOfLatestToast());
        device.type("user_id", "2025550111");
        device.tap("continue_btn");
        assertTrue(device.until(() -> device.shows("1 202-555-0111")));
        device.tap("United States");
        device.tap("Edit");
        device.type("user_id", "2025550222");
        device.tap("continue_btn");
        assertTrue(device.until(() -> device.shows("1 202-555-0222")));
        device.tap("United States");
        device.tap("Delete");
        assertTrue(device.until(() -> !device.shows("United States")));
        assertFalse(device.shows("1 202-555-0222"));
    }
}

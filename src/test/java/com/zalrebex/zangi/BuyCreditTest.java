/*
 * Drives a registered device through credit purchases against a local backend. A purchase counts
 * only once the backend holds a matching store record, and a referral naming this user shows free
 * minutes. Balances are read on the backend under the full number, country code 1 followed by the
 * national number.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.billing.utils.BillingSkuDetails;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.host.Device;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class BuyCreditTest {
    private static final String TWO = "com.zalrebex.zangi.consumable_2", FIVE = "com.zalrebex.zangi.consumable_3";
    /**
     * Each test gets its own backend, stopped after it.
     */
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void purchasesAreCreditedOnlyOnceTheServerVerifiesThemAndFreeMinutesShow() throws Exception {
        IabHelper.offer(new BillingSkuDetails(TWO, "2.00 USD", 2_000_000, "USD"));
        IabHelper.offer(new BillingSkuDetails(FIVE, "5.00 USD", 5_000_000, "USD"));
        Device device = new Device().register(backend, "2015550123");
        // a purchase not consumed yet is checked with the server at the next login
        IabHelper.pay(TWO, "token-0");
        backend.addStorePurchase("token-0", TWO, new BigDecimal("2"));
        // Dropping the connection makes the app log in again. That login checks the unconsumed
        // token-0 with the server, which now has it, so the balance reaches 2.00.
        ShadowZangiWrapper.dropConnection();
        device.pass(5000);
        assertTrue(device.until(() -> backend.balance("12015550123").compareTo(new BigDecimal("2.00")) == 0));

        device.tab(2);
        device.tap("balance_layout");
        assertTrue(device.current() instanceof BuyCreditActivity);
        assertTrue(device.shows("5.00 USD"));
        device.tap("2.00 USD"); // nothing paid: nothing bought
        assertTrue(device.current() instanceof BuyCreditActivity);

        IabHelper.pay(FIVE, "token-1"); // paid, but the server finds no such purchase: not credited
        device.tap("5.00 USD");
        device.pass(500);
        assertFalse(device.current() instanceof BuyCreditActivity); // the server answered: the screen closes
        assertEquals(0, backend.balance("12015550123").compareTo(new BigDecimal("2.00")));

        backend.addStorePurchase("token-1", FIVE, new BigDecimal("5"));
        device.tap("balance_layout"); // the balance screen checks the purchase still not consumed
        // Once the backend knows token-1, reopening the balance screen credits 5 more, so 2.00
        // plus 5 gives 7.00.
        assertTrue(device.until(() -> backend.balance("12015550123").compareTo(new BigDecimal("7.00")) == 0));
        device.pass(500);
        device.back();
        device.tap("balance_layout");
        device.pass(500);
        // Leaving and reopening the screen reloads the balance, which it shows as 7.00 USD.
        assertEquals("7.00 USD", device.text("balance"));

        // someone else gives this user's number as their referral code: both earn free minutes
        HttpURLConnection referral = (HttpURLConnection) new URL(backend.url("ADD_RESSELLER")).openConnection();
        referral.setDoOutput(true);
        // Bob's token from the backend authenticates the request, and the body names this device's
        // user as his reseller.
        referral.setRequestProperty("x-access-token", backend.addUser("12015550777", null, "Bob", ""));
        referral.getOutputStream().write("reseller=12015550123".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, referral.getResponseCode());
        device.tap("my_free_minutes");
        // The referral alone gives this user 5.00 free minutes.
        assertEquals("5.00 min", device.text("free_minutes_count"));
    }
}

/*
 * Registers a user, then checks the balance screen: a balance set on the backend, a promo code
 * that adds to it, and the rates page for the user's country.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import java.math.BigDecimal;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatesTest {
    /**
     * A fresh backend per test method, stopped after each.
     */
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void theBalanceScreenShowsTheBalanceRedeemsAPromoCodeAndShowsTheRatesForTheUsersCountry() {
        Device device = new Device().register(backend, "2015550123");
        backend.addBalance("12015550123", new BigDecimal("2.50"));
        device.tap("balance_layout");
        assertEquals("2.50 USD", device.text("balance"));

        backend.addPromoCode("PROMO1", new BigDecimal("5"));
        device.tap("promo_code");
        device.type("code_place_holder", "PROMO1");
        device.tap("Done");
        // BigDecimal.compareTo is used because equals would also compare scale; 2.50 plus the
        // code's 5 gives 7.50, and until waits for the redemption to reach the backend.
        assertTrue(device.until(() -> backend.balance("12015550123").compareTo(new BigDecimal("7.50")) == 0));

        device.tap("see_our_rates");
        assertEquals("United States", device.text("country_name"));
        assertEquals("0.010 USD/min", device.text("landline_price"));

        device.tap("curent_country");
        assertEquals("United States", device.text("choose_country_name"));
        assertEquals("United States Landline", device.text("country_operator_name"));
    }
}

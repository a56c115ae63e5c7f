package com.zalrebex.zangi.screens.stikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import java.math.BigDecimal;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.host.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void theMarketListsPacksByTabAFreePackDownloadsAndAPaidOneIsBoughtOnlyWithCredit() {
        Device device = new Device().register(backend, "2015550123");
        device.tab(2);
        device.tap("stickers_store");
        device.allow();
        device.pass(1000);
        assertTrue(device.shows("Smiles") && device.shows("Space") && !device.shows("Cats"));
        device.tap("Paid");
        assertTrue(device.until(() -> device.shows("Football") && !device.shows("Smiles")));
        device.tap("Free");
        assertTrue(device.until(() -> device.shows("Cats") && device.shows("Ararat")));

        device.tap("Smiles");
        device.tap("download_stickers_button");
        device.pass(2000);
        StickerPack pack = NotificationEngine.getInstance().getStickerService().getStickerPack(2001);
        assertTrue(pack.isDownloaded());
        assertEquals(3, NotificationEngine.getInstance().getStickerService().getStickerItems(pack.getId()).size());
        assertTrue(device.shows("bucket_purchased_state"));

        device.back();
        device.tap("Paid");
        device.tap("Space");
        device.tap("buy_stickers_button");
        device.tap("OK");
        device.pass(1000);
        assertTrue(device.shows("Not enought credit for buy sticker"));
        assertFalse(device.shows("bucket_purchased_state"));

        device.tap("CANCEL");
        backend.addBalance("12015550123", new BigDecimal("2.00"));
        device.tap("buy_stickers_button");
        device.tap("OK");
        device.pass(2000);
        assertTrue(NotificationEngine.getInstance().getStickerService().getStickerPack(2003).isDownloaded());
        assertEquals(new BigDecimal("1.01"), backend.balance("12015550123"));
    }
}

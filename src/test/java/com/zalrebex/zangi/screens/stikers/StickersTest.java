package com.zalrebex.zangi.screens.stikers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.text.style.ImageSpan;
import android.widget.EditText;
import backend.Backend;
import com.simusamobi.voip.R;
import giphy.Giphy;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.host.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    private final Backend backend = Backend.start(0);
    private final Giphy giphy = Giphy.start();

    @After
    public void stop() {
        backend.stop();
        giphy.stop();
    }

    @Test
    public void stickersFromThePanelTheMarketAndPacks() {
        Device device = new Device().register(backend, "2015550123");
        // a sticker of the built-in pack is sent from the chat's panel and joins its recents; one is received
        backend.addUser("12015550999", null, "Bob", "");
        ShadowZangiWrapper.incomingMessage("12015550999", "hello");
        device.pass(1000);
        device.openNotification(0);
        device.tap("emotions_button");
        device.tap("Defailt"); // the built-in pack's tab
        device.tap("1000_1001");
        device.pass(1000);
        assertTrue(ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains("\"msgType\":\"STICKER\"") && m.contains("\"msgInfo\":\"1000_1001\"")));
        device.tap("RECENT");
        assertTrue(device.shows("1000_1001"));
        assertEquals(1, NotificationEngine.getInstance().getStickerService().getRecentStickers().size());

        ShadowZangiWrapper.incomingMessage("12015550999", "", "STICKER", "1000_1002");
        device.pass(1000);
        // the chat's last ten messages (getMessagesPage hands its arguments on to the store as limit, offset)
        assertTrue(NotificationEngine.getInstance().getStorageService().getMessagesPage("12015550999", 10, 0).stream().anyMatch(m ->
                m.isIncoming() && m.getMsgType() == ZangiMessage.MessageType.STICKER && "1000_1002".equals(m.getMsgInfo())));
        // smileys of the panel's emoji tab go into the typed text as images (the delete key takes the last one
        // whole), go out as their codes and show as images in the chat
        device.tap("EMOJI");
        device.type("message_input", "hi ");
        device.tap(":)");
        device.tap("(LIKE)");
        device.tap("(DP)");
        device.tap("delete_keyboard_emoji");
        EditText input = device.current().findViewById(R.id.message_input);
        assertEquals("hi :)(LIKE)", input.getText().toString());
        assertEquals(2, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        device.tap("send_button");
        device.pass(1000);
        assertTrue(ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains("\"msg\":\"hi :)(LIKE)\"")));
        assertTrue(device.shows("hi \uFFFC\uFFFC"));
        device.back(); // the panel and the chat close

        // the market lists packs by tab; a free pack downloads, a paid one is bought only with credit
        device.tab(2);
        device.tap("stickers_store");
        device.allow();
        device.pass(1000);
        assertTrue(device.shows("Smiles") && device.shows("Space") && !device.shows("Cats"));
        device.tap("Paid");
        assertTrue(device.until(() -> device.shows("Football") && !device.shows("Smiles")));
        // a tab's list the server does not give: its loading overlay goes all the same
        String lists = System.getProperty("zangi.api.PACKAGE_BY_COUNTRY_VIRUS");
        System.setProperty("zangi.api.PACKAGE_BY_COUNTRY_VIRUS", backend.baseUrl() + "/down");
        device.tap("All");
        assertTrue(device.until(() -> !device.shows("progress_layout_id")));
        System.setProperty("zangi.api.PACKAGE_BY_COUNTRY_VIRUS", lists);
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

        // the panel's settings (its tab is scrolled on) hide a pack: its tab leaves the panel
        device.back();
        device.back();
        ShadowZangiWrapper.incomingMessage("12015550999", "again");
        device.pass(1000);
        device.openNotification(0);
        device.tap("emotions_button");
        device.tap("SETTINGS");
        device.drag("2001", "2003"); // Smiles dropped on Space, above it: the packs keep that order
        List<Integer> order = NotificationEngine.getInstance().getStickerService().getStickerPacks().stream().map(StickerPack::getSortOrder).collect(Collectors.toList());
        assertTrue(order.toString(), order.indexOf(2001) < order.indexOf(2003));
        device.tap("2003"); // the pack Space
        device.back();
        device.pass(1000); // the chat's refresh on resume (from the app's thread) is shown before it closes
        device.back(); // the chat closes; opened again, its panel lists the packs anew
        device.tap("Bob"); // named by his profile, loaded when his chat opened
        device.tap("emotions_button");
        assertTrue(device.shows("Smiles") && !device.shows("Space"));

        // the panel's GIF tab, then a touch on the input: the strip above it shows the GIFs found for the typed
        // words (Giphy's stand-in); one is sent to the chat; a word nothing matches leaves the strip empty
        device.tap("GIF");
        device.pass(500);
        device.press("message_input");
        device.release();
        device.type("message_input", "happy");
        device.pass(1500);
        RecyclerView strip = (RecyclerView) device.current().findViewById(R.id.taburetka_gif).getParent().getParent();
        assertEquals(2, strip.getAdapter().getItemCount()); // "happy cat dance" and "happy dog"
        device.tap("taburetka_gif");
        device.pass(1500);
        assertTrue(ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains("cat1")));
        device.type("message_input", "zebra");
        device.pass(1500);
        assertEquals(0, strip.getAdapter().getItemCount());
        assertFalse(device.shows("taburetka_gif"));
    }
}

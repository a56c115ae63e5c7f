package com.zalrebex.zangi.screens.P2PConnection;

import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.host.OtherPhone;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

/** the chat history goes to another device over Wi-Fi, and comes from one. */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {
    private final Backend backend = Backend.start(0);
    /**
     * The other phone adds texts from the peer library's threads while the test reads them, so the
     * list has to be safe for both.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private OtherPhone other;

    @After
    public void stop() {
        // other is still null if the test failed before the other phone was made.
        if (other != null) other.stop();
        backend.stop();
    }

    @Test
    public void theHistoryGoesToADeviceThatAcceptsAndComesFromOne() throws Exception {
        Device device = new Device().register(backend, "2015550123");
        ShadowZangiWrapper.incomingMessage("12015550999", "first words");
        ShadowZangiWrapper.incomingMessage("12015550999", "second words");
        device.pass(1000);

        device.tab(2);
        device.tap("my_accaunt");
        device.tap("Data transfer title");
        device.allow(); // the screen closes while the location permission is asked; it is opened again
        // Made before the screen is opened again, so the port property is already set when the
        // app's peer library looks for peers.
        other = new OtherPhone("12015550888", received::add);
        device.tap("Data transfer title");
        assertTrue(device.until(() -> device.shows("12015550888")));
        // Once they connect, the app sends this device's own number with "/1".
        assertTrue(device.until(() -> received.stream().anyMatch(s -> s.endsWith("555-0123/1"))));

        // the user picks the other device, which accepts; the history goes out
        device.tap("12015550888");
        // "2" from the app asks to send its history, and the reply "1" accepts it.
        assertTrue(device.until(() -> received.contains("2")));
        other.send("1");
        assertTrue(device.until(() -> received.stream().anyMatch(s -> s.contains("second words"))));
        // This is checked without waiting. Once the later message has arrived, the earlier one and
        // its chat's number are expected in the received texts too.
        assertTrue(received.stream().anyMatch(s -> s.contains("first words") && s.contains("12015550999")));

        device.back(); // the screen closes; opened again, another device is found
        // The old phone is stopped and the list cleared, so the checks below see only what the app
        // sends to the new phone.
        other.stop();
        received.clear();
        other = new OtherPhone("12015550888", received::add);
        device.tap("Data transfer title");
        assertTrue(device.until(() -> device.shows("12015550888")));

        // the other device asks to send its history; the user confirms and it is stored
        other.send("2");
        // Confirms the dialog, and the app answers the other phone with "1".
        device.tap("button1");
        assertTrue(device.until(() -> received.contains("1")));
        // messageCount 3 matches the three messages. Times are in milliseconds: the remark (+30 s)
        // falls between the question (+0) and the answer (+60 s).
        other.send("{\"messageCount\":3,\"conversations\":[],\"messages\":["
                + "{\"chat\":\"12015550777\",\"from\":\"12015550777\",\"to\":\"12015550888\",\"isRecived\":1,\"msg\":\"old question\",\"msgId\":\"msgIdold1\",\"msgInfo\":\"\",\"msgType\":\"TXT\",\"seen\":\"1\",\"delivery\":\"1\",\"time\":1796990000000,\"fileSize\":0,\"data\":\"\"},"
                + "{\"chat\":\"12015550777\",\"from\":\"12015550888\",\"to\":\"12015550777\",\"isRecived\":0,\"msg\":\"old answer\",\"msgId\":\"msgIdold2\",\"msgInfo\":\"\",\"msgType\":\"TXT\",\"seen\":\"1\",\"delivery\":\"1\",\"time\":1796990060000,\"fileSize\":0,\"data\":\"\"},"
                // a sent message that has no delivery state is stored as sent
                + "{\"chat\":\"12015550777\",\"from\":\"12015550888\",\"to\":\"12015550777\",\"isRecived\":0,\"msg\":\"old remark\",\"msgId\":\"msgIdold3\",\"msgInfo\":\"\",\"msgType\":\"TXT\",\"seen\":\"1\",\"time\":1796990030000,\"fileSize\":0,\"data\":\"\"}]}");
        // Gives the app time to take in the JSON before "finish" arrives.
        device.pass(2000);
        other.send("finish");
        device.pass(1000);
        device.tap("button1");
        device.back();
        device.tab(3);
        // "old answer" has the latest time of the three, so the chats list is expected to show it.
        assertTrue(device.until(() -> device.shows("+12015550777") && device.shows("old answer")));
        device.tap("+12015550777");
        assertTrue(device.until(() -> device.shows("old question") && device.shows("old answer") && device.shows("old remark")));
    }
}

package com.zalrebex.zangi.screens.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.core.media.CameraHelper;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import device.AddressBook;
import java.math.BigDecimal;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Opens the keypad, types the number and dials, then picks the call type by its label.
     */
    private void dial(Device device, String number, String callType) {
        device.tap("fabButton");
        device.type("screen_tab_dialer_editText_number", number);
        device.tap("dialler_button");
        device.tap(callType);
    }

    @Test
    public void aZangiNumberIsCalledFreeWithItsControlsAndListedInRecentsAndACallOutNeedsCredit() {
        AddressBook addressBook = AddressBook.install();
        backend.addUser("12015550777", null, "Bob", "");
        Device device = new Device().register(backend, "2015550123");
        addressBook.add("Bob Brown", "+12015550777");
        // Gives the app time to pick up Bob's new contact, which the recents name check below
        // relies on.
        device.pass(2500);

        // the keypad's number, called as a Zangi call; hold and resume, the keypad's digits go to the engine
        dial(device, "2015550777", "Zangi call");
        device.allow();
        assertTrue(device.until(() -> ShadowZangiWrapper.activeCalls().size() == 1));
        // Waits out the engine's ring time with a second to spare, so hold acts on a call past
        // ringing.
        device.pass(ShadowZangiWrapper.ringMillis + 1000);
        device.tap("video_phone_hold");
        assertTrue(device.until(() -> "Call on hold".equals(device.text("view_call_trying_textView_info"))));
        // The second tap resumes the call.
        device.tap("video_phone_hold");
        device.pass(1500);
        assertTrue(device.shows("incall_display_number"));
        device.tap("video_phone_keypad");
        device.tap("button5");
        // Exactly one digit has gone to the engine: the keypad's 5.
        assertEquals("[5]", ShadowZangiWrapper.sentDtmf().toString());
        device.tap("view_call_trying_imageButton_hang");
        device.pass(3000);
        assertTrue(ShadowZangiWrapper.activeCalls().isEmpty());

        // he calls back, answered; the call is listed on the recents tab under the contact's name
        ShadowZangiWrapper.incomingCall("12015550777", null, false);
        device.pass(500);
        device.tap("Accept");
        device.pass(1000);
        device.tap("view_call_trying_imageButton_hang");
        device.pass(3000);
        device.back();
        assertTrue(device.current() instanceof HomeActivity);
        device.tab(0);
        // "(2)" counts the outgoing call and the answered one.
        assertEquals("Bob Brown (2)", device.text("contact_name")); // the two calls with him

        // a number that isn't on Zangi goes out as a paid call: with no credit the engine refuses it
        dial(device, "4415550123", "Call out");
        device.pass(2000);
        assertTrue(device.shows("Call out add credit"));
        assertTrue(ShadowZangiWrapper.activeCalls().isEmpty());

        // with credit the same call goes out
        device.tap("CANCEL");
        device.waitOut(10_000); // the app's connection check after the refused call
        backend.addBalance("12015550123", new BigDecimal("5"));
        // After CANCEL the keypad still holds the number, so dialling again needs no typing.
        device.tap("dialler_button");
        device.tap("Call out");
        assertTrue(device.until(() -> ShadowZangiWrapper.activeCalls().size() == 1));
        assertTrue(device.current() instanceof CallingFragmentActivity);

        // a video call from the contact's info: the video screen with both videos, and the camera switches
        device.pass(ShadowZangiWrapper.ringMillis + 1000);
        device.tap("view_call_trying_imageButton_hang");
        device.pass(3000);
        device.back();
        // The same wait as after the refused call, before the contacts tab is used.
        device.waitOut(10_000);
        device.tab(1);
        device.tap("Bob Brown");
        device.tap("Video call");
        device.allow();
        device.pass(ShadowZangiWrapper.ringMillis + 1000);
        assertTrue(device.until(() -> device.shows("view_call_incall_video_FrameLayout_remote_video")));
        assertTrue(device.shows("view_call_incall_video_FrameLayout_local_video"));
        boolean front = CameraHelper.isUsingFrontCamera();
        device.tap("More options");
        device.tap("Switch camera");
        // Switching flips the camera whichever way it started, so this holds for front or back.
        assertEquals(!front, CameraHelper.isUsingFrontCamera());
    }
}

/*
 * Runs the app interactively from typed commands. main runs this class through JUnit under
 * Robolectric. The backend and giphy.Giphy start once before the test. The run test installs an
 * address book and a media library, builds a Device, then reads standard input line by line. Each
 * command goes to the Device, the backend, voip.ShadowZangiWrapper or the other phone, and after
 * every command the device settles and its screen is printed. A command that throws a
 * RuntimeException is reported and the loop carries on.
 */
package com.zalrebex.zangi.host;

import backend.Backend;
import com.zalrebex.zangi.billing.utils.BillingSkuDetails;
import com.zalrebex.zangi.billing.utils.IabHelper;
import device.AddressBook;
import device.MediaLibrary;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run command's host: starts the app on the Device, prints the screen and takes typed commands from standard
 * input (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppSession {
    private final PrintStream out = System.out;

    /**
     * Sets zangi.session before JUnitCore runs the class, because run returns at once (as skipped)
     * unless that property is true.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("zangi.session", "true");
        org.junit.runner.Result result = JUnitCore.runClasses(AppSession.class);
        // Each failure's trace is printed; the exit code is 1 if any test failed, else 0.
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static Backend backend;
    /**
     * Replaced on each "peer <number>" command, which stops the previous phone first.
     */
    private OtherPhone phone;

    /** The server is up before the app starts, as it is for a phone. */
    @BeforeClass
    public static void startBackend() {
        backend = Backend.start(0);
        giphy.Giphy.start();
    }

    @Test
    public void run() throws Exception {
        // Assume marks the test as skipped rather than failed, so an ordinary test run without the
        // property never waits on standard input.
        Assume.assumeTrue(Boolean.getBoolean("zangi.session"));
        AddressBook addressBook = AddressBook.install();
        MediaLibrary media = MediaLibrary.install();
        Device device = new Device();
        device.dump();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends at the end of input and the backend is stopped afterwards; quit stops it
        // and returns without the final settle and dump.
        for (String raw; (raw = in.readLine()) != null; ) {
            String line = raw.trim();
            // Blank and # lines are skipped before settle and dump, so they print nothing.
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splits into at most three parts: the command, its first argument, and the rest of
            // the line as one string. For example, "msg 555 hi there" gives w[2] = "hi there".
            // Commands with more fields split the line again with a larger limit.
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "quit": backend.stop(); return;
                    case "dump": break;
                    // Everything after the command word is the key, so a key with spaces works:
                    // "tap Send now" taps "Send now".
                    case "tap": device.tap(line.substring(4).trim()); break;
                    // The text comes from raw, because split and trim would drop its spaces.
                    case "type": device.type(w[1], typed(raw)); break;
                    case "hold": device.hold(line.substring(4).trim()); break;
                    case "drag": device.drag(w[1], w[2]); break;
                    case "rotate": device.rotate(); break;
                    case "press": device.press(line.substring(5).trim()); break;
                    case "release": device.release(); break;
                    case "slide": device.slide(Float.parseFloat(w[1])); break;
                    case "pinch": device.pinch(w[1], Float.parseFloat(w[2])); break;
                    case "launch": device.launch(); break;
                    case "deny": device.deny(); break;
                    case "back": device.back(); break;
                    case "wait": device.pass(Long.parseLong(w[1])); break;
                    case "pin": out.println("PIN sent to " + w[1] + ": " + backend.lastPin(w[1])); break;
                    case "allow": device.allow(); break;
                    case "msg": out.println("message " + voip.ShadowZangiWrapper.incomingMessage(w[1], w.length > 2 ? w[2] : "")); break;
                    // Fields are sender, the id of the message replied to, and the text; nanoTime
                    // gives the new message its own id.
                    case "reply": { String[] r = line.split("\\s+", 4); out.println("message " + voip.ShadowZangiWrapper.incomingMessage("msgId" + System.nanoTime(), r[1], r.length > 3 ? r[3] : "", "TXT", "", 0, r[2])); break; }
                    case "call": out.println("call " + voip.ShadowZangiWrapper.incomingCall(w[1], w[1], false)); break;
                    case "note": device.openNotification(Integer.parseInt(w[1])); break;
                    case "contact": out.println("contact " + addressBook.add(w.length > 2 ? w[2] : w[1], w[1])); break;
                    case "user": out.println("user " + w[1] + " registered: " + backend.addUser(w[1], null, w.length > 2 ? w[2] : "", "")); break;
                    case "tab": device.tab(Integer.parseInt(w[1])); break;
                    case "typepin": device.type(w[1], backend.lastPin(w[2])); break;
                    case "group": { String[] g = line.split("\\s+", 5); out.println("group change " + voip.ShadowZangiWrapper.groupChange(g[1], g[2], g[3], g.length > 4 ? g[4] : "")); break; }
                    case "groupmsg": { String[] g = line.split("\\s+", 4); out.println("message " + voip.ShadowZangiWrapper.groupMessage(g[1], g[2], g.length > 3 ? g[3] : "")); break; }
                    // With no third part, a single empty string is shared. A text/ type shares the
                    // rest of the line as one text; any other type treats each space-separated
                    // word as a file path.
                    case "share": device.share(w[1], w.length < 3 ? new String[] {""} : w[1].startsWith("text/") ? new String[] {w[2]} : w[2].split("\\s+")); break;
                    // Converts the price into millionths: "1.99" becomes 1990000.
                    case "product": IabHelper.offer(new BillingSkuDetails(w[1], w[2] + " USD", new BigDecimal(w[2]).movePointRight(6).longValue(), "USD")); break;
                    case "push": device.push(w[1], w.length > 2 ? w[2] : null); break;
                    case "token": device.pushToken(w[1]); break;
                    case "network": device.network("on".equals(w[1])); break;
                    // Typing is on unless the second word is exactly "off"; the online command
                    // below treats it the same way, as presence 1 or 0.
                    case "typing": voip.ShadowZangiWrapper.typing(w[1], !(w.length > 2 && w[2].equals("off"))); break;
                    case "online": voip.ShadowZangiWrapper.setPresence(w[1], w.length > 2 && w[2].equals("off") ? 0 : 1, 0); break;
                    case "file": out.println("file " + device.file(media, w[1])); break;
                    // With a code, prints the user of that web session; without one, opens a new
                    // session and prints its code.
                    case "web": out.println(w.length > 1 ? "web session " + w[1] + ": " + backend.webSessionUser(w[1]) : "the web app shows the code " + backend.newWebSession()); break;
                    case "qr": device.qr(w.length > 1 ? w[1] : null); break;
                    case "seen": voip.ShadowZangiWrapper.seen(w[1]); break;
                    case "card": { String[] c = line.split("\\s+", 4); out.println("message " + voip.ShadowZangiWrapper.incomingMessage(c[1], c.length > 3 ? c[3] : "", "CONTACT_WITH_INFO", "[{\"fullNumber\":\"" + c[2].replace("+", "") + "\",\"number\":\"" + c[2] + "\",\"type\":\"mobile\",\"zangi\":false}]")); break; }
                    case "sticker": out.println("sticker " + voip.ShadowZangiWrapper.incomingMessage(w[1], "", "STICKER", w[2])); break;
                    case "receive": out.println("message " + device.receive(backend, w[1], w[2])); break;
                    case "busy": voip.ShadowZangiWrapper.setBusy(w[1], !(w.length > 2 && w[2].equals("off"))); break;
                    // "peer send" passes everything after those two words to the current phone.
                    // Any other word is a number: a new OtherPhone is started for it and prints
                    // what it receives.
                    case "peer": if (w[1].equals("send")) phone.send(line.split("\\s+", 3)[2]); else { if (phone != null) phone.stop(); phone = new OtherPhone(w[1], s -> out.println("the other phone got: " + s)); } break;
                    default: out.println("? commands: dump, tap <id|text>, hold <id|text>, drag <id|text> <id|text>, rotate, press <id|text>, release, slide <dx>, pinch <id> <factor>, type <id> <text>, back, launch, deny, wait <ms>, pin <number>, allow, note <n>, msg <from> <text>, reply <from> <msgId> <text>, call <from>, contact <number> <name>, tab <n>, user <number> <name>, typepin <id> <number>, group <room> <from> <type> <info>, groupmsg <room> <from> <text>, product <sku> <price>, push <status> [number], token <token>, network on|off, share <mime type> <text | files>, typing <from> [off], online <number> [off], file <name>, seen <number>, card <from> <number> <name>, sticker <from> <name>, receive <from> <file name>, busy <number> [off], peer <number>, peer send <text>, quit");
                }
            } catch (RuntimeException e) {
                // Only frames from com.zalrebex classes are printed, keeping the app's part of the
                // trace short.
                out.println("! " + e);
                for (StackTraceElement at : e.getStackTrace()) {
                    if (at.getClassName().startsWith("com.zalrebex")) out.println("!   at " + at);
                }
            }
            // This runs after every command, even one that failed, so the dump shows everything
            // the command led to.
            device.settle();
            device.dump();
        }
        backend.stop();
    }

    /** What follows `type <id> `, as typed: spaces kept, so text of spaces only can be typed too. */
    private static String typed(String raw) {
        // The first word after "type" is the id. At most one following space is dropped and the
        // rest is kept as is, so "type msg   hi " gives "  hi ". When nothing follows the id, the
        // result is "".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*type\\s+\\S+ ?(.*)$").matcher(raw);
        return m.matches() ? m.group(1) : "";
    }
}

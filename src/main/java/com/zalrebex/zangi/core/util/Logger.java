/*
 * Every alias calls write with one of four priorities: DEBUG, INFO, WARN or ERROR. write builds
 * the message text and sends it to Logcat, then to toFile. toFile lazily opens one writer that all
 * threads share.
 */
package com.zalrebex.zangi.core.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logging facade: every call goes to android.util.Log and is appended to the log file that
 * "send log" shares ({@link #getLogPath()}). The message parts are joined; a trailing Throwable is logged with its trace.
 */
public final class Logger {
    /**
     * Name of the log file inside the temp directory.
     */
    private static final String LOG_FILE = "zangi.log";
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized toFile.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Opened on first use and reset to null after any failure, so the next call reopens it.
     */
    private static Writer fileWriter;

    private Logger() {
    }

    public static void d(String tag, Object... parts) { write(Log.DEBUG, tag, parts); }

    public static void debug(String tag, Object... parts) { write(Log.DEBUG, tag, parts); }

    public static void log(String tag, Object... parts) { write(Log.DEBUG, tag, parts); }

    public static void i(String tag, Object... parts) { write(Log.INFO, tag, parts); }

    public static void info(String tag, Object... parts) { write(Log.INFO, tag, parts); }

    public static void w(String tag, Object... parts) { write(Log.WARN, tag, parts); }

    public static void warn(String tag, Object... parts) { write(Log.WARN, tag, parts); }

    public static void warning(String tag, Object... parts) { write(Log.WARN, tag, parts); }

    public static void e(String tag, Object... parts) { write(Log.ERROR, tag, parts); }

    public static void error(String tag, Object... parts) { write(Log.ERROR, tag, parts); }

    public static void exception(String tag, Object... parts) { write(Log.ERROR, tag, parts); }

    public static void logException(String tag, Object... parts) { write(Log.ERROR, tag, parts); }

    /** The file every log line is appended to. */
    public static String getLogPath() {
        // Falls back to the working directory "." when java.io.tmpdir is unset.
        return new File(System.getProperty("java.io.tmpdir", "."), LOG_FILE).getAbsolutePath();
    }

    private static void write(int priority, String tag, Object[] parts) {
        StringBuilder msg = new StringBuilder();
        Throwable thrown = null;
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                Object p = parts[i];
                // Only a Throwable in the last position is printed with its stack trace. One
                // earlier in the list is joined as its toString, and a null part appears as
                // "null".
                if (p instanceof Throwable && i == parts.length - 1) {
                    thrown = (Throwable) p;
                } else {
                    msg.append(p);
                }
            }
        }
        // A null tag becomes "Zangi" for both Logcat and the file.
        if (tag == null) tag = "Zangi";
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            msg.append('\n').append(trace);
        }
        String text = msg.toString();
        Log.println(priority, tag, text);
        toFile(priority, tag, text);
    }

    /**
     * Synchronized so opening, formatting and appending happen one call at a time and lines from
     * different threads never interleave.
     */
    private static synchronized void toFile(int priority, String tag, String text) {
        try {
            // Append mode keeps earlier lines when the writer is reopened after a failure.
            if (fileWriter == null) fileWriter = new FileWriter(getLogPath(), true);
            // The letter is the character at index priority-1. DEBUG (3) picks index 2, 'D', and
            // ERROR (6) picks 'E'. Flushing after each line leaves the file complete even if the
            // app dies.
            fileWriter.write(TIME.format(new Date()) + " " + "VVDIWEA".charAt(Math.min(priority, 7) - 1) + "/" + tag + ": " + text + "\n");
            fileWriter.flush();
        } catch (IOException | RuntimeException ignored) {
            // Dropping the writer makes the next log call try to open the file again. Logcat
            // output is not affected.
            fileWriter = null;
        }
    }
}

// Stand-in for the device's microphone and its audio encoder (Robolectric's MediaRecorder records nothing): a
// recording is the time between start and stop, written to the output file as bytes of silence at the bit rate the
// app asked for; the device's player gives a recording made here the length it was recorded for (lasts).
package device;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private static final Map<String, Integer> RECORDED = new ConcurrentHashMap<>();
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int millis = (int) (SystemClock.uptimeMillis() - startedAt);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[(int) ((long) millis * getAudioEncodingBitRate() / 8000)]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        RECORDED.put(getOutputPath(), millis);
    }

    /** How long a file recorded here lasts, in ms; null for any other file. */
    public static Integer lasts(String path) {
        return RECORDED.get(path);
    }
}

// Stand-in for the video compressor over the device's video codecs (MediaCodec), which aren't here: a video keeps its
// size and is copied unchanged.
package com.zalrebex.zangi.core.util.video;

import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares videos for upload. There is no encoder here, so a video keeps its size: readVideoInfo sets the target
 * size to the source size, and a compression task (if one is asked for) writes the video unchanged to the output.
 */
public class VideoCompressor {
    private static final String TAG = VideoCompressor.class.getCanonicalName();
    private static final VideoCompressor INSTANCE = new VideoCompressor();
    private volatile Thread running;

    public static VideoCompressor getInstance() {
        return INSTANCE;
    }

    public void readVideoInfo(TransferRequest request, String path) {
        File file = path == null ? null : new File(path);
        request.sourceSize = file != null && file.exists() ? file.length() : 0;
        request.targetSize = request.sourceSize;
    }

    public Runnable createTask(final TransferRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                boolean ok = copy(request.inputPath, request.outputPath);
                TransferRequest.CompletionListener listener = request.getListener();
                if (listener == null) {
                    return;
                }
                if (ok) {
                    listener.onCompressed();
                } else {
                    listener.onCompressFailed();
                }
            }
        };
    }

    public void startCompression(TransferRequest request) {
        if (request.compressTask == null) {
            request.compressTask = createTask(request);
        }
        running = new Thread(request.compressTask, "VideoCompressor");
        running.start();
    }

    /** Whether a video is being compressed now. */
    public boolean isConverting() {
        return running != null && running.isAlive();
    }

    private static boolean copy(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "copy failed: " + e.getMessage());
            return false;
        }
    }
}

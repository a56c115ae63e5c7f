package com.zalrebex.zangi.core.util.video;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/** A video waiting to be made smaller before upload: where it is, where the result goes, and its sizes in bytes. */
public class TransferRequest {

    /** Told when the smaller copy is written (or could not be). */
    public interface CompletionListener {
        void onCompressed();

        void onCompressFailed();
    }

    public String inputPath;
    public String outputPath;
    public ZangiMessage message;
    public long sourceSize;
    public long targetSize;
    public Runnable compressTask;
    private CompletionListener listener;

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    public CompletionListener getListener() {
        return listener;
    }
}

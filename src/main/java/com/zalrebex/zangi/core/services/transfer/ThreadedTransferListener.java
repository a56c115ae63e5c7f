/*
 * Relays transfer events for one transfer id to two receivers: the delegate given at creation and
 * the callback later registered for that id in the TransferManager. Every relay runs on the
 * listener's own single-thread executor, so events reach the receivers off the caller's thread and
 * in the order they were reported.
 */
package com.zalrebex.zangi.core.services.transfer;

import com.zalrebex.zangi.core.services.block.BlockCallback;
import com.zalrebex.zangi.core.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadedTransferListener implements BlockCallback {
    private static final String logTag = ThreadedTransferListener.class.getCanonicalName();

    private ExecutorService executor;

    private BlockCallback delegate;
    private boolean isGroupTransfer;
    private TransferManager transferManager;

    ThreadedTransferListener(TransferManager transferManager, BlockCallback delegate, boolean isGroupTransfer, int id) {
        executor = Executors.newSingleThreadExecutor();
        this.delegate = delegate;
        this.transferManager = transferManager;
        this.isGroupTransfer = isGroupTransfer;
        // Sends onCode with the transfer id to the delegate as soon as the listener is built,
        // ahead of any event the task later reports.
        onCode(id);
    }

    @Override
    public void onCode(final int id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCode(id);
                }
            }
        });
    }

    @Override
    public void onCodeWithValue(final int id, long progress) {
        final long value = progress;

        executor.execute(new Runnable() {
            @Override
            public void run() {
            // Looked up when the task runs, so a callback registered through blockByCode before
            // then still receives this event.
            BlockCallback callback = transferManager.getAwsCallback(id);
            if (callback != null) {
                callback.onCodeWithValue(id, value);
            }
            }
        });

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.i(logTag, " _FILE_TRANS_LOG_TAG_ onProgressChanged progress = " + value + " id = " + id);
                if (delegate != null) {
                    delegate.onCodeWithValue(id, value);
                }
            }
        });
    }

    @Override
    public void onCodeWithMessage(final int id, final String state) {
        // Looked up on the calling thread before removeTransferListener below clears the
        // registration; a lookup inside the task could find it already removed.
        BlockCallback callback = this.transferManager.getAwsCallback(id);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCodeWithMessage(id, state);
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCodeWithMessage(id, state);
                }
            }
        });

        // Drops both the listener and the registered callback for this id from the manager, so
        // later events through this object reach only the delegate.
        this.transferManager.removeTransferListener(id);
    }

    @Override
    public void onError(final int id) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
            // Only one receiver hears an error: the registered callback when present, otherwise
            // the delegate.
            BlockCallback callback = transferManager.getAwsCallback(id);

            if (callback != null) {
                callback.onError(id);
            } else {
                if (delegate != null) {
                    delegate.onError(id);
                }
            }
            }
        });
    }

    @Override
    public void onSuccess() {

    }
}

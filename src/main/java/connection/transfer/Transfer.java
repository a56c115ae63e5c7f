package connection.transfer;

import java.util.UUID;

/**
 * The Transfer class represents a currently running or completed transfer.
 *
 */
public abstract class Transfer {
    private final UUID uuid;

    private final int length;

    private int progress;

    private boolean completed;

    private boolean failed;

    private boolean cancelled;

    private boolean started;

    /**
     * Each listener slot holds a single listener, and setting one replaces the previous one.
     */
    private CompletionListener completionListener;

    private StopListener stopListener;

    private StartListener startListener;

    private ErrorNotifier errorNotifier;

    private ProgressListener progressListener;

    private final Endpoint endpoint;

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public Transfer(Endpoint endpoint, int length, UUID uuid) {
        this.length = length;
        this.uuid = uuid;
        this.endpoint = endpoint;
    }

    /**
     * Completion is judged by progress alone, while the completed flag is set only by finish. A
     * zero-length transfer counts as complete from the start, yet finish runs only through
     * advance.
     */
    public boolean isComplete() {
        return progress == length;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * An UUID used to identify the Transfer.
     */
    public UUID getUuid() {
        return uuid;
    }


    /**
     * @return the length of the Transfer in bytes.
     */
    public int getLength() {
        return length;
    }



    void advance(int bytesAdvanced) {
        // The sum is checked before adding. For example, with length 10 and progress 8, advancing
        // 2 finishes the transfer, while advancing 3 throws and leaves progress at 8.
        if (length < progress + bytesAdvanced) {
            // Disallow updating progress beyond the Transfer's length.
            throw new IllegalArgumentException("You may not update the progress beyond the Transfer's length.");
        }
        progress += bytesAdvanced;
        notifyProgress();
        // Progress listeners fire before finish. Completion and stop listeners run inside the
        // advance call that reaches the length.
        if (isComplete()) {
            finish();
        }
    }

    void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Marks the transfer as started and notifies the StartListener, if set.
     */
    void start() {
        started = true;
        if (startListener != null) {
            startListener.onStart(this);
        }
    }

    void notifyProgress() {
        if (progressListener != null) {
            progressListener.onProgress(this);
        }
    }

    /**
     * Marks the transfer as failed and notifies the ErrorNotifier, if set. Also calls notifyStop().
     */
    void fail() {
        // Both fail and finish end in notifyStop, so the stop listener sees every ending, success
        // or failure.
        failed = true;
        if (errorNotifier != null) {
            errorNotifier.onError(this);
        }
        notifyStop();
    }

    /**
     * Marks the transfer as finished. Also calls notifyStop().
     */
    void finish() {
        completed = true;
        if (completionListener != null) {
            completionListener.onComplete(this);
        }
        notifyStop();
    }

    /**
     * Notifies the StopListener, if set.
     */
    void notifyStop() {
        if (stopListener != null) {
            stopListener.onStop(this);
        }
    }

    void setProgress(int progress) {
        // Sets progress with no length check and no notifications.
        this.progress = progress;
    }

    public interface CompletionListener {
        void onComplete(Transfer transfer);
    }

    public interface ErrorNotifier {
        void onError(Transfer transfer);
    }

    public interface StopListener {
        void onStop(Transfer transfer);
    }

    public interface StartListener {
        void onStart(Transfer transfer);
    }

    public interface ProgressListener {

        void onProgress(Transfer transfer);
    }
}

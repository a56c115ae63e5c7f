package connection.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

/**
 * Runs a task again and again while started, each time after a longer wait: the first after initialDelay
 * seconds, then each wait multiplied by factor. stop() cancels the next run and resets the wait.
 */
public class Backoff {
    private final Runnable task;
    private final double factor;
    private final double initialDelay;
    private final Executor executor;
    private Timer timer;
    private double delay;

    public Backoff(Runnable task, double factor, double initialDelaySeconds, Executor executor) {
        this.task = task;
        this.factor = factor;
        this.initialDelay = initialDelaySeconds;
        this.executor = executor;
        this.delay = initialDelaySeconds;
    }

    /** Schedules the next run (if none is waiting). */
    public synchronized void start() {
        if (timer != null) {
            return;
        }
        timer = new Timer("Backoff", true);
        long wait = (long) (delay * 1000);
        delay *= factor;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Backoff.this) {
                    if (timer == null) {
                        return;
                    }
                    timer.cancel();
                    timer = null;
                }
                executor.execute(task);
            }
        }, wait);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        delay = initialDelay;
    }
}

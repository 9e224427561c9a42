/*
 * Base for Runnable jobs that report through a Callback listener, collect errors in a text log,
 * and expose volatile running and done flags to other threads; stop only clears running and
 * interrupts no thread.
 */
package app.ui;

import app.events.Callback;

public abstract class BackgroundTask implements Runnable {
    protected Callback listener;
    protected StringBuffer log = new StringBuffer();
    protected volatile boolean running = true;
    protected volatile boolean done = true;

    public final void stop() {
        this.running = false;
    }

    public final void setListener(Callback l) {
        this.listener = l;
    }

    public final String getLog() {
        return this.log.toString();
    }

    /**
     * Each error is followed by a blank line in the log.
     */
    protected final void appendError(Throwable err) {
        this.log.append(err);
        this.log.append('\n');
        this.log.append('\n');
    }

    public final boolean isDone() {
        return this.done;
    }
}

package app.stream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Timeout that a watchdog thread enforces: between enter and exit, once the timeout or the
 * deadline passes, closeTimedOutSocket is called.
 */
public class AsyncTimeout extends Timeout {

  private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "AsyncTimeout watchdog");
    thread.setDaemon(true);
    return thread;
  });

  private ScheduledFuture<?> watch;
  private AtomicBoolean fired;

  public final void enter() {
    long timeoutNanos = timeoutNanos();
    if (timeoutNanos == 0 && !hasDeadline()) {
      return;
    }
    long waitNanos = timeoutNanos != 0 ? timeoutNanos : Long.MAX_VALUE;
    if (hasDeadline()) {
      waitNanos = Math.min(waitNanos, deadlineNanoTime() - System.nanoTime());
    }
    AtomicBoolean fired = new AtomicBoolean();
    this.fired = fired;
    watch = WATCHDOG.schedule(() -> {
      fired.set(true);
      closeTimedOutSocket();
    }, Math.max(waitNanos, 0), TimeUnit.NANOSECONDS);
  }

  /**
   * Stops watching; true when the watchdog already fired.
   */
  public final boolean exit() {
    if (watch == null) return false;
    // A watchdog that already started counts as fired, even while it is still closing.
    watch.cancel(false);
    watch = null;
    return fired.get();
  }

  /**
   * Stops watching; when the watchdog fired, the cause comes back as a timeout exception.
   */
  public final IOException exit(IOException cause) {
    return exit() ? newTimeoutException(cause) : cause;
  }

  protected IOException newTimeoutException(IOException cause) {
    InterruptedIOException e = new InterruptedIOException("timeout");
    if (cause != null) {
      e.initCause(cause);
    }
    return e;
  }

  protected void closeTimedOutSocket() {
  }
}

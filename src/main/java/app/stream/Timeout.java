/*
 * Holds two independent limits for an operation: a relative timeout in nanoseconds and an optional
 * absolute deadline on the System.nanoTime clock. Setters return this for chaining. throwIfReached
 * enforces the deadline and thread interruption, while the timeout value is only stored and read
 * back here.
 */
package app.stream;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

public class Timeout {

  // Timeout that ignores any deadline or timeout and never throws
  public static final Timeout NONE = new Timeout() {
    @Override
    public Timeout deadlineNanoTime(long deadlineNanoTime) {
      return this;
    }

    @Override
    public Timeout timeout(long timeout, TimeUnit unit) {
      return this;
    }

    @Override
    public void throwIfReached() {
    }
  };

  public static final class Defaults {
    private Defaults() {
    }
  }

  static {
    new Defaults();
  }

  private boolean hasDeadline;
  private long deadlineNanoTime;

  private long timeoutNanos;

  public Timeout clearTimeout() {
    this.timeoutNanos = 0;
    return this;
  }

  public long deadlineNanoTime() {
    // clearDeadline leaves the old value in the field, so this guard is what keeps a cleared
    // deadline from being returned.
    if (!hasDeadline) throw new IllegalStateException("No deadline");
    return deadlineNanoTime;
  }

  public boolean hasDeadline() {
    return hasDeadline;
  }

  public Timeout clearDeadline() {
    this.hasDeadline = false;
    return this;
  }

  public Timeout timeout(long timeout, TimeUnit unit) {
    if (timeout < 0) {
      throw new IllegalArgumentException("timeout < 0: " + timeout);
    }
    // TimeUnit converts and saturates at Long.MAX_VALUE on overflow; for example 2 SECONDS becomes
    // 2,000,000,000. Zero is accepted and equals the cleared state.
    this.timeoutNanos = unit.toNanos(timeout);
    return this;
  }

  public Timeout deadlineNanoTime(long deadlineNanoTime) {
    this.hasDeadline = true;
    this.deadlineNanoTime = deadlineNanoTime;
    return this;
  }

  public void throwIfReached() throws InterruptedIOException {
    // Thread.interrupted clears the flag, so it is set again before throwing to keep the interrupt
    // visible to callers.
    if (Thread.interrupted()) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("interrupted");
    }

    // Comparing the difference instead of the raw values stays correct if nanoTime wraps. A
    // deadline of 100 checked at time 150 gives -50, which throws, and equality also counts as
    // reached.
    if (hasDeadline && deadlineNanoTime - System.nanoTime() <= 0) {
      throw new InterruptedIOException("deadline reached");
    }
  }

  public long timeoutNanos() {
    return timeoutNanos;
  }
}

/*
 * Checks Timeout's argument rules, the NONE instance, and SocketTimeout, which closes its socket
 * from the watchdog thread once the timeout passes and turns the caller's later failure into a
 * SocketTimeoutException. A failing close is logged to the okio.Okio logger instead of thrown,
 * except for an AssertionError that is not the getsockname case.
 */
package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class TimeoutTest {

    @Test
    public void timeoutAndDeadlineRules() {
        Timeout timeout = new Timeout();
        // A negative timeout is rejected; two seconds reads back as 2,000,000,000 nanoseconds.
        assertThrows(IllegalArgumentException.class, () -> timeout.timeout(-1, TimeUnit.SECONDS));
        assertEquals(2_000_000_000L, timeout.timeout(2, TimeUnit.SECONDS).timeoutNanos());
        // Reading the deadline before one is set throws IllegalStateException.
        assertThrows(IllegalStateException.class, timeout::deadlineNanoTime);
        assertFalse(timeout.hasDeadline());

        // A deadline one nanosecond in the past is already reached, so throwIfReached throws with
        // the message "deadline reached".
        timeout.deadlineNanoTime(System.nanoTime() - 1);
        InterruptedIOException reached = assertThrows(InterruptedIOException.class, timeout::throwIfReached);
        assertEquals("deadline reached", reached.getMessage());
        timeout.clearDeadline();
        // With the deadline cleared, a pending interrupt still makes throwIfReached throw, and the
        // interrupt flag stays set; Thread.interrupted in the finally block clears it so later
        // tests on this thread start uninterrupted.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedIOException.class, timeout::throwIfReached);
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            Thread.interrupted();
        }
    }

    @Test
    public void noneNeverThrows() throws Exception {
        // NONE accepts a past deadline and a timeout without keeping either, so it throws neither
        // for them nor for a pending interrupt, and still reports no deadline.
        Timeout.NONE.deadlineNanoTime(System.nanoTime() - 1).timeout(1, TimeUnit.NANOSECONDS);
        Thread.currentThread().interrupt();
        try {
            Timeout.NONE.throwIfReached();
        } finally {
            Thread.interrupted();
        }
        assertFalse(Timeout.NONE.hasDeadline());
    }

    /** A socket whose close is seen, and can be made to fail. */
    private static final class WatchedSocket extends Socket {
        /**
         * Counted down on the first close, so a test can wait for the watchdog thread's close
         * instead of sleeping.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        final Throwable failure;

        WatchedSocket(Throwable failure) {
            this.failure = failure;
        }

        @Override
        public synchronized void close() throws IOException {
            closed.countDown();
            // Only IOException and AssertionError failures are thrown; a null failure lets close
            // succeed.
            if (failure instanceof IOException) throw (IOException) failure;
            if (failure instanceof AssertionError) throw (AssertionError) failure;
        }
    }

    @Test
    public void socketTimeoutClosesTheSocketOnlyWhenTheTimeoutPasses() throws Exception {
        WatchedSocket quick = new WatchedSocket(null);
        SocketTimeout watchdog = new SocketTimeout(quick);
        watchdog.timeout(5, TimeUnit.SECONDS);
        watchdog.enter();
        // Exiting well inside five seconds cancels the watchdog, so exit reports false and the
        // socket is never closed (the count stays 1).
        assertFalse(watchdog.exit());
        assertEquals(1, quick.closed.getCount());

        WatchedSocket slow = new WatchedSocket(null);
        SocketTimeout fired = new SocketTimeout(slow);
        fired.timeout(20, TimeUnit.MILLISECONDS);
        fired.enter();
        // The watchdog closes the socket after about 20 ms; waiting up to five seconds for that
        // close before exiting guarantees exit sees that it fired.
        assertTrue(slow.closed.await(5, TimeUnit.SECONDS));
        IOException cause = new IOException("read failed");
        IOException timedOut = fired.exit(cause);
        assertTrue(timedOut instanceof SocketTimeoutException);
        // The timeout exception keeps the read failure as its cause.
        assertEquals(cause, timedOut.getCause());
    }

    @Test
    public void aFailingCloseIsLoggedNotThrown() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        Logger logger = Logger.getLogger("okio.Okio");
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (records) {
                    records.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        // Turning off parent handlers keeps the expected warnings out of the console; the finally
        // block removes the handler and restores this so other tests see the logger unchanged.
        logger.setUseParentHandlers(false);
        try {
            new SocketTimeout(new WatchedSocket(new IOException("close failed"))).closeTimedOutSocket();
            // An AssertionError whose cause mentions getsockname failed is treated like an
            // IOException and logged, which makes the two records counted below.
            new SocketTimeout(new WatchedSocket(new AssertionError("x", new IOException("getsockname failed: EBADF"))))
                    .closeTimedOutSocket();
            assertEquals(2, records.size());
            assertTrue(records.get(0).getMessage().startsWith("Failed to close timed out socket"));
            // An AssertionError without that cause is not swallowed and leaves
            // closeTimedOutSocket.
            assertThrows(AssertionError.class,
                    () -> new SocketTimeout(new WatchedSocket(new AssertionError("other"))).closeTimedOutSocket());
        } finally {
            logger.removeHandler(handler);
            logger.setUseParentHandlers(true);
        }
    }
}

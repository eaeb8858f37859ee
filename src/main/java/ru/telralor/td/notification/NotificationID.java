/*
 * Hands out increasing IDs from 1, per process, for notifications and PendingIntent request codes.
 */
package ru.telralor.td.notification;

import java.util.concurrent.atomic.AtomicInteger;

class NotificationID {

    private final static AtomicInteger counter = new AtomicInteger(0);
    static int getID() {
        return counter.incrementAndGet();
    }
}

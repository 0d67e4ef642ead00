/*
 * Hands out increasing ints from one shared atomic counter, so calls on any threads never get the
 * same value.
 */
package com.welnorex.hmidan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for notifications and pending intents, a new one on each call so no two match.
 */
final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}

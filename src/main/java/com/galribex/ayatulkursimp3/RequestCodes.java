package com.galribex.ayatulkursimp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that intents which differ only in their extras get
 * PendingIntents of their own.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}

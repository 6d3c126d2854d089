/*
 * Wraps the uncaught-exception handler passed in and chooses by thread name which crashes it
 * forwards.
 */
package com.sollenex;

import android.util.Log;

public final class NetworkExceptionFilter implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public NetworkExceptionFilter(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    // Crashes of network threads are only logged; all others go to the default handler
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        String name = thread.getName();
        // Matching ignores case, so thread names like Pool-2 or pool-1-thread-1 also count as
        // network threads.
        if (!kotlin.text.StringsKt.contains(name, "NanoHTTPD", true)) {
            String poolName = thread.getName();
            if (!kotlin.text.StringsKt.contains(poolName, "pool", true)) {
                String ssdpName = thread.getName();
                if (!kotlin.text.StringsKt.contains(ssdpName, "SSDP", true)) {
                    Thread.UncaughtExceptionHandler handler = defaultHandler;
                    // With no wrapped handler, a crash on a non-matching thread is dropped without
                    // logging.
                    if (handler != null) {
                        handler.uncaughtException(thread, throwable);
                    }
                    return;
                }
            }
        }
        Log.e("MainActivity", "Network thread '" + thread.getName() + "' crashed (non-fatal)", throwable);
    }
}

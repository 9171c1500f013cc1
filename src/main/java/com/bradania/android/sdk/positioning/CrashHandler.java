/*
 * Building one does not install it, since it acts only once set as a handler. It captures the
 * default handler present at construction as the next link in the chain.
 */
package com.bradania.android.sdk.positioning;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

/** Logs an uncaught exception, then hands it on to the handler that was in place before. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second CrashHandler keeps the first one's predecessor, so the chain never loops.
        this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        EDebug.l(throwable, "@ CrashHandler: uncaught exception in " + thread.getName());
        // With no earlier handler, the exception goes no further than this method.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}

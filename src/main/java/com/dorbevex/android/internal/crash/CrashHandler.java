/*
 * Uncaught-exception handler that tries to save the crash's stack trace as an error log, then
 * always passes the exception on to the handler it replaced.
 */
package com.dorbevex.android.internal.crash;

import android.content.Context;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.utils.Ln;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stores an error log with the stack trace of an uncaught exception, then hands it to the previous
 * handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = DorbeVex.class.getSimpleName();

    /**
     * The handler in place before this one; it may be null.
     */
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous, Context context) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Everything is caught here so that a failure while logging still reaches the previous
        // handler.
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // The full stack trace, including any causes, is written into the string that becomes
            // the log's details.
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            // Saved under the fixed name "FALogNameCrash"; when log collection is off,
            // `LogManager` drops it.
            Hub.getLogManager().log(LogManager.TYPE_ERROR, "FALogNameCrash", new Details(stringWriter.toString()));
        } catch (Throwable t) {
            Ln.e(TAG, "Cannot store the crash log", t);
        }
        // With no previous handler, nothing else runs after the log is saved.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}

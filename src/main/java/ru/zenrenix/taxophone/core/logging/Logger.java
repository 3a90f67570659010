/*
 * Writes the app's log lines through Android's Log under the single Taxophone tag.
 */
package ru.zenrenix.taxophone.core.logging;

import android.util.Log;

public class Logger {

    private static final String TAG = "Taxophone";

    private static Logger instance;

    public static synchronized Logger getInstance() {
        if (instance == null)
            instance = new Logger();
        return instance;
    }

    public void log(Class<?> source, String tag, String message) {
        // Debug level, as the caller's tag, the source class's simple name, then the message.
        Log.d(TAG, tag + " " + source.getSimpleName() + ": " + message);
    }

    public void logError(Throwable error) {
        // Error level with the stack trace; an error without a message shows its toString.
        Log.e(TAG, error.getMessage() != null ? error.getMessage() : error.toString(), error);
    }
}

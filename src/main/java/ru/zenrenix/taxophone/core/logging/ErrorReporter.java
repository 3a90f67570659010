package ru.zenrenix.taxophone.core.logging;

/** Reports errors and the states worth a trace; both go to the app's log through Logger. */
public class ErrorReporter {

    private static final String TAG = "REPORT";

    private static ErrorReporter instance;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null)
            instance = new ErrorReporter();
        return instance;
    }

    public void report(Throwable e) {
        Logger.getInstance().logError(e);
    }

    public void log(Class<?> source, String message) {
        Logger.getInstance().log(source, TAG, message);
    }
}

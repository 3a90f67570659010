/*
 * Turns each app event into a name and hands it, with its parameters, to Logger as one debug line
 * under the ANALYTICS tag. Screens become screen_view events. One instance is made lazily and
 * shared.
 */
package ru.zenrenix.taxophone.core.analytics;

import android.app.Activity;
import android.os.Bundle;

import ru.zenrenix.taxophone.core.logging.Logger;

/** The app's analytics: every event and screen is written to the app's log. */
public class Analytics {

    private static final String TAG = "ANALYTICS";

    private static Analytics instance;

    public static synchronized Analytics getInstance() {
        if (instance == null)
            instance = new Analytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Logger.getInstance().log(Analytics.class, TAG, name + " " + params);
    }

    /**
     * The activity goes unused. The event name joins screen_view, the screen name and the simple
     * name of the screen's class with spaces.
     */
    public void logScreen(Activity activity, String screen, Class<?> screenClass, Bundle params) {
        logEvent("screen_view " + screen + " " + screenClass.getSimpleName(), params);
    }

    /**
     * The on_* events below carry an empty bundle.
     */
    public void onCancelReported() {
        logEvent("on_cancel_reported", new Bundle());
    }

    public void onCrewSelected() {
        logEvent("on_crew_selected", new Bundle());
    }

    public void onOrderAborted() {
        logEvent("on_order_aborted", new Bundle());
    }

    public void onOrderCancelled() {
        logEvent("on_order_cancelled", new Bundle());
    }
}

package ru.zenrenix.taxophone.core.tracking;

import ru.zenrenix.taxophone.core.logging.Logger;

/** Tracks the app's use; like analytics, it writes to the app's log. A session starts once per run. */
public class TrackingService {

    private static TrackingService instance;

    private boolean started;

    public static synchronized TrackingService getInstance() {
        if (instance == null)
            instance = new TrackingService();
        return instance;
    }

    public synchronized void start() {
        if (started)
            return;
        started = true;
        Logger.getInstance().log(TrackingService.class, "TRACKING", "session started");
    }
}

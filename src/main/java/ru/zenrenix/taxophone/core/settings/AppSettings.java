package ru.zenrenix.taxophone.core.settings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class AppSettings {

    /** The taxi server on this machine; a run names another with -Dtaxophone.server.url=... */
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/";

    private static AppSettings instance;

    private String serverUrl = System.getProperty("taxophone.server.url", DEFAULT_SERVER_URL);

    public static synchronized AppSettings getInstance() {
        if (instance == null)
            instance = new AppSettings();
        return instance;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isRoadEventsEnabled() {
        return TaxophoneApplication.getInstance().getResources().getBoolean(R.bool.road_events_enabled);
    }
}

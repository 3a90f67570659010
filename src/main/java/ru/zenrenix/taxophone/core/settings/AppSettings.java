package ru.zenrenix.taxophone.core.settings;

import io.reactivex.Completable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.api.ApiClient;
import ru.zenrenix.taxophone.core.api.SettingsApi;
import ru.zenrenix.taxophone.provider.settings_provider.models.CompanySettings;

public class AppSettings {

    /** The taxi server on this machine; a run names another with -Dtaxophone.server.url=... */
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/";

    private static AppSettings instance;

    private String serverUrl = System.getProperty("taxophone.server.url", DEFAULT_SERVER_URL);

    /** The signed-in client's phone, by which the server knows the caller; null until sign-in. */
    private volatile String clientPhone;

    private volatile CompanySettings companySettings;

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

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    /** The taxi company's settings; null until loaded. */
    public CompanySettings getCompanySettings() {
        return companySettings;
    }

    /** Dropped settings are loaded anew by the launcher. */
    public void clearCompanySettings() {
        companySettings = null;
    }

    public Completable loadCompanySettings() {
        return Completable.defer(() -> ApiClient.create(SettingsApi.class).getSettings()
                .doOnSuccess(settings -> companySettings = settings)
                .ignoreElement());
    }
}

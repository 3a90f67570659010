package ru.zenrenix.taxophone.core.order.model;

import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.settings_provider.models.CompanySettings;

/** How the order finds its crew: picked by the client, or searched by the service. */
public class SearchSettings {

    private boolean autoSearchEnabled;

    public boolean isAutoSearchEnabled() {
        return autoSearchEnabled;
    }

    public void setAutoSearchEnabled(boolean autoSearchEnabled) {
        this.autoSearchEnabled = autoSearchEnabled;
    }

    /** The company's setting; no crew is picked until its settings load. */
    public boolean isCrewSelectionAllowed() {
        CompanySettings settings = AppSettings.getInstance().getCompanySettings();
        return settings != null && settings.getCrewSelectionAllowed();
    }
}

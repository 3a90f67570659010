/*
 * Gives the dispatcher's phone from the company settings that AppSettings holds, through one
 * lazily made instance.
 */
package ru.zenrenix.taxophone.core.dispatcher;

import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.settings_provider.models.CompanySettings;

public class DispatcherInfo {

    private static DispatcherInfo instance;

    public static synchronized DispatcherInfo getInstance() {
        if (instance == null)
            instance = new DispatcherInfo();
        return instance;
    }

    /** The company's dispatcher; null until its settings load. */
    public String getPhone() {
        CompanySettings settings = AppSettings.getInstance().getCompanySettings();
        // Read anew on each call, so the phone appears once the settings load.
        return settings != null ? settings.getDispatcherPhone() : null;
    }
}

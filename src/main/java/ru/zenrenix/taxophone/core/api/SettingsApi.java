/*
 * Fetches the company's settings in one GET call.
 */
package ru.zenrenix.taxophone.core.api;

import io.reactivex.Single;
import retrofit2.http.GET;
import ru.zenrenix.taxophone.provider.settings_provider.models.CompanySettings;

public interface SettingsApi {

    @GET("settings")
    Single<CompanySettings> getSettings();
}

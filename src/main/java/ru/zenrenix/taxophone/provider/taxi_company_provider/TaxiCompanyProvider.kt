package ru.zenrenix.taxophone.provider.taxi_company_provider

import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.GET
import ru.zenrenix.taxophone.core.api.ApiClient
import javax.inject.Inject
import javax.inject.Singleton

// TEMPORARY until the domain's company settings land
@Singleton
class TaxiCompanyProvider @Inject constructor() {

    interface SettingsApi {
        @GET("settings")
        fun load(): Single<JsonObject>
    }

    var settings: JsonObject? = null

    val phoneMask: String? get() = settings?.get("phoneMask")?.asString
    val phonePrefix: String? get() = settings?.get("phonePrefix")?.asString
    val emailMode: String? get() = settings?.get("email")?.asString
    val isSmsConfirmationEnabled: Boolean get() = settings?.get("smsConfirmation")?.asBoolean ?: true

    fun load(): Single<JsonObject> = ApiClient.create(SettingsApi::class.java).load().doOnSuccess { settings = it }

    fun clear() {
        settings = null
    }
}

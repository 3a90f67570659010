package ru.zenrenix.taxophone.provider.taxi_company_provider

import com.google.gson.JsonObject
import io.reactivex.Completable
import ru.zenrenix.taxophone.core.api.ApiClient
import ru.zenrenix.taxophone.core.api.AuthApi
import javax.inject.Inject
import javax.inject.Singleton

// The taxi company's settings of the sign-in, from the company settings that its server gives
@Singleton
class TaxiCompanyProvider @Inject constructor() {

    private var settings: JsonObject? = null

    val phoneMask: String?
        get() = setting("phoneMask")

    val phonePrefix: String?
        get() = setting("phonePrefix")

    // "required", "optional" or "off"
    val emailMode: String?
        get() = setting("email")

    val isSmsConfirmationEnabled: Boolean
        get() = settings?.get("smsConfirmation")?.asBoolean ?: true

    fun load(): Completable {
        return ApiClient.create(AuthApi::class.java)
            .getSignInSettings()
            .doOnSuccess { settings = it }
            .ignoreElement()
    }

    fun clear() {
        settings = null
    }

    private fun setting(name: String): String? {
        return settings?.get(name)?.takeIf { !it.isJsonNull }?.asString
    }
}

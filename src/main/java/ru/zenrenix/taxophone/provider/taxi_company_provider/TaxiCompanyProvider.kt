package ru.zenrenix.taxophone.provider.taxi_company_provider

import ru.zenrenix.taxophone.core.settings.AppSettings
import ru.zenrenix.taxophone.provider.settings_provider.models.CompanySettings
import javax.inject.Inject
import javax.inject.Singleton

// The taxi company's settings of the sign-in, from the company settings that its server gives
@Singleton
class TaxiCompanyProvider @Inject constructor() {

    private val settings: CompanySettings?
        get() = AppSettings.getInstance().companySettings

    val phoneMask: String?
        get() = settings?.phoneMask

    val phonePrefix: String?
        get() = settings?.phonePrefix

    // "required", "optional" or "off"
    val emailMode: String?
        get() = settings?.email

    val isSmsConfirmationEnabled: Boolean
        get() = settings?.smsConfirmation ?: true
}

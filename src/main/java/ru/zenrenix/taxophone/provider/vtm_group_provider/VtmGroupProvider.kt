package ru.zenrenix.taxophone.provider.vtm_group_provider

import ru.zenrenix.taxophone.provider.taxi_company_provider.TaxiCompanyProvider
import javax.inject.Inject
import javax.inject.Singleton

// The group of taxi companies that the app serves
@Singleton
class VtmGroupProvider @Inject constructor(private val taxiCompanyProvider: TaxiCompanyProvider) {

    // Drops the company settings loaded for the last client: the launcher loads them anew
    fun clearCache() {
        taxiCompanyProvider.clear()
    }
}

package ru.zenrenix.taxophone.di

import dagger.Component
import ru.zenrenix.taxophone.provider.auth_provider.AuthProvider
import ru.zenrenix.taxophone.provider.taxi_company_provider.TaxiCompanyProvider
import javax.inject.Singleton

// The app's providers, one of each for the app's life
@Singleton
@Component
interface AppComponent {

    fun plusAuthComponent(): AuthComponent

    fun authProvider(): AuthProvider

    fun taxiCompanyProvider(): TaxiCompanyProvider
}

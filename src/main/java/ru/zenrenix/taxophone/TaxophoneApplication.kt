/*
 * Starts the app. onCreate keeps this object as the process-wide instance that getInstance()
 * returns and builds the Dagger component. It then loads the company's settings on an IO thread,
 * and a failed load only goes to the log. getInstance() and getAppComponent() throw until onCreate
 * has set their lateinit fields.
 */
package ru.zenrenix.taxophone

import android.app.Application
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.taxophone.core.logging.Logger
import ru.zenrenix.taxophone.core.settings.AppSettings
import ru.zenrenix.taxophone.di.AppComponent
import ru.zenrenix.taxophone.di.DaggerAppComponent

class TaxophoneApplication : Application() {

    private lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        instance = this
        appComponent = DaggerAppComponent.create()
        // The company's settings (zones, zoom limits, dispatcher, crew selection) come from its server.
        AppSettings.getInstance().loadCompanySettings()
            .subscribeOn(Schedulers.io())
            .subscribe({}, Logger.getInstance()::logError)
    }

    fun getAppComponent(): AppComponent = appComponent

    companion object {
        private lateinit var instance: TaxophoneApplication

        @JvmStatic
        fun getInstance(): TaxophoneApplication = instance
    }
}

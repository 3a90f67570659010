package ru.zenrenix.taxophone

import android.app.Application
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.taxophone.core.logging.Logger
import ru.zenrenix.taxophone.core.settings.AppSettings

class TaxophoneApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The company's settings (zones, zoom limits, dispatcher, crew selection) come from its server.
        AppSettings.getInstance().loadCompanySettings()
            .subscribeOn(Schedulers.io())
            .subscribe({}, Logger.getInstance()::logError)
    }

    companion object {
        private lateinit var instance: TaxophoneApplication

        @JvmStatic
        fun getInstance(): TaxophoneApplication = instance
    }
}

package ru.zenrenix.taxophone

import android.app.Application
import ru.zenrenix.taxophone.di.AppComponent
import ru.zenrenix.taxophone.di.DaggerAppComponent

class TaxophoneApplication : Application() {

    private lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        instance = this
        appComponent = DaggerAppComponent.create()
    }

    fun getAppComponent(): AppComponent = appComponent

    companion object {
        private lateinit var instance: TaxophoneApplication

        @JvmStatic
        fun getInstance(): TaxophoneApplication = instance
    }
}

package ru.zenrenix.taxophone

import android.app.Application

class TaxophoneApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: TaxophoneApplication

        @JvmStatic
        fun getInstance(): TaxophoneApplication = instance
    }
}

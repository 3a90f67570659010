/*
 * Sends events through the Analytics singleton. The two sign-in events carry an empty Bundle, and
 * updateUserProperties sends the session phone as user_id.
 */
package ru.zenrenix.taxophone.provider.analytics_provider

import android.os.Bundle
import ru.zenrenix.taxophone.core.analytics.Analytics
import ru.zenrenix.taxophone.provider.auth_provider.AuthProvider
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AnalyticsProvider @Inject constructor(private val authProvider: AuthProvider) {

    fun logEvent(name: String, params: Bundle) {
        Analytics.getInstance().logEvent(name, params)
    }

    fun onUserAuthorized() {
        logEvent("on_user_authorized", Bundle())
    }

    fun onUserLoggedOut() {
        logEvent("on_user_logged_out", Bundle())
    }

    // The signed-in client is the user that the next events belong to
    fun updateUserProperties() {
        val properties = Bundle()
        // phoneNumber gives an empty string, not null, when no session is saved.
        properties.putString("user_id", authProvider.phoneNumber)

        logEvent("user_properties", properties)
    }
}

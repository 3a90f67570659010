/*
 * Gives the device's default Locale, read anew on every access.
 */
package ru.zenrenix.taxophone.provider.locale_provider

import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LocaleProvider @Inject constructor() {

    val locale: Locale
        get() = Locale.getDefault()
}

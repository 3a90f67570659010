/*
 * Passes any Throwable to the shared ErrorReporter instance; injected as a singleton.
 */
package ru.zenrenix.taxophone.provider.logging_provider

import ru.zenrenix.taxophone.core.logging.ErrorReporter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LoggingProvider @Inject constructor() {

    fun logError(error: Throwable) {
        ErrorReporter.getInstance().report(error)
    }
}

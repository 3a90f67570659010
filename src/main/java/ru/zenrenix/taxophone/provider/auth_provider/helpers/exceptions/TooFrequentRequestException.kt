/*
 * An Exception type that wraps an optional message and has no further fields.
 */
package ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions

class TooFrequentRequestException(message: String?) : Exception(message)

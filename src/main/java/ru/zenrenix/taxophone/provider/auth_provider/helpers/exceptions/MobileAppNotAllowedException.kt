/*
 * An Exception type with an optional message as its only content.
 */
package ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions

class MobileAppNotAllowedException(message: String?) : Exception(message)

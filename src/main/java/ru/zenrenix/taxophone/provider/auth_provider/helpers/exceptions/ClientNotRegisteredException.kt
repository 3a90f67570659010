/*
 * An Exception type that holds just an optional message and adds nothing else.
 */
package ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions

class ClientNotRegisteredException(message: String?) : Exception(message)

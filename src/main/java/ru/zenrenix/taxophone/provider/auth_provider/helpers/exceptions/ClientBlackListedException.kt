/*
 * An Exception type that carries only an optional message and no other state.
 */
package ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions

class ClientBlackListedException(message: String?) : Exception(message)

/*
 * Fetches and updates the client's account through AuthApi, creating a new API client for each
 * call. On success, each call caches the first element of the returned list in clientInfo. clear
 * drops the cache.
 */
package ru.zenrenix.taxophone.provider.client_info_provider

import io.reactivex.Single
import ru.zenrenix.taxophone.core.api.ApiClient
import ru.zenrenix.taxophone.core.api.AuthApi
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import javax.inject.Inject
import javax.inject.Singleton

// The signed-in client's account at the taxi service, as last loaded
@Singleton
class ClientInfoProvider @Inject constructor() {

    /**
     * Null before the first successful load, after clear, or when the server returns an empty
     * list.
     */
    var clientInfo: ClientInfo? = null
        private set

    val email: String?
        get() = clientInfo?.email

    fun loadClientInfo(): Single<List<ClientInfo>> {
        // The cache is set only when the Single is subscribed and succeeds; an error keeps the
        // previous value.
        return ApiClient.create(AuthApi::class.java)
            .getClientInfo()
            .doOnSuccess { clientInfo = it.firstOrNull() }
    }

    fun updateClientInfo(name: String, email: String, birthDate: String, hasEmail: Boolean): Single<List<ClientInfo>> {
        val request = mutableMapOf("name" to name, "birthDate" to birthDate)
        // Without hasEmail the "email" key is left out of the request entirely, rather than sent
        // empty.
        if (hasEmail) {
            request["email"] = email
        }

        return ApiClient.create(AuthApi::class.java)
            .updateClientInfo(request)
            .doOnSuccess { clientInfo = it.firstOrNull() }
    }

    fun clear() {
        clientInfo = null
    }
}

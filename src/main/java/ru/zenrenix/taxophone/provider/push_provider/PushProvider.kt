package ru.zenrenix.taxophone.provider.push_provider

import io.reactivex.Single
import ru.zenrenix.taxophone.core.api.ApiClient
import ru.zenrenix.taxophone.core.api.PushApi
import ru.zenrenix.taxophone.provider.auth_provider.AuthProvider
import javax.inject.Inject
import javax.inject.Singleton

// The taxi server sends the news of a client's orders to the app where the client subscribed
@Singleton
class PushProvider @Inject constructor(private val authProvider: AuthProvider) {

    fun subscribe(): Single<Boolean> {
        return ApiClient.create(PushApi::class.java).subscribe(authProvider.sessionPhone)
    }

    fun unsubscribe(phone: String?): Single<Boolean> {
        return ApiClient.create(PushApi::class.java).unsubscribe(phone)
    }
}

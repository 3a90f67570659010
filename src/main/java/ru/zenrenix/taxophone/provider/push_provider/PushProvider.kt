package ru.zenrenix.taxophone.provider.push_provider

import io.reactivex.Single
import ru.zenrenix.taxophone.core.api.ApiClient
import ru.zenrenix.taxophone.core.api.PushApi
import javax.inject.Inject
import javax.inject.Singleton

// The taxi server sends the news of a client's orders to the app where the client subscribed
@Singleton
class PushProvider @Inject constructor() {

    fun subscribe(): Single<Boolean> {
        return ApiClient.create(PushApi::class.java).subscribe()
    }

    fun unsubscribe(phone: String?): Single<Boolean> {
        return ApiClient.create(PushApi::class.java).unsubscribe(mapOf("phone" to phone))
    }
}

package ru.zenrenix.taxophone.provider.client_info_provider.models

// The client's account at the taxi service; a balance of -1 means the service keeps none
class ClientInfo(
    val balance: Double = -1.0,
    val email: String? = null,
    val birthDate: String? = null
)

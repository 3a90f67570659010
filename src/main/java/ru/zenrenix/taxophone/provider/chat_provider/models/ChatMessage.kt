package ru.zenrenix.taxophone.provider.chat_provider.models

/** A message of the order's chat: a text or a location, from the client or the driver. */
class ChatMessage(
    val id: Long = 0,
    val text: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val fromDriver: Boolean = false
)

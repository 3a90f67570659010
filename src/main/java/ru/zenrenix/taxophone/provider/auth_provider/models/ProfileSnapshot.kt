package ru.zenrenix.taxophone.provider.auth_provider.models

// The profile as the server has it, to tell what the client changed
data class ProfileSnapshot(
    val name: String,
    val phone: String,
    val email: String,
    val birthDate: String
)

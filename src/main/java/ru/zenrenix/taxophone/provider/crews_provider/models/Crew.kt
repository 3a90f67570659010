package ru.zenrenix.taxophone.provider.crews_provider.models

data class Crew(
    val id: Int = 0
)

package ru.zenrenix.taxophone.provider.auth_provider.models

// The referral code that the app was installed with
class ReferralData(
    val isReceived: Boolean,
    val code: String?
)

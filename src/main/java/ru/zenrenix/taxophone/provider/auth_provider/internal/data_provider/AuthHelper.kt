package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider

object AuthHelper {

    // The name that app store reviewers sign in with: no SMS to wait for and no form checks but the phone.
    // The server still decides whether it lets such a client in without a code.
    private const val REVIEW_NAME = "App Review"

    fun isReviewAccount(name: String): Boolean {
        return name == REVIEW_NAME
    }
}

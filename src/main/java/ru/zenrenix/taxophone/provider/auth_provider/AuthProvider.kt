/*
 * The saved phone, name, profile JSON and flags live in the private "auth" preferences, while the
 * pending phone and name and the time of the next allowed code request live only in memory. A
 * sign-in goes through startAuth or confirmCode (after requestCode); each success records the
 * pending phone and name, and completeAuth then saves them as the session. Every request adds the
 * saved session phone when there is one, and every failure passes through mapError, which turns
 * the server's refusal codes into typed exceptions. AppSettings.clientPhone follows the phone in
 * use: it is set at start, on each accepted request and on completion, and cleared with the
 * session.
 */
package ru.zenrenix.taxophone.provider.auth_provider

import android.content.Context
import android.util.Patterns
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.Single
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.core.api.ApiClient
import ru.zenrenix.taxophone.core.api.AuthApi
import ru.zenrenix.taxophone.core.api.ServerException
import ru.zenrenix.taxophone.core.settings.AppSettings
import ru.zenrenix.taxophone.provider.auth_provider.helpers.PhoneNumbersHelper
import ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions.ClientBlackListedException
import ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions.ClientNotRegisteredException
import ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions.MobileAppNotAllowedException
import ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions.TooFrequentRequestException
import ru.zenrenix.taxophone.provider.auth_provider.models.ReferralData
import ru.zenrenix.taxophone.provider.client_info_provider.ClientInfoProvider
import ru.zenrenix.taxophone.provider.taxi_company_provider.TaxiCompanyProvider
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

// The client's sign-in: the session (the signed-in phone, by which the server knows the caller), the saved form and
// the SMS code requests
@Singleton
class AuthProvider @Inject constructor(
    private val taxiCompanyProvider: TaxiCompanyProvider,
    private val clientInfoProvider: ClientInfoProvider
) {

    /**
     * The application instance, so this singleton never holds an activity.
     */
    private val context: Context = TaxophoneApplication.getInstance()
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    // The phone and name that a code or a sign-in without code was accepted for, until the sign-in completes
    private var pendingPhone: String? = null
    private var pendingName: String? = null
    /**
     * Wall-clock milliseconds at which the next code request is allowed; being in memory only, it
     * is gone after a process restart, and requests are then unblocked.
     */
    private var nextRequestTime: Long? = null

    val savedPhoneNumber: String?
        get() = preferences.getString(KEY_PHONE, null)

    val savedProfile: String?
        get() = preferences.getString(KEY_PROFILE, null)

    /**
     * Depends only on the saved phone, so after clearSession the name and profile can remain while
     * this is false.
     */
    val isAuthorized: Boolean
        get() = savedPhoneNumber != null

    val isMailConfirmationReceived: Boolean
        get() = preferences.getBoolean(KEY_MAIL_CONFIRMATION, false)

    /**
     * Exactly one of these three flags is true when the company's mode is one of the three
     * constants; any other mode makes all of them false.
     */
    val isEmailDisabled: Boolean
        get() = taxiCompanyProvider.emailMode == EMAIL_OFF

    val isEmailOptional: Boolean
        get() = taxiCompanyProvider.emailMode == EMAIL_OPTIONAL

    val isEmailConfirmationRequired: Boolean
        get() = taxiCompanyProvider.emailMode == EMAIL_REQUIRED

    val phoneMask: String?
        get() = taxiCompanyProvider.phoneMask

    val phonePrefix: String?
        get() = taxiCompanyProvider.phonePrefix

    val phoneNumber: String
        get() = savedPhoneNumber ?: ""

    val userName: String
        get() = preferences.getString(KEY_NAME, null) ?: ""

    // The server refused this client as black-listed
    val isLocked: Boolean
        get() = preferences.getBoolean(KEY_LOCKED, false)

    /**
     * True from a successful requestCode until completeAuth, cancelPendingAuthRequest or
     * clearSession; startAuth and confirmCode do not set it.
     */
    var isAuthRequestPending = false
        private set

    /**
     * A black-listed client cannot edit the profile even while signed in.
     */
    val isProfileEditable: Boolean
        get() = isAuthorized && !isLocked

    val timeToNextRequest: String
        get() {
            val delay = nextRequestDelay
            // No request made yet, or the wait is over: nothing to show.
            if (delay == null || delay <= 0L) {
                return ""
            }

            // Rounds up to whole seconds, so a remaining wait never shows as 0:00. Example: 61001
            // ms gives (61001 + 999) / 1000 = 62 s, which prints "1:02"; 1 ms prints "0:01".
            val seconds = (delay + 999L) / 1000L
            return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L)
        }

    // Milliseconds until the server takes the next code request; null before the first one
    val nextRequestDelay: Long?
        get() = nextRequestTime?.let { it - System.currentTimeMillis() }

    val isSmsConfirmationEnabled: Boolean
        get() = taxiCompanyProvider.isSmsConfirmationEnabled

    /**
     * No request made yet counts as a delay of 0, so requests are blocked only while the wait is
     * positive.
     */
    val isCodeRequestBlocked: Boolean
        get() = (nextRequestDelay ?: 0L) > 0L

    val firebaseAuth: FirebaseAuth
        get() = FirebaseAuth.getInstance()

    val mailConfirmationLink: String = MAIL_CONFIRMATION_LINK

    // The install referrer's code where the store passes one on; this build gets none
    val referralData: ReferralData? = null
    val referralCode: String? = null

    // The first run of the app since it was installed
    val isFirstLaunch: Boolean = !preferences.getBoolean(KEY_LAUNCHED, false)

    /**
     * Kotlin runs initializers in declaration order, so isFirstLaunch has already read the old
     * flag; writing it here makes every later process see false.
     */
    init {
        preferences.edit().putBoolean(KEY_LAUNCHED, true).apply()
        // Outgoing calls use the saved session phone from the start, or none when signed out.
        AppSettings.getInstance().clientPhone = savedPhoneNumber
    }

    // The email sign-in link came back to the app: the mail is confirmed
    fun receiveMailConfirmation(link: String?): Boolean {
        // A link that Firebase does not take as an email sign-in link leaves the saved flag
        // unchanged.
        if (!firebaseAuth.isSignInWithEmailLink(link)) {
            return false
        }

        // Stays set until resetMailConfirmation or clearUserData.
        preferences.edit().putBoolean(KEY_MAIL_CONFIRMATION, true).apply()
        return true
    }

    fun resetMailConfirmation() {
        preferences.edit().remove(KEY_MAIL_CONFIRMATION).apply()
    }

    fun clearSavedProfile() {
        preferences.edit().remove(KEY_PROFILE).apply()
    }

    fun saveProfile(json: String) {
        preferences.edit().putString(KEY_PROFILE, json).apply()
    }

    // Keeps the digits of a phone as the server writes phones: "+79001234567"
    fun normalizePhone(phone: String): String? {
        // Example: "+7 (900) 123-45-67" gives "+79001234567"; a string with no digits, such as
        // "abc", gives null.
        val digits = phone.filter { it.isDigit() }

        return if (digits.isEmpty()) null else "+$digits"
    }

    fun cancelPendingAuthRequest() {
        // Only the flag is cleared; the pending phone and AppSettings.clientPhone are left as they
        // are.
        isAuthRequestPending = false
    }

    fun isPhoneValid(phone: String): Boolean {
        // No mask from the company means no phone is valid. The count takes the mask's literal
        // digits as well as its slots: for "+7 (###) ###-##-##" that is 1 + 10 = 11, so "+7 900
        // 123-45-67" with 11 digits passes.
        val mask = phoneMask ?: return false
        val digits = mask.count {
            it.isDigit() || it == PhoneNumbersHelper.PHONE_MASK_SLOT_TARGET || it == PhoneNumbersHelper.PHONE_MASK_SLOT_REPLACEMENT
        }

        return phone.count { it.isDigit() } == digits
    }

    fun isEmailValid(email: String): Boolean {
        // Uses Android's built-in email address pattern.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun requestCode(name: String, phone: String): Single<Boolean> {
        val request = mutableMapOf("phone" to phone, "name" to name)
        // Only when a session exists; a first sign-in sends no sessionPhone key.
        savedPhoneNumber?.let { request["sessionPhone"] = it }

        // Any failure, whether in the call itself or in reading the delay inside map, reaches
        // onErrorResumeNext and goes through mapError.
        return ApiClient.create(AuthApi::class.java)
            .requestCode(request)
            .map {
                // The server's delay is in seconds; for example, 60 sets the block to now plus
                // 60000 ms, so timeToNextRequest starts at "1:00".
                nextRequestTime = System.currentTimeMillis() + it.get("nextRequestDelay").asLong * 1000L
                isAuthRequestPending = true
                true
            }
            .onErrorResumeNext { Single.error(mapError(it)) }
    }

    fun startAuth(phone: String, name: String, email: String, birthDate: String?, hasEmail: Boolean): Single<*> {
        // A missing birth date is sent as an empty value, so the key is always present, while
        // email is sent only when hasEmail is set.
        val request = mutableMapOf("phone" to phone, "name" to name, "birthDate" to (birthDate ?: ""))
        if (hasEmail) {
            request["email"] = email
        }
        savedPhoneNumber?.let { request["sessionPhone"] = it }

        // On success the phone and name become pending; completeAuth must follow to save them.
        return ApiClient.create(AuthApi::class.java)
            .register(request)
            .doOnSuccess { setPending(phone, name) }
            .onErrorResumeNext { Single.error(mapError(it)) }
    }

    fun confirmCode(phone: String, name: String, code: String, email: String, hasEmail: Boolean): Single<*> {
        // A wrong code comes back as the server's code 102 and is turned by mapError into an
        // exception with a readable message.
        val request = mutableMapOf("phone" to phone, "name" to name, "code" to code)
        if (hasEmail) {
            request["email"] = email
        }
        savedPhoneNumber?.let { request["sessionPhone"] = it }

        return ApiClient.create(AuthApi::class.java)
            .confirmCode(request)
            .doOnSuccess { setPending(phone, name) }
            .onErrorResumeNext { Single.error(mapError(it)) }
    }

    // The sign-in that the server accepted becomes the session
    fun completeAuth() {
        // Saves the values that the last successful startAuth or confirmCode in this process made
        // pending, so it must come after one of them.
        preferences.edit()
            .putString(KEY_PHONE, pendingPhone)
            .putString(KEY_NAME, pendingName)
            .apply()

        AppSettings.getInstance().clientPhone = pendingPhone
        pendingPhone = null
        pendingName = null
        isAuthRequestPending = false
    }

    fun clearSession() {
        // Removes only the phone; name, profile and mail confirmation stay until clearUserData.
        preferences.edit().remove(KEY_PHONE).apply()
        AppSettings.getInstance().clientPhone = null
        pendingPhone = null
        isAuthRequestPending = false
    }

    fun clearUserData() {
        // Leaves the phone and the locked flag in place; clearSession removes the phone.
        preferences.edit()
            .remove(KEY_NAME)
            .remove(KEY_PROFILE)
            .remove(KEY_MAIL_CONFIRMATION)
            .apply()
    }

    fun clearClientData() {
        // Client details are held by ClientInfoProvider, not in these preferences.
        clientInfoProvider.clear()
    }

    // The server calls that complete the sign-in go out for its phone
    private fun setPending(phone: String, name: String) {
        pendingPhone = phone
        pendingName = name
        AppSettings.getInstance().clientPhone = phone
    }

    private fun mapError(error: Throwable): Throwable {
        // The safe cast gives a null code for non-server errors, which fall to else and pass
        // through unchanged.
        return when ((error as? ServerException)?.code) {
            // A plain Exception carrying the localized message, so the caller can show it as is.
            ERROR_WRONG_CODE -> Exception(context.getString(R.string.activity_end_auth_error_102))
            ERROR_TOO_FREQUENT -> TooFrequentRequestException(error.message)
            ERROR_MOBILE_APP_NOT_ALLOWED -> MobileAppNotAllowedException(error.message)
            ERROR_NOT_REGISTERED -> ClientNotRegisteredException(error.message)
            ERROR_BLACK_LISTED -> {
                // Persisted before the exception is returned, so isLocked stays true across
                // restarts and the profile stops being editable.
                preferences.edit().putBoolean(KEY_LOCKED, true).apply()
                ClientBlackListedException(error.message)
            }
            else -> error
        }
    }

    companion object {
        // Where the email sign-in link leads: back into the app
        private const val MAIL_CONFIRMATION_LINK = "taxophone://auth/mail"

        // The taxi server's refusals of a sign-in
        private const val ERROR_WRONG_CODE = 102
        private const val ERROR_TOO_FREQUENT = 110
        private const val ERROR_MOBILE_APP_NOT_ALLOWED = 111
        private const val ERROR_NOT_REGISTERED = 112
        private const val ERROR_BLACK_LISTED = 113

        /**
         * The values of the company's emailMode that the three email flags compare against.
         */
        private const val EMAIL_REQUIRED = "required"
        private const val EMAIL_OPTIONAL = "optional"
        private const val EMAIL_OFF = "off"

        /**
         * The preferences file name and its keys.
         */
        private const val PREFERENCES = "auth"
        private const val KEY_PHONE = "phone"
        private const val KEY_NAME = "name"
        private const val KEY_PROFILE = "profile"
        private const val KEY_MAIL_CONFIRMATION = "mail_confirmation"
        private const val KEY_LOCKED = "locked"
        private const val KEY_LAUNCHED = "launched"
    }
}

/*
 * Holds the sign-in or profile form as mutable fields and checks it against a ProfileSnapshot to
 * tell whether the client changed anything. It also tells real input from a phone field that holds
 * nothing but the prefix. The form round-trips through a JSON string: toJson and fromJson use the
 * same seven keys.
 */
package ru.zenrenix.taxophone.provider.auth_provider.models

import org.json.JSONObject

// The sign-in or profile form as the client fills it in
class ProfileForm(
    var name: String = "",
    var phone: String = "",
    var email: String = "",
    var birthDate: String = "",
    var code: String = "",
    var isMailConfirmed: Boolean = false,
    var isAgreementAccepted: Boolean = false
) {

    /**
     * An email counts only once it is confirmed; until then this gives an empty string.
     */
    val confirmedEmail: String
        get() = if (isMailConfirmed) email else ""

    /**
     * Only the four profile fields count here; code and the two flags are ignored.
     */
    fun isEmpty(): Boolean {
        return name.isEmpty() && phone.isEmpty() && email.isEmpty() && birthDate.isEmpty()
    }

    // Without a snapshot to compare with, any input counts as a change
    fun isChanged(snapshot: ProfileSnapshot?): Boolean {
        // Uses data-class equality over name, phone, email and birthDate only. For example, with
        // no snapshot and only the phone filled in, the form is not empty, so it counts as
        // changed.
        return if (snapshot == null) !isEmpty() else snapshot != ProfileSnapshot(name, phone, email, birthDate)
    }

    // A phone that is no more than the prefix is no input
    fun hasUserInput(phonePrefix: String?): Boolean {
        // && binds tighter than ||. For example, with prefix "+7", phone "+7" and every other
        // field empty, the result is false.
        return name.isNotEmpty() || email.isNotEmpty() || birthDate.isNotEmpty() ||
            phone.isNotEmpty() && phone != phonePrefix
    }

    /**
     * Writes the keys that fromJson reads back.
     */
    fun toJson(): String {
        return JSONObject()
            .put("name", name)
            .put("phone", phone)
            .put("email", email)
            .put("birthDate", birthDate)
            .put("code", code)
            .put("isMailConfirmed", isMailConfirmed)
            .put("isAgreementAccepted", isAgreementAccepted)
            .toString()
    }

    companion object {
        fun fromJson(json: String?): ProfileForm {
            // A null argument becomes an empty object. Missing keys then give "" from optString
            // and false from optBoolean. Malformed JSON throws JSONException.
            val form = JSONObject(json ?: "{}")

            return ProfileForm(
                form.optString("name"),
                form.optString("phone"),
                form.optString("email"),
                form.optString("birthDate"),
                form.optString("code"),
                form.optBoolean("isMailConfirmed"),
                form.optBoolean("isAgreementAccepted")
            )
        }
    }
}

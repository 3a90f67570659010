/*
 * Declares what the authorization and profile presenter needs from its view: fields for name,
 * phone, email, birth date and the confirmation code, buttons, progress indicators and top bars.
 * Most setters take a callback, and the view reports user edits and clicks through it. Typed code
 * also arrives as a stream from observeCodeInput. Setters change single views, while updateLayout
 * shows whatever displayState holds, so a new state is assigned first and then shown with it.
 */
package ru.zenrenix.taxophone.ui.auth

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.annotation.StringRes
import io.reactivex.Observable
import ru.zenrenix.taxophone.navigation.listeners.NavigationListener
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

interface AuthViewContract {

    var displayState: AuthView.DisplayState

    val profileImage: Bitmap?

    fun observeCodeInput(): Observable<String>

    fun clearInputFocus()

    fun showProfileEmailField()

    fun setProfileName(name: String, onChanged: (String) -> Unit)

    /**
     * Unlike setPhone, this profile variant takes no prefix and puts the callback last.
     */
    fun setProfilePhone(phone: String, imeAction: Int, mask: String, onChanged: (String) -> Unit)

    fun setProfileEmail(email: String, enabled: Boolean, onChanged: (String) -> Unit)

    fun setBirthDate(date: String, onClick: () -> Unit)

    /**
     * Takes text, enabled flag and click handler together; setUpdateProfileButtonState takes only
     * the enabled flag.
     */
    fun setUpdateProfileButton(@StringRes text: Int, enabled: Boolean, onClick: () -> Unit)

    fun setUpdateProfileButtonState(enabled: Boolean)

    fun setBalance(balance: String?)

    fun setProfileUpdateProgressState(inProgress: Boolean)

    fun setMessage(message: String?)

    // Shows the views of the current display state
    fun updateLayout()

    fun setTopBarTitle(title: String)

    fun close()

    fun setName(name: String, onChanged: (String) -> Unit)

    fun setPhone(phone: String, imeAction: Int, mask: String, onChanged: (String) -> Unit, prefix: String?)

    fun setEmail(email: String, confirmationRequired: Boolean, onChanged: (String) -> Unit)

    fun setAgreementCheckbox(onChecked: (Boolean) -> Unit)

    fun setContinueButton(@StringRes text: Int, onClick: () -> Unit)

    fun setContinueButtonState(enabled: Boolean)

    /**
     * mode defaults to AuthView.ProgressBarMode.NONE, so a call that passes only the visibility
     * flag uses that mode.
     */
    fun setProgressBarState(visible: Boolean, mode: AuthView.ProgressBarMode = AuthView.ProgressBarMode.NONE)

    fun initTopBarForProfile(
        topBarView: TopBarView,
        @StringRes title: Int,
        navigationListener: NavigationListener?,
        onAction: TopBarView.OnActionClickListener
    )

    fun initTopBar(topBarView: TopBarView, @StringRes title: Int, navigationListener: NavigationListener?)

    fun removeProfileImage()

    fun setProfileImage(bitmap: Bitmap, onClick: () -> Unit)

    fun setProfileImagePlaceholder(drawable: Drawable?, onClick: () -> Unit)

    fun setMailCheckButton(@StringRes text: Int, enabled: Boolean, onClick: () -> Unit)

    fun setMailConfirmedButtonState(enabled: Boolean)

    fun setNextCodeRequestButton(@StringRes text: Int, enabled: Boolean, onClick: () -> Unit)

    fun setCodeInput(onCodeChanged: (String) -> Unit, completeIcon: Drawable)

    fun setCodeSendMessage(message: String?)

    fun setCodeInputButtonsState(enabled: Boolean)

    fun setTimeToNextRequest(text: String?)

    // Finished: the next code may be requested
    fun setNextRequestProgressState(finished: Boolean)

    fun setStartAuthProgressState(inProgress: Boolean)

    fun setConfirmationCode(code: String?)

    fun showNextCodeRequestButton(visible: Boolean, enabled: Boolean)
}

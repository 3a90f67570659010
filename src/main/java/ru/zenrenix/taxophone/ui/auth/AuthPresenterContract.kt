/*
 * Lists the calls that AuthActivity and the screen make on the auth presenter: attaching and
 * loading, destruction, navigation and dialogs, SMS consent, and the photo and crop steps.
 * AuthActivity calls attachView, then initViews and loadData, and calls destroy last.
 */
package ru.zenrenix.taxophone.ui.auth

import android.graphics.Bitmap
import android.net.Uri
import ru.zenrenix.taxophone.navigation.listeners.NavigationListener
import ru.zenrenix.taxophone.provider.analytics_provider.AnalyticsProvider
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

interface AuthPresenterContract {

    /**
     * AuthActivity calls this right after building the presenter, before loadData.
     */
    fun attachView(view: AuthViewContract)

    fun loadData()

    fun destroy()

    fun provideAnalytics(): AnalyticsProvider

    fun goBack()

    fun isUserAuthorized(): Boolean

    /**
     * AuthActivity passes null for the listener when the client is not signed in.
     */
    fun initViews(topBarView: TopBarView, navigationListener: NavigationListener?)

    fun showProfile()

    fun onCloseRequested()

    fun clearAuthData()

    /**
     * AuthActivity calls this only after startSmsUserConsent has run.
     */
    fun unregisterSmsReceiver()

    fun isLocked(): Boolean

    // Shows the data loss dialog when the input would be lost; true when it was shown
    fun checkDataLoss(): Boolean

    fun cancelPendingAuth()

    fun showUnauthorizedAccessDialog()

    fun onKeyboardStateChanged(visible: Boolean)

    fun showInputInfo()

    /**
     * The bitmap is null when the camera result carried none.
     */
    fun onPhotoTaken(bitmap: Bitmap?)

    fun startSmsUserConsent()

    /**
     * Receives the whole SMS text, not just the extracted code.
     */
    fun onSmsReceived(message: String)

    fun loadCroppedImage(imageUri: Uri)

    fun cropImage(imageUri: Uri)

    fun createImageUri(): Uri?

    fun setProgressVisible(visible: Boolean)
}

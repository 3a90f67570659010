/*
 * Hosts AuthView and an AuthPresenter, passing the back press, activity results, destruction and
 * the data link of incoming intents on to the presenter. When the view enters the CHECK_CODE
 * state, the activity starts SMS user consent. It remembers whether it did so, because it
 * unregisters the SMS receiver in only two places: before a restart and on destroy. For a
 * signed-in client it passes itself as the top bar's NavigationListener, so opening the menu
 * closes this screen.
 */
package ru.zenrenix.taxophone.ui.auth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.navigation.listeners.NavigationListener
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

// The sign-in and profile screen; it also takes the email sign-in link
class AuthActivity : AppCompatActivity(), NavigationListener {

    private lateinit var presenter: AuthPresenter
    private lateinit var topBarView: TopBarView
    /**
     * True once a receiver has been registered through the presenter, so that unregistration
     * happens only after a registration.
     */
    private var smsConsentStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        topBarView = findViewById(R.id.auth_top_bar)
        val authView = findViewById<AuthView>(R.id.auth_view)

        presenter = AuthPresenter(this)
        presenter.attachView(authView)
        // The callback is set after attachView, so it sees only state changes made after
        // attaching.
        authView.onDisplayStateChanged = {
            if (it == AuthView.DisplayState.CHECK_CODE) {
                startSmsUserConsent()
            }
        }

        // The mail link is handed to the auth provider before the views are built and data is
        // loaded. The Boolean result is ignored here because initViews runs anyway.
        receiveMailLink(intent)
        initViews()
        presenter.loadData()

        // The profile's photo may come from the gallery
        if (presenter.isUserAuthorized() &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // Asked on every creation while a signed-in client lacks the permission.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 0)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // The activity was reused for a new intent. The views are rebuilt only when the provider
        // accepted the link; otherwise the screen stays as it is.
        if (receiveMailLink(intent)) {
            initViews()
        }
    }

    override fun onBackPressed() {
        // When checkDataLoss shows its dialog it returns true, and the back press is consumed.
        if (!presenter.checkDataLoss()) {
            super.onBackPressed()
        }
    }

    // The results of the gallery, camera, crop and SMS consent screens
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are dropped for every request code.
        if (resultCode != RESULT_OK) {
            return
        }

        when (requestCode) {
            845 -> data?.data?.let { presenter.cropImage(it) }
            // The bitmap comes from the "data" extra and may be null when the result carries none.
            846 -> presenter.onPhotoTaken(data?.extras?.get("data") as Bitmap?)
            847 -> data?.data?.let { presenter.loadCroppedImage(it) }
            // Passes on the full SMS text from the consent result.
            848 -> data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)?.let { presenter.onSmsReceived(it) }
        }
    }

    override fun onDestroy() {
        if (smsConsentStarted) {
            // Unregistered only when a receiver was started, and before the presenter is
            // destroyed.
            presenter.unregisterSmsReceiver()
        }
        presenter.destroy()

        super.onDestroy()
    }

    // The menu is the screen that the profile was opened from
    override fun openMenu() {
        finish()
    }

    private fun initViews() {
        // Only a signed-in client gets this activity as the top bar's listener; otherwise the
        // listener is null.
        presenter.initViews(topBarView, if (presenter.isUserAuthorized()) this else null)
    }

    // Listens for the code SMS anew on each code step
    private fun startSmsUserConsent() {
        // Drops the previous receiver first, so at most one is registered at any time.
        if (smsConsentStarted) {
            presenter.unregisterSmsReceiver()
        }

        presenter.startSmsUserConsent()
        smsConsentStarted = true
    }

    private fun receiveMailLink(intent: Intent): Boolean {
        // An intent without data is not a mail link, so this returns false.
        val link = intent.data ?: return false

        return presenter.authProvider.receiveMailConfirmation(link.toString())
    }
}

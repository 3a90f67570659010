/*
 * Runs the sign-in and profile screen. It keeps the user's unfinished input in a mutable
 * ProfileForm draft and compares it with a ProfileSnapshot built from provider values. Depending
 * on the flags it reads from authProvider, it switches the view between the input, mail-check,
 * mail-confirmed, code-check and profile states. Field callbacks update the draft and recompute
 * button states. The continue, mail-check and profile-update actions then choose between sending a
 * Firebase email sign-in link, requesting an SMS code, and starting auth directly, and a
 * successful run clears the local form and restarts InitialActivity. Network work runs as RxJava
 * streams collected in one CompositeDisposable, while the next-code countdown has its own
 * disposable. Profile photos are picked, captured, cropped and rotated, then kept as profile.jpg
 * in the app's files directory.
 */
package ru.zenrenix.taxophone.ui.auth

import android.Manifest
import android.app.DatePickerDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.ActionCodeSettings
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.dialogs.auth.BlackListDialog
import ru.zenrenix.taxophone.dialogs.auth.ClearUserProfileDialog
import ru.zenrenix.taxophone.dialogs.auth.ClientNotRegisteredDialog
import ru.zenrenix.taxophone.dialogs.auth.DataLossDialog
import ru.zenrenix.taxophone.dialogs.auth.MobileAppNotAllowedDialog
import ru.zenrenix.taxophone.dialogs.auth.SmsSendErrorDialog
import ru.zenrenix.taxophone.dialogs.auth.TooFrequentErrorDialog
import ru.zenrenix.taxophone.dialogs.auth.UnauthorizedAccessDialog
import ru.zenrenix.taxophone.navigation.listeners.NavigationListener
import ru.zenrenix.taxophone.provider.analytics_provider.AnalyticsProvider
import ru.zenrenix.taxophone.provider.auth_provider.AuthProvider
import ru.zenrenix.taxophone.provider.auth_provider.helpers.PhoneNumbersHelper
import ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions.ClientBlackListedException
import ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions.ClientNotRegisteredException
import ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions.MobileAppNotAllowedException
import ru.zenrenix.taxophone.provider.auth_provider.helpers.exceptions.TooFrequentRequestException
import ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper
import ru.zenrenix.taxophone.provider.auth_provider.models.ProfileForm
import ru.zenrenix.taxophone.provider.auth_provider.models.ProfileSnapshot
import ru.zenrenix.taxophone.provider.client_info_provider.ClientInfoProvider
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.locale_provider.LocaleProvider
import ru.zenrenix.taxophone.provider.logging_provider.LoggingProvider
import ru.zenrenix.taxophone.provider.push_provider.PushProvider
import ru.zenrenix.taxophone.provider.taxi_company_provider.TaxiCompanyProvider
import ru.zenrenix.taxophone.provider.vtm_group_provider.VtmGroupProvider
import ru.zenrenix.taxophone.utils.AppUtils
import ru.zenrenix.taxophone.utils.PriceFormatter
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.slots.Slot
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Dialogs, activity launches, back navigation and closing all check that context is an
 * AppCompatActivity and silently do nothing otherwise, so the presenter must be created with its
 * host activity for those paths to work.
 */
class AuthPresenter(
    private val context: Context
) : AuthPresenterContract,
    DataLossDialog.Listener {

    /**
     * The injected providers are lateinit and are filled by injectDependencies from the init
     * block. Reading any of them before that throws UninitializedPropertyAccessException, which is
     * why injection runs first in init.
     */
    @Inject
    lateinit var authProvider: AuthProvider

    @Inject
    lateinit var clientInfoProvider: ClientInfoProvider

    @Inject
    lateinit var loggingProvider: LoggingProvider

    @Inject
    lateinit var localeProvider: LocaleProvider

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyProvider

    @Inject
    lateinit var analyticsProvider: AnalyticsProvider

    @Inject
    lateinit var vtmGroupProvider: VtmGroupProvider

    @Inject
    lateinit var pushProvider: PushProvider

    /**
     * Holds every one-shot subscription: client info, code input, code request, auth start, code
     * confirmation, profile clearing and the submit delay. It is disposed only in destroy, and
     * RxJava disposes anything added to an already disposed composite straight away.
     */
    private val disposables = CompositeDisposable()
    /**
     * The countdown is kept apart from the composite so it can be stopped and restarted without
     * cancelling other requests. A null value means no timer is running, and startNextCodeTimer
     * relies on that to avoid starting a second one.
     */
    private var timerDisposable: Disposable? = null

    /**
     * Assigned by attachView. Every method that touches the view, including loadData and destroy,
     * needs attachView to have been called first.
     */
    private lateinit var view: AuthViewContract

    /**
     * Set by goBack just before it triggers the activity's back handling. While it is true,
     * checkDataLoss will not show the data-loss dialog.
     */
    private var backPressed = false
    /**
     * Baseline of provider values that profileDraft.isChanged compares against. It stays null
     * until updateProfileSnapshot or clearAuthData sets it.
     */
    private var initialProfile: ProfileSnapshot? = null
    /**
     * Assigned only in registerSmsReceiver; unregisterSmsReceiver uses the most recently
     * registered instance.
     */
    private lateinit var smsReceiver: SmsReceiver

    /**
     * Read once from authProvider at construction. unsubscribeFromPush uses it to drop push
     * notifications for the number saved when the screen opened, even if the user typed a new
     * number later.
     */
    private var phoneNumber: String? = null

    /**
     * Random for each presenter instance. createImageUri and saveBitmapToGallery therefore name
     * their DCIM file identically within one screen session.
     */
    private val photoFileName: String =
        "/" + UUID.randomUUID() + ".jpg"

    /**
     * Finds the first run of four digits. For "Code 1234, valid 5 min" it yields "1234", and for
     * "123456" it yields "1234".
     */
    private val codeRegex: Regex by lazy { Regex("\\d{4}") }

    /**
     * Matches an http or https link up to the next whitespace. resolveUrlFromText uses it to pull
     * the embedded link out of a decoded Google Photos uri.
     */
    private val urlRegex: Regex by lazy { Regex("https?://\\S+") }

    /**
     * One lazily created dialog instance is reused, so its retry listener is attached only once
     * (see showTooFrequentError).
     */
    private val tooFrequentDialog: TooFrequentErrorDialog by lazy { TooFrequentErrorDialog() }

    /**
     * Set in cropImage and read only by the onLoadFailed fallback in loadCroppedImage, where it
     * adds a 90 degree turn on versions below Android R.
     */
    private var rotationNeeded = false
    /**
     * Gates SMS-delivered codes. handleCodeEntered clears it and startCodeSubmitDelay restores it
     * one second later, so the same broadcast arriving twice submits only once.
     */
    private var codeSubmitAllowed = true

    /**
     * The last image source used by the crop flow or by saveBitmapToGallery. If Glide fails to
     * load the cropped result, onLoadFailed decodes this uri directly instead.
     */
    private var selectedImageUri: Uri? = null

    /**
     * The single mutable form the field callbacks write into. clearAuthData replaces it with a new
     * instance, and it is persisted as JSON through authProvider.saveProfile.
     */
    private var profileDraft: ProfileForm =
        ProfileForm()

    /**
     * The order matters: loadProfile and loadPhone both read authProvider, which exists only after
     * injectDependencies.
     */
    init {
        injectDependencies()
        loadProfile()
        loadPhone()
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance()
            .getAppComponent()
            .plusAuthComponent()
            .inject(this)
    }

    override fun attachView(view: AuthViewContract) {
        this.view = view
    }

    /**
     * Not refreshed later, so the value stays the number that was saved when the presenter was
     * created.
     */
    private fun loadPhone() {
        phoneNumber = authProvider.savedPhoneNumber
    }

    // Restores the unfinished form saved before the screen was left
    private fun loadProfile() {
        // Replaces the draft only when it is empty, so input already typed in this session is
        // never overwritten. onCodeRequested calls this again after a mail confirmation, when the
        // draft may already be filled.
        if (profileDraft.isEmpty()) {
            val savedProfile = authProvider.savedProfile

            if (!savedProfile.isNullOrEmpty()) {
                profileDraft = ProfileForm.fromJson(savedProfile)
            }
        }
    }

    /**
     * Must run after attachView, because subscribeToCodeInput subscribes to the view's code input
     * stream.
     */
    override fun loadData() {
        loadClientInfo()
        subscribeToCodeInput()
    }

    /**
     * The composite is disposed first and the timer separately, because the timer was never added
     * to the composite. Glide's memory cache is then cleared, which drops the profile bitmaps
     * loaded with circleCrop.
     */
    override fun destroy() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        timerDisposable?.dispose()

        Glide.get(context)
            .clearMemory()

        view.clearInputFocus()
    }

    override fun provideAnalytics(): AnalyticsProvider {
        return analyticsProvider
    }

    /**
     * The flag is raised before onBackPressed, so a data-loss check made during that back
     * navigation does not stop it.
     */
    override fun goBack() {
        if (context is AppCompatActivity) {
            backPressed = true
            context.onBackPressed()
        }
    }

    override fun isUserAuthorized(): Boolean {
        return authProvider.isAuthorized
    }

    /**
     * The top bar is initialised first. The screen then follows the two provider flags: authorized
     * without mail confirmation shows the profile, neither flag shows the input form, and any
     * state with a received mail confirmation shows the mail-confirmed screen, whether authorized
     * or not.
     */
    override fun initViews(
        topBarView: TopBarView,
        navigationListener: NavigationListener?
    ) {
        initTopBar(topBarView, navigationListener)

        if (!authProvider.isAuthorized || !authProvider.isMailConfirmationReceived) {
            if (authProvider.isAuthorized) {
                showProfile()
                return
            }

            if (!authProvider.isMailConfirmationReceived) {
                showInputInfo()
                return
            }
        }

        showMailConfirmed()
    }

    /**
     * Redraws the profile screen and stops any running code countdown. Each field prefers the
     * draft value and falls back to the provider value. The phone field's IME action is DONE when
     * email is disabled, because phone is then the last field. phoneMask is force-unwrapped, so a
     * null mask throws here.
     */
    override fun showProfile() {
        loadProfileImage()
        cancelNextCodeTimer()

        showDisplayState(AuthView.DisplayState.PROFILE)

        if (!authProvider.isEmailDisabled) {
            view.showProfileEmailField()
        }

        view.setProfileName(
            resolveUserName(),
            createNameCallback()
        )

        view.setProfilePhone(
            resolvePhoneNumber(),
            if (authProvider.isEmailDisabled) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT,
            authProvider.phoneMask!!,
            createPhoneCallback()
        )

        view.setProfileEmail(
            resolveEmail(),
            !authProvider.isEmailDisabled,
            createEmailCallback()
        )

        // A draft birth date is parsed first; otherwise the client info birth date is used. If
        // either is missing or unparseable, the calendar is null and formatDateForView shows an
        // empty string.
        val calendar = if (resolveBirthDate().isNotEmpty()) parseDate(resolveBirthDate()) else getProviderBirthDate()

        view.setBirthDate(
            formatDateForView(calendar),
            createDateAction()
        )

        // The update button starts enabled only when the draft already differs from the provider
        // snapshot, for example after a draft was restored from saved JSON.
        view.setUpdateProfileButton(
            R.string.special_transport_set_new_time_btn,
            profileDraft.isChanged(initialProfile),
            createProfileUpdateAction()
        )

        // Minus one acts as the missing-balance marker when client info or its balance is null. A
        // balance of 0.0 is shown formatted, while -1.0 or anything lower clears the balance text.
        val balance = clientInfoProvider.clientInfo?.balance ?: -1.0
        if (balance > -1.0) {
            view.setBalance(
                formatPrice(balance)
            )
        } else {
            view.setBalance(null)
        }

        view.setProfileUpdateProgressState(false)
        view.setMessage(null)
        view.updateLayout()
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_after))
    }

    /**
     * Authorized users whose profile is not editable cannot close the screen this way (see
     * canClose).
     */
    override fun onCloseRequested() {
        if (canClose()) {
            view.close()
        }
    }

    /**
     * Resets the draft and sets the snapshot to all-empty strings. It also clears the provider's
     * pending mail confirmation and the saved profile JSON, so the next visit starts with an empty
     * form.
     */
    override fun clearAuthData() {
        profileDraft = ProfileForm()
        initialProfile = ProfileSnapshot("", "", "", "")

        authProvider.resetMailConfirmation()
        authProvider.clearSavedProfile()

        view.clearInputFocus()
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered. Catching it makes a repeated call after unregistering do nothing.
     */
    override fun unregisterSmsReceiver() {
        try {
            context.unregisterReceiver(smsReceiver)
        } catch (e: IllegalArgumentException) {
            return
        }
    }

    override fun isLocked(): Boolean {
        return authProvider.isLocked
    }

    /**
     * The phone prefix is normalised the same way the phone callback normalises input, so a field
     * holding only the prefix does not count as user input. Unauthorized users get the dialog for
     * any other input; authorized users get it only when the draft differs from the snapshot. A
     * true return means the dialog is now showing.
     */
    override fun checkDataLoss(): Boolean {
        val phonePrefix = authProvider.phonePrefix
        val normalizedPrefix = authProvider.normalizePhone(phonePrefix ?: "") ?: ""

        if (context is AppCompatActivity && !backPressed &&
            (!authProvider.isAuthorized && profileDraft.hasUserInput(normalizedPrefix) ||
                authProvider.isAuthorized && profileDraft.isChanged(initialProfile))
        ) {
            val dialog = DataLossDialog()
            dialog.setListener(this)
            dialog.show(context.supportFragmentManager, "DATA_LOSS_DIALOG_TAG")

            return true
        }

        return false
    }

    /**
     * The pending request is cancelled only while the user is still unauthorized.
     */
    override fun cancelPendingAuth() {
        if (!authProvider.isAuthorized && authProvider.isAuthRequestPending) {
            authProvider.cancelPendingAuthRequest()
        }
    }

    override fun showUnauthorizedAccessDialog() {
        if (context is AppCompatActivity) {
            val dialog = UnauthorizedAccessDialog()
            dialog.isCancelable = false
            dialog.show(context.supportFragmentManager, "UNAUTHORIZED_ACCESS_DIALOG_TAG")
        }
    }

    override fun onKeyboardStateChanged(visible: Boolean) {
    }

    /**
     * Draws the sign-up form from the draft and stops the code countdown. The phone field's IME
     * action is NEXT only when email is both enabled and required, because otherwise phone is
     * effectively the last field. The continue button's state comes from canSubmitAuth, and an
     * analytics event is logged each time the form is shown.
     */
    override fun showInputInfo() {
        cancelNextCodeTimer()
        showDisplayState(AuthView.DisplayState.INPUT_INFO)

        view.setName(profileDraft.name, createNameCallback())

        view.setPhone(
            profileDraft.phone,
            if (!authProvider.isEmailDisabled && !authProvider.isEmailOptional) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE,
            authProvider.phoneMask!!,
            createPhoneCallback(),
            authProvider.phonePrefix
        )

        view.setEmail(
            profileDraft.email,
            authProvider.isEmailConfirmationRequired,
            createEmailCallback()
        )

        view.setAgreementCheckbox(createAgreementCallback())
        view.setContinueButton(R.string.activity_auth_title_no_sms, createContinueAction())
        view.setContinueButtonState(canSubmitAuth())
        view.updateLayout()
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_before))

        analyticsProvider.logEvent("on_auth_form_open", Bundle())
    }

    /**
     * The camera bitmap is first written to the gallery, so that the crop intent has a uri to work
     * on. A null bitmap or a failed save leaves the current photo unchanged.
     */
    override fun onPhotoTaken(bitmap: Bitmap?) {
        if (bitmap != null) {
            val imageUri = saveBitmapToGallery(bitmap)

            if (imageUri != null) {
                cropImage(imageUri)
            }
        }
    }

    /**
     * Passing null to startSmsUserConsent lets a message from any sender trigger the consent
     * prompt. The receiver is registered right after, to catch the resulting broadcast.
     */
    override fun startSmsUserConsent() {
        SmsRetriever.getClient(context).startSmsUserConsent(null)

        registerSmsReceiver()
    }

    /**
     * Extracts the first four-digit run from the SMS body and passes it to handleCodeEntered,
     * which throttles repeated submissions. Messages without four consecutive digits are ignored.
     */
    override fun onSmsReceived(message: String) {
        if (message.isNotEmpty()) {
            val codeResult = codeRegex.find(message.trim())
            if (codeResult != null) {
                val code = codeResult.value.trim()

                if (code.isNotEmpty()) {
                    handleCodeEntered(code)
                }
            }
        }
    }

    /**
     * Loads the cropped image as a bitmap scaled to MAX_IMAGE_SIZE square and circle-cropped, then
     * saves and shows it through applyPickedImage. Uris with an empty or null path are skipped
     * entirely.
     */
    override fun loadCroppedImage(imageUri: Uri) {
        if (imageUri.path?.isNotEmpty() == true) {
            Glide.with(context)
                .asBitmap()
                .load(imageUri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .override(AppUtils.MAX_IMAGE_SIZE, AppUtils.MAX_IMAGE_SIZE)
                .circleCrop()
                .into(
                    object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            applyPickedImage(imageUri, resource)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        // Falls back to reading the last selected image directly
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)

                            if (selectedImageUri != null) {
                                // Decodes the original selection without Glide and normalises it;
                                // if that also yields null, nothing is applied.
                                var bitmap: Bitmap? = AppUtils.normalizeBitmap(decodeBitmap(selectedImageUri))

                                if (bitmap != null) {
                                    if (rotationNeeded && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        bitmap = AppUtils.rotate(bitmap, 90f)
                                    }

                                    if (bitmap != null) {
                                        applyPickedImage(imageUri, bitmap)
                                    }
                                }
                            }
                        }
                    }
                )
        }
    }

    /**
     * The uri is URL-decoded only to detect a Google Photos content uri. For such uris the
     * embedded http or https link becomes the crop source, and it may be null if no link is found.
     * The chosen source is remembered in selectedImageUri for the Glide failure fallback.
     */
    override fun cropImage(imageUri: Uri) {
        if (context is AppCompatActivity) {
            val uriString = imageUri.toString()
            rotationNeeded = uriString.contains("")

            val decodedUri = decodeUriString(imageUri)
            val currentImageUri = if (isGooglePhotosUri(decodedUri)) {
                resolveUrlFromText(decodedUri)
            } else {
                imageUri
            }

            selectedImageUri = currentImageUri

            val packageManager: PackageManager = context.packageManager

            val cropIntent = Intent("com.android.camera.action.CROP").apply {
                setDataAndType(currentImageUri, "image/*")
                putExtra("crop", true)
                putExtra("aspectX", 1)
                putExtra("aspectY", 1)
                putExtra("outputX", AppUtils.MAX_IMAGE_SIZE)
                putExtra("outputY", AppUtils.MAX_IMAGE_SIZE)
                putExtra("scale", true)
                putExtra("return-data", false)
                putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                putExtra("noFaceDetection", false)
                putExtra("android.intent.extra.LOCAL_ONLY", true)
                // The crop result is written to a fresh uri from createImageUri. On Android Q and
                // later, each call inserts a new MediaStore row.
                putExtra("output", createImageUri())
            }

            // If no app handles the crop action, the uncropped image is loaded directly and the
            // user is told that no editor exists.
            if (cropIntent.resolveActivity(packageManager) != null) {
                context.startActivityForResult(cropIntent, 847)
            } else {
                loadCroppedImage(imageUri)

                Toast.makeText(context, R.string.user_photo_edit_no_app_exists, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * On Android Q and later, a MediaStore row is inserted in DCIM with this session's file name;
     * ContentResolver.insert may return null. On older versions, a file uri is built in the public
     * DCIM directory without creating the file.
     */
    override fun createImageUri(): Uri? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentResolver: ContentResolver = context.contentResolver

            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFileName)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)

            return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        }

        val rootDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
        val tempFile = File(rootDataDir, photoFileName)

        return Uri.fromFile(tempFile)
    }

    /**
     * The progress bar is shown only for an unauthorized user with a pending auth request; hiding
     * always applies.
     */
    override fun setProgressVisible(visible: Boolean) {
        if (visible) {
            if (authProvider.isAuthorized || !authProvider.isAuthRequestPending) {
                return
            }

            view.setProgressBarState(true, AuthView.ProgressBarMode.CLIENT_INFO)
        } else {
            view.setProgressBarState(false, AuthView.ProgressBarMode.NONE)
        }
    }

    /**
     * Only the authorized variant gets a top bar action, which opens the clear-profile dialog.
     */
    private fun initTopBar(topBarView: TopBarView, navigationListener: NavigationListener?) {
        if (authProvider.isAuthorized) {
            view.initTopBarForProfile(
                topBarView,
                R.string.activity_auth_title_after,
                navigationListener,
                createTopBarAction()
            )
        } else {
            view.initTopBar(
                topBarView,
                R.string.activity_auth_title_before,
                navigationListener
            )
        }
    }

    /**
     * For authorized users, client info is fetched off the main thread behind a progress bar.
     * Unauthorized users go straight to handleClientInfoLoaded with null, which changes nothing.
     */
    private fun loadClientInfo() {
        if (authProvider.isAuthorized) {
            view.setProgressBarState(true, AuthView.ProgressBarMode.CLIENT_INFO)

            val clientInfoDisposable = clientInfoProvider
                .loadClientInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleClientInfoLoaded(it)
                }, {
                    handleClientInfoError(it)
                })

            disposables.add(clientInfoDisposable)
        } else {
            handleClientInfoLoaded(null)
        }
    }

    /**
     * The draft phone wins once the user has typed one; otherwise the provider's stored number is
     * used.
     */
    private fun resolvePhoneNumber(): String {
        if (profileDraft.phone.isNotEmpty()) {
            return profileDraft.phone
        }

        return authProvider.phoneNumber
    }

    /**
     * Closing is blocked only for an authorized user whose profile the provider marks as not
     * editable.
     */
    private fun canClose(): Boolean {
        return !authProvider.isAuthorized || authProvider.isProfileEditable
    }

    /**
     * Only the phone is cleared. The rest of the draft survives, and the screen for the current
     * auth state is redrawn with it.
     */
    private fun resetAuthForm() {
        profileDraft.phone = ""

        if (authProvider.isAuthorized) {
            showProfile()
        } else {
            showInputInfo()
        }
    }

    /**
     * Does nothing for a null or empty list, so the progress bar state is left as it was.
     * Otherwise the draft is filled from the providers if it is still empty, and the profile
     * fields, update button and balance are redrawn from the draft.
     */
    private fun handleClientInfoLoaded(clientInfos: List<ClientInfo>?) {
        if (clientInfos != null && clientInfos.isNotEmpty()) {
            view.setProgressBarState(false)

            fillProfileDraftFromProvider()

            view.setProfileName(profileDraft.name, createNameCallback())

            view.setProfilePhone(
                profileDraft.phone,
                if (authProvider.isEmailDisabled) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT,
                authProvider.phoneMask!!,
                createPhoneCallback()
            )

            view.setProfileEmail(
                profileDraft.email,
                !authProvider.isEmailDisabled,
                createEmailCallback()
            )

            view.setBirthDate(formatDateForView(getProviderBirthDate()), createDateAction())

            view.setUpdateProfileButton(
                R.string.special_transport_set_new_time_btn,
                profileDraft.isChanged(initialProfile),
                createProfileUpdateAction()
            )

            val balance = clientInfoProvider.clientInfo?.balance!!
            if (balance > -1.0) {
                view.setBalance(formatPrice(balance))
            } else {
                view.setBalance(null)
            }
        }
    }

    /**
     * Hides progress, logs the error and shows a generic failure toast; the profile fields keep
     * whatever they showed before.
     */
    private fun handleClientInfoError(error: Throwable) {
        view.setProgressBarState(false)

        loggingProvider.logError(error)

        Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Provider values are copied only into an empty draft, so a restored or typed draft takes
     * priority. The snapshot is refreshed here so the update button compares against the same
     * provider values.
     */
    private fun fillProfileDraftFromProvider() {
        if (profileDraft.isEmpty()) {
            profileDraft.name = authProvider.userName
            profileDraft.phone = authProvider.phoneNumber
            profileDraft.email = clientInfoProvider.email ?: ""
            profileDraft.birthDate = clientInfoProvider.clientInfo?.birthDate ?: ""

            updateProfileSnapshot()
        }
    }

    /**
     * Every value typed into the code field goes to applyConfirmationCode, which ignores anything
     * that is not exactly four characters long.
     */
    private fun subscribeToCodeInput() {
        val codeInputDisposable = view
            .observeCodeInput()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                applyConfirmationCode(it)
            }, {
                handleCodeInputError(it)
            })

        disposables.add(codeInputDisposable)
    }

    /**
     * A stream error ends this subscription, so later typing in the code field is no longer
     * observed.
     */
    private fun handleCodeInputError(error: Throwable) {
        loggingProvider.logError(error)

        Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Builds a bottom sheet of photo actions. Remove and both rotate options are visible only when
     * profile.jpg already exists in the files directory. Each option closes the sheet after
     * starting its action.
     */
    private fun showImagePicker() {
        if (context is AppCompatActivity) {
            val bottomSheetDialog = BottomSheetDialog(context)
            val bottomSheetView = context.layoutInflater.inflate(R.layout.select_image_layout, null)

            bottomSheetDialog.setContentView(bottomSheetView)

            val selectFromTextView =
                bottomSheetView.findViewById<TextView>(R.id.select_image_from)

            val takePhotoTextView =
                bottomSheetView.findViewById<TextView>(R.id.take_photo)

            val closeTextView =
                bottomSheetView.findViewById<TextView>(R.id.close_select_image)

            val removePhotoTextView =
                bottomSheetView.findViewById<TextView>(R.id.remove_photo)
            val removePhotoImageView =
                bottomSheetView.findViewById<ImageView>(R.id.remove_photo_image)

            val clockwiseRotateTextView = bottomSheetView.findViewById<TextView>(R.id.clockwise_rotate)
            val clockwiseRotateImg = bottomSheetView.findViewById<ImageView>(R.id.clockwise_rotate_img)

            val counterClockwiseRotateTextView = bottomSheetView.findViewById<TextView>(R.id.counterclockwise_rotate)
            val counterClockwiseRotateImg = bottomSheetView.findViewById<ImageView>(R.id.counterclockwise_rotate_img)

            val photoActionsVisibility = if (File(context.filesDir, "profile.jpg").exists()) View.VISIBLE else View.GONE

            removePhotoTextView.visibility = photoActionsVisibility
            removePhotoImageView.visibility = photoActionsVisibility

            clockwiseRotateTextView.visibility = photoActionsVisibility
            clockwiseRotateImg.visibility = photoActionsVisibility

            counterClockwiseRotateTextView.visibility = photoActionsVisibility
            counterClockwiseRotateImg.visibility = photoActionsVisibility

            selectFromTextView.setOnClickListener {
                pickImageFromGallery()
                bottomSheetDialog.dismiss()
            }
            takePhotoTextView.setOnClickListener {
                takePhoto()

                bottomSheetDialog.dismiss()
            }
            closeTextView.setOnClickListener {
                bottomSheetDialog.dismiss()
            }
            removePhotoTextView.setOnClickListener {
                deleteProfileImage()
                view.removeProfileImage()

                bottomSheetDialog.dismiss()
            }

            clockwiseRotateTextView.setOnClickListener {
                rotateClockwise()

                bottomSheetDialog.dismiss()
            }

            counterClockwiseRotateTextView.setOnClickListener {
                rotateCounterClockwise()

                bottomSheetDialog.dismiss()
            }

            bottomSheetDialog.show()
        }
    }

    /**
     * Rotates the bitmap currently shown in the view, writes it to profile.jpg and shows the
     * result. It does nothing when the view has no image.
     */
    private fun rotateClockwise() {
        view.profileImage?.let {
            val rotated = AppUtils.rotate(it, 90f)
            saveProfileImage(rotated)

            view.setProfileImage(rotated, createProfileImageClickAction())
        }
    }

    private fun rotateCounterClockwise() {
        view.profileImage?.let {
            val rotated = AppUtils.rotate(it, -90f)
            saveProfileImage(rotated)

            view.setProfileImage(rotated, createProfileImageClickAction())
        }
    }

    /**
     * Runs only when READ_EXTERNAL_STORAGE is already granted; otherwise it returns without asking
     * for the permission or telling the user. The picker is wrapped in a chooser, and the result
     * comes back to the activity under request code 845.
     */
    fun pickImageFromGallery() {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (context is AppCompatActivity) {
                val packageManager: PackageManager = context.packageManager

                val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI).apply {
                    type = "image/*"
                    putExtra("android.intent.extra.LOCAL_ONLY", true)
                }

                if (galleryIntent.resolveActivity(packageManager) != null) {
                    context.startActivityForResult(
                        Intent.createChooser(
                            galleryIntent,
                            context.getString(R.string.user_photo_select_dialog_positive)
                        ), 845
                    )
                } else {
                    Toast.makeText(
                        context,
                        R.string.user_photo_select_no_app_exists,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }

    /**
     * ACTION_IMAGE_CAPTURE is sent without an output uri, so the camera app returns its bitmap in
     * the result; onPhotoTaken receives that bitmap.
     */
    fun takePhoto() {
        if (context is AppCompatActivity) {
            val packageManager: PackageManager = context.packageManager
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            if (takePictureIntent.resolveActivity(packageManager) != null) {
                context.startActivityForResult(takePictureIntent, 846)
            } else {
                Toast.makeText(context, R.string.user_take_photo_no_app_exists, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Setting displayState on the view is what switches the visible screen; other methods compare
     * against it to choose progress modes.
     */
    fun showDisplayState(state: AuthView.DisplayState) {
        view.displayState = state
    }

    /**
     * Shows the address the link was sent to and keeps the mail-check button disabled until a
     * confirmation arrives.
     */
    fun showMailCheck() {
        cancelNextCodeTimer()
        showDisplayState(AuthView.DisplayState.CHECK_MAIL)

        val message = String.format(context.getString(R.string.auth_view_mail_check_msg), profileDraft.email)

        view.setMailCheckButton(R.string.activity_taxi_company_select_button, false, createMailCheckAction())
        view.setMessage(message)
        view.updateLayout()
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_before_check))

        analyticsProvider.logEvent("on_auth_mail_input", Bundle())
    }

    /**
     * The draft is marked confirmed and persisted before the screen is drawn, so a later
     * loadProfile restores a confirmed draft. The mail-check button is enabled here.
     */
    fun showMailConfirmed() {
        cancelNextCodeTimer()
        showDisplayState(AuthView.DisplayState.MAIL_CONFIRMED)

        profileDraft.isMailConfirmed = true
        authProvider.saveProfile(profileDraft.toJson())

        val message = context.getString(R.string.auth_view_mail_confirmed_msg)

        view.setMailCheckButton(R.string.activity_taxi_company_select_button, true, createMailCheckAction())
        view.setMessage(message)
        view.updateLayout()
        view.setMailConfirmedButtonState(true)
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_before_check))
    }

    /**
     * The resend button starts enabled only when the provider's delay is known and already
     * elapsed. The header shows the masked phone number, and the check-mark drawable is
     * force-unwrapped.
     */
    fun showCodeCheck() {
        cancelNextCodeTimer()
        showDisplayState(AuthView.DisplayState.CHECK_CODE)

        view.setNextCodeRequestButton(
            R.string.auth_view_code_next_request_button,
            canRequestNextCode(),
            createResendCodeAction()
        )

        val drawable = AppUtils.getDrawable(R.drawable.ic_code_complete)
        view.setCodeInput(createCodeCallback(), drawable!!)
        view.setCodeSendMessage(buildCodeInputHeader())
        view.clearInputFocus()
        view.updateLayout()
        view.setTopBarTitle(context.getString(R.string.activity_auth_title_before))
        view.setCodeInputButtonsState(true)
    }

    /**
     * Too-frequent and unrecognised errors only show their dialog and keep the form as it is. The
     * three account-status errors show their dialog and then resetAuthForm clears the phone.
     */
    private fun handleAuthError(error: Throwable) {
        if (error is TooFrequentRequestException) {
            showTooFrequentError()

            return
        } else if (error is MobileAppNotAllowedException) {
            showMobileAppNotAllowedDialog()
        } else if (error is ClientNotRegisteredException) {
            showNotRegisteredDialog()
        } else if (error is ClientBlackListedException) {
            showBlackListDialog()
        } else {
            showSmsSendErrorDialog()

            return
        }

        resetAuthForm()
    }

    /**
     * The retry listener is attached only on the first show, because the dialog instance is
     * shared. Retrying re-enables the continue button.
     */
    private fun showTooFrequentError() {
        if (context is AppCompatActivity) {
            if (tooFrequentDialog.retryListener == null) {
                tooFrequentDialog.setRetryListener {
                    view.setContinueButtonState(true)
                }
            }

            tooFrequentDialog.show(
                context.supportFragmentManager,
                "TOO_FREQUENT_ERROR_DIALOG_TAG"
            )
        }
    }

    private fun showSmsSendErrorDialog() {
        if (context is AppCompatActivity) {
            SmsSendErrorDialog().show(
                context.supportFragmentManager,
                "SMS_SEND_ERROR_DIALOG_DIALOG_TAG"
            )
        }
    }

    private fun showNotRegisteredDialog() {
        if (context is AppCompatActivity) {
            ClientNotRegisteredDialog().show(
                context.supportFragmentManager,
                "CLIENT_NOT_REGISTERED_DIALOG_TAG"
            )
        }
    }

    private fun showMobileAppNotAllowedDialog() {
        if (context is AppCompatActivity) {
            MobileAppNotAllowedDialog().show(
                context.supportFragmentManager,
                "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG"
            )
        }
    }

    /**
     * The dialog closes itself from its own close callback; no further action is taken.
     */
    private fun showBlackListDialog() {
        if (context is AppCompatActivity) {
            val dialog = BlackListDialog()
            dialog.setOnCloseListener {
                dialog.dismiss()
            }
            dialog.show(
                context.supportFragmentManager,
                "BLACK_LIST_DIALOG_TAG"
            )
        }
    }

    /**
     * Confirming starts clearProfile, which unsubscribes from push before wiping local data.
     */
    private fun showClearProfileDialog() {
        if (context is AppCompatActivity) {
            val dialog = ClearUserProfileDialog()
            dialog.setOnConfirmListener {
                clearProfile()
            }
            dialog.show(
                context.supportFragmentManager,
                "CLEAR_USER_PROFILE_DIALOG_DIALOG_TAG"
            )
        }
    }

    /**
     * With an existing profile.jpg, Glide loads it circle-cropped at MAX_IMAGE_SIZE; without one,
     * a tinted placeholder icon is shown. Both variants open the image picker when clicked.
     */
    private fun loadProfileImage() {
        val imageFile = File(context.filesDir, "profile.jpg")

        if (imageFile.exists()) {
            Glide.with(context)
                .asBitmap()
                .load(imageFile)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .override(AppUtils.MAX_IMAGE_SIZE, AppUtils.MAX_IMAGE_SIZE)
                .circleCrop()
                .into(
                    object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            view.setProfileImage(resource, createProfileImageClickAction())
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    }
                )
        } else {
            val drawable = AppUtils.getTintedDrawable(
                R.drawable.ic_user_profile,
                R.color.auth_view_user_profile_icon_color
            )

            view.setProfileImagePlaceholder(drawable, createProfileImageClickAction())
        }
    }

    /**
     * Any previous file is deleted before the stream is opened, and the bitmap is written as a
     * JPEG at quality 100. Exceptions are logged rather than thrown, and the stream is closed in
     * finally even after a failure.
     */
    private fun saveProfileImage(bitmap: Bitmap) {
        var outputStream: FileOutputStream? = null

        try {
            val imageFile = File(context.filesDir, "profile.jpg").also {
                if (it.exists()) {
                    it.delete()
                }
            }

            outputStream = FileOutputStream(imageFile)

            imageFile.createNewFile()

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        } catch (e: Exception) {
            loggingProvider.logError(e)
        } finally {
            outputStream?.close()
        }
    }

    private fun deleteProfileImage() {
        val imageFile = File(context.filesDir, "profile.jpg")

        if (imageFile.exists()) {
            imageFile.delete()
        }
    }

    /**
     * Produces the string stored in profileDraft.birthDate. parseDate and parseBirthDateCalendar
     * read it back with the same pattern and locale.
     */
    private fun formatCalendar(calendar: Calendar): String {
        return SimpleDateFormat("", localeProvider.locale).format(calendar.time)
    }

    /**
     * Turns a calendar into the locale's short date for display; a null calendar becomes an empty
     * string.
     */
    private fun formatDateForView(calendar: Calendar?): String {
        if (calendar != null) {
            return DateFormat.getDateInstance(DateFormat.SHORT, localeProvider.locale).format(calendar.time)
        }

        return ""
    }

    /**
     * Parse failures are logged and return null, so callers show an empty date rather than
     * failing.
     */
    private fun parseDate(dateString: String): Calendar? {
        try {
            val date = SimpleDateFormat("", localeProvider.locale)
                .parse(dateString)

            if (date != null) {
                return Calendar.getInstance().apply { time = date }
            }
        } catch (e: Exception) {
            loggingProvider.logError(e)
        }

        return null
    }

    /**
     * Called on every timer tick. An empty string from the provider means the wait is over: the
     * label is cleared, the resend button enabled and the timer stopped. Otherwise the remaining
     * time is formatted into the label.
     */
    private fun updateNextRequestTimer() {
        val calculatedTimeToNextRequest = authProvider.timeToNextRequest

        if (calculatedTimeToNextRequest == "") {
            view.setTimeToNextRequest(null)
            view.setNextRequestProgressState(true)
            cancelNextCodeTimer()
        } else {
            val timeToNextRequest = context.getString(R.string.auth_view_next_code_request, calculatedTimeToNextRequest)
            view.setTimeToNextRequest(timeToNextRequest)
        }
    }

    /**
     * A positive delay disables the resend button and starts the countdown; a null or non-positive
     * delay clears the label and enables the button.
     */
    private fun updateNextRequestState() {
        val delay = authProvider.nextRequestDelay

        if (delay != null && delay > 0L) {
            view.setNextRequestProgressState(false)
            startNextCodeTimer()
        } else {
            view.setTimeToNextRequest(null)
            view.setNextRequestProgressState(true)
        }
    }

    /**
     * An unknown (null) delay counts as not yet allowed; zero or less allows a new request.
     */
    private fun canRequestNextCode(): Boolean {
        val delay = authProvider.nextRequestDelay

        return delay != null && delay <= 0L
    }

    /**
     * Falls back to the current date when there is no stored date or it cannot be parsed, so the
     * date picker always has a starting day.
     */
    private fun parseBirthDateCalendar(): Calendar {
        if (profileDraft.birthDate.isNotEmpty()) {
            try {
                val dateString = profileDraft.birthDate
                val date = SimpleDateFormat("", localeProvider.locale)
                    .parse(dateString)

                if (date != null) {
                    return Calendar.getInstance().apply { time = date }
                }
            } catch (e: Exception) {
                loggingProvider.logError(e)
            }
        }

        return Calendar.getInstance()
    }

    /**
     * Returns null when no birth date was entered, which is what startAuth then sends.
     */
    private fun formatBirthDate(): String? {
        if (profileDraft.birthDate.isNotEmpty()) {
            return SimpleDateFormat("", localeProvider.locale)
                .format(parseBirthDateCalendar().time)
        }

        return null
    }

    /**
     * Review accounts need only a valid phone. For everyone else, the name must be non-empty and
     * the phone valid. A non-empty email must pass validation, while an empty one is accepted only
     * when email is optional or disabled. The agreement must be accepted unless the user is
     * already authorized. For example, name "A", a valid phone, an empty email and email both
     * required and enabled gives false.
     */
    private fun canSubmitAuth(): Boolean {
        val isReviewAccount = AuthHelper.isReviewAccount(profileDraft.name)
        val isNameFilled = profileDraft.name.isNotEmpty()

        val isPhoneValidated = authProvider.isPhoneValid(profileDraft.phone)

        if (isReviewAccount) {
            return isPhoneValidated
        }

        val isEmailValid = if (profileDraft.email.isNotEmpty()) {
            authProvider.isEmailValid(profileDraft.email)
        } else {
            authProvider.isEmailOptional || authProvider.isEmailDisabled
        }

        return isNameFilled && isPhoneValidated && isEmailValid && (profileDraft.isAgreementAccepted || authProvider.isAuthorized)
    }

    /**
     * Review accounts skip SMS confirmation even when the provider enables it.
     */
    private fun isSmsConfirmationRequired(): Boolean {
        return authProvider.isSmsConfirmationEnabled && !AuthHelper.isReviewAccount(profileDraft.name)
    }

    /**
     * Authorized users also need an actual change against the snapshot before the update button is
     * enabled.
     */
    private fun updateButtonsState() {
        if (authProvider.isAuthorized) {
            view.setUpdateProfileButtonState(
                canSubmitAuth() && profileDraft.isChanged(initialProfile)
            )
        } else {
            view.setContinueButtonState(canSubmitAuth())
        }
    }

    /**
     * Does nothing while a timer disposable exists. Otherwise it ticks once a second on the main
     * thread; the tick value is ignored, and each tick only refreshes the label.
     */
    private fun startNextCodeTimer() {
        if (timerDisposable == null) {
            timerDisposable = Flowable.interval(1000L, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        updateNextRequestTimer()
                    },
                    {
                        loggingProvider.logError(it)
                    }
                )
        }
    }

    // Blocks repeated submission of the same code for a second
    private fun startCodeSubmitDelay() {
        // The timer runs on the io scheduler, and the flag is restored on the main thread where
        // handleCodeEntered reads it.
        val codeEnterDisposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    codeSubmitAllowed = true
                },
                {
                    loggingProvider.logError(it)
                }
            )

        disposables.add(codeEnterDisposable)
    }

    /**
     * The view is reset only when an active timer was actually disposed; with no timer it leaves
     * the label untouched.
     */
    private fun cancelNextCodeTimer() {
        val disposable = timerDisposable

        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
            timerDisposable = null

            view.setTimeToNextRequest(null)
            view.setNextRequestProgressState(true)
        }
    }

    /**
     * Validates the form, then checks the provider's request block and shows the too-frequent
     * dialog if it is set. Outside the code screen, the progress spinner goes on the
     * profile-update or start-auth button. On the code screen (a resend), the general CLIENT_INFO
     * progress is used instead. Only the name and phone are sent.
     */
    private fun requestCode() {
        if (canSubmitAuth()) {
            if (!authProvider.isCodeRequestBlocked) {
                val mode: AuthView.ProgressBarMode

                if (authProvider.isAuthorized) {
                    if (view.displayState != AuthView.DisplayState.CHECK_CODE) {
                        view.setProfileUpdateProgressState(true)
                        mode = AuthView.ProgressBarMode.PROFILE_UPDATE
                    } else {
                        mode = AuthView.ProgressBarMode.CLIENT_INFO
                    }
                } else {
                    if (view.displayState != AuthView.DisplayState.CHECK_CODE) {
                        view.setStartAuthProgressState(true)
                        mode = AuthView.ProgressBarMode.START_AUTH
                    } else {
                        mode = AuthView.ProgressBarMode.CLIENT_INFO
                    }
                }

                view.setProgressBarState(true, mode)

                val requestDisposable = authProvider
                    .requestCode(profileDraft.name, profileDraft.phone)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        onCodeRequested(it)
                    }, {
                        handleCodeRequestError(it)
                    })

                disposables.add(requestDisposable)
            } else {
                showTooFrequentError()
            }
        } else {
            Toast.makeText(context, R.string.auth_view_params_error, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * On success after a received mail confirmation, the confirmation is consumed, the draft is
     * restored from saved JSON if it is empty, and the draft is saved again before moving to the
     * code screen.
     */
    private fun onCodeRequested(success: Boolean) {
        if (view.displayState != AuthView.DisplayState.CHECK_CODE) {
            view.setStartAuthProgressState(false)
        }

        if (success) {
            if (authProvider.isMailConfirmationReceived) {
                authProvider.resetMailConfirmation()
                loadProfile()
                authProvider.clearSavedProfile()
                authProvider.saveProfile(profileDraft.toJson())
            }

            showCodeCheck()
        } else {
            Toast.makeText(context, R.string.firebase_auth_error, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Clears whichever progress indicator requestCode turned on, then lets handleAuthError decide
     * between a dialog alone and a form reset.
     */
    private fun handleCodeRequestError(error: Throwable) {
        loggingProvider.logError(error)

        view.setProgressBarState(false)
        if (authProvider.isAuthorized) {
            view.setProfileUpdateProgressState(false)
        } else {
            view.setStartAuthProgressState(false)
        }

        handleAuthError(error)
    }

    /**
     * Validates the form, then shows progress on the matching button. The chain starts auth,
     * unsubscribes the previously saved phone from push and subscribes again. The boolean reaching
     * onAuthStarted is the result of pushProvider.subscribe, and an error at any step goes to
     * handleSubmitError.
     */
    private fun startAuth() {
        if (canSubmitAuth()) {
            val mode: AuthView.ProgressBarMode

            if (authProvider.isAuthorized) {
                view.setProfileUpdateProgressState(true)
                mode = AuthView.ProgressBarMode.PROFILE_UPDATE
            } else {
                view.setContinueButtonState(false)
                view.setStartAuthProgressState(true)

                mode = if (authProvider.isEmailConfirmationRequired) {
                    AuthView.ProgressBarMode.MAIL_CONFIRMED
                } else {
                    AuthView.ProgressBarMode.START_AUTH
                }
            }

            view.setProgressBarState(true, mode)

            // Disables the mail-confirmed button while the request is in flight, so it cannot be
            // pressed twice.
            if (view.displayState == AuthView.DisplayState.MAIL_CONFIRMED) {
                view.setMailConfirmedButtonState(false)
            }

            val authDisposable = authProvider
                .startAuth(
                    profileDraft.phone,
                    profileDraft.name,
                    resolveSubmitEmail(),
                    formatBirthDate(),
                    profileDraft.email.isNotEmpty()
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { unsubscribeFromPush().subscribeOn(Schedulers.io()) }
                .flatMap { pushProvider.subscribe().subscribeOn(Schedulers.io()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onAuthStarted(it)
                }, {
                    handleSubmitError(it)
                })

            disposables.add(authDisposable)
        } else {
            Toast.makeText(context, R.string.auth_view_params_error, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Provider completion and analytics run before clearAuthData, because logAuthComplete reads
     * referral and first-launch data from the provider. The screen is then replaced by
     * InitialActivity.
     */
    private fun onAuthStarted(success: Boolean) {
        if (success) {
            analyticsProvider.onUserAuthorized()
            authProvider.completeAuth()

            logAuthComplete()
            clearAuthData()
            closeAuthScreen()
        } else {
            Toast.makeText(context, R.string.firebase_auth_error, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Needs a valid form and exactly four code characters. The code is confirmed, then the client
     * info is updated from the draft, and push is moved to the current phone. The boolean passed
     * on comes from the final push subscription.
     */
    private fun submitConfirmationCode() {
        if (canSubmitAuth() && profileDraft.code.length == 4) {
            view.setCodeInputButtonsState(false)
            view.setProgressBarState(true, AuthView.ProgressBarMode.CLIENT_INFO)

            val confirmDisposable = authProvider
                .confirmCode(
                    profileDraft.phone,
                    profileDraft.name,
                    profileDraft.code,
                    resolveSubmitEmail(),
                    profileDraft.email.isNotEmpty()
                )
                .flatMap {
                    clientInfoProvider.updateClientInfo(
                        profileDraft.name,
                        profileDraft.email,
                        profileDraft.birthDate,
                        profileDraft.email.isNotEmpty()
                    )
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { unsubscribeFromPush().subscribeOn(Schedulers.io()) }
                .flatMap { pushProvider.subscribe().subscribeOn(Schedulers.io()) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onCodeConfirmed(it)
                }, {
                    handleCodeConfirmError(it)
                })

            disposables.add(confirmDisposable)
        } else {
            Toast.makeText(context, R.string.auth_view_params_error, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Hides progress, records both the SMS-received and auth-complete events, clears the form and
     * restarts the app flow.
     */
    private fun onCodeConfirmed(success: Boolean) {
        if (success) {
            analyticsProvider.onUserAuthorized()
            authProvider.completeAuth()

            view.setProgressBarState(false)

            logSmsReceived()
            logAuthComplete()
            clearAuthData()
            closeAuthScreen()
        } else {
            Toast.makeText(context, R.string.firebase_auth_error, Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Clears the entered code and re-enables input. The resend button and countdown are shown only
     * when the error message equals the localized text of that specific auth error.
     */
    private fun handleCodeConfirmError(error: Throwable) {
        loggingProvider.logError(error)

        view.setConfirmationCode(null)
        view.setCodeInputButtonsState(true)
        view.setProgressBarState(false)

        if (error.message == context.getString(R.string.activity_end_auth_error_102)) {
            view.showNextCodeRequestButton(true, canRequestNextCode())
            updateNextRequestState()
        }
    }

    /**
     * With no phone saved at construction, nothing needs unsubscribing, so the call succeeds
     * immediately with true.
     */
    private fun unsubscribeFromPush(): Single<Boolean> {
        val currentPhone = phoneNumber

        return if (currentPhone.isNullOrEmpty()) {
            Single.just(true)
        } else {
            pushProvider.unsubscribe(currentPhone)
        }
    }

    /**
     * Push is unsubscribed before any local data is wiped, so a failed unsubscribe leaves the
     * session intact.
     */
    private fun clearProfile() {
        val clearDisposable = unsubscribeFromPush()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onProfileCleared(it)
            }, {
                handleProfileClearError(it)
            })

        disposables.add(clearDisposable)
    }

    /**
     * Wipes the session, user and client data, records the logout, deletes the stored photo and
     * restarts through InitialActivity; a false result only shows a toast.
     */
    private fun onProfileCleared(success: Boolean) {
        if (success) {
            authProvider.clearSession()
            authProvider.clearUserData()
            authProvider.clearClientData()
            analyticsProvider.onUserLoggedOut()

            deleteProfileImage()
            closeAuthScreen()
        } else {
            Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun handleProfileClearError(error: Throwable) {
        loggingProvider.logError(error)

        Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * The draft is marked unconfirmed and saved before the link is sent, so the saved state
     * matches the address awaiting confirmation. An empty email does nothing. A failed send shows
     * a toast and re-enables the continue button.
     */
    private fun sendMailConfirmation() {
        if (profileDraft.email.isNotEmpty()) {
            profileDraft.isMailConfirmed = false
            authProvider.saveProfile(profileDraft.toJson())

            authProvider.firebaseAuth
                .sendSignInLinkToEmail(profileDraft.email, buildActionCodeSettings())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        showMailCheck()
                    } else {
                        Toast.makeText(context, R.string.firebase_send_mail_verification_error, Toast.LENGTH_SHORT)
                            .show()

                        view.setContinueButtonState(true)
                    }
                }
        }
    }

    /**
     * Firebase email-link sign-in requires handleCodeInApp to be true. The continue URL comes from
     * the provider's mail confirmation link.
     */
    private fun buildActionCodeSettings(): ActionCodeSettings {
        return ActionCodeSettings.newBuilder()
            .setUrl(authProvider.mailConfirmationLink)
            .setHandleCodeInApp(true)
            .build()
    }

    /**
     * Null when there is no client info or birth date, or when the stored text cannot be parsed.
     */
    private fun getProviderBirthDate(): Calendar? {
        val clientInfo = clientInfoProvider.clientInfo

        if (clientInfo != null && clientInfo.birthDate != null) {
            return parseDate(clientInfo.birthDate)
        }

        return null
    }

    /**
     * Decodes through a file descriptor from the content resolver; a null uri, or a null
     * descriptor from the resolver, yields a null bitmap.
     */
    private fun decodeBitmap(uri: Uri?): Bitmap? {
        var image: Bitmap? = null

        if (uri != null) {
            val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "")
            image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor?.fileDescriptor)

            parcelFileDescriptor?.close()
        }

        return image
    }

    /**
     * On Android Q and later, the bitmap is written as a JPEG at quality 100 into a new DCIM
     * MediaStore row. Older versions write a file in the public DCIM directory and register a copy
     * through MediaStore.insertImage. Either way, the resulting uri becomes selectedImageUri. Any
     * exception, including a null insert result, is logged and returns null.
     */
    private fun saveBitmapToGallery(bitmap: Bitmap): Uri? {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver

                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, photoFileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
                }

                val currentImageUri: Uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)!!

                val stream: OutputStream? = resolver.openOutputStream(currentImageUri)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream?.close()

                selectedImageUri = currentImageUri

                return currentImageUri
            }

            val rootDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
            val file = File(rootDataDir, photoFileName)

            val fileOutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            fileOutputStream.close()

            selectedImageUri = insertImageToMediaStore(file)

            return selectedImageUri
        } catch (e: Exception) {
            loggingProvider.logError(e)

            return null
        }
    }

    /**
     * The draft's date wins; otherwise the client info date is used, or an empty string.
     */
    private fun resolveBirthDate(): String {
        return if (profileDraft.birthDate.isNotEmpty()) {
            profileDraft.birthDate
        } else {
            clientInfoProvider.clientInfo?.birthDate ?: ""
        }
    }

    private fun decodeUriString(
        imageUri: Uri
    ): String {
        return URLDecoder.decode(imageUri.toString(), StandardCharsets.UTF_8.name())
    }

    private fun isGooglePhotosUri(uriString: String): Boolean {
        return uriString.contains("com.google.android.apps.photos.contentprovider")
    }

    // Extracts the original image link embedded in a Google Photos content uri
    private fun resolveUrlFromText(text: String): Uri? {
        val match = urlRegex.find(text)

        if (match != null) {
            val url = match.value

            if (url.isNotEmpty()) {
                return Uri.parse(url)
            }
        }

        return null
    }

    /**
     * The draft email wins; otherwise the client info email is used, or an empty string.
     */
    private fun resolveEmail(): String {
        if (profileDraft.email.isNotEmpty()) {
            return profileDraft.email
        } else {
            return clientInfoProvider.email ?: ""
        }
    }

    /**
     * Authorized users submit the email as typed, while sign-up submits the draft's confirmedEmail
     * instead.
     */
    private fun resolveSubmitEmail(): String {
        if (authProvider.isAuthorized) {
            return profileDraft.email
        }

        return profileDraft.confirmedEmail
    }

    /**
     * Clears the progress indicator that startAuth turned on, then routes the error through
     * handleAuthError.
     */
    private fun handleSubmitError(error: Throwable) {
        loggingProvider.logError(error)

        view.setProgressBarState(false)
        if (authProvider.isAuthorized) {
            view.setProfileUpdateProgressState(false)
        } else {
            view.setStartAuthProgressState(false)
        }

        handleAuthError(error)
    }

    /**
     * The picker opens on the stored birth date, or on today when there is none. Calendar months
     * and DatePickerDialog months are both zero-based, so no conversion is needed.
     */
    private fun showDateChooser() {
        val calendar = parseBirthDateCalendar()

        DatePickerDialog(
            context,
            createDateSetListener(),
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
            .show()
    }

    /**
     * The chosen date is stored in the storage format and shown in the short display format, and
     * buttons are re-evaluated because the draft changed.
     */
    private fun createDateSetListener(): DatePickerDialog.OnDateSetListener {
        return DatePickerDialog.OnDateSetListener { _, year, month, day ->
            val calendar = buildCalendar(year, month, day)
            val formattedDate = formatDateForView(calendar)

            profileDraft.birthDate = formatCalendar(calendar)

            view.setBirthDate(formattedDate, createDateAction())

            updateButtonsState()
        }
    }

    /**
     * Hours through milliseconds are zeroed, so the chosen day carries no time of day from
     * Calendar.getInstance.
     */
    private fun buildCalendar(year: Int, month: Int, day: Int): Calendar {
        val calendar = Calendar.getInstance()

        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)

        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar
    }

    /**
     * Saves the bitmap as profile.jpg and shows it. It then removes the MediaStore entry matching
     * the uri's path, so the working copy made for cropping does not stay in the gallery.
     */
    private fun applyPickedImage(uri: Uri, bitmap: Bitmap) {
        saveProfileImage(bitmap)
        view.setProfileImage(bitmap, createProfileImageClickAction())

        if (uri.path != null) {
            val path = uri.path!!

            if (path.isNotEmpty()) {
                File(path).deleteImageFromMedia(context)
            }
        }
    }

    /**
     * Deletes MediaStore rows for this file, matched by file name on Android Q and later and by
     * absolute path before that. The return value reports whether the file is now absent from
     * disk.
     */
    fun File.deleteImageFromMedia(context: Context): Boolean {
        var selectionArgs = arrayOf(absolutePath)
        val contentResolver = context.contentResolver

        val imagesUri: Uri
        val selection: String

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            selectionArgs = arrayOf(name)
            selection = ""
        } else {
            imagesUri = MediaStore.Files.getContentUri("external")
            selection = ""
        }

        contentResolver.delete(imagesUri, selection, selectionArgs)

        return !exists()
    }

    /**
     * Registers the file through the legacy MediaStore.insertImage call and parses the returned
     * uri string.
     */
    private fun insertImageToMediaStore(file: File): Uri {
        return Uri.parse(
            MediaStore.Images.Media.insertImage(
                context.contentResolver,
                file.absolutePath,
                null,
                null
            )
        )
    }

    /**
     * Length is checked before trimming, so a four-character value with a space passes here.
     * submitConfirmationCode then sees three characters and rejects it with a toast.
     */
    private fun applyConfirmationCode(code: String) {
        if (code.length == 4) {
            profileDraft.code = code.trim()

            submitConfirmationCode()
        }
    }

    /**
     * Only exact four-character codes pass, and only when the one-second gate is open. The code is
     * shown in the input before it is submitted, and the gate reopens through
     * startCodeSubmitDelay.
     */
    private fun handleCodeEntered(code: String) {
        if (code.length == 4 && codeSubmitAllowed) {
            codeSubmitAllowed = false

            view.setConfirmationCode(code)
            applyConfirmationCode(code)

            startCodeSubmitDelay()
        }
    }

    // Applies the server phone mask to the entered number
    private fun formatPhoneWithMask(): String? {
        // The provider's mask template has its slot marker replaced before parsing. Without a
        // mask, a predefined single slot is used. The stored phone is inserted from the front of a
        // terminated mask, and the mask's text is the formatted number. An empty phone gives null.
        if (profileDraft.phone.isNotEmpty()) {
            val maskTemplate = authProvider.phoneMask

            val slots: Array<Slot> = if (maskTemplate == null) {
                PredefinedSlots.SINGLE_SLOT
            } else {
                PhoneNumberUnderscoreSlotsParser().parseSlots(
                    maskTemplate.replace(
                        PhoneNumbersHelper.PHONE_MASK_SLOT_TARGET,
                        PhoneNumbersHelper.PHONE_MASK_SLOT_REPLACEMENT
                    )
                )
            }

            val mask = MaskImpl.createTerminated(slots)
            mask.insertFront(profileDraft.phone)

            return mask.toString()
        }

        return null
    }

    /**
     * Null when there is no phone to show, so the code screen's header is then cleared.
     */
    private fun buildCodeInputHeader(): String? {
        val formattedPhoneNumber = formatPhoneWithMask()

        if (!formattedPhoneNumber.isNullOrEmpty()) {
            return String.format(context.getString(R.string.auth_view_code_input_header), formattedPhoneNumber)
        }

        return null
    }

    /**
     * Built from provider values and never from the draft, so any difference found by isChanged is
     * a user edit.
     */
    private fun updateProfileSnapshot() {
        val currentName: String = authProvider.userName
        val currentPhone: String = authProvider.phoneNumber
        val currentEmail = clientInfoProvider.email ?: ""
        val currentBirthDate = clientInfoProvider.clientInfo?.birthDate ?: ""

        initialProfile = ProfileSnapshot(
            currentName,
            currentPhone,
            currentEmail,
            currentBirthDate
        )
    }

    /**
     * The vtm group cache is cleared before InitialActivity starts, and this activity finishes so
     * the user cannot return to the auth screen.
     */
    private fun closeAuthScreen() {
        if (context is AppCompatActivity) {
            vtmGroupProvider.clearCache()

            InitialActivity.start(context)
            context.finish()
        }
    }

    /**
     * PriceFormatter chooses the format string from the value itself, and the app locale controls
     * separators.
     */
    private fun formatPrice(value: Double): String {
        val format = PriceFormatter.getFormat(value)

        return String.format(localeProvider.locale, format, value)
    }

    /**
     * The referral code comes from received referral data first. Next comes a non-empty referral
     * code stored in the provider, and otherwise the literal text "null" is logged.
     */
    private fun logAuthComplete() {
        val referralData = authProvider.referralData
        val bundle = Bundle()

        val referralCode = if (referralData != null && referralData.isReceived) {
            referralData.code
        } else {
            if (authProvider.referralCode?.isNotEmpty() == true) authProvider.referralCode else "null"
        }

        bundle.putString("referral_code", referralCode)
        bundle.putString("first_launch", if (authProvider.isFirstLaunch) "true" else "false")

        analyticsProvider.logEvent("on_auth_complete", bundle)
        analyticsProvider.updateUserProperties()
    }

    private fun logSmsReceived() {
        analyticsProvider.logEvent("on_auth_sms_receive", Bundle())
    }

    /**
     * A new receiver replaces the field on each call. Registering with
     * SmsRetriever.SEND_PERMISSION means only a sender holding that permission can deliver the
     * broadcast. A non-null consent intent is started for result under request code 848; failures
     * are ignored.
     */
    private fun registerSmsReceiver() {
        val receiver = SmsReceiver()
        receiver.setListener(object : SmsReceiver.Listener {
            override fun onConsentIntentReceived(intent: Intent?) {
                if (context is AppCompatActivity) {
                    if (intent != null) {
                        context.startActivityForResult(intent, 848)
                    }
                }
            }

            override fun onFailure() {
            }
        })

        smsReceiver = receiver

        val intentFilter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        context.registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null)
    }

    /**
     * The draft name wins; otherwise the provider's stored user name is used.
     */
    private fun resolveUserName(): String {
        if (profileDraft.name.isNotEmpty()) {
            return profileDraft.name
        }

        return authProvider.userName
    }

    /**
     * Opens the photo action sheet; the shared click action for both the real image and the
     * placeholder.
     */
    private fun createProfileImageClickAction(): () -> Unit = {
        if (context is AppCompatActivity) {
            showImagePicker()
        }
    }

    private fun createDateAction(): () -> Unit = {
        showDateChooser()
    }

    private fun createResendCodeAction(): () -> Unit = {
        requestCode()
    }

    /**
     * Clearing the profile is offered only to an authorized user.
     */
    private fun createTopBarAction(): TopBarView.OnActionClickListener =
        TopBarView.OnActionClickListener {
            if (authProvider.isAuthorized) {
                showClearProfileDialog()
            }
        }

    /**
     * Stores the trimmed name and re-evaluates the submit buttons on every keystroke.
     */
    private fun createNameCallback(): (String) -> Unit = {
        profileDraft.name = it.trim()

        updateButtonsState()
    }

    /**
     * The phone is normalised through the provider. A null result is stored as an empty string,
     * which then fails isPhoneValid and keeps the buttons disabled.
     */
    private fun createPhoneCallback(): (String) -> Unit = {
        val phone = authProvider.normalizePhone(it.trim())
        profileDraft.phone = phone ?: ""

        updateButtonsState()
    }

    /**
     * Any email edit clears the confirmed flag, so a changed address has to be confirmed again
     * before continuing.
     */
    private fun createEmailCallback(): (String) -> Unit = {
        val email = it.trim()

        profileDraft.isMailConfirmed = false
        profileDraft.email = email

        updateButtonsState()
    }

    /**
     * Only unauthorized users need this flag for canSubmitAuth.
     */
    private fun createAgreementCallback(): (Boolean) -> Unit = {
        profileDraft.isAgreementAccepted = it

        updateButtonsState()
    }

    /**
     * Only a full four-character entry triggers submission; shorter input is left unstored.
     */
    private fun createCodeCallback(): (String) -> Unit = {
        if (it.length == 4) {
            profileDraft.code = it.trim()

            applyConfirmationCode(it)
        }
    }

    /**
     * The button is disabled first to block double taps. An unconfirmed non-empty email goes to
     * the mail link, and SMS-confirmed accounts request a code. Every other case starts auth
     * directly. Failure paths re-enable the button.
     */
    private fun createContinueAction(): () -> Unit = {
        view.setContinueButtonState(false)

        if (profileDraft.email.isNotEmpty() && !profileDraft.isMailConfirmed) {
            sendMailConfirmation()
        } else if (isSmsConfirmationRequired()) {
            requestCode()
        } else {
            startAuth()
        }
    }

    /**
     * Authorized users refresh the snapshot and consume a pending mail confirmation. They request
     * an SMS code only when the phone differs from the refreshed snapshot. Unauthorized users
     * request a code when SMS confirmation applies. Every other path starts auth directly.
     */
    private fun createMailCheckAction(): () -> Unit = mailCheck@{
        if (authProvider.isAuthorized) {
            updateProfileSnapshot()

            if (authProvider.isMailConfirmationReceived) {
                authProvider.resetMailConfirmation()
                profileDraft.isMailConfirmed = true
            }

            if (profileDraft.phone != initialProfile?.phone) {
                requestCode()
                return@mailCheck
            }
        } else if (isSmsConfirmationRequired()) {
            requestCode()
            return@mailCheck
        }

        startAuth()
    }

    /**
     * The draft is saved before any branch, so the form can be restored after leaving the app to
     * open the email link. A new non-empty email goes to mail confirmation first, and a changed
     * phone needs an SMS code when confirmation applies. Otherwise auth starts directly with the
     * edited values.
     */
    private fun createProfileUpdateAction(): () -> Unit = profileUpdate@{
        view.setUpdateProfileButtonState(false)

        authProvider.saveProfile(profileDraft.toJson())

        if (profileDraft.email.isNotEmpty() && initialProfile?.email != profileDraft.email) {
            sendMailConfirmation()
            return@profileUpdate
        }

        if (isSmsConfirmationRequired() && initialProfile?.phone != profileDraft.phone) {
            requestCode()
            return@profileUpdate
        }

        startAuth()
    }
}

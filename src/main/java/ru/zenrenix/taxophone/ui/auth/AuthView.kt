/*
 * A vertical LinearLayout that inflates the sign-in form and shows one of five display states. The
 * presenter fills in texts and callbacks through AuthViewContract and then calls updateLayout,
 * which sets every view's visibility from the current state and a few flags. Text fields are wired
 * through bind. It keeps one TextWatcher per field in the field's tag, so binding again replaces
 * the callback and the initial text fires nothing. The code field also emits its text on the
 * keyboard's Done action through a PublishSubject. Assigning displayState notifies
 * onDisplayStateChanged only on a real change.
 */
package ru.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.navigation.listeners.NavigationListener
import ru.zenrenix.taxophone.provider.auth_provider.helpers.PhoneNumbersHelper
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class AuthView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), AuthViewContract {

    /**
     * CHECK_MAIL and MAIL_CONFIRMED show the same views in updateLayout.
     */
    enum class DisplayState { PROFILE, INPUT_INFO, CHECK_MAIL, MAIL_CONFIRMED, CHECK_CODE }

    enum class ProgressBarMode { NONE, CLIENT_INFO, START_AUTH, PROFILE_UPDATE, MAIL_CONFIRMED }

    // Called when the display state changes, e.g. to listen for the SMS on the code step
    var onDisplayStateChanged: ((DisplayState) -> Unit)? = null

    /**
     * Assigning a state does not redraw anything; updateLayout must be called for the views to
     * follow.
     */
    override var displayState = DisplayState.INPUT_INFO
        set(value) {
            // Compared before assigning, so setting the same state twice notifies once. For
            // example, two CHECK_CODE assignments start SMS listening only once.
            val changed = field != value
            field = value
            if (changed) onDisplayStateChanged?.invoke(value)
        }

    /**
     * Null whenever a placeholder or the default icon is shown instead of a bitmap.
     */
    override var profileImage: Bitmap? = null
        private set

    /**
     * Set by initTopBar; setTopBarTitle does nothing before that.
     */
    private var topBarView: TopBarView? = null
    /**
     * Only showProfileEmailField sets this, and nothing here resets it.
     */
    private var profileEmailVisible = false
    /**
     * Read by updateLayout and kept across setNextCodeRequestButton calls, which reset it to
     * false.
     */
    private var nextCodeRequestVisible = false
    /**
     * Drawn at the end of the code field once the code reaches full length.
     */
    private var codeCompleteIcon: Drawable? = null
    /**
     * Emits only to subscribers present at the time; earlier Done presses are not replayed.
     */
    private val codeInput = PublishSubject.create<String>()

    private val progressBar: ProgressBar
    private val profileImageView: ImageView
    private val nameInput: EditText
    private val phoneInput: EditText
    private val emailInput: EditText
    private val birthDateView: TextView
    private val balanceView: TextView
    private val agreementCheckbox: CheckBox
    private val continueButton: Button
    private val updateProfileButton: Button
    private val messageView: TextView
    private val mailCheckButton: Button
    private val codeSendMessageView: TextView
    private val codeEditText: EditText
    private val nextCodeRequestButton: Button
    private val timeToNextRequestView: TextView

    init {
        orientation = VERTICAL
        // Inflates into this layout, which the findViewById lookups below need.
        inflate(context, R.layout.auth_view, this)
        progressBar = findViewById(R.id.auth_progress)
        profileImageView = findViewById(R.id.auth_profile_image)
        nameInput = findViewById(R.id.auth_name)
        phoneInput = findViewById(R.id.auth_phone)
        emailInput = findViewById(R.id.auth_email)
        birthDateView = findViewById(R.id.auth_birth_date)
        balanceView = findViewById(R.id.auth_balance)
        agreementCheckbox = findViewById(R.id.auth_agreement)
        continueButton = findViewById(R.id.auth_continue)
        updateProfileButton = findViewById(R.id.auth_update_profile)
        messageView = findViewById(R.id.auth_message)
        mailCheckButton = findViewById(R.id.auth_mail_check)
        codeSendMessageView = findViewById(R.id.auth_code_send_message)
        codeEditText = findViewById(R.id.auth_code)
        nextCodeRequestButton = findViewById(R.id.auth_next_code_request)
        timeToNextRequestView = findViewById(R.id.auth_time_to_next_request)

        // Done emits the field's current text, whether or not it reached full length.
        codeEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) codeInput.onNext(codeEditText.text.toString())
            // Returning false leaves the action unconsumed, so the default Done handling still
            // runs.
            false
        }
    }

    /**
     * Exposed as an Observable, so callers can subscribe but cannot emit.
     */
    override fun observeCodeInput(): Observable<String> = codeInput

    override fun clearInputFocus() {
        // With nothing focused, the soft keyboard is left as it is.
        val focused = findFocus() ?: return
        focused.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(focused.windowToken, 0)
    }

    override fun showProfileEmailField() {
        // Takes effect at the next updateLayout while in PROFILE.
        profileEmailVisible = true
    }

    override fun setProfileName(name: String, onChanged: (String) -> Unit) = setName(name, onChanged)

    /**
     * The profile gets no prefix, so an empty phone is formatted from "".
     */
    override fun setProfilePhone(phone: String, imeAction: Int, mask: String, onChanged: (String) -> Unit) =
        setPhone(phone, imeAction, mask, onChanged, null)

    override fun setProfileEmail(email: String, enabled: Boolean, onChanged: (String) -> Unit) {
        emailInput.bind(email, onChanged)
        // The profile may lock the field; setEmail enables it again.
        emailInput.isEnabled = enabled
    }

    override fun setBirthDate(date: String, onClick: () -> Unit) {
        birthDateView.text = date
        // Each call replaces the previous click listener.
        birthDateView.setOnClickListener { onClick() }
    }

    override fun setUpdateProfileButton(text: Int, enabled: Boolean, onClick: () -> Unit) {
        updateProfileButton.setText(text)
        updateProfileButton.isEnabled = enabled
        updateProfileButton.setOnClickListener { onClick() }
    }

    override fun setUpdateProfileButtonState(enabled: Boolean) {
        updateProfileButton.isEnabled = enabled
    }

    override fun setBalance(balance: String?) {
        // Null clears the text; any other value is put into the auth_view_balance template.
        balanceView.text = balance?.let { context.getString(R.string.auth_view_balance, it) }
        // Takes effect right away; the next updateLayout recomputes visibility from the state and
        // whether the text is empty.
        balanceView.visibility = if (balance != null) VISIBLE else GONE
    }

    /**
     * Disables the name, phone and agreement inputs while the update runs.
     */
    override fun setProfileUpdateProgressState(inProgress: Boolean) = setInputEnabled(!inProgress)

    override fun setMessage(message: String?) {
        messageView.text = message
    }

    /**
     * Recomputes every view from the state alone, plus the stored flags and texts, so the result
     * does not depend on earlier calls.
     */
    override fun updateLayout() {
        val input = displayState == DisplayState.INPUT_INFO
        val profile = displayState == DisplayState.PROFILE
        val mail = displayState == DisplayState.CHECK_MAIL || displayState == DisplayState.MAIL_CONFIRMED
        val code = displayState == DisplayState.CHECK_CODE

        nameInput.visibility = visibleIf(input || profile)
        phoneInput.visibility = visibleIf(input || profile)
        // && binds tighter than ||: email shows in INPUT_INFO always, and in PROFILE only after
        // showProfileEmailField.
        emailInput.visibility = visibleIf(input || profile && profileEmailVisible)
        agreementCheckbox.visibility = visibleIf(input)
        continueButton.visibility = visibleIf(input)
        profileImageView.visibility = visibleIf(profile)
        birthDateView.visibility = visibleIf(profile)
        // Empty balance text hides the view even in PROFILE.
        balanceView.visibility = visibleIf(profile && balanceView.text.isNotEmpty())
        updateProfileButton.visibility = visibleIf(profile)
        messageView.visibility = visibleIf(mail)
        mailCheckButton.visibility = visibleIf(mail)
        codeSendMessageView.visibility = visibleIf(code)
        codeEditText.visibility = visibleIf(code)
        // The button needs both the code step and the flag from showNextCodeRequestButton.
        nextCodeRequestButton.visibility = visibleIf(code && nextCodeRequestVisible)
        // The timer shows only while it has text, and setTimeToNextRequest(null) clears it.
        timeToNextRequestView.visibility = visibleIf(code && timeToNextRequestView.text.isNotEmpty())
    }

    override fun setTopBarTitle(title: String) {
        topBarView?.setTitle(title)
    }

    override fun close() {
        (context as Activity).finish()
    }

    override fun setName(name: String, onChanged: (String) -> Unit) = nameInput.bind(name, onChanged)

    override fun setPhone(phone: String, imeAction: Int, mask: String, onChanged: (String) -> Unit, prefix: String?) {
        phoneInput.imeOptions = imeAction
        // An empty phone starts from the prefix, or "" when there is none, passed through the
        // mask.
        phoneInput.bind(PhoneNumbersHelper.format(mask, phone.ifEmpty { prefix ?: "" })) {
            val formatted = PhoneNumbersHelper.format(mask, it)
            // Writing back the formatted text re-enters this callback with that text. onChanged is
            // called once formatting leaves the text unchanged, and the cursor goes to the end.
            if (formatted != it) {
                phoneInput.setText(formatted)
                phoneInput.setSelection(formatted.length)
            } else {
                onChanged(it)
            }
        }
    }

    override fun setEmail(email: String, confirmationRequired: Boolean, onChanged: (String) -> Unit) {
        emailInput.bind(email, onChanged)
        emailInput.isEnabled = true
        // The hint tells whether the email needs confirmation; the field is always enabled here.
        emailInput.setHint(if (confirmationRequired) R.string.auth_view_email_confirmation_hint else R.string.auth_view_email_hint)
    }

    override fun setAgreementCheckbox(onChecked: (Boolean) -> Unit) {
        // Replaces the listener only; the checkbox's checked state is left as it is.
        agreementCheckbox.setOnCheckedChangeListener { _, checked -> onChecked(checked) }
    }

    override fun setContinueButton(text: Int, onClick: () -> Unit) {
        continueButton.setText(text)
        // The text is a string resource id, and the click listener is replaced.
        continueButton.setOnClickListener { onClick() }
    }

    override fun setContinueButtonState(enabled: Boolean) {
        continueButton.isEnabled = enabled
    }

    override fun setProgressBarState(visible: Boolean, mode: ProgressBarMode) {
        // Only visibility changes here.
        progressBar.visibility = visibleIf(visible)
    }

    override fun initTopBarForProfile(
        topBarView: TopBarView,
        title: Int,
        navigationListener: NavigationListener?,
        onAction: TopBarView.OnActionClickListener
    ) {
        initTopBar(topBarView, title, navigationListener)
        // Adds an action showing the auth_view_logout string, whose click goes to onAction.
        topBarView.setAction(R.string.auth_view_logout, onAction)
    }

    override fun initTopBar(topBarView: TopBarView, title: Int, navigationListener: NavigationListener?) {
        // Kept so that later setTopBarTitle calls reach this bar.
        this.topBarView = topBarView
        topBarView.init(title, navigationListener)
    }

    override fun removeProfileImage() {
        profileImage = null
        // The click listener set earlier stays attached.
        profileImageView.setImageResource(R.drawable.ic_user_profile)
    }

    override fun setProfileImage(bitmap: Bitmap, onClick: () -> Unit) {
        profileImage = bitmap
        profileImageView.setImageBitmap(bitmap)
        profileImageView.setOnClickListener { onClick() }
    }

    override fun setProfileImagePlaceholder(drawable: Drawable?, onClick: () -> Unit) {
        // A null drawable clears the image while the click listener is still set.
        profileImage = null
        profileImageView.setImageDrawable(drawable)
        profileImageView.setOnClickListener { onClick() }
    }

    override fun setMailCheckButton(text: Int, enabled: Boolean, onClick: () -> Unit) {
        mailCheckButton.setText(text)
        mailCheckButton.isEnabled = enabled
        mailCheckButton.setOnClickListener { onClick() }
    }

    override fun setMailConfirmedButtonState(enabled: Boolean) {
        mailCheckButton.isEnabled = enabled
    }

    // The code step starts without the button: it shows after a wrong code
    override fun setNextCodeRequestButton(text: Int, enabled: Boolean, onClick: () -> Unit) {
        nextCodeRequestButton.setText(text)
        nextCodeRequestButton.isEnabled = enabled
        nextCodeRequestButton.setOnClickListener { onClick() }
        // Visibility does not change until showNextCodeRequestButton or updateLayout runs.
        nextCodeRequestVisible = false
    }

    override fun setCodeInput(onCodeChanged: (String) -> Unit, completeIcon: Drawable) {
        codeCompleteIcon = completeIcon
        // bind("") empties the field without firing the callback. Each later edit updates the icon
        // first, then calls onCodeChanged.
        codeEditText.bind("") {
            showCodeComplete(it)
            onCodeChanged(it)
        }
    }

    override fun setCodeSendMessage(message: String?) {
        codeSendMessageView.text = message
    }

    override fun setCodeInputButtonsState(enabled: Boolean) {
        // Only the code field is affected; the request button keeps its own state.
        codeEditText.isEnabled = enabled
    }

    override fun setTimeToNextRequest(text: String?) {
        timeToNextRequestView.text = text
        // A null text both clears and hides the view at once.
        timeToNextRequestView.visibility = visibleIf(text != null)
    }

    override fun setNextRequestProgressState(finished: Boolean) {
        // The button is enabled once the request has finished.
        nextCodeRequestButton.isEnabled = finished
    }

    override fun setStartAuthProgressState(inProgress: Boolean) = setInputEnabled(!inProgress)

    override fun setConfirmationCode(code: String?) {
        // A null code becomes empty. The watcher is bypassed, so onCodeChanged does not fire, but
        // the icon still updates.
        codeEditText.setTextSilently(code ?: "")
        showCodeComplete(code ?: "")
    }

    override fun showNextCodeRequestButton(visible: Boolean, enabled: Boolean) {
        // Stores the flag so that later updateLayout calls keep the same visibility.
        nextCodeRequestVisible = visible
        nextCodeRequestButton.isEnabled = enabled
        nextCodeRequestButton.visibility = visibleIf(visible)
    }

    private fun setInputEnabled(enabled: Boolean) {
        // The email field and the buttons keep their current state.
        nameInput.isEnabled = enabled
        phoneInput.isEnabled = enabled
        agreementCheckbox.isEnabled = enabled
    }

    private fun showCodeComplete(code: String) {
        // The icon shows only at exactly four characters; any other length removes it.
        codeEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, if (code.length == 4) codeCompleteIcon else null, null)
    }

    private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    // Sets the text without calling the field's callback, then calls it on every change
    private fun EditText.bind(text: String, onChanged: (String) -> Unit) {
        (tag as TextWatcher?)?.let { removeTextChangedListener(it) }
        // The old watcher is already removed, so this setText fires no callback.
        tag = null
        setText(text)
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = onChanged(s.toString())
        }
        // The tag holds the watcher so that the next bind or setTextSilently can find and detach
        // it.
        tag = watcher
        addTextChangedListener(watcher)
    }

    private fun EditText.setTextSilently(text: String) {
        // A field never passed to bind has no watcher, so its text is simply set.
        val watcher = tag as TextWatcher?
        watcher?.let { removeTextChangedListener(it) }
        setText(text)
        // The same watcher is reattached, so later edits reach the callback again.
        watcher?.let { addTextChangedListener(it) }
    }
}

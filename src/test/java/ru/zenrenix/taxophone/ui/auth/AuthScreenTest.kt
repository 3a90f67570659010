/*
 * Drives the sign-in and profile screen end to end with Robolectric. InitialActivity loads company
 * settings and opens AuthActivity, text and clicks go through its views, and results come from the
 * server run by TaxiServerRule, whose auth endpoints record sent SMS texts, push subscriptions and
 * profiles. The email link and the SMS retriever broadcast are supplied from the test side, and a
 * content provider registered under the media store authority receives the photos. Asynchronous
 * work is awaited with waitUntil, which idles the main looper and polls a condition for up to ten
 * seconds, so each check after a click goes through it or through a helper that calls it.
 */
package ru.zenrenix.taxophone.ui.auth

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.core.api.ApiClient
import ru.zenrenix.taxophone.core.api.AuthApi
import ru.zenrenix.taxophone.core.settings.AppSettings
import ru.zenrenix.taxophone.stubs.TaxiServerRule
import ru.zenrenix.taxophone.stubs.server.AuthEndpoints
import ru.zenrenix.taxophone.stubs.server.ServerState
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {

    @get:Rule
    val server = TaxiServerRule()

    /**
     * As a getter, this wraps the current test's server state on every use rather than keeping one
     * from an earlier rule.
     */
    private val auth get() = AuthEndpoints.of(server.state())
    private val app: Context get() = TaxophoneApplication.getInstance()

    @Test
    fun signsInBySmsCode() {
        val activity = openApp().get()
        val continueButton = activity.findViewById<Button>(R.id.auth_continue)

        type(activity, R.id.auth_name, "Anna Petrova")
        type(activity, R.id.auth_phone, "9001234567")
        // The ten typed digits appear in the field in the masked, formatted form.
        assertEquals("+7 (900) 123-45-67", text(activity, R.id.auth_phone))
        // Continue stays disabled until the agreement box is ticked, even with name and phone
        // filled in.
        assertFalse(continueButton.isEnabled)
        activity.findViewById<CheckBox>(R.id.auth_agreement).isChecked = true
        assertTrue(continueButton.isEnabled)

        continueButton.performClick()
        // Once the server answers the code request, the code screen's message names the formatted
        // phone.
        waitUntil { text(activity, R.id.auth_code_send_message).contains("+7 (900) 123-45-67") }

        // The code is read from the SMS text the server recorded for this phone. Typing it signs
        // in without a further click: the launcher opens, the name is saved and the phone is
        // subscribed to pushes.
        type(activity, R.id.auth_code, smsCode("+79001234567"))
        assertLauncherOpened(activity)
        assertEquals("Anna Petrova", server.state().client("+79001234567").name)
        assertTrue(auth.pushSubscriptions.contains("+79001234567"))
    }

    @Test
    fun takesCodeFromSmsAndResendsAfterCountdown() {
        // A short code interval lets the resend countdown end well within waitUntil's limit.
        auth.codeInterval = 2
        val activity = openApp().get()
        val nextCodeButton = activity.findViewById<Button>(R.id.auth_next_code_request)
        fillForm(activity, "Anna", "9001234567")
        activity.findViewById<Button>(R.id.auth_continue).performClick()
        waitUntil { text(activity, R.id.auth_code_send_message).contains("+7 (900) 123-45-67") }

        // A wrong code (102) offers the next code once the countdown ends
        receiveSms(activity, "Your Taxophone code: " + if (smsCode("+79001234567") == "0000") "1111" else "0000")
        // After the wrong code, the resend button appears but stays disabled until the countdown
        // ends, while the code field stays editable.
        waitUntil { nextCodeButton.visibility == View.VISIBLE }
        assertTrue(activity.findViewById<EditText>(R.id.auth_code).isEnabled)
        assertFalse(nextCodeButton.isEnabled)
        waitUntil { nextCodeButton.isEnabled }
        // The recorded SMS is kept by reference. A new request stores a new string, so the !==
        // comparison detects the resend even if the text were equal.
        val firstSms = auth.sms["+79001234567"]
        nextCodeButton.performClick()
        waitUntil { auth.sms["+79001234567"] !== firstSms && activity.findViewById<EditText>(R.id.auth_code).isEnabled }

        // The new SMS goes through the consent prompt; its code fills the field and signs in.
        receiveSms(activity, auth.sms["+79001234567"]!!)
        assertEquals(smsCode("+79001234567"), text(activity, R.id.auth_code))
        assertLauncherOpened(activity)
    }

    @Test
    fun signsInWithoutSmsWhereTheCompanyAsksForNone() {
        // With SMS confirmation off, Continue signs in at once with no code step.
        server.state().settings.smsConfirmation = false
        val activity = openApp().get()
        fillForm(activity, "Ivan", "9001112233")
        activity.findViewById<Button>(R.id.auth_continue).performClick()

        assertLauncherOpened(activity)
        assertEquals("Ivan", server.state().client("+79001112233").name)
    }

    @Test
    fun confirmsEmailByTheLinkThenSignsIn() {
        server.state().settings.smsConfirmation = false
        val controller = openApp()
        val activity = controller.get()
        val mailButton = activity.findViewById<Button>(R.id.auth_mail_check)
        fillForm(activity, "Ivan", "9001112233", "ivan@example.com")
        activity.findViewById<Button>(R.id.auth_continue).performClick()
        waitUntil { text(activity, R.id.auth_message).contains("ivan@example.com") }
        // An email in the form makes sign-in wait for confirmation, and the mail check button
        // stays disabled until then.
        assertFalse(mailButton.isEnabled)

        // The link recorded for the address is delivered to the same activity as a VIEW intent
        // through newIntent, which confirms the email.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(FirebaseAuth.getInstance().getSentLink("ivan@example.com"))))
        assertEquals(app.getString(R.string.auth_view_mail_confirmed_msg), text(activity, R.id.auth_message))
        mailButton.performClick()

        assertLauncherOpened(activity)
        assertEquals("ivan@example.com", auth.profiles["+79001112233"]!!.email)
    }

    @Test
    fun showsTheServersRefusals() {
        server.state().clients.add(ServerState.Client().apply { phone = "+74951234567"; name = "Office" })
        // Another phone asked for Boris's code a moment ago
        ApiClient.create(AuthApi::class.java).requestCode(mapOf("phone" to "+79007654321", "name" to "Boris")).blockingGet()
        val activity = openApp().get()
        val continueButton = activity.findViewById<Button>(R.id.auth_continue)
        fillForm(activity, "Boris", "9007654321")

        continueButton.performClick()
        // The earlier request for this phone makes this click too frequent; after the dialog
        // closes, Continue is enabled again.
        clickDialog(activity, "TOO_FREQUENT_ERROR_DIALOG_TAG", DialogInterface.BUTTON_POSITIVE)
        assertTrue(continueButton.isEnabled)

        // Each phone meets one server refusal, shown as the dialog with the given tag; the
        // landline-style number is the client added above, whose SMS cannot be sent.
        // mobileAppAllowed is false only in the last case, so the other refusals follow from the
        // phone alone.
        for ((phone, tag) in listOf(
            "9009998877" to "CLIENT_NOT_REGISTERED_DIALOG_TAG",
            "9005550000" to "BLACK_LIST_DIALOG_TAG",
            "4951234567" to "SMS_SEND_ERROR_DIALOG_DIALOG_TAG",
            "9001234567" to "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG"
        )) {
            auth.mobileAppAllowed = tag != "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG"
            type(activity, R.id.auth_phone, phone)
            continueButton.performClick()
            waitUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        }
    }

    @Test
    fun showsTheSignedInClientsProfile() {
        val activity = openProfile()

        assertEquals("Anna", text(activity, R.id.auth_name))
        assertEquals("+7 (900) 123-45-67", text(activity, R.id.auth_phone))
        assertEquals("anna@example.com", text(activity, R.id.auth_email))
        // For a signed-in client with an email, the email field is visible and filled.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.auth_email).visibility)
    }

    @Test
    fun savesTheEditedProfile() {
        var activity = openProfile()
        val saveButton = activity.findViewById<Button>(R.id.auth_update_profile)
        // Save stays disabled until a field differs from the loaded profile.
        assertFalse(saveButton.isEnabled)
        type(activity, R.id.auth_name, "Anna Petrova")
        assertTrue(saveButton.isEnabled)
        saveButton.performClick()
        // Saving a changed name opens the launcher with no code step, and the server stores the
        // new name.
        assertLauncherOpened(activity)
        assertEquals("Anna Petrova", server.state().client("+79001234567").name)

        // A new phone asks for its SMS code first; the right code moves the client and the session to it
        activity = openProfile()
        type(activity, R.id.auth_phone, "9001112233")
        activity.findViewById<Button>(R.id.auth_update_profile).performClick()
        waitUntil { activity.findViewById<View>(R.id.auth_code).visibility == View.VISIBLE }
        type(activity, R.id.auth_code, smsCode("+79001112233"))
        assertLauncherOpened(activity)
        // The client record moves to the new phone and the old record is gone; both the auth
        // provider and AppSettings now hold the new number.
        assertNull(server.state().client("+79001234567"))
        assertEquals("Anna", server.state().client("+79001112233").name)
        assertEquals("+79001112233", TaxophoneApplication.getInstance().getAppComponent().authProvider().phoneNumber)
        assertEquals("+79001112233", AppSettings.getInstance().clientPhone)

        // A new email gets the sign-in link
        activity = openProfile("+79001112233")
        assertEquals("+7 (900) 111-22-33", text(activity, R.id.auth_phone))
        assertEquals("anna@example.com", text(activity, R.id.auth_email))
        type(activity, R.id.auth_email, "anna.p@example.com")
        activity.findViewById<Button>(R.id.auth_update_profile).performClick()
        waitUntil { text(activity, R.id.auth_message).contains("anna.p@example.com") }
        // After the email is changed, a sign-in link is sent to the new address.
        assertNotNull(FirebaseAuth.getInstance().getSentLink("anna.p@example.com"))
    }

    @Test
    fun changesTheProfilePhoto() {
        // Read permission and an activity for each of pick, capture and crop are registered so the
        // app's intents resolve; only the capture filter omits the image data type.
        shadowOf(TaxophoneApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        for (action in listOf(Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE, "com.android.camera.action.CROP")) {
            val component = ComponentName("photos", action)
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                if (action != MediaStore.ACTION_IMAGE_CAPTURE) addDataType("image/*")
            })
        }
        // Registering the provider under MediaStore.AUTHORITY routes the app's media store inserts
        // and file opens to MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val activity = openProfile()
        val profileImage = File(app.filesDir, "profile.jpg")

        // From the gallery, cropped
        pickPhoto(activity, R.id.select_image_from, Intent().setData(Uri.fromFile(imageFile("picked.jpg"))))
        // Each source ends in the crop step, which writes profile.jpg in the app's files
        // directory.
        cropPhoto(activity)
        assertTrue(profileImage.exists())

        // From the camera, cropped
        profileImage.delete()
        // The camera result carries a 40 by 20 bitmap in the data extra instead of a file URI.
        pickPhoto(activity, R.id.take_photo, Intent().putExtra("data", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)))
        cropPhoto(activity)
        assertTrue(profileImage.exists())

        // Each rotation builds a new bitmap from the current one. The shadow's createdFromBitmap
        // links each turned bitmap to its source, so the clockwise turn and then the
        // counterclockwise turn are checked by origin, not by pixels.
        val photo = view(activity).profileImage
        openPhotoMenu(activity, R.id.clockwise_rotate)
        val turned = view(activity).profileImage!!
        assertNotEquals(photo, turned)
        assertEquals(photo, shadowOf(turned).createdFromBitmap)
        openPhotoMenu(activity, R.id.counterclockwise_rotate)
        assertEquals(turned, shadowOf(view(activity).profileImage).createdFromBitmap)

        // Removing the photo deletes the file and clears the view's image.
        openPhotoMenu(activity, R.id.remove_photo)
        assertFalse(profileImage.exists())
        assertNull(view(activity).profileImage)
    }

    @Test
    fun logsOutThroughTheTopBar() {
        // The phone is subscribed beforehand so the test can see that logging out unsubscribes it.
        auth.pushSubscriptions.add("+79001234567")
        val activity = openProfile()

        activity.findViewById<Button>(R.id.top_bar_action).performClick()
        // Logging out asks for confirmation. The positive button clears the profile, drops the
        // push subscription and opens the launcher.
        clickDialog(activity, "CLEAR_USER_PROFILE_DIALOG_DIALOG_TAG", DialogInterface.BUTTON_POSITIVE)

        assertLauncherOpened(activity)
        assertFalse(auth.pushSubscriptions.contains("+79001234567"))
        assertFalse(TaxophoneApplication.getInstance().getAppComponent().authProvider().isAuthorized)
    }

    @Test
    fun warnsOfDataLossAndRestoresTheDraft() {
        val activity = openApp().get()
        fillForm(activity, "Ivan", "9001112233", "ivan@example.com")
        activity.findViewById<Button>(R.id.auth_continue).performClick()
        waitUntil { text(activity, R.id.auth_message).contains("ivan@example.com") }

        // Pressing back while waiting for the email asks first instead of finishing; only the
        // positive answer finishes the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        clickDialog(activity, "DATA_LOSS_DIALOG_TAG", DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)

        // A new AuthActivity built without the launcher's intent restores the name, phone and
        // email typed before.
        val next = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        assertEquals("Ivan", text(next, R.id.auth_name))
        assertEquals("+7 (900) 111-22-33", text(next, R.id.auth_phone))
        assertEquals("ivan@example.com", text(next, R.id.auth_email))
    }

    // The launcher loads the company's settings and opens the sign-in screen
    private fun openApp(): ActivityController<AuthActivity> {
        // The launcher's started intent is saved into next inside the condition, because reading
        // nextStartedActivity removes it from the shadow's queue.
        val launcher = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        var next: Intent? = null
        waitUntil { shadowOf(launcher).nextStartedActivity?.also { next = it } != null }
        assertEquals(AuthActivity::class.java.name, next!!.component!!.className)
        // AuthActivity is built with the launcher's own intent, so that intent's extras reach the
        // screen.
        return Robolectric.buildActivity(AuthActivity::class.java, next).setup()
    }

    // Anna is signed in; the menu opens her profile once the launcher has loaded the settings. The profile shows
    // the client info loaded before at once, and fills the form again when its own load answers.
    private fun openProfile(phone: String = "+79001234567"): AuthActivity {
        // commit writes synchronously, so the launcher built next already sees the signed-in phone
        // and name.
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
            .putString("phone", phone).putString("name", "Anna").commit()
        val launcher = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        waitUntil { launcher.isFinishing }
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // Both conditions are awaited: the balance of 1000 comes from the server load, and the
        // progress view hides once that load is done.
        waitUntil { text(activity, R.id.auth_balance) == "Balance: 1000"
                && activity.findViewById<View>(R.id.auth_progress).visibility != View.VISIBLE }
        return activity
    }

    private fun fillForm(activity: AuthActivity, name: String, phone: String, email: String = "") {
        type(activity, R.id.auth_name, name)
        type(activity, R.id.auth_phone, phone)
        type(activity, R.id.auth_email, email)
        activity.findViewById<CheckBox>(R.id.auth_agreement).isChecked = true
    }

    // The SMS User Consent prompt comes for the code SMS and gives its text back
    private fun receiveSms(activity: AuthActivity, message: String) {
        shadowOf(TaxophoneApplication.getInstance()).grantPermissions(SmsRetriever.SEND_PERMISSION)
        app.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("consent"))
        )
        // Idling delivers the broadcast. The app then starts the consent intent for a result with
        // request code 848, and answering it with the message as the SMS extra hands back the
        // text.
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(848, prompt.requestCode)
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
    }

    private fun pickPhoto(activity: AuthActivity, item: Int, result: Intent) {
        openPhotoMenu(activity, item)
        // The intent that the menu item started for a result is answered with the given result.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    private fun cropPhoto(activity: AuthActivity) {
        val crop = shadowOf(activity).nextStartedActivityForResult
        // After a pick or capture, the app starts the crop for a result with request code 847. Its
        // answer points at a freshly written JPEG, and the helper waits for profile.jpg to appear.
        assertEquals(847, crop.requestCode)
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(imageFile("cropped.jpg"))))
        waitUntil { File(app.filesDir, "profile.jpg").exists() }
    }

    private fun openPhotoMenu(activity: AuthActivity, item: Int) {
        activity.findViewById<View>(R.id.auth_profile_image).performClick()
        // The photo menu is the latest dialog. Its item is clicked and the looper idled so the
        // choice is handled before returning.
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun imageFile(name: String): File {
        val file = File(app.cacheDir, name)
        // A 40 by 20 bitmap compressed at quality 100 makes a readable JPEG in the cache
        // directory, and use closes the stream.
        FileOutputStream(file).use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }

    private fun clickDialog(activity: AuthActivity, tag: String, button: Int) {
        waitUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        // The tag finds the DialogFragment, whose AlertDialog provides the button to press.
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertLauncherOpened(activity: AuthActivity) {
        waitUntil { activity.isFinishing }
        // Finishing is not enough on its own: the next started activity must also be
        // InitialActivity.
        assertEquals(InitialActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Takes the first run of four digits in the SMS recorded for the phone. It throws a
     * NullPointerException if no SMS was recorded or the text has no four digits.
     */
    private fun smsCode(phone: String): String = Regex("\\d{4}").find(auth.sms[phone]!!)!!.value

    private fun view(activity: AuthActivity): AuthView = activity.findViewById(R.id.auth_view)

    private fun type(activity: AuthActivity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
    }

    private fun text(activity: AuthActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun waitUntil(condition: () -> Boolean) {
        // Server answers take real time, so each pass idles the main looper, checks the condition,
        // and sleeps 10 ms. After ten seconds of wall-clock time, the assertion fails with timed
        // out.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    // The device's media store: the photos saved to the gallery are files. The presenter's clean-up of the media
    // store selects with a hidden clause, which this stand-in can't read: it deletes nothing.
    class MediaStoreStandIn : ContentProvider() {
        override fun onCreate() = true

        /**
         * Returns the URI with the display name appended, slashes trimmed from both ends, so
         * openFile can map its last segment to a file of that name.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).trim('/'))

        /**
         * MODE_CREATE is added so that writing to a new name creates the file in the cache
         * directory.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE
        )

        /**
         * Reports no rows deleted for any selection.
         */
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

        /**
         * Returns no cursor for any query.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null

        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0

        override fun getType(uri: Uri) = null
    }
}

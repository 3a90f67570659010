package ru.zenrenix.taxophone.ui.auth

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.stubs.TaxiServerRule
import ru.zenrenix.taxophone.stubs.server.AuthEndpoints
import ru.zenrenix.taxophone.view.activities.load.InitialActivity

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {

    @get:Rule
    val server = TaxiServerRule()

    private val auth get() = AuthEndpoints.of(server.state())

    @Test
    fun signsInBySmsCode() {
        val activity = openApp()
        val continueButton = activity.findViewById<Button>(R.id.auth_continue)

        type(activity, R.id.auth_name, "Anna Petrova")
        type(activity, R.id.auth_phone, "9001234567")
        assertEquals("+7 (900) 123-45-67", text(activity, R.id.auth_phone))
        assertFalse(continueButton.isEnabled)
        activity.findViewById<CheckBox>(R.id.auth_agreement).isChecked = true
        assertTrue(continueButton.isEnabled)

        continueButton.performClick()
        waitUntil { text(activity, R.id.auth_code_send_message).contains("+7 (900) 123-45-67") }

        type(activity, R.id.auth_code, smsCode("+79001234567"))
        waitUntil { activity.isFinishing }
        assertEquals("Anna Petrova", server.state().client("+79001234567").name)
        assertTrue(auth.pushSubscriptions.contains("+79001234567"))
        assertEquals(InitialActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun openApp(): AuthActivity {
        val launcher = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        var next: Intent? = null
        waitUntil { shadowOf(launcher).nextStartedActivity?.also { next = it } != null }
        return Robolectric.buildActivity(AuthActivity::class.java, next).setup().get()
    }

    private fun smsCode(phone: String): String = Regex("\\d{4}").find(auth.sms[phone]!!)!!.value

    private fun type(activity: AuthActivity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
    }

    private fun text(activity: AuthActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }
}

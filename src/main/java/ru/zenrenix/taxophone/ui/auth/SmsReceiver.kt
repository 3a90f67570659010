/*
 * Receives the SMS Retriever broadcast and forwards it to the one registered listener. A SUCCESS
 * status passes on the consent intent taken from the extras. Any other status, or a broadcast
 * without extras or status, calls onFailure instead. Before setListener is called, broadcasts are
 * dropped.
 */
package ru.zenrenix.taxophone.ui.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

// Hands on the SMS User Consent prompt for the code SMS, or the timeout
class SmsReceiver : BroadcastReceiver() {

    interface Listener {
        fun onConsentIntentReceived(intent: Intent?)

        fun onFailure()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras
        val status = extras?.get(SmsRetriever.EXTRA_STATUS) as Status?

        if (status?.statusCode == CommonStatusCodes.SUCCESS) {
            listener?.onConsentIntentReceived(extras?.get(SmsRetriever.EXTRA_CONSENT_INTENT) as Intent?)
        } else {
            listener?.onFailure()
        }
    }
}

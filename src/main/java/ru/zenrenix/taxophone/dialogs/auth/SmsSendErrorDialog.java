/*
 * Says the SMS could not be sent, with one OK button that only closes.
 */
package ru.zenrenix.taxophone.dialogs.auth;

import ru.zenrenix.taxophone.R;

public class SmsSendErrorDialog extends MessageDialog {

    public SmsSendErrorDialog() {
        super(R.string.dialog_sms_send_error_message, R.string.dialog_ok, 0);
    }
}

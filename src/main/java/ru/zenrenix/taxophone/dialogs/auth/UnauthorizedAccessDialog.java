/*
 * Says access is unauthorised, with one OK button that only closes.
 */
package ru.zenrenix.taxophone.dialogs.auth;

import ru.zenrenix.taxophone.R;

public class UnauthorizedAccessDialog extends MessageDialog {

    public UnauthorizedAccessDialog() {
        super(R.string.dialog_unauthorized_access_message, R.string.dialog_ok, 0);
    }
}

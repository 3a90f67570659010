/*
 * Says the mobile app may not be used here, with one OK button that only closes.
 */
package ru.zenrenix.taxophone.dialogs.auth;

import ru.zenrenix.taxophone.R;

public class MobileAppNotAllowedDialog extends MessageDialog {

    public MobileAppNotAllowedDialog() {
        super(R.string.dialog_mobile_app_not_allowed_message, R.string.dialog_ok, 0);
    }
}

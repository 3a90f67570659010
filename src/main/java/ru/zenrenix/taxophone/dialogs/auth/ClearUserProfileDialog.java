/*
 * Asks to confirm clearing the user profile: the logout-labelled button runs the confirm listener,
 * and cancel only closes.
 */
package ru.zenrenix.taxophone.dialogs.auth;

import ru.zenrenix.taxophone.R;

public class ClearUserProfileDialog extends MessageDialog {

    public ClearUserProfileDialog() {
        super(R.string.dialog_clear_user_profile_message, R.string.auth_view_logout, R.string.dialog_cancel);
    }

    public void setOnConfirmListener(Runnable listener) {
        setPositiveAction(listener);
    }
}

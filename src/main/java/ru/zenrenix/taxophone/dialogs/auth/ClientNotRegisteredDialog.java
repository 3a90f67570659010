/*
 * Says the client is not registered, with one OK button that only closes.
 */
package ru.zenrenix.taxophone.dialogs.auth;

import ru.zenrenix.taxophone.R;

public class ClientNotRegisteredDialog extends MessageDialog {

    public ClientNotRegisteredDialog() {
        super(R.string.dialog_client_not_registered_message, R.string.dialog_ok, 0);
    }
}

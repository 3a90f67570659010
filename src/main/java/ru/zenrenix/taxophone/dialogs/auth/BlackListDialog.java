/*
 * Tells the client they are black-listed, with a single close button that runs the close listener.
 */
package ru.zenrenix.taxophone.dialogs.auth;

import ru.zenrenix.taxophone.R;

public class BlackListDialog extends MessageDialog {

    public BlackListDialog() {
        super(R.string.dialog_black_list_message, R.string.dialog_close, 0);
    }

    public void setOnCloseListener(Runnable listener) {
        setPositiveAction(listener);
    }
}

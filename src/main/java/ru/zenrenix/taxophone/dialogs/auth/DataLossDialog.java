/*
 * Warns that data will be lost on leaving: the leave button calls the listener's goBack, and
 * cancel only closes the dialog.
 */
package ru.zenrenix.taxophone.dialogs.auth;

import ru.zenrenix.taxophone.R;

public class DataLossDialog extends MessageDialog {

    public DataLossDialog() {
        super(R.string.dialog_data_loss_message, R.string.dialog_leave, R.string.dialog_cancel);
    }

    public interface Listener {
        void goBack();
    }

    public void setListener(Listener listener) {
        setPositiveAction(listener::goBack);
    }
}

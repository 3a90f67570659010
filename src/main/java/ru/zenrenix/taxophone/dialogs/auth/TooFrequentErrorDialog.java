/*
 * Says code requests come too often: the retry button runs the retry listener, cancel only closes,
 * and the getter returns that same action.
 */
package ru.zenrenix.taxophone.dialogs.auth;

import ru.zenrenix.taxophone.R;

public class TooFrequentErrorDialog extends MessageDialog {

    public TooFrequentErrorDialog() {
        super(R.string.dialog_too_frequent_message, R.string.dialog_retry, R.string.dialog_cancel);
    }

    public Runnable getRetryListener() {
        return getPositiveAction();
    }

    public void setRetryListener(Runnable listener) {
        setPositiveAction(listener);
    }
}

/*
 * Base of the sign-in dialogs: each subclass fixes its message and button texts as string resource
 * ids in its constructor and exposes setPositiveAction under its own listener name. onCreateDialog
 * builds an AlertDialog from those ids.
 */
package ru.zenrenix.taxophone.dialogs.auth;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** A message with a button that runs the dialog's action and, where given, one that only closes it. */
abstract class MessageDialog extends DialogFragment {

    /**
     * String resource ids; a negativeText of 0 means the dialog has no cancel button.
     */
    private final int message;
    private final int positiveText;
    private final int negativeText;
    /**
     * A plain field, not saved with the fragment, so it is null until a subclass setter is called.
     */
    private Runnable positiveAction;

    MessageDialog(@StringRes int message, @StringRes int positiveText, @StringRes int negativeText) {
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }

    Runnable getPositiveAction() {
        return positiveAction;
    }

    void setPositiveAction(Runnable positiveAction) {
        this.positiveAction = positiveAction;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(positiveText, (dialog, which) -> {
                    // With no action set, the button only closes the dialog.
                    if (positiveAction != null)
                        positiveAction.run();
                });
        // Zero stands for "no text", since Android never assigns 0 as a resource id.
        if (negativeText != 0)
            builder.setNegativeButton(negativeText, null);
        return builder.create();
    }
}

/*
 * An alert whose title, message and button text are string resource ids set by the caller, and
 * whose single button runs onConfirm through BaseDialog.run, so a null onConfirm only closes it.
 */
package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * Asks to wait for the card hold. The button runs onConfirm.
 */
public class HoldWaitDialog extends BaseDialog {

    /**
     * These fields are read only in onCreateDialog, so the setters must be called before the
     * dialog is shown.
     */
    @StringRes
    private int title;
    @StringRes
    private int message;
    @StringRes
    private int buttonText;
    private Runnable onConfirm;

    public void setTitle(@StringRes int title) {
        this.title = title;
    }

    public void setMessage(@StringRes int message) {
        this.message = message;
    }

    public void setButtonText(@StringRes int buttonText) {
        this.buttonText = buttonText;
    }

    public void setOnConfirm(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> run(onConfirm))
                .create();
    }
}

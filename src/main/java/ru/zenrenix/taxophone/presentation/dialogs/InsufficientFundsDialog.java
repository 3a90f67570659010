/*
 * One-button alert whose OK runs onClose through BaseDialog.run; a null onClose only closes it.
 * Back or an outside tap dismisses without running onClose, as only the button handler calls it.
 */
package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * The account has too little money for the order. Closing it runs onClose.
 */
public class InsufficientFundsDialog extends BaseDialog {

    private Runnable onClose;

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.insufficient_funds_dialog_msg)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> run(onClose))
                .create();
    }
}

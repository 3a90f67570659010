/*
 * Asks for a number and, on OK, hands the text as typed to the listener. The input view is built
 * afresh each time the dialog is created, so the text is read straight from it in the button
 * handler, and parsing the value is left to the listener.
 */
package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Asks for the amount that the bank held on the card, to authorise the card.
 */
public class CardAuthDialog extends BaseDialog {

    public interface Listener {
        void onPaymentAuthValue(String value);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText input = new EditText(requireContext());
        // Digits with a decimal separator; with no signed flag, the keyboard offers no minus sign.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_auth_dialog_title)
                .setMessage(R.string.card_auth_dialog_msg)
                .setView(input)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    // With no listener, OK only closes; the text may be empty if nothing was
                    // typed.
                    if (listener != null) {
                        listener.onPaymentAuthValue(input.getText().toString());
                    }
                })
                .create();
    }
}

package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * The order's payment type was changed: the user pays another way or cancels the order.
 */
public class PaymentChangedDialog extends BaseDialog {

    private Runnable onChangePayment;
    private Runnable onCancelOrder;

    public void setOnChangePayment(Runnable onChangePayment) {
        this.onChangePayment = onChangePayment;
    }

    public void setOnCancelOrder(Runnable onCancelOrder) {
        this.onCancelOrder = onCancelOrder;
    }

    /** Takes the dialog off the screen but keeps it, unlike dismiss. */
    public void hide() {
        if (getDialog() != null) {
            getDialog().hide();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.select_crew_status_view_payment_type_changed_title)
                .setMessage(R.string.payment_changed_dialog_msg)
                .setPositiveButton(R.string.payment_changed_dialog_change_button, (dialog, which) -> run(onChangePayment))
                .setNegativeButton(R.string.payment_changed_dialog_cancel_button, (dialog, which) -> run(onCancelOrder))
                .create();
    }
}

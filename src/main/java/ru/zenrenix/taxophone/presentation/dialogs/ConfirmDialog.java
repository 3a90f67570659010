/*
 * Confirms leaving the order screen, reaching the activity through getActivity at tap time rather
 * than through a stored field.
 */
package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * Asks the user to confirm leaving the order screen. The host activity is the listener.
 */
public class ConfirmDialog extends BaseDialog {

    public interface Listener {
        void onConfirmed();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.confirm_dialog_msg)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    // instanceof is also false when the fragment is detached and getActivity is
                    // null, so the tap then just closes the dialog.
                    if (getActivity() instanceof Listener) {
                        ((Listener) getActivity()).onConfirmed();
                    }
                })
                .setNegativeButton(R.string.select_crew_cancel, null)
                .create();
    }
}

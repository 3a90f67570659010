package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;

/**
 * The app has to start again. The host activity is the listener.
 */
public class RestartDialog extends BaseDialog {

    public interface Listener {
        void restartApp();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.restart_dialog_msg)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> {
                    if (getActivity() instanceof Listener) {
                        ((Listener) getActivity()).restartApp();
                    }
                })
                .create();
    }
}

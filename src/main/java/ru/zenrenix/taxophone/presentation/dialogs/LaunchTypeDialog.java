package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/**
 * No crew can be chosen: the user lets the service search for one or calls the dispatcher.
 */
public class LaunchTypeDialog extends BaseDialog {

    public interface Listener {
        void startAutoSearch();

        void callDispatcher();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.launch_type_dialog_msg)
                .setPositiveButton(R.string.launch_type_dialog_search_button, (dialog, which) -> search())
                .setNeutralButton(R.string.launch_type_dialog_call_button, (dialog, which) -> listener.callDispatcher())
                .create();
    }

    /** The order screen, which has no views to search in, opens again and takes the pending search. */
    private void search() {
        OrderManager.getInstance().setAutoSearchPending(true);
        SelectCrewActivity.start(requireActivity());
        requireActivity().finish();
    }
}

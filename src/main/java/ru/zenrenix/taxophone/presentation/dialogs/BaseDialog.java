package ru.zenrenix.taxophone.presentation.dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * The dialogs of the order screen. A dialog shown with its host is shown only while that host
 * can still take it.
 */
public abstract class BaseDialog extends DialogFragment {

    /**
     * Nothing is shown when the host is finishing or destroyed, or its state is already saved,
     * where committing the dialog would throw.
     */
    public void show(FragmentManager manager, String tag, FragmentActivity host) {
        if (!host.isFinishing() && !host.isDestroyed() && !manager.isStateSaved()) {
            show(manager, tag);
        }
    }

    public boolean isShown() {
        return getDialog() != null && getDialog().isShowing();
    }

    protected static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
